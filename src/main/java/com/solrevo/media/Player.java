/*
 * Wraps a MediaPlayer with an audio-focus manager and an equalizer built on that player. The
 * constructor loads the stored "~current" equalizer preset, or creates one, and applies it.
 * shouldBePlaying records whether playback is wanted: play takes audio focus and pause releases
 * it. loadFile must run before play; it resets, prepares synchronously and re-attaches the
 * equalizer. When a track finishes while playing, the player pauses and then notifies the
 * callback.
 */
package com.solrevo.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.solrevo.compatibility.EqualizerManager;
import com.solrevo.compatibility.FocusManager;
import com.solrevo.misc.Util;
import com.solrevo.models.EqualizerPreset;

/**
 * Wraps {@link MediaPlayer} to add EQ and interaction with audio focus
 * 
 */
public class Player {
  private MediaPlayer mPlayer;
  private Context mContext;
  private ICallback mCallback;
  private boolean shouldBePlaying = false;
  private FocusManager mFocus = null;
  private EqualizerManager mEqualizer;
  private boolean mHasData = false;

  public interface ICallback {
    public void onTrackEnded();
  }

  public Player(Context ctx) {
    mContext = ctx;
    mPlayer = new MediaPlayer();
    mFocus = FocusManager.getFocus(mContext, mPlayer);
    mEqualizer = EqualizerManager.getEqualizer(mPlayer);

    // load current eq if exists, else create default one.
    EqualizerPreset eq = EqualizerPreset.get(EqualizerPreset.class).filter("name", "~current").get();
    // On first run a "~current" preset with data "0" is saved so later runs find it.
    if (eq == null) {
      eq = new EqualizerPreset(mContext);
      eq.name = "~current";
      eq.data = "0";
      eq.save();
    }
    eq.apply(mEqualizer);

    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        // Completion is reported only while a callback is set and playback was wanted.
        if (mCallback != null && shouldBePlaying) {
          pause();
          mCallback.onTrackEnded();
        }
      }
    });
  }

  public void destroy() {
    mFocus.dropFocus();
    mPlayer.release();
  }

  public void loadFile(String uri) {
    mPlayer.reset();
    shouldBePlaying = false;
    try {
      mPlayer.setDataSource(uri);
      mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mPlayer.prepare();
      // The equalizer is re-attached after each prepare of a new source.
      mEqualizer.reinit(mPlayer);
      // Set only after a successful prepare and never cleared, so after a failed load it keeps its
      // earlier value.
      mHasData = true;
    } catch (Throwable t) {
      Util.Log(t);
    }
  }

  public void setCallback(ICallback c) {
    mCallback = c;
  }

  public boolean hasData() {
    return mHasData;
  }
  
  public boolean isPlaying() {
    return shouldBePlaying;
  }

  public EqualizerManager getEQ() {
    return mEqualizer;
  }

  public void pause() {
    mPlayer.pause();
    shouldBePlaying = false;
    mFocus.dropFocus();
  }

  public void play() {
    mPlayer.start();
    shouldBePlaying = true;
    mFocus.gainFocus();
  }

  public int getCurrentPosition() {
    return mPlayer.getCurrentPosition();
  }

  public int getDuration() {
    return mPlayer.getDuration();
  }

  public void seekTo(int position) {
    mPlayer.seekTo(position);
  }

}
