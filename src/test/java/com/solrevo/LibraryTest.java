/*
 * Exercises LibraryActivity under Robolectric against the library that Host.library() prepares,
 * driving tabs 0 to 4, which the tests use as artists, albums, tracks, playlists and folders.
 * setUp gives each test a fresh service and a fully started activity. The helpers tab, row, title
 * and choose turn tab switching, row building and context-menu picks into single calls. Clicks
 * that start screens are checked through Host.nextActivity, while playback effects are read back
 * from the PlayerService queue and current track. Steps that change data idle the main looper
 * before asserting, so work the activity posted has run.
 */
package com.solrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.solrevo.models.Album;
import com.solrevo.models.Artist;
import com.solrevo.models.Playlist;
import com.solrevo.models.Track;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private PlayerService mService;
	/**
	 * Kept so a test can destroy the activity and then check that it left no callbacks registered
	 * with the service.
	 */
	private ActivityController<LibraryActivity> mController;
	private LibraryActivity mLibrary;

	@Before
	public void setUp() throws Exception {
		// The service is obtained before the activity is built; setup() then runs the activity
		// through create, start and resume.
		mService = Host.library();
		mController = Robolectric.buildActivity(LibraryActivity.class).setup();
		mLibrary = mController.get();
		// Runs main-thread work queued during startup, so the first asserts see the finished
		// lists.
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Long-presses a row and picks an entry of its context menu, as the window does.
	 */
	static void choose(View row, int title) {
		// A ContextMenuBuilder takes the place of the window's menu; createContextMenu lets the
		// row's own listener fill it.
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Entries are matched by their displayed text, so title is a string resource id
			// resolved through the row's context.
			if (item.getTitle().toString().equals(row.getContext().getString(title))) {
				// Dispatches the selection as a tap would, then idles so work posted by the
				// handler has finished when the caller asserts.
				menu.performItemAction(item, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Failing when no entry matches keeps a test from silently skipping the step it meant to
		// take.
		throw new AssertionError("no entry " + row.getContext().getString(title));
	}

	/**
	 * Switches the TabHost and looks up android.R.id.list in the new tab's view; callers cast to
	 * ExpandableListView for tab 0.
	 */
	private AbsListView tab(int idx) {
		TabHost tabs = mLibrary.getTabHost();
		tabs.setCurrentTab(idx);
		return (AbsListView) tabs.getCurrentView().findViewById(android.R.id.list);
	}

	/**
	 * Passes null as the view to recycle, so the returned row is detached from the list but
	 * carries whatever click and menu listeners the adapter set on it.
	 */
	static View row(AbsListView list, int idx) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		return adapter.getView(idx, null, list);
	}

	/**
	 * Every row layout used here must contain a TextView with id title, or this throws.
	 */
	static String title(View row) {
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void artistsExpandToAlbumsAndAlbumsAndTracksOpenOrPlay() throws Exception {
		// Two artist groups are expected, with Alpha first.
		ExpandableListView artists = (ExpandableListView) tab(0);
		ExpandableListAdapter ea = artists.getExpandableListAdapter();
		assertEquals(2, ea.getGroupCount());
		View alpha = ea.getGroupView(0, false, null, artists);
		assertEquals("Alpha", title(alpha));
		// Clicking the group row itself expands the group, so the expand handling sits on the row
		// view.
		alpha.performClick();
		assertTrue(artists.isGroupExpanded(0));
		// Child 1 of Alpha is album Second; its click must start a screen whose "album" extra is
		// Second's id, and the -1 default makes a missing extra fail.
		View second = ea.getChildView(0, 1, false, null, artists);
		assertEquals("Second", title(second));
		second.performClick();
		Album secondAlbum = Album.get(Album.class).filter("name", "Second").get();
		assertEquals(secondAlbum.id, Host.nextActivity().getLongExtra("album", -1));

		// Three albums are listed; row 2 is Third.
		AbsListView albums = tab(1);
		assertEquals(3, albums.getAdapter().getCount());
		row(albums, 2).performClick();
		assertEquals(Album.get(Album.class).filter("name", "Third").get().id, Host.nextActivity().getLongExtra("album", -1));

		// Tracks run Four, One, Three, Two, so row 2 is Three. Playing it queues the whole list in
		// that order: index 3 holds Two, and the player screen opens.
		AbsListView tracks = tab(2);
		assertEquals("Four", title(row(tracks, 0)));
		row(tracks, 2).performClick();
		assertEquals("Three", mService.getCurrentTrack().title);
		assertEquals("Two", mService.getPlaylist().get(3).title);
		assertEquals(PlayerActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
	}

	@Test
	public void nowPlayingRowsAreMarkedAndTheBarOpensThePlayer() throws Exception {
		// Making Three current must fill and show the now-playing bar once the looper has run.
		mService.mPlaylist.setPlaylist(Track.get(Track.class).filter("title", "Three").list(), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Three", ((TextView) mLibrary.findViewById(R.id.np_title)).getText().toString());
		assertEquals(View.VISIBLE, mLibrary.findViewById(R.id.nowplaying).getVisibility());

		ExpandableListView artists = (ExpandableListView) tab(0);
		ExpandableListAdapter ea = artists.getExpandableListAdapter();
		// getCreatedFromResId tells which drawable a row's background came from: Alpha's group and
		// its album Second get the now-playing selector because they contain Three, while Beta and
		// album First keep the plain one.
		int playing = shadowOf(ea.getGroupView(0, true, null, artists).getBackground()).getCreatedFromResId();
		assertEquals(R.drawable.list_selector_background_np, playing);
		assertEquals(R.drawable.list_selector_background, shadowOf(ea.getGroupView(1, true, null, artists).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.list_selector_background_np, shadowOf(ea.getChildView(0, 1, false, null, artists).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.list_selector_background, shadowOf(ea.getChildView(0, 0, false, null, artists).getBackground()).getCreatedFromResId());

		// The now-playing bar itself opens the player.
		mLibrary.findViewById(R.id.nowplaying).performClick();
		assertEquals(PlayerActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
	}

	@Test
	public void playlistsListBuiltinsFirstAndFoldersNavigateAndPlay() throws Exception {
		// A saved playlist holding Two is added before the tab is shown; after forceMetadataUpdate
		// and an idle, the tab lists four rows: three builtin lists, then Mine.
		Playlist mine = new Playlist(mLibrary);
		mine.name = "Mine";
		mine.save();
		mine.addTracks(Track.get(Track.class).filter("title", "Two").list());
		mService.forceMetadataUpdate();
		AbsListView playlists = tab(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, playlists.getAdapter().getCount());
		assertEquals("Latest", title(row(playlists, 0)));
		assertEquals("Unheard", title(row(playlists, 2)));
		assertEquals("Mine", title(row(playlists, 3)));
		// Row 1 passes "blist" 2, so a builtin row's index and the id it sends differ here; user
		// playlists send their database id as "list".
		row(playlists, 1).performClick();
		assertEquals(2, Host.nextActivity().getIntExtra("blist", -1));
		row(playlists, 3).performClick();
		assertEquals(mine.id, Host.nextActivity().getLongExtra("list", -1));

		AbsListView folders = tab(4);
		// The folder list opens with a ".." parent row; the loop walks down Music, Alpha and First
		// by clicking the row with each name.
		assertEquals("..", title(row(folders, 0)));
		for (String name : new String[] { "Music", "Alpha", "First" }) {
			for (int i = 0;; i++) {
				if (title(row(folders, i)).equals(name)) {
					row(folders, i).performClick();
					break;
				}
			}
		}
		// Inside First the rows are "..", then two tracks, with Two at row 2; clicking it queues
		// that folder's two tracks and plays Two.
		assertEquals(3, folders.getAdapter().getCount());
		assertEquals("Two", title(row(folders, 2)));
		row(folders, 2).performClick();
		assertEquals(2, mService.getPlaylist().size());
		assertEquals("Two", mService.getCurrentTrack().title);
		// ".." goes back up to Alpha, whose row 1 is First.
		row(folders, 0).performClick();
		assertEquals("First", title(row(folders, 1)));

		// Every list tab is visited again so all of them exist when the activity is destroyed;
		// afterwards no service callbacks may remain.
		tab(0);
		tab(1);
		tab(2);
		mController.destroy();
		assertEquals(0, Host.callbacks().size());
	}

	@Test
	public void menuMakesPlaylistsRescansAndOpensSettingsAndAbortHidesTheScanner() throws Exception {
		RoboMenu menu = new RoboMenu(mLibrary);
		// onCreateOptionsMenu fills a RoboMenu, and items are found by their displayed title.
		mLibrary.onCreateOptionsMenu(menu);
		menu.findMenuItem(mLibrary.getString(R.string.library_new_playlist)).click();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the name dialog with no text must create no playlist.
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Playlist.get(Playlist.class).count());
		// The second attempt types a name, which yields an empty playlist called Empty.
		menu.findMenuItem(mLibrary.getString(R.string.library_new_playlist)).click();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title)).setText("Empty");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Playlist.get(Playlist.class).filter("name", "Empty").get().getTracks().size());

		// A fifth track is added on disk; only after reindexing, delivering the started service
		// and idling does the track count go from 4 to 5.
		Host.addTrack("Beta", "Third", 2, "Five", 100000);
		menu.findMenuItem(mLibrary.getString(R.string.library_reindex)).click();
		Host.deliverStarts();
		Host.idle();
		assertEquals(5, Track.get(Track.class).count());
		menu.findMenuItem(mLibrary.getString(R.string.g_settings)).click();
		assertEquals(ConfigActivity.class.getName(), Host.nextActivity().getComponent().getClassName());

		// Progress reported directly shows the scanner bar with the given text.
		mLibrary.onScannerProgress(4, 1, "Scanning One", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mLibrary.findViewById(R.id.scanner).getVisibility());
		assertEquals("Scanning One", ((TextView) mLibrary.findViewById(R.id.scanner_text)).getText().toString());
		// Aborting hides the bar once the service start is delivered and its work has run.
		mLibrary.onAbortScan(null);
		Host.deliverStarts();
		Host.idle();
		assertEquals(View.GONE, mLibrary.findViewById(R.id.scanner).getVisibility());
	}

	@Test
	public void albumAndArtistMenusPlayEnqueueChangeArtworkAndDelete() throws Exception {
		AbsListView albums = tab(1);
		// Album First holds two tracks: playing it replaces the queue with those two and opens the
		// player.
		choose(row(albums, 0), R.string.ctx_play);
		assertEquals(2, mService.getPlaylist().size());
		assertEquals("First", mService.getCurrentTrack().album.name);
		assertEquals(PlayerActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		// Enqueuing Second appends its one track, bringing the queue from 2 to 3.
		choose(row(albums, 1), R.string.ctx_enqueue);
		assertEquals(3, mService.getPlaylist().size());
		// The artwork entry starts a screen for result, naming the object's class "album" and its
		// id.
		choose(row(albums, 1), R.string.ctx_artwork);
		Intent pick = shadowOf(mLibrary).getNextStartedActivityForResult().intent;
		assertEquals("album", pick.getStringExtra("class"));
		assertEquals(Album.get(Album.class).filter("name", "Second").get().id, pick.getLongExtra("id", -1));
		choose(row(albums, 1), R.string.g_addtoplaylist);
		// Item 0 of the playlist chooser opens the name dialog; naming it Seconds saves Second's
		// track Three into the new list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title)).setText("Seconds");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Three", Playlist.get(Playlist.class).get().getTracks().get(0).title);

		// Deleting the album also removes its track and that track's entry in the playlist.
		choose(row(albums, 1), R.string.ctx_delete);
		assertNull(Album.get(Album.class).filter("name", "Second").get());
		assertNull(Track.get(Track.class).filter("title", "Three").get());
		assertEquals(0, Playlist.get(Playlist.class).get().getTracks().size());

		ExpandableListView artists = (ExpandableListView) tab(0);
		View beta = artists.getExpandableListAdapter().getGroupView(1, false, null, artists);
		// Deleting artist Beta removes its remaining track, so of the original four only two are
		// left.
		choose(beta, R.string.ctx_delete);
		assertNull(Artist.get(Artist.class).filter("name", "Beta").get());
		assertEquals(2, Track.get(Track.class).count());
	}

	@Test
	public void trackPlaylistAndFolderMenusShareDeleteEnqueueAndPlay() throws Exception {
		AbsListView tracks = tab(2);
		// Sharing starts a chooser wrapping the share intent, whose stream Uri path is the track's
		// file.
		choose(row(tracks, 3), R.string.g_share);
		Intent share = Host.nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Track.get(Track.class).filter("title", "Two").get().file, ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String file = Track.get(Track.class).filter("title", "Four").get().file;
		// Deleting the file removes both the file on disk and the track record.
		choose(row(tracks, 0), R.string.ctx_delete_file);
		assertFalse(new File(file).exists());
		assertNull(Track.get(Track.class).filter("title", "Four").get());

		// The three remaining tracks go into Mine, so enqueuing the playlist adds exactly three
		// entries.
		Playlist mine = new Playlist(mLibrary);
		mine.name = "Mine";
		mine.save();
		mine.addTracks(Track.get(Track.class).list());
		mService.forceMetadataUpdate();
		AbsListView playlists = tab(3);
		int before = mService.getPlaylist().size();
		choose(row(playlists, 3), R.string.ctx_enqueue);
		assertEquals(before + 3, mService.getPlaylist().size());
		// Deleting the only user playlist leaves none.
		choose(row(playlists, 3), R.string.ctx_delete);
		assertEquals(0, Playlist.get(Playlist.class).count());

		AbsListView folders = tab(4);
		int music = 0;
		// Playing Music queues the three remaining tracks; enqueuing it again appends them a
		// second time, giving 6.
		while (!title(row(folders, music)).equals("Music")) {
			music++;
		}
		choose(row(folders, music), R.string.ctx_play);
		assertEquals(3, mService.getPlaylist().size());
		choose(row(folders, music), R.string.ctx_enqueue);
		assertEquals(6, mService.getPlaylist().size());
	}
}
