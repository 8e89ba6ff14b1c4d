/*
 * Static helpers that carry out user actions on a library model (a track, a playlist or any other
 * model whose tracks can be found): playing, queueing, adding to or removing from playlists,
 * sharing, changing artwork, setting a ringtone and filling a track row. Models other than tracks
 * and playlists are turned into tracks by filtering Track on the column named by the model's table
 * name, matched against the model itself. Player calls go through the remote IPlayerService, and
 * any RemoteException is swallowed. Actions that change stored data then call forceMetadataUpdate
 * so the service refreshes what it shows.
 */
package com.solrevo.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ormy.Model;
import com.solrevo.IPlayerService;
import com.solrevo.PickImageActivity;
import com.solrevo.R;
import com.solrevo.misc.Util;
import com.solrevo.models.Playlist;
import com.solrevo.models.PlaylistItem;
import com.solrevo.models.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains all of the logic needed to work with media items <br>
 * ex: playlists, tracks, albums etc
 * 
 */
public class MediaManager {
  /**
   * Replaces the whole queue with the item's tracks and starts playback, then opens the player
   * screen; if setPlaylist throws, the screen is not opened.
   */
  public static void play(Context ctx, IPlayerService svc, Model<?> item) {
    try {
      svc.setPlaylist(Track.get(Track.class).filter(item.getTableName(), item)
          .list(), true);
      Util.openPlayer(ctx);
    } catch (RemoteException e) {
    }
  }

  /**
   * The picker gets the table name and id so it can find the model again; with request code 0 the
   * result returns to ctx's onActivityResult.
   */
  public static void changeArtwork(Activity ctx, Model<?> item) {
    Intent pick = new Intent(ctx, PickImageActivity.class);
    pick.putExtra("class", item.getTableName());
    pick.putExtra("id", item.id);
    ctx.startActivityForResult(pick, 0);
  }

  /**
   * item must be a Track, or the cast throws ClassCastException; the file path is shared as a
   * stream to whichever app the user picks.
   */
  public static void share(Activity ctx, Model<?> item) {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("*/*");
    Track t = (Track) item;
    send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(t.file)));
    ctx.startActivity(Intent.createChooser(send, ctx
        .getString(R.string.g_share_via)));
  }

  /**
   * A playlist adds its own tracks, a track adds just itself, and any other model adds every track
   * filtered by its table name.
   */
  public static void enqueue(Activity ctx, IPlayerService svc,
      final Model<?> item) {
    try {
      if (item instanceof Playlist) {
        svc.enqueue(((Playlist) item).getTracks());
      } else if (item instanceof Track) {
        List<Track> tt = new ArrayList<Track>();
        tt.add((Track) item);
        svc.enqueue(tt);
      } else {
        svc.enqueue(Track.get(Track.class).filter(item.getTableName(), item)
            .list());
      }
    } catch (RemoteException e) {
    }
  }

  /**
   * Shows one row per stored playlist plus a final "new playlist" row. With two playlists the
   * array has three entries; choices 0 and 1 add to those playlists and choice 2, equal to
   * pls.size(), opens createPlaylist.
   */
  public static void addToPlaylist(final Activity ctx,
      final IPlayerService svc, final Model<?> model) {
    final List<Playlist> pls = Playlist.get(Playlist.class).list();
    String[] items = new String[pls.size() + 1];
    int idx = 0;
    for (Playlist p : pls) {
      items[idx++] = p.name;
    }
    items[idx++] = ctx.getString(R.string.library_new_playlist);
    AlertDialog dialog = new AlertDialog.Builder(ctx).setIcon(
        android.R.drawable.ic_dialog_info).setTitle(
        ctx.getString(R.string.g_choose_playlist)).setSingleChoiceItems(items,
        -1, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The model's tracks are looked up only when a row is clicked, not when the dialog
            // opens.
            List<Track> tracks = new ArrayList<Track>();
            if (model instanceof Track) {
              tracks.add((Track) model);
            } else {
              tracks.addAll(Track.get(Track.class).filter(model.getTableName(),
                  model).list());
            }
            if (whichButton == pls.size()) {
              createPlaylist(ctx, svc, tracks);
            } else {
              pls.get(whichButton).addTracks(tracks);
            }
            dialog.cancel();
          }
        }).create();
    dialog.show();
  }

  /**
   * Deletes the PlaylistItem rows that link playlist p to the item's id, so the track leaves only
   * that playlist.
   */
  public static void removeFromPlaylist(final Activity ctx,
      final IPlayerService svc, Model<?> item, Playlist p) {
    PlaylistItem.get(PlaylistItem.class).filter("playlist", p).filter("track",
        item.id).delete();
    try {
      svc.forceMetadataUpdate();
    } catch (RemoteException e) {
    }
  }

  /**
   * Deletes the model itself, then has the service refresh its metadata.
   */
  public static void delete(final Activity ctx, final IPlayerService svc,
      Model<?> item) {
    item.delete();
    try {
      svc.forceMetadataUpdate();
    } catch (RemoteException e) {
    }
  }
  
  /**
   * Asks for a name in a text field. On OK a playlist is made only if the name is not empty, and
   * it is saved before the tracks are added. The service refresh runs even when the name is empty,
   * and Cancel does nothing.
   */
  public static void createPlaylist(final Activity ctx,
      final IPlayerService svc, final List<Track> tracks) {
    final EditText textEntryView = new EditText(ctx);
    textEntryView.setId(R.id.title);
    AlertDialog dialog = new AlertDialog.Builder(ctx).setIcon(
        android.R.drawable.ic_dialog_info).setTitle(R.string.g_playlist_name)
        .setView(textEntryView).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                final Playlist p = new Playlist(ctx);
                p.name = textEntryView.getText().toString();
                if (p.name.length() > 0) {
                  p.save();
                  p.addTracks(tracks);
                }
                try {
                  svc.forceMetadataUpdate();
                } catch (RemoteException e) {
                }
              }
            }).setNegativeButton(android.R.string.cancel, null).create();
    dialog.show();
  }
  
  /**
   * Finds the MediaStore id of the track's file by matching its path against the DATA column. If
   * no row matches, getLong fails and the error is only logged.
   */
  public static void setRingtone(Activity ctx, Track track) {
    // use media store uri          
    Cursor cursor = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        new String[] { MediaStore.Audio.Media._ID }, 
        MediaStore.Audio.Media.DATA + "=?", new String[] { track.file },
        null);
    
    try {
      cursor.moveToFirst();
      long id = cursor.getLong(0);
      
      Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
      ContentValues values = new ContentValues(2);
      // Marks the entry as both a ringtone and an alarm, then points the system ringtone setting
      // at that content URI.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
      values.put(MediaStore.Audio.Media.IS_ALARM, "1");
      ctx.getContentResolver().update(ringUri, values, null, null);
      Settings.System.putString(ctx.getContentResolver(), Settings.System.RINGTONE, 
          ringUri.toString());
    } catch (Throwable t) {
      Util.Log(t);
    }
    finally {
      cursor.close();
    }
  }
  
  /**
   * Fills a list row with title, artist, time and rating; when noArt is set the icon is cleared so
   * a reused row shows no old image.
   */
  public static void setupTrackView(View convertView, Track track, boolean noArt) {
    ((TextView) convertView.findViewById(R.id.title)).setText(track.title);
    
    ((TextView) convertView.findViewById(R.id.desc)).setText(track.artist.name);
    ((TextView) convertView.findViewById(R.id.time)).setText(Util.formatTime(track.length));
        
    ((RatingBar) convertView.findViewById(R.id.rating)).setProgress((int) track.rating);
    
    if (!noArt) { 
      Util.setArtwork((ImageView) convertView.findViewById(R.id.icon), track.album.getImage());
    } else {
      ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(null);
    }
    
    // The row gets the now-playing background only when Util.nowPlaying equals this track.
    convertView.setBackgroundResource((Util.nowPlaying != null && Util.nowPlaying.equals(track)) ?
        R.drawable.list_selector_background_np : R.drawable.list_selector_background);
  }
}
