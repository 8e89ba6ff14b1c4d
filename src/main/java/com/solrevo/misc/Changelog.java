/*
 * Tracks whether the changelog for the installed version code has been displayed, using the
 * "changelog_shown" preference. show builds the text from two parallel string arrays, opens an
 * AlertDialog and then stores the current version code, so wasShown returns true until the version
 * code changes.
 */
package com.solrevo.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.solrevo.R;

public class Changelog {

    public static boolean wasShown(Context ctx) {
        try {
            int v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            // The default of 0 makes a fresh install report the changelog as not shown.
            return Util.getPreference(ctx).getInt("changelog_shown", 0) == v;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void show(Context ctx) {
        TextView tv = new TextView(ctx);
        tv.setPadding(5, 5, 5, 5);

        String log = "";
        String[] vs = ctx.getResources().getStringArray(R.array.versions);
        String[] ls = ctx.getResources().getStringArray(R.array.changelog);

        // Each versions entry is paired with the changelog entry at the same index, so changelog
        // needs at least as many entries as versions.
        for (int i=0; i<vs.length; i++)
            log += vs[i] +"\n--------\n"+ ls[i] + "\n\n";
        
        tv.setText(log);
        
        new AlertDialog.Builder(ctx)
            .setView(tv)
            .setTitle(R.string.changelog)
            .setPositiveButton(android.R.string.ok, null)
            .show();
        
        // The dialog does not block, so the version is saved as soon as it opens; if the package
        // lookup fails, nothing is saved and the changelog appears again next time.
        try {
            int v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            Util.getPreference(ctx).edit().putInt("changelog_shown", v).commit();
        } catch (PackageManager.NameNotFoundException e) {}
    }
}
