/*
 * Binds to the player service and, once bound, builds a frequency label and a seek bar for each
 * band the service reports. Seek bar progress is the band level shifted by the minimum level, and
 * a user's move sets that band on the service and then writes every band's level into the stored
 * preset.
 */
package com.solrevo;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrevo.misc.Util;
import com.solrevo.models.EqualizerPreset;

/**
 * One bar per equalizer band. Every change is applied at once and saved as the "~current" preset,
 * which the player applies when it starts.
 */
public class EqualizerActivity extends Activity implements PlayerClient.IPlayerClient {
	private IPlayerService mPlayer = null;
	private ServiceConnection mConnection = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equalizer);
		PlayerClient.bind(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// mConnection is null until onBinded runs, so closing first makes unbind throw; the
			// catch absorbs that.
			unbindService(mConnection);
		} catch (Throwable e) {
		}
	}

	public void onBinded(IPlayerService svc, ServiceConnection conn) {
		mPlayer = svc;
		mConnection = conn;

		ViewGroup bars = (ViewGroup) findViewById(R.id.barcontainer);
		LayoutInflater inflater = LayoutInflater.from(this);
		try {
			final int min = mPlayer.getEqMinVal();
			for (int i = 0; i < mPlayer.getEqCount(); i++) {
				final int band = i;
				TextView text = (TextView) inflater.inflate(R.layout.eq_text, bars, false);
				// Integer division of the reported value: 60000 shows as 60 Hz.
				text.setText(mPlayer.getEqFreq(i) / 1000 + " Hz");
				bars.addView(text);

				SeekBar bar = (SeekBar) inflater.inflate(R.layout.eq_bar, bars, false);
				// SeekBar progress starts at 0, so levels are offset by min: for a range of -1500
				// to 1500 the bar spans 0 to 3000 and level 0 sits at 1500.
				bar.setMax(mPlayer.getEqMaxVal() - min);
				bar.setProgress(mPlayer.getEqVal(i) - min);
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							try {
								mPlayer.setEqVal(band, progress + min);
								save();
							} catch (RemoteException e) {
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				bars.addView(bar);
			}
		} catch (RemoteException e) {
			Util.Log(e);
		}
	}

	public void onUnbinded(ServiceConnection conn) {
	}

	private void save() throws RemoteException {
		String data = "";
		for (int i = 0; i < mPlayer.getEqCount(); i++) {
			// Levels are read back from the service for every band and joined by semicolons,
			// giving for five bands a string such as 0;300;-150;0;0.
			data += (i > 0 ? ";" : "") + mPlayer.getEqVal(i);
		}
		EqualizerPreset eq = EqualizerPreset.get(EqualizerPreset.class).filter("name", "~current").get();
		eq.data = data;
		eq.save();
	}
}
