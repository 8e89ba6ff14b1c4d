/*
 * Keeps the play queue and walks it with shuffle and repeat. mPlaylist holds tracks in the order
 * they were added, mShufflist is a shuffled copy, and mList points to whichever order is in use;
 * mCurrentTrack indexes mList. mList starts null, so setPlaylist or enqueue must run resetShuffler
 * before navigation. next and prev wrap around and load the chosen track through PlayerService.
 * getBuiltinList builds the latest, favorites and unheard lists from track queries.
 */
package com.solrevo.media;

import com.solrevo.PlayerService;
import com.solrevo.models.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Class representing playing queue and auto play features like Shuffle and repeat
 * and built in playlists too!
 * 
 */
public class PlaylistManager {
  private List<Track> mPlaylist = new ArrayList<Track>();
  private List<Track> mShufflist = new ArrayList<Track>();
  private List<Track> mList = null;
  private int mCurrentTrack = 0;
  private Track mCurrent = null;
  /**
   * Shuffle and repeat both start on.
   */
  private boolean mShuffling = true;
  private boolean mRepeating = true;
  private Random mRnd = new Random(System.currentTimeMillis());
  private PlayerService mPlayer;

  public static final int BUILTIN_LATEST = 1;
  public static final int BUILTIN_FAVORITES = 2;
  public static final int BUILTIN_UNHEARD = 3;
  public static final int BUILTIN_COUNT = 3;

  public PlaylistManager(PlayerService pl) {
    mPlayer = pl;
  }

  public boolean isRepeating() {
    return mRepeating;
  }

  public void setRepeating(boolean repeating) {
    mRepeating = repeating;
  }

  public boolean isShuffling() {
    return mShuffling;
  }

  public void setShuffling(boolean shuffling) {
    Track current = getTrack();
    mShuffling = shuffling;
    resetShuffler();
    // Finds the current track in the new order; the index is -1 if the queue has no current track.
    mCurrentTrack = mList.indexOf(current);
  }

  public boolean isLastTrack() {
    return mCurrentTrack == mList.size() - 1;
  }

  public void jumpToTrackDirectly(int idx) {
    // idx is a position in the unshuffled queue and is mapped to the order in use.
    mCurrentTrack = mList.indexOf(mPlaylist.get(idx));
    jumpToTrack(mCurrentTrack);
  }

  private void jumpToTrack(int idx) {
    mCurrentTrack = idx;
    mCurrent = mList.get(idx);
    mPlayer.loadTrack(mCurrent);
  }

  public int getPositionDirectly() {
    return mPlaylist.indexOf(getTrack());
  }

  public Track getTrack() {
    return isEmpty() ? null : mCurrent;
  }

  public List<Track> getTracks() {
    return mPlaylist;
  }

  public void enqueue(final List<Track> pl) {
    mPlaylist.addAll(pl);
    // When shuffling, the whole queue is reshuffled, so the current track is found again in the
    // new order.
    resetShuffler();
    // Without shuffle, new tracks are appended after the current one, so its index stays valid.
    if (mShuffling)
      mCurrentTrack = mList.indexOf(mCurrent);
  }

  public void setPlaylist(final List<Track> pl, boolean autoPlay) {
    mPlaylist = pl;
    resetShuffler();
    if (autoPlay) {
      // next() increases one
      mCurrentTrack = pl.size() - 1;
      next();
    } else {
      mCurrentTrack = 0;
    }
  }

  public void next() {
    if (!isEmpty()) {
      mCurrentTrack = (mCurrentTrack + 1) % mList.size();
      // Each time playback wraps back to the start, a new shuffle order is made.
      if (mShuffling && mCurrentTrack == 0)
        resetShuffler();
      jumpToTrack(mCurrentTrack);
    }
  }

  public void prev() {
    if (!isEmpty()) {
      // Adding the size keeps the index from going negative: with 5 tracks, 0 goes back to 4.
      mCurrentTrack = (mCurrentTrack - 1 + mList.size()) % mList.size();
      jumpToTrack(mCurrentTrack);
    }
  }

  public boolean isEmpty() {
    return mPlaylist.isEmpty();
  }

  private void resetShuffler() {
    if (mShuffling) {
      mShufflist.clear();
      for (Track t : mPlaylist)
        mShufflist.add(t);
      Collections.shuffle(mShufflist, mRnd);
      mList = mShufflist;
    } else {
      mList = mPlaylist;
    }
  }
  
  public static List<Track> getBuiltinList(int list) {
    // Favorites are tracks rated above 3, latest are tracks added in the last 7 days (604800000
    // ms), unheard have listenCount 0, and any other value gives an empty list.
    return (list == BUILTIN_FAVORITES) ?
        Track.get(Track.class).filter("rating>", 3).list()
      : ((list == BUILTIN_LATEST) ?
        // 1 wk
        Track.get(Track.class).filter("added>", System.currentTimeMillis() - (1000L*60*60*24*7)).list()
      : ((list == BUILTIN_UNHEARD) ?
        Track.get(Track.class).filter("listenCount", 0).list()
      : new ArrayList<Track>()));
  }

}
