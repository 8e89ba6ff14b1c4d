/*
 * Named playlist row whose tracks live in separate PlaylistItem link rows. getTracks reads these
 * links back in list order, and addTrack saves one new link per call without checking for an
 * existing one.
 */
package com.solrevo.models;

import android.content.Context;

import com.ormy.Model;
import com.ormy.annotations.Column;
import com.ormy.annotations.SortBy;
import com.ormy.annotations.Table;

import java.util.ArrayList;
import java.util.List;

@Table
public class Playlist extends Model<Playlist> {
	public boolean builtin;
	public int builtinId;
	@Column @SortBy public String name;
	
	public Playlist(Context ctx) {
		super(ctx);
	}
	
	public List<Track> getTracks() {
		List<Track> r = new ArrayList<Track>();
		
		for (PlaylistItem i : this.refs(PlaylistItem.class, "playlist").list()) {
			r.add(i.track);
		}
		
		return r;
	}
	
	public void addTrack(Track t) {
		PlaylistItem p = new PlaylistItem(mContext);
		p.playlist = this;
		p.track = t;
		p.save();
	}
	
	public void addTracks(List<Track> list) {
		for (Track t : list) {
			addTrack(t);
		}
	}
}
