/*
 * Picks an equalizer by the platform's SDK level. Below 9, this base class ignores every change
 * and answers every query with 0. From 9 up, GingerbreadEqualizerManager drives a real equalizer
 * on the player's audio session.
 */
package com.solrevo.compatibility;

import android.media.MediaPlayer;
import android.os.Build;

public class EqualizerManager {

	public static EqualizerManager getEqualizer(MediaPlayer pl) {
		if (Integer.parseInt(Build.VERSION.SDK) < 9) {
			return new EqualizerManager(pl);
		} else {
			return new GingerbreadEqualizerManager(pl);
		}
	}

	public EqualizerManager(MediaPlayer pl) {
		
	}
	
	public void reinit(MediaPlayer pl) {
		
	}

	public void destroy() {
		
	}

	public int getBandCount() {
		return 0;
	}
	
	public int getBandValue(int idx) {
		return 0;
	}

	public void setBandValue(int idx, int val) {
		
	}

	public int getBandMinValue() {
		return 0;
	}

	public int getBandMaxValue() {
		return 0;
	}

	public int getBandFreq(int idx) {
		return 0;
	}
}
