/*
 * Reads every audio row from the media store's external content and copies each one into a
 * BuiltinTrack with plain public fields. The indexer gets a list that no longer depends on an open
 * cursor.
 */
package com.solrevo.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class BuiltinDB {

	public static class BuiltinTrack {
		public String artist;
		public String album;
		public String title;
		public String file;
		public int id;
		public int aid;
		public long modified;
		public int length;
		public int trackidx;
	}
	
	/**
	 * Order matters because getTracks reads columns by position: index 0 is the id, aliased to
	 * _id, then 1 artist through 8 track number.
	 */
	static String[] mCursorCols = new String[] {
        "audio._id AS _id",
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.DATE_MODIFIED,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.TRACK
	};
	
	public static List<BuiltinTrack> getTracks(Context ctx) {
		Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols, null, null, null);
		List<BuiltinTrack> res = new ArrayList<BuiltinTrack>();
		// An empty result skips the loop and returns an empty list; the cursor is closed either
		// way.
		if (c.moveToFirst()) {
			do {
				BuiltinTrack t = new BuiltinTrack();
				t.artist = c.getString(1);
				t.album = c.getString(2);
				t.title = c.getString(3);
				t.file = c.getString(4);
				t.id = c.getInt(0);
				t.aid = c.getInt(5);
				t.modified = c.getLong(6);
				t.length = c.getInt(7);
				t.trackidx = c.getInt(8);
				res.add(t);
			} while (c.moveToNext());
		}
		c.close();
		return res;
	}
	
}
