/*
 * Exercises PlayerService and PlayerActivity under Robolectric: screen controls, queue order with
 * and without shuffle, track end and repeat, rewind on previous, the builtin lists, the
 * notification, audio focus, callback registration from other threads and the player menu. Each
 * test starts from the service that Host.library() returns; Host.player opens a player screen
 * against it. Playback position and track-end events follow the main looper's virtual clock, so
 * tests advance time with idleFor instead of sleeping.
 */
package com.solrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrevo.media.PlaylistManager;
import com.solrevo.misc.Util;
import com.solrevo.models.Playlist;
import com.solrevo.models.Track;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private PlayerService mService;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mService = Host.library();
		mApp = RuntimeEnvironment.getApplication();
	}


	/**
	 * The queue Four, One, Three, Two in that order, playing Three.
	 */
	private List<Track> queueByTitleAtThree() {
		// Sorting by title gives Four, One, Three, Two. Shuffling is cleared before the list is
		// set so positions follow that order, and position 2 is Three.
		List<Track> all = Track.get(Track.class).sort("title ASC").list();
		mService.mPlaylist.setShuffling(false);
		mService.mPlaylist.setPlaylist(all, false);
		mService.setPlaylistPosition(2);
		return all;
	}

	private void key(View v, int code) {
		// Sends the key straight to the view's onKeyDown, bypassing focus and the window's key
		// dispatch.
		v.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void playerScreenShowsTheTrackAndItsControlsDriveTheService() throws Exception {
		PlayerActivity a = Host.player(PlayerActivity.class, R.layout.main);
		Track t = mService.getCurrentTrack();
		assertEquals(t.title, ((TextView) a.findViewById(R.id.track_name)).getText().toString());
		assertEquals(t.artist.name, ((TextView) a.findViewById(R.id.track_artist)).getText().toString());
		assertTrue(mService.isPlaying());

		// The play button toggles: one click pauses, and onStart resumes.
		a.findViewById(R.id.button_play).performClick();
		assertFalse(mService.isPlaying());
		a.onStart(null);
		assertTrue(mService.isPlaying());

		a.onNext(null);
		Track second = mService.getCurrentTrack();
		assertFalse(second.equals(t));
		// Idling lets the service's change notice reach the screen before the shown title is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(second.title, ((TextView) a.findViewById(R.id.track_name)).getText().toString());
		a.onPrev(null);
		assertEquals(t, mService.getCurrentTrack());

		// DPAD_RIGHT on the seek bar moves playback forward from the start, so the position
		// becomes positive.
		key(a.findViewById(R.id.seekbar), KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(mService.getPosition() > 0);

		// After one call each, shuffle and repeat both read false.
		a.onShuffle(null);
		assertFalse(mService.mPlaylist.isShuffling());
		a.onRepeat(null);
		assertFalse(mService.mPlaylist.isRepeating());

		// DPAD_RIGHT on the rating bar sets rating 1, and reloading the track from storage shows
		// it was saved.
		key(a.findViewById(R.id.rating), KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, Track.load(mApp, Track.class, t.id).rating);

		// The artwork opens the track list for the current track's album.
		a.findViewById(R.id.artwork).performClick();
		Intent album = Host.nextActivity();
		assertEquals(TrackListActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(t.album.id, album.getLongExtra("album", -1));
		a.onPlaylist(null);
		assertEquals(TrackListActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		a.onLibrary(null);
		assertEquals(LibraryActivity.class.getName(), Host.nextActivity().getComponent().getClassName());

		// Sleeping and idling after unbinding lets delayed work run; with no asserts after it, the
		// test only requires that nothing throws.
		a.onUnbinded(null);
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clientsRegisteringWhileTheServiceCallsBackAreKept() throws Exception {
		final IPlayerCallback late = new IPlayerCallback.Default();
		// From inside onMetadataChange and onTrackInfo, this callback registers another one on a
		// second thread while the service is still dispatching.
		mService.registerCallback(new IPlayerCallback.Default() {
			public void onMetadataChange(Track t) {
				registerMeanwhile(late);
			}

			public void onTrackInfo(Track t) {
				registerMeanwhile(late);
			}
		});
		mService.forceMetadataUpdate();
		// Host.until polls until the service holds three callbacks, so a registration made during
		// dispatch must not be dropped.
		Host.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Host.callbacks().size() == 3;
			}
		});
	}

	private void registerMeanwhile(final IPlayerCallback cb) {
		Thread t = new Thread() {
			public void run() {
				mService.registerCallback(cb);
			}
		};
		t.start();
		try {
			// The join is bounded, so the callback returns within 200 ms even if registration has
			// not finished; interruption is ignored, and the later poll covers completion.
			t.join(200);
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void serviceShutdownReleasesTheMediaPlayer() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each MediaPlayer created records its shadow, so the player made at service creation can
		// be checked after destroy.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		Robolectric.buildService(PlayerService.class).create().destroy();
		Host.idle();
		// END is the MediaPlayer state after release(), so destroying the service must release its
		// player.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void playerMenuOffersMailLibraryEqualizerPlaylistRingtoneAndSettings() throws Exception {
		PlayerActivity a = Host.player(PlayerActivity.class, R.layout.main);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		Track t = mService.getCurrentTrack();

		// Feedback starts a chooser wrapping a mail intent of type message/rfc822.
		menu.findMenuItem(a.getString(R.string.feedback)).click();
		Intent mail = Host.nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		menu.findMenuItem(a.getString(R.string.g_library)).click();
		assertEquals(LibraryActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		menu.findMenuItem(a.getString(R.string.pl_equalizer)).click();
		assertEquals(EqualizerActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		menu.findMenuItem(a.getString(R.string.g_settings)).click();
		assertEquals(ConfigActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		// In this setup both the tweet and like entries open the settings screen.
		menu.findMenuItem(a.getString(R.string.twi_tweet)).click();
		assertEquals(ConfigActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		menu.findMenuItem(a.getString(R.string.fb_like)).click();
		assertEquals(ConfigActivity.class.getName(), Host.nextActivity().getComponent().getClassName());

		menu.findMenuItem(a.getString(R.string.g_addtoplaylist)).click();
		// Item 0 of the chooser opens the name dialog; naming it Mine puts the current track first
		// in that playlist.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title)).setText("Mine");
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Playlist mine = Playlist.get(Playlist.class).filter("name", "Mine").get();
		assertEquals(t, mine.getTracks().get(0));

		// The ringtone entry shows a confirmation toast and points the system ringtone at an
		// external media store URI.
		menu.findMenuItem(a.getString(R.string.pl_ringtone)).click();
		assertEquals(a.getString(R.string.pl_ringtone_set), ShadowToast.getTextOfLatestToast());
		String ringtone = android.provider.Settings.System.getString(mApp.getContentResolver(), android.provider.Settings.System.RINGTONE);
		assertTrue(ringtone.startsWith(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void notificationShowsWhilePlayingAndGoesOnPause() throws Exception {
		Host.player(PlayerActivity.class, R.layout.main);
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 exists while playing; its RemoteViews render the current title, and
		// pausing cancels it.
		assertNotNull(shadowOf(nm).getNotification(0));
		View v = shadowOf(nm).getNotification(0).contentView.apply(mApp, null);
		assertEquals(mService.getCurrentTrack().title, ((TextView) v.findViewById(R.id.title)).getText().toString());
		mService.pause();
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void queueFollowsShuffleOrderAndPlaylistOrderWithoutIt() throws Exception {
		List<Track> all = queueByTitleAtThree();
		assertEquals("Three", mService.getCurrentTrack().title);
		// Worked order: Three at index 2, then Two at index 3, then wrapping to Four at index 0;
		// two prevs return to Three.
		mService.next();
		assertEquals("Two", mService.getCurrentTrack().title);
		mService.next();
		assertEquals("Four", mService.getCurrentTrack().title);
		mService.prev();
		mService.prev();
		assertEquals("Three", mService.getCurrentTrack().title);

		// Turning shuffle on keeps the current track and position 2; after resetting the list
		// shuffled, four nexts must visit all four tracks.
		mService.mPlaylist.setShuffling(true);
		assertEquals("Three", mService.getCurrentTrack().title);
		assertEquals(2, mService.getPlaylistPosition());
		mService.mPlaylist.setPlaylist(all, true);
		Set<Track> heard = new HashSet<Track>();
		for (int i = 0; i < 4; i++) {
			heard.add(mService.getCurrentTrack());
			mService.next();
		}
		assertEquals(4, heard.size());

		// Enqueuing One, which is already queued, still adds a fifth entry, so duplicates are
		// allowed.
		mService.mPlaylist.enqueue(Track.get(Track.class).filter("title", "One").list());
		assertEquals(5, mService.getPlaylist().size());
	}

	@Test
	public void trackEndMovesOnAndStopsAfterTheLastWithoutRepeat() throws Exception {
		List<Track> all = queueByTitleAtThree();
		// Advancing the clock past Three's length plus 100 ms moves to Two, and past Two's length
		// moves on to Four, still playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(all.get(2).length + 100));
		assertEquals("Two", mService.getCurrentTrack().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(all.get(3).length + 100));
		assertEquals("Four", mService.getCurrentTrack().title);
		assertTrue(mService.isPlaying());

		// With repeat off and Two, the last entry, current, the end of Two keeps Two current and
		// stops playback.
		mService.mPlaylist.setRepeating(false);
		mService.setPlaylistPosition(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(all.get(3).length + 100));
		assertEquals("Two", mService.getCurrentTrack().title);
		assertFalse(mService.isPlaying());
	}

	@Test
	public void previousRewindsOnlyWhenSetAndPastFiveSeconds() throws Exception {
		List<Track> all = queueByTitleAtThree();
		// With the rewind setting off, prev after 7 s at Three still goes to One.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		mService.prev();
		assertEquals("One", mService.getCurrentTrack().title);

		// With rewind on, prev 3 s into One goes back to Four; 7 s into Four it stays on Four and
		// restarts it near 0 ms.
		Util.getPreference(mApp).edit().putBoolean("rewind", true).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		mService.prev();
		assertEquals("Four", mService.getCurrentTrack().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		mService.prev();
		assertEquals("Four", mService.getCurrentTrack().title);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mService.getPosition() < 1000);
	}

	@Test
	public void builtinListsHoldLatestFavouriteAndUnheardTracks() throws Exception {
		Track old = Track.get(Track.class).filter("title", "One").get();
		// One is dated 8 days back, rated 4 and played twice; Three gets rating 3.
		old.added = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
		old.rating = 4;
		old.listenCount = 2;
		old.save();
		Track three = Track.get(Track.class).filter("title", "Three").get();
		three.rating = 3;
		three.save();
		// Latest drops One, leaving 3; Favourites holds only One, not Three at rating 3; Unheard
		// drops One for its plays; unknown builtin id 4 yields an empty list.
		assertEquals(3, PlaylistManager.getBuiltinList(PlaylistManager.BUILTIN_LATEST).size());
		assertEquals(old, PlaylistManager.getBuiltinList(PlaylistManager.BUILTIN_FAVORITES).get(0));
		assertEquals(1, PlaylistManager.getBuiltinList(PlaylistManager.BUILTIN_FAVORITES).size());
		assertEquals(3, PlaylistManager.getBuiltinList(PlaylistManager.BUILTIN_UNHEARD).size());
		assertEquals(0, PlaylistManager.getBuiltinList(4).size());
	}

	@Test
	public void focusLossPausesAndRegainResumes() throws Exception {
		Host.player(PlayerActivity.class, R.layout.main);
		AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		// The listener from the last focus request stands in for the system's focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		int at = mService.getPosition();
		// A transient loss pauses, so 2 s of clock leaves the position unchanged; regaining focus
		// resumes, and the next 2 s advance it by at least 2000 ms.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(at, mService.getPosition());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(mService.getPosition() >= at + 2000);
	}
}
