/*
 * Keeps the app's Track, Album and Artist records in step with the media store and fetches missing
 * album covers, each scheduled task running on one Worker thread. Callers add task codes to a
 * shared priority queue that the worker polls. Progress goes to the shared callback list, which
 * every user locks before iterating. A reindex stamps each matched track with one run token, then
 * cleans up by that token; cancel stops the current worker and starts a new one.
 */
package com.solrevo.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.solrevo.IPlayerCallback;
import com.solrevo.R;
import com.solrevo.media.BuiltinDB.BuiltinTrack;
import com.solrevo.misc.ListPreferenceMultiSelect;
import com.solrevo.misc.Util;
import com.solrevo.models.Album;
import com.solrevo.models.Artist;
import com.solrevo.models.Track;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Runs tasks on one background thread. The priority queue polls TASK_REINDEX (0) before
 * TASK_FETCH_ARTWORK (1); it is safe to use from the caller's thread and the worker.
 */
public class Indexer {
	public static final int TASK_REINDEX = 0;
	public static final int TASK_FETCH_ARTWORK = 1;
	
	private Worker mWorker;
	/**
	 * Duplicates are allowed; a queued task of the same kind is what makes a running task stop
	 * early.
	 */
	private Queue<Integer> mQueue = new PriorityBlockingQueue<Integer>(64);
	private final Context mContext;
	
	private List<IPlayerCallback> mCallbacks;
	
	public Indexer(Context ctx, List<IPlayerCallback> callbacks) {
		mCallbacks = callbacks;
		mWorker = new Worker();
		mContext = ctx;
		mWorker.start();
	}
	
	/**
	 * Notify needs the queue's monitor, the same one the worker waits on.
	 */
	public void schedule(int task) {
		mQueue.add(task);
		synchronized(mQueue) {
			mQueue.notify();
		}
	}
	
	public void cancel() {
		// The old worker sees the flag between tracks or albums, and its interrupt ends a wait.
		// Clearing the queue and sending a done report leave listeners idle before the fresh
		// worker starts.
		abort();
		mQueue.clear();
		synchronized(mCallbacks) {
			for(IPlayerCallback callback: mCallbacks) {
				try {
					callback.onScannerProgress(0,0,"",true);
				} catch (RemoteException e) {}
			}
		}
		mWorker = new Worker();
		mWorker.start();
	}
	
	public void abort() {
		mWorker.cancel = true;
		mWorker.interrupt();
	}
	
	class Worker extends Thread  {
		
		private final String TAG = "IndexerWorker";
	
		public boolean cancel = false;
		private int mAdded = 0;
		/**
		 * Total and position shared by the progress reports of whichever task is running.
		 */
		private int mMax = 0;
		private int mVal = 0;

		public void run() {
			try {
				// This thread gets a Looper, but it never loops: the Toasts shown after a reindex
				// are posted to the main thread.
				Looper.prepare();
				
				while(true) {
					if (mQueue.size() != 0) {
						int task = mQueue.poll();
						if (task == TASK_REINDEX) reindex();
						if (task == TASK_FETCH_ARTWORK) fetchArtwork();
						// Every task ends with a done report, including one that returned early.
						synchronized (mCallbacks) {
							for(IPlayerCallback callback: mCallbacks) {
								try {
									callback.onScannerProgress(0,0,"",true);
								} catch (RemoteException e) {}
							}
						}
					} else {
						synchronized(mQueue) {
							try {
								// Checked again under the lock, so a task scheduled since is not
								// left waiting for the next notify.
								if (mQueue.size() == 0) mQueue.wait();
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}
			} catch (Throwable t) {
				Util.Log(t);
			}
		}
		
		private void reindex() {
			
			// Seconds since the epoch, shared by every track matched in this run.
			long token = System.currentTimeMillis() / 1000;
				
			synchronized (mCallbacks) {
				for(IPlayerCallback c: mCallbacks) {
					try {
						c.onScannerProgress(mMax, mVal, mContext.getString(R.string.indexer_scanning), false);
					} catch (RemoteException e) {}
				}
			}
			
			
			mAdded = 0;
			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String[] roots = ListPreferenceMultiSelect.parseStoredValue(
						Util.getPreference(mContext).getString("music_root", Environment.getExternalStorageDirectory().getAbsolutePath()));
				

				List<BuiltinTrack> ll = BuiltinDB.getTracks(mContext);
				mMax = ll.size();
				mVal = 0;
				
				for(BuiltinTrack t: ll) {
					// Returns without cleanIndex or toasts when another reindex is waiting or the
					// worker was cancelled, leaving cleanup to the newer run.
					if (mQueue.contains(TASK_REINDEX) || cancel) return; // abort
					for(String r: roots) {
						// A prefix match on the path: with root /sdcard/Music, the file
						// /sdcard/Music/a.mp3 is indexed; a file outside every root is counted but
						// not indexed.
						if (t.file.startsWith(r)) {
							index(t, token);
							break;
						}
					}
					mVal++;
				}
				
				cleanIndex(token);
				
				final int added = mAdded;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (added > 0) {
							Toast.makeText(mContext, mContext.getString( R.string.g_tracks_added, added ), Toast.LENGTH_LONG).show();
						}
						Toast.makeText(mContext, R.string.indexer_complete, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
				
				
		private void cleanIndex(long token)
		{
			Track.get(Track.class).filter("indexed!", token).delete();
			for(Album a: Album.get(Album.class).list()) {
				if (a.refs(Track.class, "album").count() == 0) {
					a.delete();
				}
			}
			for(Artist a: Artist.get(Artist.class).list()) {
				if (a.refs(Track.class, "artist").count() == 0) {
					a.delete();
				}
			}
		}

		private void index(BuiltinTrack f, long token)
		{
			Track t = Track.get(Track.class).filter("file", f.file).get();
			boolean exists = t != null;
			// An existing track is only re-stamped when its file's modification time is less than
			// 20 s after its last stamp. For example, modified 1000 and indexed 990 gives 10;
			// otherwise its metadata is rewritten.
			if (exists && (f.modified - t.indexed < 20 ))
			{
				t.indexed = token;
				t.save();
			} else {
				Log.d(TAG, String.format("Reindexing %s", f.title));
				
				if (t == null) t = new Track(mContext);
				
				t.file = f.file;
				t.title = f.title;
				t.length = f.length;
				t.bID = f.id;
				t.bAlbumID = f.aid;
				t.trackIndex = f.trackidx;
				String artist = f.artist;
				String album = f.album;
				
				// Artists match by name and albums by artist plus name, so one album title under
				// two artists gives two albums.
				Artist a = Artist.get(Artist.class).filter("name", artist).get();
				if (a == null) { a = new Artist(mContext); a.name = artist; a.save(); }
				t.artist = a; 

				Album a2 = Album.get(Album.class).filter("artist", t.artist).filter("name", album).get();
				if (a2 == null) { a2 = new Album(mContext); a2.name = album; a2.artist = t.artist; a2.bAlbumID = f.aid; a2.save(); }
				t.album = a2;
				
				// Only new tracks get fresh stats and raise the count shown in the final toast.
				if (!exists) {
					t.added = System.currentTimeMillis(); 
					t.rating = 0;
					t.listenCount = 0;
					mAdded++;
				}
				
				// Read before the token is set and the record saved; it only decides whether a
				// progress line with the title is sent.
				boolean meta = t.hasChanged();
				
				t.indexed = token;
				t.save();
				
				synchronized(mCallbacks) {
					if (meta) {
						for(IPlayerCallback c: mCallbacks) {
							try {
								c.onScannerProgress(mMax, mVal, mContext.getString(R.string.indexer_scanning) + t.title, false);
							} catch (RemoteException e) {}
						}
					}
				}
			}
		}
		
		private void fetchArtwork() {
			List<Album> aa = Album.get(Album.class).list();
			mMax = aa.size();
			mVal = 0;
			for(Album a: aa) {
				// Stops when another artwork fetch is queued or the worker was cancelled.
				if (mQueue.contains(TASK_FETCH_ARTWORK) || cancel) break; // abort
				// Skips albums whose artwork Cache already finds, keyed by the store's album id,
				// and those named empty or Unknown.
				if (Cache.getArtwork(mContext, a.bAlbumID) == null 
						&& !a.name.equals("") 
						&& !a.name.equals("Unknown")) {
					synchronized(mCallbacks) {
						for(IPlayerCallback c: mCallbacks) {
							try {
								c.onScannerProgress(mMax, mVal, mContext.getString(R.string.indexer_cover) + a.name, false);
							} catch (RemoteException e) {}
						}
					}

					Bitmap b = Metadata.fetchCover(a);
					if (b != null) a.setImage(mContext, b);
				}
				mVal++;
			}
		}
	}

}
