/*
 * Persisted track row with its file, album, artist, rating and listen count, marked sortable by
 * trackIndex and album. When passed through a Parcel it carries only its id and is reloaded from
 * the database on the other side.
 */
package com.solrevo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ormy.Application;
import com.ormy.Model;
import com.ormy.annotations.Column;
import com.ormy.annotations.SortBy;
import com.ormy.annotations.Table;

@Table
public class Track extends Model<Track> implements Parcelable {
	@Column public long bID;
	@Column public long added;
	@Column public long bAlbumID;
	@Column public String file;
	@Column public String title;
	@Column public long indexed;
	@Column public int length;
	@Column public long rating;
	@Column public long listenCount;
	@Column @SortBy public int trackIndex;
	@Column public Artist artist;
	@Column @SortBy public Album album;
	
	public Track(Context context) {
		super(context);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Only the row id is written, so the receiving side must read the same database to rebuild
		// the track.
		parcel.writeLong(this.id);
	}
	
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		@Override
		public Track createFromParcel(Parcel in) {
			// Reloads the full row by id through Application.dummyContext, because no Context
			// travels with the Parcel.
			return Track.load(Application.dummyContext, Track.class, in.readLong());
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};
}
