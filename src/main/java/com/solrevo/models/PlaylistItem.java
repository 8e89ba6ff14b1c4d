/*
 * Link row joining one Track to one Playlist, which Playlist.getTracks finds through the playlist
 * column.
 */
package com.solrevo.models;

import android.content.Context;

import com.ormy.Model;
import com.ormy.annotations.Column;
import com.ormy.annotations.Table;

@Table
public class PlaylistItem extends Model<PlaylistItem> {
	@Column public Track track;
	@Column public Playlist playlist;
	
	public PlaylistItem(Context ctx) {
		super(ctx);
	}
}
