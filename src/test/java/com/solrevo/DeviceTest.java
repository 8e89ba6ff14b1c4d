/*
 * Robolectric tests of the player's device hooks: the lock screen on screen-off, unlocking from
 * it, the home screen widget, and headset and media button broadcasts, each checked against the
 * preferences that govern it. Every test starts from the host's four-track library played
 * unshuffled in title order, so the first track is Four and the next is One. Broadcasts are
 * followed by idling the main looper and then handing any service starts to the service, which is
 * how the receivers' work reaches it.
 */
package com.solrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.solrevo.misc.Util;
import com.solrevo.models.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private PlayerService mService;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mService = Host.library();
		mApp = RuntimeEnvironment.getApplication();
		// Unshuffled and sorted by title the order is Four, One, Three, Two, which the track
		// assertions below rely on.
		mService.mPlaylist.setShuffling(false);
		mService.mPlaylist.setPlaylist(Track.get(Track.class).sort("title ASC").list(), true);
	}

	private void broadcast(Intent i) {
		mApp.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
		// Receivers may start the service; those starts queue up until deliverStarts passes them
		// to onStartCommand.
		Host.deliverStarts();
	}

	private void preference(String key, boolean value) {
		Util.getPreference(mApp).edit().putBoolean(key, value).commit();
	}


	@Test
	public void lockScreenOpensOnScreenOffAsThePreferencesSay() throws Exception {
		// With the lockscreen preference unset, screen-off starts no activity.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(Host.nextActivity());
		preference("lockscreen", true);
		// Even with the preference on, a paused player gets no lock screen while lockscreen_hide
		// is unset.
		mService.pause();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(Host.nextActivity());
		mService.play();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Intent lock = Host.nextActivity();
		assertEquals(Lockscreen.class.getName(), lock.getComponent().getClassName());
		// The playing extra carries the playback state at the time of screen-off.
		assertTrue(lock.getBooleanExtra("playing", false));
		preference("lockscreen_hide", false);
		mService.pause();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(Host.nextActivity().getBooleanExtra("playing", true));
	}

	@Test
	public void lockScreenShowsThePlayerAndUnlocksOrDismissesTheKeyguard() throws Exception {
		Lockscreen lock = Host.player(Lockscreen.class, R.layout.lockscreen);
		assertEquals("Four", ((TextView) lock.findViewById(R.id.track_name)).getText().toString());
		// Without lockscreen_dismiss, unlocking only finishes the lock screen and starts nothing.
		lock.onUnlock(null);
		assertTrue(lock.isFinishing());
		assertNull(Host.nextActivity());

		preference("lockscreen_dismiss", true);
		lock.onUnlock(null);
		Intent unlock = Host.nextActivity();
		assertEquals(Lockscreen.Unlocker.class.getName(), unlock.getComponent().getClassName());
		// The unlocker stays until the user is present, then finishes.
		Lockscreen.Unlocker unlocker = Robolectric.buildActivity(Lockscreen.Unlocker.class, unlock).setup().get();
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(unlocker.isFinishing());
	}

	@Test
	public void widgetShowsTheTrackAndItsButtonsSteerThePlayer() throws Exception {
		int id = shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(Widget.class, R.layout.widget2);
		View widget = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id);
		assertEquals("Four", ((TextView) widget.findViewById(R.id.title)).getText().toString());
		widget.findViewById(R.id.button_next).performClick();
		// Widget buttons reach the service as started intents, so they are delivered before the
		// track is checked.
		Host.deliverStarts();
		assertEquals("One", mService.getCurrentTrack().title);
		// The view is fetched again to see the widget as last updated.
		widget = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id);
		assertEquals("One", ((TextView) widget.findViewById(R.id.title)).getText().toString());
		widget.findViewById(R.id.button_prev).performClick();
		Host.deliverStarts();
		assertEquals("Four", mService.getCurrentTrack().title);
		// The play button toggles, so the running playback stops.
		widget.findViewById(R.id.button_play).performClick();
		Host.deliverStarts();
		assertFalse(mService.isPlaying());
		widget.findViewById(R.id.title).performClick();
		assertEquals(PlayerActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
	}

	@Test
	public void mediaButtonsAndHeadsetSteerThePlayerAsThePreferencesSay() throws Exception {
		mService.pause();
		// Plugging in with headset_play unset leaves the player paused.
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertFalse(mService.isPlaying());
		preference("headset_play", true);
		// Unplugging does not start playback even with headset_play set.
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertFalse(mService.isPlaying());
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(mService.isPlaying());

		// AUDIO_BECOMING_NOISY pauses only once headset_pause is set.
		broadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
		assertTrue(mService.isPlaying());
		preference("headset_pause", true);
		broadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
		assertFalse(mService.isPlaying());

		// Key down is ignored; actions happen on key up, moving from Four to One and back.
		button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Four", mService.getCurrentTrack().title);
		button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("One", mService.getCurrentTrack().title);
		button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Four", mService.getCurrentTrack().title);
		// The headset hook toggles like play/pause, a volume key changes nothing, and stop halts
		// playback.
		button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(mService.isPlaying());
		button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(mService.isPlaying());
		button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(mService.isPlaying());
		button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(mService.isPlaying());
	}

	private void button(int action, int code) {
		mApp.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), null);
		shadowOf(Looper.getMainLooper()).idle();
		Host.deliverStarts();
	}
}
