/*
 * Builds the settings screen from its preference XML and fills the music folder choice at runtime:
 * the storage root, labelled as all folders, followed by each directory directly inside it. The
 * Twitter and Facebook entries start a sign-in, and their summaries show only whether a token is
 * stored under twitter_token or fb_token in the default preferences; they are refreshed on every
 * resume and after a Facebook sign-in completes.
 */
package com.solrevo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.solrevo.misc.FB;
import com.solrevo.misc.ListPreferenceMultiSelect;
import com.solrevo.misc.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings screen. The music folders offered are the storage root and the folders in it.
 */
public class ConfigActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		File root = Environment.getExternalStorageDirectory();
		List<String> names = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		// listFiles gives null when the root cannot be listed, for example with storage unmounted;
		// the choice then holds only the root entry.
		if (root.listFiles() != null) {
			for (File f : root.listFiles()) {
				if (f.isDirectory()) {
					paths.add(f.getAbsolutePath());
				}
			}
		}
		// Names are derived from the sorted paths, so both lists stay index-aligned as entries and
		// entry values require.
		Collections.sort(paths);
		for (String p : paths) {
			names.add(new File(p).getName());
		}
		// The root goes in at index 0 of both lists after sorting, so it stays first and the
		// pairing holds.
		names.add(0, getString(R.string.config_allfolders));
		paths.add(0, root.getAbsolutePath());

		ListPreferenceMultiSelect musicRoot = (ListPreferenceMultiSelect) findPreference("music_root");
		musicRoot.setEntries(names.toArray(new String[names.size()]));
		musicRoot.setEntryValues(paths.toArray(new String[paths.size()]));
		// With nothing stored yet the root, which covers every folder, is selected.
		if (musicRoot.getValue() == null) {
			musicRoot.setValue(root.getAbsolutePath());
		}

		findPreference("twitter_connect").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ConfigActivity.this, TwitterOAuthActivity.class));
				return true;
			}
		});

		findPreference("fb_connect").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				final Facebook facebook = new Facebook(FB.FB_APPID);
				facebook.authorize(ConfigActivity.this, new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						Util.getPreference(ConfigActivity.this).edit().putString("fb_token", facebook.getAccessToken()).commit();
						setupSummaries();
					}

					public void onFacebookError(FacebookError e) {
						Util.Log(e);
					}

					public void onError(DialogError e) {
						Util.Log(e);
					}

					public void onCancel() {
					}
				});
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupSummaries();
	}

	private void setupSummaries() {
		// Only the presence of a token is tested, not whether it still works.
		findPreference("twitter_connect").setSummary(Util.getPreference(this).getString("twitter_token", null) != null ? R.string.twi_connected : R.string.twi_notconnected);
		findPreference("fb_connect").setSummary(Util.getPreference(this).getString("fb_token", null) != null ? R.string.fb_connected : R.string.fb_notconnected);
	}
}
