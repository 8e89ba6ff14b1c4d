/*
 * Wraps an audiofx Equalizer bound to the player's audio session and remembers the last level set
 * per band. That lets reinit rebuild the equalizer on a new session with the same settings.
 */
package com.solrevo.compatibility;

import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;

public class GingerbreadEqualizerManager extends EqualizerManager {
	private Equalizer eq = null;
	
	public GingerbreadEqualizerManager(MediaPlayer pl) {
		super(pl);
		
		eq = new Equalizer(0, pl.getAudioSessionId());
		eq.setEnabled(true);
	}
	
	/**
	 * Indexed by band number; setBandValue records each level here after applying it, and reinit
	 * replays them.
	 */
	private int[] vals = new int[64];
	
	@Override
	public void reinit(MediaPlayer pl) {
		// Releases the old equalizer before attaching a new one to the new player's session.
		destroy();
		eq = new Equalizer(0, pl.getAudioSessionId());
		for (int i = 0; i < eq.getNumberOfBands(); i++) {
			setBandValue(i, vals[i]);
		}
		eq.setEnabled(true);
	}
	
	@Override
	public void destroy() {
		eq.release();
	}
	
	@Override
	public int getBandCount() {
		return eq.getNumberOfBands();
	}
	
	@Override
	public int getBandValue(int idx) {
		return eq.getBandLevel((short)idx);
	}

	@Override
	public int getBandFreq(int idx) {
		return eq.getCenterFreq((short)idx);
	}
	
	@Override
	public int getBandMinValue() {
		return eq.getBandLevelRange()[0];
	}
	
	@Override
	public int getBandMaxValue() {
		return eq.getBandLevelRange()[1];
	}
	
	@Override
	public void setBandValue(int idx, int val) {
		eq.setBandLevel((short)idx, (short)val);
		vals[idx] = val;
	}
	
}
