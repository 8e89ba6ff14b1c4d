/*
 * Static helpers shared by the screens: preference access, logging, time formatting, a music
 * extension test, HTTP download and stream reading, starting the player and track list screens,
 * artwork fallback, and the now-playing bar. Most of the rest builds long-press menus whose
 * actions hand the item and player service to MediaManager or call the service directly, with
 * folderTracks backing the folder menu. nowPlaying is the one piece of shared state here, written
 * by setupNowPlaying.
 */
package com.solrevo.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ormy.Model;
import com.solrevo.IPlayerService;
import com.solrevo.PlayerActivity;
import com.solrevo.R;
import com.solrevo.TrackListActivity;
import com.solrevo.media.MediaManager;
import com.solrevo.models.Album;
import com.solrevo.models.Playlist;
import com.solrevo.models.Track;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class Util {
    /**
     * The track the player is on, as last seen by setupNowPlaying. List rows compare against it to
     * mark the playing one.
     */
    public static Track nowPlaying = null;

    /**
     * The default shared preferences of the app, the store every preference key in this document
     * is read from or written to.
     */
    public static SharedPreferences getPreference(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void Log(Throwable t) {
        // Logged at error level under the tag Player, with the exception's text as message and its
        // stack trace.
        android.util.Log.e("Player", t.toString(), t);
    }

    /**
     * Milliseconds as m:ss, for example 185000 gives 3:05.
     */
    public static String formatTime(int ms) {
        // Integer division truncates and minutes do not wrap into hours: 185999 gives 185 s, 3:05,
        // and 3725000 gives 62:05.
        int s = ms / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    public static boolean isMusic(String ext) {
        // The match is exact and case-sensitive, so the extension must be lowercase without its
        // dot; MP3 or .mp3 is not counted.
        return Arrays.asList("mp3", "ogg", "m4a", "aac", "wav", "flac", "mid", "wma").contains(ext);
    }

    public static InputStream downloadFile(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream makes the connection and throws IOException for a failed request,
        // including HTTP error statuses; the caller must close the stream.
        return con.getInputStream();
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        // Bytes are decoded as UTF-8 whatever the source; every line, the last included, comes
        // back ending in a single newline, so CRLF becomes LF.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        // Closing the reader closes the stream passed in as well.
        reader.close();
        return sb.toString();
    }

    public static void openPlayer(Context ctx) {
        ctx.startActivity(new Intent(ctx, PlayerActivity.class));
    }

    public static void browseAlbum(Context ctx, long id) {
        ctx.startActivity(new Intent(ctx, TrackListActivity.class).putExtra("album", id));
    }

    /**
     * Built-in lists have no row of their own and go by their built-in id.
     */
    public static void browsePlaylist(Context ctx, Playlist p) {
        Intent i = new Intent(ctx, TrackListActivity.class);
        // The builtin flag picks the extra key, so TrackListActivity receives either blist or
        // list, never both.
        if (p.builtin) {
            i.putExtra("blist", p.builtinId);
        } else {
            i.putExtra("list", p.id);
        }
        ctx.startActivity(i);
    }

    public static void setArtwork(ImageView v, Bitmap b) {
        // A null bitmap shows the nocover drawable, so a reused view does not keep the previous
        // cover.
        if (b != null) {
            v.setImageBitmap(b);
        } else {
            v.setImageResource(R.drawable.nocover);
        }
    }

    /**
     * The bar is hidden while nothing is playing. Service callbacks call this from binder threads,
     * so the views are filled on the UI thread.
     */
    public static void setupNowPlaying(final Activity ctx, IPlayerService svc) {
        try {
            // getTrack is a remote call made on the calling thread; nowPlaying is updated before
            // the views, which change later on the UI thread.
            final Track t = svc.getTrack();
            nowPlaying = t;
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    // A null track hides the bar; otherwise the track's artist must be set, as its
                    // name fills the second line.
                    ctx.findViewById(R.id.nowplaying).setVisibility(t == null ? View.GONE : View.VISIBLE);
                    if (t != null) {
                        ((TextView) ctx.findViewById(R.id.np_title)).setText(t.title);
                        ((TextView) ctx.findViewById(R.id.np_desc)).setText(t.artist.name);
                    }
                }
            });
        } catch (RemoteException e) {
        }
    }

    /**
     * Long-press menu of a library item: albums and artists can be played, enqueued, added to a
     * playlist and deleted, albums also get new artwork; tracks can be enqueued, added to a
     * playlist, shared and deleted with or without their file; playlists can be enqueued and
     * deleted.
     */
    public static void buildContextMenu(final Activity ctx, final IPlayerService svc, View v, final Model<?> item) {
        // A null playlist means delete removes the item from the library, not from a playlist.
        buildContextMenu(ctx, svc, v, item, null);
    }

    /**
     * A track shown inside a playlist is removed from that playlist instead of deleted.
     */
    public static void buildContextMenu(final Activity ctx, final IPlayerService svc, View v, final Model<?> item, final Playlist p) {
        // The listener builds the menu afresh each time it opens, choosing entries by the item's
        // runtime type; items appear in the order play, enqueue, add to playlist, artwork, share,
        // delete, delete file.
        v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // Play is offered for any model that is neither a track nor a playlist.
                if (!(item instanceof Track) && !(item instanceof Playlist)) {
                    menu.add(R.string.ctx_play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem mi) {
                            MediaManager.play(ctx, svc, item);
                            return true;
                        }
                    });
                }
                menu.add(R.string.ctx_enqueue).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem mi) {
                        MediaManager.enqueue(ctx, svc, item);
                        return true;
                    }
                });
                if (!(item instanceof Playlist)) {
                    menu.add(R.string.g_addtoplaylist).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem mi) {
                            MediaManager.addToPlaylist(ctx, svc, item);
                            return true;
                        }
                    });
                }
                if (item instanceof Album) {
                    menu.add(R.string.ctx_artwork).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem mi) {
                            MediaManager.changeArtwork(ctx, item);
                            return true;
                        }
                    });
                }
                if (item instanceof Track) {
                    menu.add(R.string.g_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem mi) {
                            MediaManager.share(ctx, item);
                            return true;
                        }
                    });
                }
                menu.add(R.string.ctx_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem mi) {
                        // Within a playlist, delete only takes the item out of p.
                        if (p != null) {
                            MediaManager.removeFromPlaylist(ctx, svc, item, p);
                        } else {
                            MediaManager.delete(ctx, svc, item);
                        }
                        return true;
                    }
                });
                // Deleting the file is offered only for a track outside a playlist.
                if (item instanceof Track && p == null) {
                    menu.add(R.string.ctx_delete_file).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem mi) {
                            // The file is removed first, then the library entry as a plain delete
                            // would.
                            new File(((Track) item).file).delete();
                            MediaManager.delete(ctx, svc, item);
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Long-press menu of a folder: plays or enqueues the library's tracks under it.
     */
    public static void buildContextMenu(final Activity ctx, final IPlayerService svc, View v, final File folder) {
        v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menu.add(R.string.ctx_play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem mi) {
                        try {
                            // The folder's tracks are handed to the service as its playlist, then
                            // the player screen opens; if the remote call throws, the screen does
                            // not open.
                            svc.setPlaylist(folderTracks(folder), true);
                            openPlayer(ctx);
                        } catch (RemoteException e) {
                        }
                        return true;
                    }
                });
                menu.add(R.string.ctx_enqueue).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem mi) {
                        try {
                            svc.enqueue(folderTracks(folder));
                        } catch (RemoteException e) {
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * The library's tracks under a folder, its subfolders included.
     */
    public static List<Track> folderTracks(File folder) {
        // The slash before the wildcard keeps sibling folders apart: for folder /s/Al,
        // /s/Al/x/y.mp3 matches but /s/Alpha/y.mp3 does not.
        return Track.get(Track.class).filter("file%", folder.getAbsolutePath() + "/%").list();
    }
}
