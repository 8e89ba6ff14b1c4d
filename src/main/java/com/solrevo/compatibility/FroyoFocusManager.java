/*
 * Requests and abandons music-stream audio focus for one MediaPlayer through a single listener.
 * The listener pauses the player when focus is lost transiently and resumes it on the next gain if
 * it had been playing.
 */
package com.solrevo.compatibility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class FroyoFocusManager extends FocusManager {

	@SuppressWarnings("unused")
	private AudioManager mAudioManager;
	@SuppressWarnings("unused")
	private MediaPlayer mPlayer;
	
	public FroyoFocusManager(Context ctx, MediaPlayer p) {
		super(ctx, p);
		mPlayer = p;
		mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
	}
	
	private android.media.AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		// Set only when a transient loss paused a playing player, so a later gain resumes only
		// playback this listener stopped; cleared on every gain.
		boolean wasPlaying = false;
		private String TAG = "AudioFocus";
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.i(TAG, "Focus gained");
					if (wasPlaying) 
						mPlayer.start();
					wasPlaying = false;
					break;
				// A ducking loss falls through to the same full pause as a transient loss.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.i(TAG, "Focus lost");
					if (mPlayer.isPlaying()) {
						wasPlaying = true;
						mPlayer.pause();
					}
					break;
			}
		}
    };

    public void dropFocus() {
    	mAudioManager.abandonAudioFocus(mFocusListener);
	}

    public void gainFocus() {
    	mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

}
