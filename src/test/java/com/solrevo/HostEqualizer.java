package com.solrevo;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * For the host: Robolectric's equalizer has five bands but no level range or band frequencies,
 * and fails to read the level of a band never set. These are a device's: -15 to 15 dB, bands
 * from 60 Hz up, levels at 0 until set.
 */
@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {
	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
		switch (p.getInt(0)) {
		case Equalizer.PARAM_BAND_LEVEL:
			return Optional.of(ByteBuffer.allocate(2));
		case Equalizer.PARAM_LEVEL_RANGE:
			return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(0, (short) -1500).putShort(2, (short) 1500));
		case Equalizer.PARAM_CENTER_FREQ:
			return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 60000 << (2 * p.getInt(4))));
		default:
			return super.getDefaultParameter(param);
		}
	}
}
