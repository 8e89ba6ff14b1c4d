// Stand-in for the platform's media store (authority "media"), which the host lacks: the audio
// table that the media scanner fills, kept in SQLite. A row without an album id gets the one its
// album already has, or a new one; an update goes to the row its uri ends in.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT,"
				+ " album TEXT, album_id INTEGER, date_modified INTEGER, duration INTEGER, track INTEGER,"
				+ " is_ringtone INTEGER, is_alarm INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!values.containsKey("album_id")) {
			long known = DatabaseUtils.longForQuery(mDb, "SELECT IFNULL(MAX(album_id), 0) FROM audio WHERE album = ?",
					new String[] { values.getAsString("album") });
			values.put("album_id", known != 0 ? known
					: DatabaseUtils.longForQuery(mDb, "SELECT IFNULL(MAX(album_id), 0) + 1 FROM audio", null));
		}
		return ContentUris.withAppendedId(uri, mDb.insert("audio", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("audio", values, "_id = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete("audio", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
