package com.solrevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.solrevo.media.Cache;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.MediaProvider;
import standin.WebServer;

/**
 * The host's part, which a device and its platform play: storage mounted, the media store filled
 * by its scanner, a media player that knows those files, the player service built and handed to
 * bindService, and the web stand-in as the HTTP proxy. Each start is a fresh device with a fresh
 * process.
 */
public class Host {
	public static File storage = null;
	public static File images = null;
	public static WebServer web = null;
	public static PlayerService service = null;
	private static List<PlayerActivity> sPlayers = new ArrayList<PlayerActivity>();

	public static void start() throws Exception {
		for (PlayerActivity a : sPlayers) {
			try {
				a.onDestroy();
			} catch (IllegalArgumentException e) {
				// The lock screen registers its receiver in onCreate, which these screens skip.
			}
		}
		sPlayers.clear();
		if (storage == null) {
			storage = Files.createTempDirectory("storage").toFile();
			images = Files.createTempDirectory("images").toFile();
		}
		wipe(storage);
		wipe(images);
		new File(storage, ".albumart").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String name : new String[] { "artworkCache", "lastAccess" }) {
			Field f = Cache.class.getDeclaredField(name);
			f.setAccessible(true);
			((Map<?, ?>) f.get(null)).clear();
		}
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		if (web != null) {
			web.stop();
		}
		web = WebServer.start(images);
	}

	/**
	 * Starts the player service, as the first bindService does, and lets its indexer finish.
	 */
	public static PlayerService service() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(PlayerService.class).create().get();
		Intent bind = new Intent("com.solrevo.IPlayerService").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, PlayerService.class), service.onBind(bind));
		idle();
		return service;
	}

	/**
	 * A music file as the media scanner finds it: Music/artist/album/title.mp3 with its row in the
	 * media store.
	 */
	public static File addTrack(String artist, String album, int track, String title, int length) throws Exception {
		File f = new File(storage, "Music/" + artist + "/" + album + "/" + title + ".mp3");
		f.getParentFile().mkdirs();
		f.createNewFile();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, f.getAbsolutePath());
		v.put(MediaStore.Audio.Media.TITLE, title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.TRACK, track);
		v.put(MediaStore.Audio.Media.DURATION, length);
		v.put(MediaStore.Audio.Media.DATE_MODIFIED, f.lastModified() / 1000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(length, 0));
		return f;
	}

	/**
	 * A library of four tracks on three albums by two artists, indexed by the started service.
	 */
	public static PlayerService library() throws Exception {
		start();
		addTrack("Alpha", "First", 1, "One", 180000);
		addTrack("Alpha", "First", 2, "Two", 200000);
		addTrack("Alpha", "Second", 1, "Three", 210000);
		addTrack("Beta", "Third", 1, "Four", 190000);
		return service();
	}

	/**
	 * The player screen, or the lock screen, behind its demo check: built without onCreate, which
	 * ends the app, and bound as onCreate binds it. It ends with the next start.
	 */
	public static <T extends PlayerActivity> T player(Class<T> c, int layout) {
		T a = Robolectric.buildActivity(c).get();
		a.setContentView(layout);
		PlayerClient.bind(a);
		shadowOf(Looper.getMainLooper()).idle();
		sPlayers.add(a);
		return a;
	}

	/**
	 * The clients the started service calls back.
	 */
	public static List<?> callbacks() throws Exception {
		Field f = PlayerService.class.getDeclaredField("callbacks");
		f.setAccessible(true);
		return (List<?>) f.get(service);
	}

	/**
	 * The next activity the app asked the platform to start.
	 */
	public static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Hands the service the intents started for it, as the platform does.
	 */
	public static void deliverStarts() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service.onStartCommand(i, 0, 0);
		}
	}

	/**
	 * Runs the main looper until the condition holds, while the indexer, tasks and the web
	 * stand-in work on their own threads.
	 */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until every indexer worker waits for work in its own loop, not for a query it runs.
	 */
	public static void idle() throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getClass().getName().endsWith("Indexer$Worker") && t.isAlive() && !waitsForWork(t)) {
						return false;
					}
				}
				return true;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean waitsForWork(Thread t) {
		if (t.getState() != Thread.State.WAITING) {
			return false;
		}
		for (StackTraceElement e : t.getStackTrace()) {
			if (!e.getClassName().equals(Object.class.getName())) {
				return e.getClassName().endsWith("Indexer$Worker");
			}
		}
		return false;
	}

	private static void wipe(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				wipe(f);
			}
			f.delete();
		}
	}
}
