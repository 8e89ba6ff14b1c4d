/*
 * Keeps album artwork in memory by album id, backed by JPEG files in a .albumart folder on
 * external storage and, failing those, the media store's album-art URI. getArtwork fills the
 * static map lazily and trims it under memory pressure; setArtwork updates the map and the file
 * together. Each id's last-access time, stamped by both, drives eviction.
 */
package com.solrevo.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.solrevo.misc.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class Cache {

    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    private static final int TIME_THRESHOLD = 20000; // Maximum time we cache, in ms
    private static final int HEAP_THRESHOLD = 2048*1024; // 2 meg
    private static HashMap<Long, Bitmap> artworkCache = new HashMap<Long, Bitmap>();
    private static HashMap<Long, Long> lastAccess = new HashMap<Long, Long>();

    private static final String sArtworkFolder = ".albumart";
    private static File sArtFolder = null;

    static { // Look for album artwork folder, create if not exists
    	sArtFolder = new File(Environment.getExternalStorageDirectory(), sArtworkFolder);
    	if (!sArtFolder.exists()) sArtFolder.mkdirs();
    }

    public static Bitmap getArtwork(Context context, long id) {
    	Bitmap bm = null;
    	
    	// Stamped before the lookup, so even an id whose load fails counts as recently used.
    	lastAccess.put(id, System.currentTimeMillis());
    	
    	// A stored null counts as missing, so an id that found no artwork is tried again on the
    	// next call.
    	if (!artworkCache.containsKey(id) || artworkCache.get(id) == null) { // Need to recache.
			// Any failure, even running out of memory while decoding, is swallowed; the method
			// then returns whatever the map holds for the id.
			try {
				Log.w("Cache", "RECACHING:" + id + " " + Runtime.getRuntime().freeMemory()/1000 + "K available");
				// Try to retrieve from cache file
				File out = getArtFile(id);
				if (out.exists()) {
					bm = BitmapFactory.decodeFile(out.getAbsolutePath());	
				}
				// Couldn't find in cache, so get from MediaProvider
				if (bm == null) {
					Uri uri = ContentUris.withAppendedId(sArtworkUri, id);
					ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
					if (pfd != null) {
						FileDescriptor fd = pfd.getFileDescriptor();
						bm = BitmapFactory.decodeFileDescriptor(fd);
						pfd.close();
					}
				}
				artworkCache.put(id, bm);
				// Eviction runs only when free heap falls below 2,097,152 bytes, and drops each
				// entry untouched for over 20 s. For example, last read at 0 ms and now at 25,000
				// ms gives 25,000 > 20,000, so it is dropped.
				if (Runtime.getRuntime().freeMemory() < HEAP_THRESHOLD) {
					Iterator<Long> it = lastAccess.keySet().iterator();
					while (it.hasNext()) {
						long i = it.next();
						if (System.currentTimeMillis() - lastAccess.get(i) > TIME_THRESHOLD) {
							artworkCache.remove(i);
							it.remove();
						}
						Log.w("Cache", "UNCACHING:" + i + " " + Runtime.getRuntime().freeMemory()/1000 + "K available");
					}
				}
			} catch (Throwable e) {
			}
		}
		return artworkCache.containsKey(id) ? artworkCache.get(id) : null;
	}
    
	public static void setArtwork(Context context, long id, Bitmap data) {
		if (data == null) {
			artworkCache.remove(id);
		}
		
		artworkCache.put(id, data);
		lastAccess.put(id,  System.currentTimeMillis());

		try {
			// Save cached artwork
			File out = getArtFile(id);
			if (!out.exists()) {
				out.createNewFile();
			}
			
			// A null bitmap deletes the file, so a later getArtwork falls through to the media
			// store.
			if (data == null) {
				out.delete();
			} else {
				FileOutputStream os = new FileOutputStream(out);
				data.compress(Bitmap.CompressFormat.JPEG, 85, os);
				os.close();
	
				ContentValues values = new ContentValues();
				values.put("album_id", id);
				values.put("_data", out.getAbsolutePath());
			}
		} catch (FileNotFoundException e) {
			Util.Log(e);
		} catch (IOException e) {
			Util.Log(e);
		}
	}

	private static File getArtFile(long id) {
		return new File(sArtFolder, String.valueOf(id));
	}
}
