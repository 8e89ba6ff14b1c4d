package com.solrevo;

import com.solrevo.IPlayerCallback;
import com.solrevo.models.Track;

interface IPlayerService {
	int getLength();
	int getPosition();
	Track getTrack();
	boolean isPlaying();
	void next();
	void pause();
	void play();
	void prev();
	void seek(int pos);
	void setPlaylist(in List<Track> pl, boolean autoPlay);
	void registerCallback(IPlayerCallback cb);
	void unregisterCallback(IPlayerCallback cb);
	List<Track> getPlaylist();
	int getPlaylistPosition();
	void setPlaylistPosition(int pos);
	void forceMetadataUpdate();
	boolean isRepeating();
	boolean isShuffling();
	void setRepeating(boolean v);
	void setShuffling(boolean v);
	void enqueue(in List<Track> names);
	int getEqCount();
	int getEqMaxVal();
	int getEqMinVal();
	int getEqVal(int idx);
	int getEqFreq(int idx);
	void setEqVal(int idx, int val);
}
