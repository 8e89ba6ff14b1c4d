/*
 * Shows a track list for one of four sources chosen by intent extras: an album, a saved playlist,
 * a built-in list, or, when none is given, the player service's current queue. onCreate only reads
 * the extras and binds to the player. The list is built later in onBinded, because row clicks, the
 * queue case and callback registration all need the service. Tapping a row replaces the service's
 * playlist with the tracks behind the list, moves to that row and opens the player. The activity
 * also registers itself as a player callback to refresh the now-playing view, and onDestroy
 * unregisters callbacks and unbinds.
 */
package com.solrevo;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ormy.Query;
import com.solrevo.media.MediaManager;
import com.solrevo.media.PlaylistManager;
import com.solrevo.misc.LibraryAdapter;
import com.solrevo.misc.Util;
import com.solrevo.models.Album;
import com.solrevo.models.Playlist;
import com.solrevo.models.PlaylistItem;
import com.solrevo.models.Track;

import java.util.ArrayList;
import java.util.List;

/*
 * Generic zoomed track list
 */
public class TrackListActivity extends ListActivity implements
		PlayerClient.IPlayerClient, IPlayerCallback {

	// --------------------
	// components
	// --------------------
	ListView lv = null;

	// --------------------
	// service
	// --------------------
	private ServiceConnection mConnection = null;
	/**
	 * Null until onBinded runs; the menu handlers and row clicks all call through it.
	 */
	private IPlayerService mPlayer = null;

	/**
	 * Together with mList and mBList, this holds one id read in onCreate, null when the extra is
	 * absent. onBinded checks them in the order album, list, built-in, so only the first non-null
	 * one picks the source.
	 */
	private Long mAlbum = null;
	private Long mList = null;
	private Integer mBList = null;
	/**
	 * Adapter registered as a player callback, kept so onDestroy can unregister it; it stays null
	 * for built-in lists and the queue, whose CustomAdapter is never registered.
	 */
	private IPlayerCallback mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tracklist);

		if (getIntent().hasExtra("album")) {
			mAlbum = getIntent().getLongExtra("album", -1);
			// An extra that is present but equal to -1 counts as absent, e.g. album=-1 leaves
			// mAlbum null, the same as having no extra at all.
			if (mAlbum == -1) {
				mAlbum = null;
			}
		}

		if (getIntent().hasExtra("list")) {
			mList = getIntent().getLongExtra("list", -1);
			if (mList == -1) {
				mList = null;
			}
		}

		if (getIntent().hasExtra("blist")) {
			mBList = getIntent().getIntExtra("blist", -1);
			if (mBList == -1) {
				mBList = null;
			}
		}

		// Nothing is shown yet; the list is filled when the binding reports back through onBinded,
		// the IPlayerClient method this class implements.
		PlayerClient.bind(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false means album and saved-playlist views show no options menu at all.
		boolean handled = false;
		// Save appears whenever neither an album nor a saved playlist is selected, so a built-in
		// list can be saved too; it saves the list shown. Clear is only for the live queue.
		if (mAlbum == null && mList == null) {
			MenuItem mi = menu.add(R.string.pl_save_playlist);
			mi.setIcon(android.R.drawable.ic_menu_add);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					MediaManager.createPlaylist(TrackListActivity.this,
							mPlayer, ((CustomAdapter) getListAdapter()).tracks);
					return true;
				}
			});

			mi = menu.add(R.string.pl_clear);
			mi.setIcon(android.R.drawable.ic_menu_delete);
			// For a built-in list (mBList set) the item is added but hidden, so only Save is
			// visible.
			mi.setVisible(mBList == null);

			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// Empties the service queue, then reruns onBinded so the list is rebuilt
						// from the new, empty queue.
						mPlayer.setPlaylist(new ArrayList<Track>(), false);
						onBinded(mPlayer, mConnection);
					} catch (RemoteException e) {
					}
					return true;
				}
			});

			handled = true;
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// --------------------
		// unregister callback
		// --------------------
		try {
			// mPlayer is null if the service never bound; the Throwable catch absorbs that as well
			// as remote errors.
			mPlayer.unregisterCallback(mAdapter);
			mPlayer.unregisterCallback(this);
		} catch (Throwable e) {
		}

		// --------------------
		// unbind service
		// --------------------
		if (mConnection != null) {
			// mConnection is only set in onBinded, so an activity that never bound skips the
			// unbind.
			unbindService(mConnection);
		}

	}

	@Override
	public void onBinded(IPlayerService svc, ServiceConnection conn) {

		mConnection = conn;
		mPlayer = svc;

		// Alpha 128 out of 255 draws the artwork at about half opacity.
		ImageView artwork = (ImageView) findViewById(R.id.artwork);
		lv = (ListView) findViewById(android.R.id.list);

		// --------------------
		// set adapter
		// --------------------

		artwork.setAlpha(128);

		try {
			if (mAlbum != null) {
				TrackAdapter adapter = new TrackAdapter(TrackListActivity.this,
						Track.get(Track.class).filter("album", mAlbum));
				setListAdapter(adapter);
				// The adapter also receives player events; storing it in mAdapter lets onDestroy
				// unregister it.
				mPlayer.registerCallback(mAdapter = adapter);

				Album album = Album.load(
						TrackListActivity.this, Album.class, mAlbum.longValue());
				artwork.setImageBitmap(album.getImage());

			} else if (mList != null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						TrackListActivity.this, PlaylistItem
								.get(PlaylistItem.class)
								.filter("playlist", mList), Playlist
								.load(TrackListActivity.this,
										Playlist.class, mList.longValue()));

				setListAdapter(adapter);
				mPlayer.registerCallback(mAdapter = adapter);

				artwork.setImageBitmap(null);
			} else if (mBList != null) {
				// The built-in list is handed to a plain ArrayAdapter and is not registered for
				// player events.
				CustomAdapter adapter = new CustomAdapter(
						TrackListActivity.this,
						PlaylistManager.getBuiltinList(mBList));

				setListAdapter(adapter);

				artwork.setImageBitmap(null);
			} else {
				// The live queue is fetched from the service, and the list is scrolled to the
				// service's current position.
				CustomAdapter adapter = new CustomAdapter(
						TrackListActivity.this, svc.getPlaylist());

				setListAdapter(adapter);

				artwork.setImageBitmap(null);

				lv.setSelection(svc.getPlaylistPosition());
			}

		} catch (RemoteException e) {
		}

		try {
			// Registers the activity itself so onTrackInfo and onMetadataChange refresh the
			// now-playing view.
			mPlayer.registerCallback(this);
		} catch (RemoteException e) {
		}

		Util.setupNowPlaying(TrackListActivity.this, mPlayer);
	}

	@Override
	public void onUnbinded(ServiceConnection conn) {
	}

	/**
	 * Wraps a plain list; it keeps its own reference to tracks because the Save menu item reads
	 * that field directly.
	 */
	class CustomAdapter extends ArrayAdapter<Track> {
		private LayoutInflater inflater;
		private List<Track> tracks;

		public CustomAdapter(Context ctx, List<Track> tracks) {
			super(ctx, R.layout.list_track, tracks);
			inflater = LayoutInflater.from(ctx);

			this.tracks = tracks;
		}

		@Override
		public View getView(final int idx, View convertView, ViewGroup root) {

			if (convertView == null) {
				// A new row is inflated only when there is no recycled view; a recycled view has
				// every field and listener set again below.
				convertView = inflater.inflate(R.layout.list_track, null, false);
			}

			// The rating is cast to int, so any fractional part is dropped before it reaches the
			// RatingBar.
			Track t = tracks.get(idx);
			((TextView) convertView.findViewById(R.id.title)).setText(t.title);
			((TextView) convertView.findViewById(R.id.desc)).setText(t.artist
					.name);
			((TextView) convertView.findViewById(R.id.time)).setText(Util
					.formatTime(t.length));
			((RatingBar) convertView.findViewById(R.id.rating))
					.setProgress((int) t.rating);

			Util.setArtwork(((ImageView) convertView.findViewById(R.id.icon)),
					t.album.getImage());

			// The listener is replaced on each bind, so a recycled view never keeps the old row's
			// idx. The whole list goes to the service before the position, so idx indexes the new
			// queue.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						mPlayer.setPlaylist(tracks, false);
						mPlayer.setPlaylistPosition(idx);

						Util.openPlayer(TrackListActivity.this);
					} catch (RemoteException e) {
					}
				}
			});

			Util.buildContextMenu(TrackListActivity.this, mPlayer,
					convertView, t);
			return convertView;
		}
	}

	/**
	 * Backed by a query of PlaylistItem rows; items comes from LibraryAdapter.
	 */
	class PlaylistAdapter extends LibraryAdapter<ListView, PlaylistItem> {

		private LayoutInflater inflater;
		private Playlist mList;

		public PlaylistAdapter(Activity ctx, Query<PlaylistItem> query,
				Playlist pl) {
			super(ctx, R.layout.list_track, query, getListView());
			inflater = LayoutInflater.from(ctx);

			mList = pl;
		}

		@Override
		public View getView(final int idx, View convertView, ViewGroup root) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_track, null, false);
			}

			Track t = items.get(idx).track;
			MediaManager.setupTrackView(convertView, t, false);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The queue is rebuilt from the item's owning playlist through getTracks,
						// and the row index idx is used as the position in it.
						mPlayer.setPlaylist(items.get(idx).playlist
								.getTracks(), false);
						mPlayer.setPlaylistPosition(idx);

						Util.openPlayer(mContext);
					} catch (RemoteException e) {
					}
				}
			});

			// The playlist is passed so the context menu can act on this row's playlist.
			Util.buildContextMenu(TrackListActivity.this, mPlayer,
					convertView, t, mList);

			return convertView;
		}
	}

	/**
	 * Created only in the album branch of onBinded, so the mAlbum != null flag below is always
	 * true here.
	 */
	class TrackAdapter extends LibraryAdapter<ListView, Track> {

		private LayoutInflater inflater;

		public TrackAdapter(Activity ctx, Query<Track> query) {
			super(ctx, R.layout.list_track, query, getListView());
			inflater = LayoutInflater.from(ctx);

		}

		@Override
		public View getView(final int idx, View convertView, ViewGroup root) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_track, null, false);
			}

			Track t = items.get(idx);
			MediaManager.setupTrackView(convertView, t, (mAlbum != null));
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The query results themselves become the queue, so the position idx
						// matches the row tapped.
						mPlayer.setPlaylist(items, false);
						mPlayer.setPlaylistPosition(idx);

						Util.openPlayer(mContext);
					} catch (RemoteException e) {
					}
				}
			});

			Util.buildContextMenu(TrackListActivity.this, mPlayer,
					convertView, t);

			return convertView;
		}
	}

	@Override
	public void onTrackInfo(Track t) throws RemoteException {
		Util.setupNowPlaying(TrackListActivity.this, mPlayer);
	}

	@Override
	public IBinder asBinder() {
		return null;
	}

	@Override
	public void onMetadataChange(Track t) throws RemoteException {
		Util.setupNowPlaying(TrackListActivity.this, mPlayer);
	}

	/**
	 * The public method with a single View parameter is the form Android requires for an
	 * android:onClick handler declared in XML.
	 */
	public void onNowPlaying(View v) {
		Util.openPlayer(this);
	}

	@Override
	public void onScannerProgress(int max, int prog, String text, boolean done)
			throws RemoteException {
	}
}
