/*
 * Robolectric tests of how the library is built from the media store: the first index of the
 * host's library, a re-read after the scanner finishes that applies adds, newer edits and
 * removals, the restriction to the folders chosen in music_root, and album artwork taken from a
 * cover.jpg beside the tracks or else from the host's image server. Each test starts a fresh host,
 * and scannerFinished drives a re-read to its end: broadcast, main looper, service starts, then
 * waiting for the indexer workers.
 */
package com.solrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.solrevo.misc.ListPreferenceMultiSelect;
import com.solrevo.misc.Util;
import com.solrevo.models.Album;
import com.solrevo.models.Artist;
import com.solrevo.models.Track;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndexerTest {
	/**
	 * The platform's scanner announces a finished scan, which has the library read again.
	 */
	private void scannerFinished() throws Exception {
		// A pass stamps tracks with its second, so a new pass needs a new second. The host drops the
		// data of manifest filters, so the scanner's file uri is left off here.
		Thread.sleep(1000);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		Host.deliverStarts();
		Host.idle();
	}

	@Test
	public void libraryFollowsTheMediaStoreThroughAddsUpdatesAndRemovals() throws Exception {
		Host.library();
		// Four tracks on three albums; the counts come from the indexed library, not the media
		// store.
		assertEquals(4, Track.get(Track.class).count());
		assertEquals(3, Album.get(Album.class).count());
		assertEquals("Alpha", Artist.get(Artist.class).get().name);
		Track two = Track.get(Track.class).filter("title", "Two").get();
		assertEquals("First", two.album.name);
		assertEquals(2, two.trackIndex);
		assertEquals(200000, two.length);
		// A finished first pass shows the indexer_complete toast.
		assertEquals(ShadowToast.getTextOfLatestToast(), RuntimeEnvironment.getApplication().getString(R.string.indexer_complete));

		// A rating exists only in the library; it must survive the re-read below.
		two.rating = 5;
		two.save();
		ContentValues renamed = new ContentValues();
		renamed.put(MediaStore.Audio.Media.TITLE, "Deux");
		// A modified date 100 seconds ahead marks the row as newer, so the new title is taken.
		renamed.put(MediaStore.Audio.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000 + 100);
		Application app = RuntimeEnvironment.getApplication();
		app.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, two.bID), renamed, null, null);
		ContentValues untouched = new ContentValues();
		// Without a newer modified date the title change is not taken; One is still found below.
		untouched.put(MediaStore.Audio.Media.TITLE, "Uno");
		app.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				Track.get(Track.class).filter("title", "One").get().bID), untouched, null, null);
		// Four was the only track of album Third and artist Beta, so both go with it.
		app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE + "=?", new String[] { "Four" });
		Host.addTrack("Gamma", "Fourth", 1, "Five", 150000);
		scannerFinished();

		// Loading by the old id shows the track was updated in place, keeping its rating.
		Track deux = Track.load(app, Track.class, two.id);
		assertEquals("Deux", deux.title);
		assertEquals(5, deux.rating);
		assertNotNull(Track.get(Track.class).filter("title", "One").get());
		assertNull(Track.get(Track.class).filter("title", "Four").get());
		assertNull(Album.get(Album.class).filter("name", "Third").get());
		assertNull(Artist.get(Artist.class).filter("name", "Beta").get());
		assertEquals("Fourth", Track.get(Track.class).filter("title", "Five").get().album.name);
		// Four tracks again: one removed, one added.
		assertEquals(4, Track.get(Track.class).count());
	}

	@Test
	public void onlyTheChosenMusicFoldersAreIndexed() throws Exception {
		Host.library();
		String music = new File(Host.storage, "Music").getAbsolutePath();
		// A single chosen folder leaves only Four, the one track under Music/Beta.
		Util.getPreference(RuntimeEnvironment.getApplication()).edit().putString("music_root", music + "/Beta").commit();
		scannerFinished();
		assertEquals(1, Track.get(Track.class).count());
		assertEquals("Four", Track.get(Track.class).get().title);

		Util.getPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("music_root", music + "/Beta" + ListPreferenceMultiSelect.SEPARATOR + music + "/Alpha/Second").commit();
		scannerFinished();
		assertEquals(2, Track.get(Track.class).count());
		assertEquals(1, Track.get(Track.class).filter("title", "Three").count());
	}

	@Test
	public void artworkComesFromCoverJpgBesideTheTracksElseFromImageSearch() throws Exception {
		Host.start();
		File one = Host.addTrack("Alpha", "First", 1, "One", 180000);
		Host.addTrack("Alpha", "Second", 1, "Three", 210000);
		Host.addTrack("Beta", "Third", 1, "Four", 190000);
		// The 300-pixel cover.jpg sits beside One, so album First uses it.
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(one.getParentFile(), "cover.jpg"));
		// Image files are named by artist and album in lowercase; their widths tell the sources
		// apart.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(Host.images, "alpha second.png"));
		ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", new File(Host.images, "beta third.png"));
		// The service starts only after the files exist, so its first pass sees them.
		Host.service();

		assertEquals(300, Album.get(Album.class).filter("name", "First").get().getImage().getWidth());
		assertEquals(400, Album.get(Album.class).filter("name", "Second").get().getImage().getWidth());
		// Third's image is 100 pixels wide and the album is expected to end with none.
		assertNull(Album.get(Album.class).filter("name", "Third").get().getImage());
	}
}
