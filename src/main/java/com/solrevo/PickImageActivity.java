/*
 * Lets the user pick cover art for an album: it loads the album given by the "id" extra, runs a
 * web image search for the artist and album name, and shows the found thumbnails in a grid.
 * Searcher fetches one page of results in the background and adds them to the shared data list on
 * the UI thread, and SearchAdapter binds that list to the grid. Tapping a thumbnail downloads the
 * full image, stores it on the album and closes the picker. The page offset is shared state:
 * onSearch resets it to zero and onMore moves it forward by one page of eight results.
 */
package com.solrevo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrevo.misc.Util;
import com.solrevo.models.Album;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickImageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_image);
				
		// A missing extra gives -1; the loaded album's artist and name are read right away to
		// build the query.
		long id = getIntent().getLongExtra("id", -1);
		mItem = Album.load(this, Album.class, id);
		
		final String query = mItem.artist.name + " " + mItem.name;
		
		// onSearch reads mSearchBox and Searcher writes to mGrid, so both must be assigned before
		// the first search starts.
		if (data.size() == 0) {
			mGrid = (GridView) findViewById(android.R.id.list);
			mSearchBox = (TextView) findViewById(R.id.searchbox);
			mSearchBox.setText(query);
			// The view argument is unused, so null is enough to start the initial search.
			onSearch(null);
		}
	}
	private GridView mGrid;
	/**
	 * The most recent search task; each new search replaces it, and onDestroy asks it to cancel.
	 */
	private Searcher mTask;
	private Album mItem;
	private TextView mSearchBox;
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mTask != null) {
			mTask.cancel(true);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onSearch(View v) {
		// Clearing first means the grid shows only the new page once Searcher posts its results.
		data.clear();
		page = 0;
		
		mTask = new Searcher();
		mTask.execute(mSearchBox.getText().toString());
	}
	
	public void onMore(View v) {
		data.clear();
		// Each request asks for eight results (rsz=8), so start moves 0, 8, 16 and so on, one page
		// per call.
		page += 8;
		
		mTask = new Searcher();
		mTask.execute(mSearchBox.getText().toString());
	}

	/**
	 * Runs one search page off the UI thread, with a spinner shown while it works, and hands the
	 * decoded results to the UI thread when done.
	 */
	class Searcher extends AsyncTask<String, Object, Object> {
		private Activity mContext;

		private ProgressDialog mBox;

		@Override
		protected Object doInBackground(String... params) {		
			mContext = PickImageActivity.this;
			
			// Dialogs must be created on the UI thread, so the spinner is posted there; the final
			// runnable below dismisses it.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					mBox = new ProgressDialog(mContext);
					mBox.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mBox.setTitle(R.string.picker_title);
					mBox.setMessage(mContext.getString(R.string.picker_searching));
					mBox.show();
				}
			});
			
			// The query is URI-encoded so spaces and symbols survive, e.g. "Artist Album" becomes
			// "Artist%20Album", and start carries the current page offset.
			String urlStr = "http://ajax.googleapis.com/ajax/services/search/images?v=1.0&imgsz=medium&rsz=8&q=" + Uri.encode(params[0]) + "&start=" + page;
			final ArrayList<SearchResult> found = new ArrayList<SearchResult>();
			
			try {
				// A network, parse or missing-key failure anywhere here is logged and leaves found
				// empty, so the grid simply shows no results.
				final JSONObject response = new JSONObject(Util.convertStreamToString(Util.downloadFile(urlStr)));
				
				final JSONArray results = response.getJSONObject("responseData").getJSONArray("results");
				Log.i("Google", results.length() + " results");
				for(int i=0;i<results.length();i++){
					JSONObject sr = results.getJSONObject(i);
			
					SearchResult r = new SearchResult();
					r.imageUrl = sr.getString("url");
					String thumbUrl = sr.getString("tbUrl");
					
					// Each thumbnail is downloaded on its own; one that fails or can't be decoded
					// is skipped, so found may hold fewer entries than results.
					try {
					    InputStream stream = Util.downloadFile(thumbUrl);
						Bitmap b = BitmapFactory.decodeStream(stream);
						stream.close();
						// BitmapFactory returns null for data it can't decode, and such results
						// are dropped.
						if (b != null) {
							r.thumb = b;
							
							found.add(r);
						}
					} catch (Throwable e) {
						Log.w("Google Images", e.toString());
					}
				}
			} catch (Throwable e) {
				Log.w("Google Images", e.toString());
			}
			
			// The page's results go into data on the UI thread, and the grid gets a fresh adapter over
			// data once the page is done, even when the request failed and data stayed empty.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					data.addAll(found);
					mGrid.setAdapter(new SearchAdapter(mContext, data));
					mGrid.invalidateViews();
					mBox.dismiss();
				}
			});
			return null;
		}
	}
	/**
	 * Filled on the UI thread with each Searcher's page and shown by SearchAdapter. It is cleared
	 * before every search or page change.
	 */
	final ArrayList<SearchResult> data = new ArrayList();
	/**
	 * One search hit: the full-size image address used when it is tapped, and the decoded
	 * thumbnail shown in the grid.
	 */
	class SearchResult {
		public String imageUrl;
		public Bitmap thumb;
	}
	/**
	 * Start offset of the current page, read by Searcher when it builds the request.
	 */
	int page = 0;
	/**
	 * Shows each result's thumbnail in a grid cell, and on tap saves that result's full image to
	 * the album.
	 */
	public class SearchAdapter extends ArrayAdapter<SearchResult> {
		private LayoutInflater inflater;
        List<SearchResult> items;
        private Context mContext;
        private ProgressDialog mBox;
		public SearchAdapter(Context context, List<SearchResult> objects) {
			super(context, R.layout.search_image_result, objects);
			this.items = objects;
			inflater = LayoutInflater.from(context);
			mContext = context;
		}
	    public View getView(final int idx, View convertView, ViewGroup parent) {
	        // Recycled cells are reused as they are; only a fresh cell is inflated.
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.search_image_result, null, false);
	        }
	        
	        ImageView img = (ImageView) convertView.findViewById(R.id.image);
	        img.setImageBitmap(items.get(idx).thumb);
	        
	        // A tap downloads the full-size image, stores it on the album, and then closes the
	        // picker, with an error toast when no image could be stored.
	        convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							PickImageActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									mBox = new ProgressDialog(PickImageActivity.this);
									mBox.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									mBox.setTitle(R.string.picker_title);
									mBox.setMessage(mContext.getString(R.string.picker_saving));
									mBox.show();
								}
							});
							
							// Stays false when the download or decode throws, and becomes false
							// too when decoding gives no bitmap.
							boolean saved = false;
							try {
								InputStream stream = Util.downloadFile(items.get(idx).imageUrl);
								Bitmap b = BitmapFactory.decodeStream(stream);
								stream.close();
								mItem.setImage(mContext, b);
								saved = b != null;
							} catch (Throwable e) {
									Util.Log(e);
							}
							
							// The runnable can only capture a final copy of the outcome.
							final boolean fsaved = saved;
							PickImageActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									mBox.dismiss();
									if (!fsaved) {
										Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
									}
								}
							});
							// The picker closes whether or not the save worked; a failure is
							// reported only by the toast.
							PickImageActivity.this.finish();
							return null;
						}
					}.execute();
				}
			});
	        return convertView;
	    }
	}
}
