/*
 * Shows the media library as tabs that are built only after the player service binds. onCreate
 * hides the scanner bar and calls PlayerClient.bind. onBinded stores the service and its
 * connection, adds five tabs whose views come from createTabContent, and registers the activity
 * for player callbacks. The list, grid and expandable adapters read library models through
 * queries, while the folder adapter walks external storage; rows open the player or a browser
 * screen and carry a context menu. Scanner callbacks fill the progress bar on the UI thread, and
 * onDestroy unregisters every callback before unbinding.
 */
package com.solrevo;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.ormy.Query;
import com.solrevo.media.MediaManager;
import com.solrevo.media.PlaylistManager;
import com.solrevo.misc.LibraryAdapter;
import com.solrevo.misc.Util;
import com.solrevo.models.Album;
import com.solrevo.models.Artist;
import com.solrevo.models.Playlist;
import com.solrevo.models.PlaylistItem;
import com.solrevo.models.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own tab content factory and as a player callback, so the adapters and the activity
 * share one service reference in mPlayer.
 */
public class LibraryActivity extends TabActivity implements TabHost.TabContentFactory, PlayerClient.IPlayerClient, IPlayerCallback
{
   /**
    * Kept so onDestroy can unbind; set in onBinded.
    */
   private ServiceConnection mConnection = null;
   /**
    * Null until onBinded; tabs are added only after it is set, so createTabContent runs with a
    * bound service.
    */
   private IPlayerService mPlayer = null;
   private ProgressBar mProgress = null;
   private ViewGroup mScanner = null;
   private TextView mScannerText = null;
   /**
    * Every adapter registered as a service callback, so onDestroy can unregister each one.
    */
   private List<IPlayerCallback> mAdapters = new ArrayList<IPlayerCallback>();

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.library);

      mProgress = (ProgressBar)findViewById(R.id.scanner_progress);
      mScanner = (ViewGroup)findViewById(R.id.scanner);
      mScannerText = (TextView)findViewById(R.id.scanner_text);

      // Stays hidden until onScannerProgress reports an unfinished scan.
      mScanner.setVisibility(View.GONE);

      getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener()
      {
         public void onTabChanged(String tabId)
         {
            // Refreshes the now-playing bar on each tab switch; skipped while the service is not
            // yet bound.
            if (mPlayer != null) { Util.setupNowPlaying(LibraryActivity.this, mPlayer); }
         }
      });

      // Tab setup continues in onBinded once the service connects.
      PlayerClient.bind(this);
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Returning from any launched activity asks the service to resend metadata, whatever the
      // request or result code; a RemoteException is ignored.
      try { mPlayer.forceMetadataUpdate(); } catch (RemoteException e) {}
   }

   /**
    * TabHost calls this once per tag, when the tab's content is first needed. An unknown tag
    * returns null. Every tab except folders registers its adapter as a player callback until
    * onDestroy.
    */
   public View createTabContent(String tag)
   {
      View v = null;

      if ("tracks".equals(tag))
      {
         v = LayoutInflater.from(this).inflate(R.layout.library_list, null, false);
         ListView trackView = (ListView)v.findViewById(android.R.id.list);
         // Tracks are sorted by title; the other tabs use their query's default order.
         TrackAdapter adapter = new TrackAdapter(this, Track.get(Track.class).sort("title ASC"), trackView);
         trackView.setAdapter(adapter);

         // The adapter goes into mAdapters before registering, so onDestroy still tries to
         // unregister it if registration throws.
         try { mAdapters.add(adapter); mPlayer.registerCallback(adapter); } catch (RemoteException e) { }
      }

      if ("albums".equals(tag))
      {
         v = LayoutInflater.from(this).inflate(R.layout.library_grid, null, false);
         GridView albumView = (GridView)v.findViewById(android.R.id.list);
         AlbumAdapter adapter = new AlbumAdapter(this, Album.get(Album.class), albumView);
         albumView.setAdapter(adapter);
         // Forces the grid to rebuild its cells right after the adapter is attached.
         adapter.notifyDataSetChanged();
         albumView.invalidateViews();

         // Catches any Exception here, where the other tabs catch only RemoteException.
         try { mAdapters.add(adapter); mPlayer.registerCallback(adapter); } catch (Exception e) { }

         albumView.scrollTo(1, 1);
      }

      if ("artists".equals(tag))
      {
         v = LayoutInflater.from(this).inflate(R.layout.library_explist, null, false);
         ExpandableListView artistView = (ExpandableListView)v.findViewById(android.R.id.list);
         ArtistAdapter adapter = new ArtistAdapter(this, Artist.get(Artist.class), artistView);
         artistView.setAdapter(adapter);

         try { mAdapters.add(adapter); mPlayer.registerCallback(adapter); } catch (RemoteException e) { }
      }

      if ("playlists".equals(tag))
      {
         v = LayoutInflater.from(this).inflate(R.layout.library_list, null, false);
         ListView listView = (ListView)v.findViewById(android.R.id.list);
         PlaylistAdapter adapter = new PlaylistAdapter(this, Playlist.get(Playlist.class), listView);
         listView.setAdapter(adapter);

         try { mAdapters.add(adapter); mPlayer.registerCallback(adapter); } catch (RemoteException e) { }
      }

      if ("folders".equals(tag))
      {
         v = LayoutInflater.from(this).inflate(R.layout.library_list, null, false);
         ListView listView = (ListView)v.findViewById(android.R.id.list);
         // Starts at the external storage root; later folder changes happen inside
         // FileAdapter.navigate.
         FileAdapter adapter = new FileAdapter(this, Environment.getExternalStorageDirectory());
         listView.setAdapter(adapter);
      }

      return v;
   }

   /**
    * Adds three items (new playlist, reindex, settings), each handled by its own click listener;
    * returning true lets the menu show.
    */
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuItem mi = menu.add(R.string.library_new_playlist);
      mi.setIcon(android.R.drawable.ic_menu_add);
      mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
      {
         @Override
         public boolean onMenuItemClick(MenuItem item)
         {
            // Starts playlist creation with an empty track list.
            MediaManager.createPlaylist(LibraryActivity.this, mPlayer, new ArrayList<>());
            return true;
         }
      });

      mi = menu.add(R.string.library_reindex);
      mi.setIcon(android.R.drawable.ic_menu_rotate);
      mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
      {
         @Override
         public boolean onMenuItemClick(MenuItem item)
         {
            // Reindexing is requested from the service by an action intent rather than through the
            // bound interface.
            Intent i = new Intent(LibraryActivity.this, PlayerService.class);
            i.setAction(PlayerService.ACTION_REINDEX);
            startService(i);
            return true;
         }
      });

      mi = menu.add(R.string.g_settings);
      mi.setIcon(android.R.drawable.ic_menu_preferences);
      mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
      {
         @Override
         public boolean onMenuItemClick(MenuItem item)
         {
            Intent i = new Intent(LibraryActivity.this, ConfigActivity.class);
            startActivity(i);
            return true;
         }
      });

      return true;
   }

   protected void onDestroy()
   {
      super.onDestroy();

      // Order is adapters, then this activity, then unbinding; any throw, such as a null mPlayer
      // when binding never finished, skips the remaining steps.
      try
      {
         for (IPlayerCallback c : mAdapters) { mPlayer.unregisterCallback(c); }
         mPlayer.unregisterCallback(this);
         unbindService(mConnection);
      }
      catch (Throwable e)
      {
         /* service may not even be open */
      }
   }

   /**
    * Runs once the service connects; the tabs are added here so their content factory can use
    * mPlayer.
    */
   public void onBinded(IPlayerService svc, ServiceConnection conn)
   {
      mConnection = conn;
      mPlayer = svc;

      Util.setupNowPlaying(this, mPlayer);

      Resources res = getResources();
      TabHost tabHost = getTabHost();
      // Tab order fixes the indexes: artists is tab 0, which setCurrentTab(0) selects.
      tabHost.addTab(tabHost.newTabSpec("artists").setIndicator(getString(R.string.library_artists), res.getDrawable(R.drawable.ic_tab_artists)).setContent(this));
      tabHost.addTab(tabHost.newTabSpec("albums").setIndicator(getString(R.string.library_albums), res.getDrawable(R.drawable.ic_tab_albums)).setContent(this));
      tabHost.addTab(tabHost.newTabSpec("tracks").setIndicator(getString(R.string.library_tracks), res.getDrawable(R.drawable.ic_tab_songs)).setContent(this));
      tabHost.addTab(tabHost.newTabSpec("playlists").setIndicator(getString(R.string.library_playlists), res.getDrawable(R.drawable.ic_tab_playlists)).setContent(this));
      tabHost.addTab(tabHost.newTabSpec("folders").setIndicator(getString(R.string.library_folders), res.getDrawable(R.drawable.ic_tab_folders)).setContent(this));
      tabHost.setCurrentTab(0);

      // Registering the activity routes track, metadata and scanner callbacks to the methods
      // below.
      try { mPlayer.registerCallback(this); } catch (RemoteException e) { }
   }

   public void onUnbinded(ServiceConnection conn)
   {
   }

 @Override
 public void onTrackInfo(Track t) throws RemoteException
 {
    // Refreshes the now-playing bar whenever the service reports a track.
    Util.setupNowPlaying(this, mPlayer);
 }

  public IBinder asBinder()
  {
    /* we don't need this entry point */
    return null;
  }

 /**
  * Opens the full player screen; the View argument is unused.
  */
 public void onNowPlaying(View v)
 {
    Util.openPlayer(this);
 }

 @Override
 public void onMetadataChange(Track t) throws RemoteException
 {
    /* ignore */
 }

 /**
  * Posts its work with runOnUiThread because views may only change on the UI thread. When done is
  * true the bar is hidden and text and progress stay untouched; otherwise text, max and value are
  * applied, so max 200 and val 50 show the bar a quarter full.
  */
 public void onScannerProgress(final int max, final int val, final String text, final boolean done) throws RemoteException
 {
    runOnUiThread(new Runnable() {
      public void run() {
         mScanner.setVisibility(done ? View.GONE : View.VISIBLE);
          if (!done)
          {
             mScannerText.setText(text);
             mProgress.setMax(max);
             mProgress.setProgress(val);
          }
      }
   });
 }

/**
 * Asks the service to stop indexing; the View argument is unused.
 */
public void onAbortScan(View v)
{
  Intent i = new Intent(this, PlayerService.class);
  i.setAction(PlayerService.ACTION_ABORT_INDEXER);
  startService(i);
}

/* adapters */
class TrackAdapter extends LibraryAdapter<ListView, Track>
{
	private LayoutInflater inflater = null;

	/**
	 * Passes the query and view to LibraryAdapter; the items list read in getView comes from that
	 * base class.
	 */
	public TrackAdapter(Activity ctx, Query<Track> q, ListView v)
	{
		super(ctx, R.layout.list_track, q, v);
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Every bind re-sets the track fields, click listener and context menu, so a recycled row
	 * never keeps an earlier track's handlers.
	 */
	public View getView(final int idx, View convertView, ViewGroup root)
	{
		/* check if we must re-inflate the template */
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_track, null, false);

		Track t = items.get(idx);
 	    MediaManager.setupTrackView(convertView, t, true);

 	    /* handle item clicks */
 		convertView.setOnClickListener(new View.OnClickListener()
 		{
 			public void onClick(View v)
 			{
				try
				{
				    // Queues the whole tab list as the playlist and starts at the tapped row, so
				    // tapping the fifth title plays index 4.
				    mPlayer.setPlaylist(items, false);
				    mPlayer.setPlaylistPosition(idx);
				    Util.openPlayer(mContext);
				}
				catch (Throwable ree) { Util.Log(ree); }
 			}
 		});

 		Util.buildContextMenu(LibraryActivity.this, mPlayer, convertView, t);
 		return convertView;
	}
}
/**
 * Groups are artists and children are their albums, which are loaded per artist on first use.
 */
class ArtistAdapter extends LibraryAdapter.ExpandableLibraryAdapter<ExpandableListView, Artist>
{
	private LayoutInflater inflater = null;
    /**
     * Album lists per artist, filled by getAlbums; entries stay for the adapter's lifetime.
     */
    private HashMap<Artist, List<Album>> mAlbums = new HashMap<Artist, List<Album>>();

	public ArtistAdapter(Activity context, Query<Artist> query, ExpandableListView view)
	{
		super(context, query, view);
		inflater = LayoutInflater.from(context);
    }
    
	public int getGroupCount()
	{
		return items.size();
    }
    
    public int getChildrenCount(int groupPosition)
    {
    	// Goes through getAlbums, so counting children fills the cache and later child views reuse
    	// the same list.
    	return getAlbums(items.get(groupPosition)).size();
    }
    
    private List<Album> getAlbums(Artist artist)
    {
    	if (!mAlbums.containsKey(artist)) { mAlbums.put(artist, artist.refs(Album.class, "artist").list()); }
    	return mAlbums.get(artist);
    }

    public View getGroupView(final int idx, final boolean isExpanded, View convertView, ViewGroup root)
    {
		/* check if we must re-inflate the template */
		if (convertView == null)
			convertView = inflater.inflate(R.layout.explist_item, null, false);

 		/* setup the information for this item */
		Artist t = items.get(idx);
 		((TextView)convertView.findViewById(R.id.title)).setText(t.name);
 		((TextView)convertView.findViewById(R.id.desc)).setText(mContext.getString(R.string.library_x_albums, t.refs(Album.class, "artist").count()));
 	    
 		/* highlight background for now playing artist */
		convertView.setBackgroundResource(Util.nowPlaying != null && t.equals(Util.nowPlaying.artist) ? R.drawable.list_selector_background_np : R.drawable.list_selector_background);

	    /* handle item clicks */
		convertView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Toggles using the expansion state captured when this row was bound.
				if (isExpanded) mView.collapseGroup(idx);
				else mView.expandGroup(idx);
			}
		});

 		/* we must get a context menu attached to this item */
 		Util.buildContextMenu(LibraryActivity.this, mPlayer, convertView, t);
		return convertView;
    }
    
    public View getChildView(final int gidx, int idx, boolean isLastChild, View convertView, ViewGroup root)
    {
		/* check if we must re-inflate the template */
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_simple, null, false);

 		/* setup the information for this item */
		final Album t = getAlbums(items.get(gidx)).get(idx);
 		((TextView)convertView.findViewById(R.id.title)).setText(t.name);
 		((TextView)convertView.findViewById(R.id.desc)).setText(mContext.getString(R.string.library_x_tracks, t.refs(Track.class, "album").count()));
 		Util.setArtwork((ImageView)convertView.findViewById(R.id.icon), t.getImage());
 	    
 		/* highlight background for now playing album */
		convertView.setBackgroundResource(Util.nowPlaying != null && t.equals(Util.nowPlaying.album) ? R.drawable.list_selector_background_np : R.drawable.list_selector_background);
 		
	    /* handle item clicks */
		convertView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the album screen by the album's id.
				Util.browseAlbum(LibraryActivity.this, t.id);
			}
		});
 		
 		/* we must get a context menu attached to this album */
 		Util.buildContextMenu(LibraryActivity.this, mPlayer, convertView, t);
 		return convertView;
    }
}
/**
 * Shows albums as square grid cells with artwork and title.
 */
class AlbumAdapter extends LibraryAdapter<GridView, Album>
{
	private LayoutInflater inflater = null;

	public AlbumAdapter(Activity ctx, Query<Album> q, GridView g)
	{
		super(ctx, R.layout.list_track, q, g);
		inflater = LayoutInflater.from(ctx);
	}

	public View getView(final int idx, View convertView, ViewGroup root)
	{
		/* check if we must re-inflate the template */
		if (convertView == null)
			convertView = inflater.inflate(R.layout.grid_album, null, false);

		/* we must dynamically load the image */
		final Album t = items.get(idx);
		((TextView)convertView.findViewById(R.id.title)).setText(t.name);
		Util.setArtwork((ImageView)convertView.findViewById(R.id.icon), t.getImage());
	    // Each cell is a square half the grid's width, so a 480-pixel grid gives 240 by 240 cells;
	    // before layout the width is 0.
	    convertView.setLayoutParams(new AbsListView.LayoutParams(mView.getWidth()/2, mView.getWidth()/2));

	    /* handle item clicks */
 		convertView.setOnClickListener(new View.OnClickListener()
 		{
 			public void onClick(View v)
 			{
				Util.browseAlbum(LibraryActivity.this, t.id);
 			}
 		});
 		
 		/* we must get a context menu attached to this album */
 		Util.buildContextMenu(LibraryActivity.this, mPlayer, convertView, t);
 		return convertView;
	}
}
class PlaylistAdapter extends LibraryAdapter<ListView, Playlist>
{
	private LayoutInflater inflater = null;

	public PlaylistAdapter(Activity ctx, Query<Playlist> q, ListView v)
	{
		super(ctx, R.layout.list_simple, q, v);
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Inserts the built-in playlists at the front of items. Counting down and inserting at index 0
	 * keeps them ascending: with a count of 2, id 2 goes in first, then id 1 ahead of it, giving
	 * 1, 2 before the saved playlists. Each name is R.array.playlists at id minus one.
	 */
	protected void onItemsPopulated()
	{
		for (int i = PlaylistManager.BUILTIN_COUNT; i > 0; i--)
		{
		    Playlist p = new Playlist(mContext);
		    p.builtin = true;
		    p.builtinId = i;
		    p.name = mContext.getResources().getStringArray(R.array.playlists)[i-1];
		    items.add(0, p);
		}
	}

	public View getView(final int idx, View convertView, ViewGroup root)
	{
		/* check if we must re-inflate the template */
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_simple, null, false);

 		/* setup the information for this item */
 	    final Playlist t = items.get(idx);
 		((TextView)convertView.findViewById(R.id.title)).setText(t.name);
 		int c = 0;
 		// Built-in lists count their generated tracks; saved ones count the PlaylistItem rows
 		// pointing at this playlist.
 		if (t.builtin) { c = PlaylistManager.getBuiltinList(t.builtinId).size(); }
 		else
 		{
 			c = PlaylistItem.get(PlaylistItem.class).filter("playlist", t).count();
 		}
 		((TextView)convertView.findViewById(R.id.desc)).setText(mContext.getString(R.string.library_x_tracks, c));
        ((ImageView)convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_media_playlist);

 	    /* handle item clicks */
 		convertView.setOnClickListener(new View.OnClickListener()
 		{
 			public void onClick(View v)
 			{
 				// Errors while opening the playlist are swallowed.
 				try { Util.browsePlaylist(mContext, t); } catch (Throwable ree) { }
 			}
 		});

 		/* we must get a context menu attached to this playlist item */
 		Util.buildContextMenu(LibraryActivity.this, mPlayer, convertView, t);
 		return convertView;
	}
}
/**
 * Lists one folder: an optional parent entry, then subfolders, then music files, each group sorted
 * by File order.
 */
public class FileAdapter extends ArrayAdapter<File>
{
	/**
	 * Replaced whole on each navigate; getCount and getView read it.
	 */
	private ArrayList<File> items = null;
	/**
	 * True when the current folder has a parent, which then sits at index 0.
	 */
	private boolean hasParent = false;
	private LayoutInflater inflater;
	private Activity mContext;

	public FileAdapter(Activity ctx, File root)
	{
		// The ArrayAdapter's own storage stays empty; getCount and getView are overridden to read
		// items instead.
		super(ctx, R.layout.list_track);
		inflater = LayoutInflater.from(ctx);
		mContext = ctx;
		// navigate posts to the UI thread; when called on the UI thread, runOnUiThread runs the
		// work at once.
		navigate(root);
	}

	public void navigate(final File root)
	{
		mContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A fresh list is built each time rather than clearing the old one.
				items = new ArrayList<File>();
				hasParent = root.getParentFile() != null;
				if (hasParent) items.add(0, root.getParentFile());
				// listFiles returns null for unreadable folders or I/O errors; then only the
				// parent entry remains.
				if (root.listFiles() != null)
				{
					List<File> folders = new ArrayList<File>();
					for (File f : root.listFiles()) { if (f.isDirectory()) folders.add(f); }
				    Collections.sort(folders);
				    items.addAll(folders);

					List<File> files = new ArrayList<File>();

					for (File f : root.listFiles())
					{
						String name = f.getName();
						// Files without a dot are skipped; the extension is the text after the
						// last dot, lowercased, so Song.Live.MP3 is checked as mp3.
						if (f.isDirectory() || !name.contains(".")) continue;
						String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
						if (Util.isMusic(ext)) { files.add(f); }
					}
					Collections.sort(files);
					items.addAll(files);
				}
				// Notifies inside the runnable so views refresh after items is replaced.
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() { return items.size(); }
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final File f = items.get(position);

		/* if it is a folder, browse in */
		if (f.isDirectory())
		{
			// Folder rows use list_simple; a recycled row that has a rating view came from
			// list_track and is re-inflated.
			if (convertView == null || convertView.findViewById(R.id.rating) != null)
				convertView = inflater.inflate(R.layout.list_simple, null);
			
			((ImageView)convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_folder);
			((TextView)convertView.findViewById(R.id.title)).setText(f.getName());
			((TextView)convertView.findViewById(R.id.desc)).setText(R.string.library_folder);

			/* if we had a parent, handle item 0 navigation upwards */
			if (hasParent && position == 0)
			{
				((TextView)convertView.findViewById(R.id.title)).setText("..");
				((TextView)convertView.findViewById(R.id.desc)).setText(f.getName());
				((ImageView)convertView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_menu_back);
			}

			convertView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) { navigate(f); }
			});

			/* build context menu */
			Util.buildContextMenu(mContext, mPlayer, convertView, f);
		}
		else
		{
			/* look up the file in the library */
			Track t = Track.get(Track.class).filter("file", f.getAbsolutePath()).get();
			// Track rows need list_track, recognised by its rating view.
			if (convertView == null || convertView.findViewById(R.id.rating) == null)
				convertView = inflater.inflate(R.layout.list_track, null);

			// An indexed file gets full track info, a context menu and a click handler; an
			// unindexed one shows only its name and no artwork.
			if (t != null)
			{
				MediaManager.setupTrackView(convertView, t, true);

				/* build context menu */
				Util.buildContextMenu(mContext, mPlayer, convertView, t);

				/* handle click */
				final Track track = t;
				convertView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						try
						{
							// The playlist is every library track under this file's folder, as the
							// folder's play entry takes them. indexOf gives -1 if the clicked track
							// is not among them.
							List<Track> l = Util.folderTracks(f.getParentFile());
							mPlayer.setPlaylist(l, false);
							mPlayer.setPlaylistPosition(l.indexOf(track));
							Util.openPlayer(mContext);
						}
						catch (Throwable ree)
						{
							Util.Log(ree);
						}
					}
				});
			}
			else
			{
				((TextView)convertView.findViewById(R.id.title)).setText(f.getName());
			    ((ImageView)convertView.findViewById(R.id.icon)).setImageBitmap(null);
			}
		}

		return convertView;
	}
}
}
