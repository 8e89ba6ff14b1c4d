/*
 * Runs the app as one Robolectric test. Host.start and Host.service first set up storage, the
 * media store and the bound player service. The activity the package manager names as the launcher
 * is then built with a full setup. The main looper advances one second at a time until that
 * activity is finishing. At launch and again from a JVM shutdown hook, print writes out each
 * non-empty visible TextView, any dialog still showing and the latest toast.
 */
package com.solrevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: runs the app under Robolectric with the host's part, launches the manifest's launcher
 * activity and prints what the screen shows until the app ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static Activity sActivity = null;

	@Test
	public void launch() throws Exception {
		Host.start();
		// The service has to be created and its indexer idle before the launcher activity binds to
		// it.
		Host.service();
		// The hook also prints the last screen when the process ends in a way the loop below never
		// sees.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				print();
			}
		});
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solrevo");
		sActivity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		print();
		// There is no timeout here: the loop runs only until the activity itself calls finish.
		while (!sActivity.isFinishing()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private static void print() {
		if (sActivity != null) {
			print(sActivity.getWindow().getDecorView());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View v) {
		// A view that is not VISIBLE is returned from at once, so the texts of its children are
		// never printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView subclasses such as Button and EditText also match here and are printed under
		// their own simple names.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
