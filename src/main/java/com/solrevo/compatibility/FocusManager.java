/*
 * Chooses audio-focus handling by SDK level: below 8, gainFocus and dropFocus do nothing,
 * otherwise FroyoFocusManager requests and abandons focus through the system AudioManager.
 */
package com.solrevo.compatibility;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;

public class FocusManager {

	public static FocusManager getFocus(Context ctx, MediaPlayer p) {
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			return new FocusManager(ctx, p);
		} else {
			return new FroyoFocusManager(ctx, p);
		}
	}
	
	public FocusManager(Context ctx, MediaPlayer p) {
		
	}
	
	public void gainFocus() {
		
	}
	
	public void dropFocus() {
		
	}
	
}
