/*
 * Checks ConfigActivity's music-folder and social-account preferences, EqualizerActivity's band
 * bars and how their values persist across service restarts, and when the changelog counts as
 * shown. All three tests start from the service that Host.library() returns and the Robolectric
 * application.
 */
package com.solrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrevo.misc.Changelog;
import com.solrevo.misc.ListPreferenceMultiSelect;
import com.solrevo.misc.Util;
import com.solrevo.models.EqualizerPreset;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private PlayerService mService;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mService = Host.library();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void settingsChooseMusicFoldersAndConnectTwitterAndFacebook() throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		ListPreferenceMultiSelect folders = (ListPreferenceMultiSelect) config.findPreference("music_root");
		// Entry 0 is the all-folders choice and entry 2 is Music; ticking Music stores the storage
		// root and the Music path joined by SEPARATOR.
		assertEquals(mApp.getString(R.string.config_allfolders), folders.getEntries()[0]);
		assertEquals("Music", folders.getEntries()[2]);
		folders.performClick(config.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Host.storage.getAbsolutePath() + ListPreferenceMultiSelect.SEPARATOR + new File(Host.storage, "Music").getAbsolutePath(),
				Util.getPreference(mApp).getString("music_root", null));

		// Both accounts read as not connected; Twitter opens its OAuth screen, while the Facebook
		// click stores a non-empty token.
		assertEquals(mApp.getString(R.string.twi_notconnected), config.findPreference("twitter_connect").getSummary());
		config.findPreference("twitter_connect").performClick(config.getPreferenceScreen());
		assertEquals(TwitterOAuthActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		assertEquals(mApp.getString(R.string.fb_notconnected), config.findPreference("fb_connect").getSummary());
		config.findPreference("fb_connect").performClick(config.getPreferenceScreen());
		assertTrue(Util.getPreference(mApp).getString("fb_token", "").length() > 0);
	}

	@Test
	public void equalizerBarsSetTheBandsAndKeepThemForTheNextStart() throws Exception {
		EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup bars = (ViewGroup) eq.findViewById(R.id.barcontainer);
		IPlayerService svc = (IPlayerService) mService.onBind(null);
		int bands = svc.getEqCount();
		assertTrue(bands > 0);
		// The container holds two children per band, a label then a seek bar, so children 2 and 3
		// belong to band 1.
		assertEquals(2 * bands, bars.getChildCount());
		assertTrue(((TextView) bars.getChildAt(2)).getText().toString().endsWith(" Hz"));
		SeekBar second = (SeekBar) bars.getChildAt(3);
		int before = svc.getEqVal(1);
		// Raising band 1 must change the service value and write it as field 1 of the
		// semicolon-separated "~current" preset.
		second.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		int after = svc.getEqVal(1);
		assertTrue(after > before);
		assertEquals(after, Integer.parseInt(EqualizerPreset.get(EqualizerPreset.class).filter("name", "~current").get().data.split(";")[1]));

		// A freshly created service reads band 1 back from that preset.
		PlayerService restarted = Robolectric.buildService(PlayerService.class).create().get();
		assertEquals(after, ((IPlayerService) restarted.onBind(null)).getEqVal(1));
	}

	@Test
	public void changelogShowsOncePerVersion() throws Exception {
		assertFalse(Changelog.wasShown(mApp));
		Changelog.show(mApp);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(mApp.getString(R.string.changelog)));
		assertTrue(Changelog.wasShown(mApp));
		// Resetting the stored changelog_shown value to 0 makes the changelog count as unseen
		// again.
		Util.getPreference(mApp).edit().putInt("changelog_shown", 0).commit();
		assertFalse(Changelog.wasShown(mApp));
	}
}
