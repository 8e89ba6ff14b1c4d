/*
 * Persisted album row linked to an Artist and sorted by name; its artwork is kept in the media
 * Cache under bAlbumID, not in a column.
 */
package com.solrevo.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.ormy.Model;
import com.ormy.annotations.Column;
import com.ormy.annotations.SortBy;
import com.ormy.annotations.Table;
import com.solrevo.media.Cache;

@Table
public class Album extends Model<Album> {
	@Column public Artist artist;
	@Column public long bAlbumID;
	@Column @SortBy public String name;
	
	public Album(Context context) {
		super(context);
	}
	
	public Bitmap getImage() {
		return Cache.getArtwork(mContext, bAlbumID);
	}
	
	public void setImage(Context context, Bitmap b) {
		if (b != null)
			Cache.setArtwork(context, bAlbumID, b);
	}
	
	@Override
	public void delete() {
		super.delete();
		
		// This runs after the row is deleted, and it is the only call that passes null to the
		// cache, because setImage skips null bitmaps.
		Cache.setArtwork(mContext, bAlbumID, null);
	}
}
