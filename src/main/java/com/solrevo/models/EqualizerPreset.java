/*
 * Named equalizer preset whose data column holds band levels separated by semicolons, applied to
 * the bands by index through apply.
 */
package com.solrevo.models;

import android.content.Context;

import com.ormy.Model;
import com.ormy.annotations.Column;
import com.ormy.annotations.SortBy;
import com.ormy.annotations.Table;
import com.solrevo.compatibility.EqualizerManager;

@Table
public class EqualizerPreset extends Model<EqualizerPreset> {
	@Column @SortBy public String name;
	@Column public String data;
	
	public EqualizerPreset(Context context) {
		super(context);
	}
	
	public void apply(EqualizerManager eq) {
		String[] x = data.split(";");
		
		// Stops at the shorter of band count and stored values, so "3;-2" on a five-band equalizer
		// sets only bands 0 and 1.
		for (int i = 0; i < eq.getBandCount() && i < x.length; i++) {
			eq.setBandValue(i, Integer.valueOf(x[i]));
		}
	}
}
