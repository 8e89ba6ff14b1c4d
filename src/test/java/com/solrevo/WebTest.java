/*
 * Tests the app's features that go out to web services. Host.web stands in for those services: it
 * serves the images in Host.images and records statuses and scrobbles. The image picker, Twitter
 * sign-in by PIN with tweets, a Facebook like, and Last.fm scrobbling are covered. That work runs
 * off the main thread, so results are awaited with Host.until, which idles the main looper while
 * it polls.
 */
package com.solrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.solrevo.misc.Util;
import com.solrevo.models.Album;
import com.solrevo.models.Track;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	private PlayerService mService;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mService = Host.library();
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * The clicked item's work may finish on another thread, so callers wait for its toast.
	 */
	private void menu(PlayerActivity a, int title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		menu.findMenuItem(a.getString(title)).click();
	}

	/**
	 * Matches any latest toast with that text, so a caller resets ShadowToast first when an
	 * earlier toast carried the same text.
	 */
	private void toast(final int text) throws Exception {
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return mApp.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void pickerSearchesPagesAndSavesThePickedImageAsTheAlbumArt() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Ten 300 by 300 images whose file names contain the album's artist and name.
			ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", new File(Host.images, "alpha first " + i + ".png"));
		}
		final Album first = Album.get(Album.class).filter("name", "First").get();
		assertNull(first.getImage());
		Intent pick = new Intent(mApp, PickImageActivity.class).putExtra("class", "album").putExtra("id", first.id);
		final PickImageActivity a = Robolectric.buildActivity(PickImageActivity.class, pick).setup().get();
		final GridView grid = (GridView) a.findViewById(android.R.id.list);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				// The first page of results shows eight of the ten images.
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 8;
			}
		});
		// Asking for more pages on to the remaining two images.
		a.onMore(null);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 2;
			}
		});
		grid.getAdapter().getView(1, null, grid).performClick();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		// The stored album art is 300 wide, which shows that the picked image was saved.
		assertEquals(300, first.getImage().getWidth());
	}

	@Test
	public void twitterSignsInByPinAndTweetsTheCurrentTrack() throws Exception {
		TwitterOAuthActivity wrong = Robolectric.buildActivity(TwitterOAuthActivity.class).setup().get();
		((EditText) wrong.findViewById(R.id.pin)).setText("12");
		// A wrong PIN gives an error toast and stores no token.
		wrong.onLogin(null);
		assertEquals(mApp.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertNull(Util.getPreference(mApp).getString("twitter_token", null));

		TwitterOAuthActivity login = Robolectric.buildActivity(TwitterOAuthActivity.class).setup().get();
		// Downloads the page the WebView was told to load and takes its first seven-digit number
		// as the PIN.
		String page = Util.convertStreamToString(Util.downloadFile(shadowOf((WebView) login.findViewById(R.id.web)).getLastLoadedUrl()));
		Matcher pin = Pattern.compile("(\\d{7})").matcher(page);
		assertTrue(pin.find());
		((EditText) login.findViewById(R.id.pin)).setText(pin.group(1));
		login.onLogin(null);
		assertEquals(mApp.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertNotNull(Util.getPreference(mApp).getString("twitter_token", null));

		PlayerActivity player = Host.player(PlayerActivity.class, R.layout.main);
		Track t = mService.getCurrentTrack();
		// Reset, because the sign-in above already left a done toast that would satisfy the wait
		// at once.
		ShadowToast.reset();
		menu(player, R.string.twi_tweet);
		toast(R.string.done);
		// The first status is built as #nowplaying, then the artist and title joined by a dash,
		// then #music.
		assertEquals("#nowplaying " + t.artist.name + " - " + t.title + " #music", Host.web.statuses.get(0));
		Thread.sleep(200);
		ShadowToast.reset();
		menu(player, R.string.twi_tweet);
		toast(R.string.done);
		// A second tweet of the same track also goes out, giving two statuses.
		assertEquals(2, Host.web.statuses.size());
	}

	@Test
	public void facebookLikeGoesOutOnceSignedIn() throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findPreference("fb_connect").performClick(config.getPreferenceScreen());
		assertEquals(mApp.getString(R.string.fb_connected), config.findPreference("fb_connect").getSummary());

		PlayerActivity player = Host.player(PlayerActivity.class, R.layout.main);
		menu(player, R.string.fb_like);
		toast(R.string.done);
	}

	@Test
	public void playedTracksAreScrobbledOnlyWhenScrobblingIsOn() throws Exception {
		// This track is queued while scrobbling is still off, so it must not be scrobbled.
		mService.mPlaylist.setPlaylist(Track.get(Track.class).filter("title", "One").list(), true);
		Util.getPreference(mApp).edit().putBoolean("scrobbling", true).putString("lfm_login", "listener").putString("lfm_password", "secret").commit();
		mService.mPlaylist.setPlaylist(Track.get(Track.class).filter("title", "Two").list(), true);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return Host.web.scrobbles.size() > 0;
			}
		});
		// Waits a little longer so that any late scrobble would show up in the list before it is
		// compared.
		Thread.sleep(200);
		// Only the track played after scrobbling was turned on was sent.
		assertEquals("[Alpha - Two]", Host.web.scrobbles.toString());
	}
}
