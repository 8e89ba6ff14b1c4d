/*
 * Sends Last.fm scrobbles and finds album cover images. authorize keeps one static session for all
 * callers and rebuilds it only when the hash of login plus password changes or no session exists.
 * scrobble runs authorize and tryScrobble on a background AsyncTask and retries once with forced
 * re-authorization. fetchCover tries a cover.jpg beside the album's files, then a Google image
 * search. fetchCoverAmazon looks up an ASIN on MusicBrainz and loads that Amazon image. Network
 * and parse failures are logged and give null.
 */
package com.solrevo.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.solrevo.misc.Util;
import com.solrevo.models.Album;
import com.solrevo.models.Track;

import de.umass.lastfm.Authenticator;
import de.umass.lastfm.Session;
import de.umass.lastfm.scrobble.ScrobbleData;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Helper class to send Scrobbles and fetch artwork
 * 
 */
public class Metadata {
  private static final String API_KEY = "YOUR_LASTFM_API_KEY";
  private static final String SECRET_KEY = "YOUR_LASTFM_SECRET";
  
  private static Session session = null;
  /**
   * A value of 0 makes the next authorize rebuild the session even when the credentials are
   * unchanged.
   */
  private static int authHash = 0;
  
  private static void authorize(Context ctx) {
    String username = Util.getPreference(ctx).getString("lfm_login", null);
	String password = Util.getPreference(ctx).getString("lfm_password", "");
	    
    // A missing login joins as the text "null", so clearing the login still changes the hash.
    int hash = (username + password).hashCode();
    
    // re-authenticate only when the credentials changed or there is no session
    if (hash != authHash || session == null) {
      authHash = hash;
      // Without a login the session is null, so tryScrobble sends nothing.
      if (username != null) 
        session = Authenticator.getMobileSession(username, password, API_KEY, SECRET_KEY);
      else
        session = null;
    }
  }
  
  public static void scrobble(final Context ctx, final Track track) {
    // Scrobbling is off unless the "scrobbling" preference is true.
    if (Util.getPreference(ctx).getBoolean("scrobbling", false)) {
      new AsyncTask() {
        protected Object doInBackground(Object... params) {
          try {
            authorize(ctx);
            tryScrobble(track);
          } catch (Throwable e) {
            Util.Log(e);
            try {
              // Clearing the hash forces a new session for the single retry, in case the cached
              // one has expired.
              authHash = 0;
              authorize(ctx);
              tryScrobble(track);
            } catch (Throwable e2) {
              Util.Log(e2);
            }
          }
          
          return null;
        }
      }.execute();
    }
  }
  
  private static void tryScrobble(Track track) {
    if (session != null) {
      // The scrobble time is the current time in whole seconds since the epoch.
      ScrobbleData data = new ScrobbleData(track.artist.name, track.title, (int) (System.currentTimeMillis() / 1000));
      de.umass.lastfm.Track.scrobble(data, session);
    }
  }
  
  // first check the track's folder for cover.jpg, fall back to google
  public static Bitmap fetchCover(Album album) {
    Log.i("Covers", "fetching for " + album.name);
    Bitmap res = null;
    // Checks the folder of one of the album's tracks, so the album must have at least one track.
    Track any = album.refs(Track.class, "album").get();
    File coverFile = new File(new File(any.file).getParentFile(), "cover.jpg");
    if (coverFile.exists()) {
      return BitmapFactory.decodeFile(coverFile.getAbsolutePath());
    }

    res = Metadata.fetchCoverGoogle(album);
    return res;
  }
  
  public static Bitmap fetchCoverGoogle(Album album) {
    return fetchGoogleImage(album.artist.name + " " + album.name);
  }
  
  public static Bitmap fetchGoogleImage(String query) {
    Bitmap res = null;
    try {
      JSONObject data = new JSONObject(
          Util.convertStreamToString(
              Util.downloadFile("http://ajax.googleapis.com/ajax/services/search/images?v=1.0&imgsz=medium&rsz=8&q=" + Uri.encode(query))
          )).getJSONObject("responseData");
      
      JSONArray imageResults = data.getJSONArray("results");
      Log.i("Google", imageResults.length() + " results");
      for (int i = 0; i < imageResults.length(); ++i) {
        JSONObject result = imageResults.getJSONObject(i);
        // decode metadata to avoid getting huge images and crashing OOM
        if (result.getInt("width") > 200 && result.getInt("width") < 600) {
          String uri = result.getString("url");
          try {
            Log.i("Google", uri + " match");
            res = BitmapFactory.decodeStream(Util.downloadFile(uri));
            if (res.getWidth() > 200 && res.getHeight() < 600) 
              return res;
            else {
              res.recycle();
              res = null;
            }
          } catch (Throwable t) {
            Log.w("Google Images", t.toString());
          }
        }
      }
    } catch (Throwable t) {
      Log.w("Google Images", t.toString());
    }
    
    return res;
  }

  public static Bitmap fetchCoverAmazon(final Album album) {
    Bitmap res = null;
    
    InputStream data;
    try {
      data = Util.downloadFile("http://musicbrainz.org/ws/1/release/?artist=" + Uri.encode(album.artist.name) + "&type=xml&title=" + Uri.encode(album.name) + "&limit=1");
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Entity references in the MusicBrainz reply are not expanded.
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(data);
      // Uses the first asin element; if there is none, the lookup throws and the method returns
      // null.
      String asin = doc.getElementsByTagName("asin").item(0).getTextContent();
      
      final String coverUrl = "http://images.amazon.com/images/P/" + asin + ".01._SCLZZZZZZZ_.jpg";
      res = BitmapFactory.decodeStream(Util.downloadFile(coverUrl));
      // Images narrower than 100 pixels are discarded.
      if (res.getWidth() < 100) res = null;
      
    } catch (Throwable t) {
      Log.w("Album", t.toString());
    }
    
    return res;
  }
}
