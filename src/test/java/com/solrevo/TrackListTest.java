/*
 * Tests TrackListActivity as the library screens open it. Util.browseAlbum or Util.browsePlaylist
 * asks the platform to start an activity from a plain Activity. Host.nextActivity reads that
 * intent back, and the list is built from it. Each test starts from the four-track library that
 * Host.library indexes. Rows are clicked, or chosen through their context menu, and the service's
 * queue and the stored playlists are then checked.
 */
package com.solrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrevo.media.PlaylistManager;
import com.solrevo.misc.Util;
import com.solrevo.models.Album;
import com.solrevo.models.Playlist;
import com.solrevo.models.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
	private PlayerService mService;
	private Activity mFrom;
	/**
	 * Kept so the first test can destroy the album list and check that it leaves the service.
	 */
	private ActivityController<TrackListActivity> mOpened;

	@Before
	public void setUp() throws Exception {
		mService = Host.library();
		// Never set up; it serves only as the Context that Util starts activities from.
		mFrom = Robolectric.buildActivity(Activity.class).get();
	}

	/**
	 * Opens the list the way the library does, through the intent the caller built.
	 */
	private TrackListActivity open(Intent i) {
		mOpened = Robolectric.buildActivity(TrackListActivity.class, i).setup();
		// Lets the work that setup posts to the main looper run before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return mOpened.get();
	}

	/**
	 * Clicks the save item in a fresh options menu, types the name into the dialog's R.id.title
	 * field and presses the positive button. The menu is returned so callers can check other items
	 * once the save is done.
	 */
	private RoboMenu saveAs(TrackListActivity a, String name) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		menu.findMenuItem(a.getString(R.string.pl_save_playlist)).click();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title)).setText(name);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	/**
	 * Returns the intent the click asked to start. Robolectric gives null when the click started
	 * nothing.
	 */
	private Intent opened(Runnable click) {
		click.run();
		return Host.nextActivity();
	}

	private View row(TrackListActivity a, int idx) {
		return LibraryTest.row(a.getListView(), idx);
	}

	@Test
	public void albumAndPlaylistListsPlayFromTheTappedRow() throws Exception {
		final Album first = Album.get(Album.class).filter("name", "First").get();
		TrackListActivity album = open(opened(new Runnable() {
			public void run() {
				Util.browseAlbum(mFrom, first.id);
			}
		}));
		// Album First holds One and Two, so it shows two rows.
		assertEquals(2, album.getListAdapter().getCount());
		assertEquals("One", LibraryTest.title(row(album, 0)));
		// The album list offers no options menu at all.
		assertFalse(album.onCreateOptionsMenu(new RoboMenu(album)));
		row(album, 1).performClick();
		assertEquals("Two", mService.getCurrentTrack().title);
		// Tapping a row queues the whole list shown, here the two album tracks, and plays the
		// tapped one.
		assertEquals(2, mService.getPlaylist().size());
		mOpened.destroy();
		// Once the list is destroyed, the service keeps no client callbacks.
		assertEquals(0, Host.callbacks().size());

		final Playlist mine = new Playlist(album);
		mine.name = "Mine";
		mine.save();
		// Sorted by title descending, the tracks are Two, Three, One and Four, so row 0 is Two and
		// row 2 is One.
		mine.addTracks(Track.get(Track.class).sort("title DESC").list());
		TrackListActivity list = open(opened(new Runnable() {
			public void run() {
				Util.browsePlaylist(mFrom, mine);
			}
		}));
		assertEquals("Two", LibraryTest.title(row(list, 0)));
		row(list, 2).performClick();
		assertEquals("One", mService.getCurrentTrack().title);
		assertEquals(4, mService.getPlaylist().size());
		// Deleting row 0 through its context menu takes the track off the playlist only. The
		// playlist drops to three, the track table still holds four, and the adapter shows three.
		LibraryTest.choose(row(list, 0), R.string.ctx_delete);
		assertEquals(3, mine.getTracks().size());
		assertEquals(4, Track.get(Track.class).count());
		assertEquals(3, list.getListAdapter().getCount());
	}

	@Test
	public void builtinListAndQueueShowTheirTracksAndTheQueueCanBeSavedAndCleared() throws Exception {
		// A builtin playlist that is never saved; builtinId alone selects which list it stands
		// for.
		final Playlist unheard = new Playlist(RuntimeEnvironment.getApplication());
		unheard.builtin = true;
		unheard.builtinId = PlaylistManager.BUILTIN_UNHEARD;
		mService.mPlaylist.setShuffling(false);
		// With only One set as the queue, the test expects the unheard list to show the other
		// three tracks.
		mService.mPlaylist.setPlaylist(Track.get(Track.class).filter("title", "One").list(), true);
		TrackListActivity builtin = open(opened(new Runnable() {
			public void run() {
				Util.browsePlaylist(mFrom, unheard);
			}
		}));
		assertEquals(3, builtin.getListAdapter().getCount());
		// Saving copies the builtin list into a stored playlist named Unheard. The clear item is
		// not visible for a builtin list.
		assertFalse(saveAs(builtin, "Unheard").findMenuItem(builtin.getString(R.string.pl_clear)).isVisible());
		assertEquals(3, Playlist.get(Playlist.class).filter("name", "Unheard").get().getTracks().size());

		// Sorted by title ascending, the queue is Four, One, Three, Two, so position 2 is Three,
		// as np_title shows.
		mService.mPlaylist.setPlaylist(Track.get(Track.class).sort("title ASC").list(), false);
		mService.setPlaylistPosition(2);
		// An intent without extras opens the play queue instead of a playlist.
		TrackListActivity queue = open(new Intent(RuntimeEnvironment.getApplication(), TrackListActivity.class));
		assertEquals(4, queue.getListAdapter().getCount());
		assertEquals("Three", ((TextView) queue.findViewById(R.id.np_title)).getText().toString());

		RoboMenu menu = saveAs(queue, "Saved");
		assertEquals(4, Playlist.get(Playlist.class).filter("name", "Saved").get().getTracks().size());

		// Clearing empties both the service's queue and the list on screen.
		menu.findMenuItem(queue.getString(R.string.pl_clear)).click();
		assertEquals(0, mService.getPlaylist().size());
		assertEquals(0, queue.getListAdapter().getCount());
	}
}
