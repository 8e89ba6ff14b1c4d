/*
 * Main player screen: it checks for external storage, binds to the player service through
 * PlayerClient, and once bound drives a remote IPlayerService for playback, seeking, rating,
 * shuffle and repeat. onBinded is where the screen comes alive: it wires the widgets, registers
 * mCallback so the service can push track changes, fills an empty playlist from the whole track
 * library and starts a half-second timer that refreshes play state and position. Service callbacks
 * and timer ticks arrive off the UI thread, so view updates are posted with runOnUiThread. Most
 * remote calls swallow RemoteException, which leaves the screen as it was when a call fails.
 */
package com.solrevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrevo.media.MediaManager;
import com.solrevo.misc.Changelog;
import com.solrevo.misc.FB;
import com.solrevo.misc.Twitter;
import com.solrevo.misc.Util;
import com.solrevo.models.Track;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity implements PlayerClient.IPlayerClient {
	private SeekBar seekbar;
	private ImageButton btnPlay;
	private TextView txtTrackLength;
	private RatingBar rating;
	private Button btnShuffle;
	private Button btnRepeat;
	private ImageView artwork;
	private TextView txtTrackName;
	private TextView txtTrackArtist;
	/**
	 * Scheduled in onBinded and cancelled in onDestroy.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Null until the service connects and again after onUnbinded; setupUI checks it before
	 * touching the service.
	 */
	private IPlayerService mPlayer = null;
	private ServiceConnection mConnection = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Demo build stops working after this date
		if (new Date(System.currentTimeMillis()).after(new Date(2011 - 1900, 2 - 1, 25))) {
			Toast.makeText(this, "Demo is over ):", Toast.LENGTH_LONG).show();
			System.exit(0);
		}
		// Storage counts as present only when listing its root returns a non-null array; any
		// exception counts as absent.
		boolean hasCard = false;
		try {
			hasCard = (null != Environment.getExternalStorageDirectory().list());
		} catch (Throwable e) {
			hasCard = false;
		}
		// Without storage the dialog's only button exits the process, and the service is never
		// bound.
		if (!hasCard) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									System.exit(0);
								}
							}).setTitle("SD").setMessage(R.string.no_sdcard)
					.show();
			
		} else {
			if (!Changelog.wasShown(this)) {
				Changelog.show(this);
			}
			
			// Binding completes asynchronously; widgets are looked up only in onBinded, so the
			// view fields stay null until then.
			PlayerClient.bind(this);
		}
	}

	/**
	 * Called from onBinded once mPlayer is set, since both listeners call into the service.
	 */
	public void setupScreen() {
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		btnPlay = (ImageButton) findViewById(R.id.button_play);
		txtTrackLength = (TextView) findViewById(R.id.track_length);
		txtTrackName = (TextView) findViewById(R.id.track_name);
		rating = (RatingBar) findViewById(R.id.rating);

		txtTrackArtist = (TextView) findViewById(R.id.track_artist);
		artwork = (ImageView) findViewById(R.id.artwork);
		btnShuffle = (Button) findViewById(R.id.shufflebutton);
		btnRepeat = (Button) findViewById(R.id.repeatbutton);

		rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
							public void onRatingChanged(RatingBar ratingBar, float value, boolean isTrigger) {
								// Only user changes are saved, so setRating from setupTrackInfo
								// doesn't write back; the float is truncated, e.g. 3.5 stars
								// stores 3.
								if (isTrigger) {
									try {
										Track t = mPlayer.getTrack();
										t.rating = (int) value;
										t.save();
									} catch (RemoteException e) {
									}
								}
							}
						});
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Ignoring programmatic changes keeps the timer's setProgress from seeking
						// the player to where it already is.
						if (fromUser) {
							try {
								// Progress is in the same units as the player's length, because
								// setupTrackInfo sets the bar's max to getLength.
								mPlayer.seek(progress);
							} catch (RemoteException e) {
							}
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three steps share one catch, so an exception in one skips those after it; the timer
		// is cancelled first and so stops even when mPlayer is null.
		try {
			mTimer.cancel();
			mPlayer.unregisterCallback(mCallback);
			unbindService(mConnection);
		} catch (Throwable e) {
		}
	}


	public void onStart(View v) {
		try {
			// Toggles playback, then refreshes the controls at once so the play icon doesn't wait
			// for the next timer tick.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			} else {
				mPlayer.play();
			}
	
			setupUI();
		} catch (RemoteException e) {
		}
	}

	public void onNext(View v) {
		try {
			mPlayer.next();
		} catch (RemoteException e) {
		}
	}

	public void onPrev(View v) {
		try {
			mPlayer.prev();
		} catch (RemoteException e) {
		}
	}

	public void onPlaylist(View v) {
		startActivity(new Intent(this, TrackListActivity.class));
	}

	public void onLibrary(View v) {
		startActivity(new Intent(this, LibraryActivity.class));
	}

	public void onShuffle(View v) {
		try {
			// Writes the inverse of the current flag and redraws both status buttons from the
			// service's new state.
			mPlayer.setShuffling(!mPlayer.isShuffling());
			setupStatusButtons();
		} catch (RemoteException e) {
		}
	}

	public void onRepeat(View v) {
		try {
			mPlayer.setRepeating(!mPlayer.isRepeating());
			setupStatusButtons();
		} catch (RemoteException e) {
		}
	}

	public void onAlbum(View v) {
		try {
			Util.browseAlbum(this, mPlayer.getTrack().album.id);
		} catch (RemoteException e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi;
		mi = menu.add(R.string.feedback);
		mi.setIcon(android.R.drawable.ic_menu_send);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Device, OS version and screen size are put at the top of the email body.
				String diag = "My device: "
					+ android.os.Build.DEVICE + " | " 
					+ android.os.Build.MANUFACTURER + " | " 
					+ android.os.Build.MODEL + " | " 
					+ android.os.Build.PRODUCT + "\n";
				diag += "Android version: "
					+ android.os.Build.VERSION.RELEASE + " / SDKv" 
					+ android.os.Build.VERSION.SDK + "\n";
				Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
				diag += "Screen size: "
					+ display.getWidth() + "x" + display.getHeight() + "\n";
				diag += "----------------\n\n";

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@rockit.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, "Rockit feedback");
				i.putExtra(Intent.EXTRA_TEXT, diag);
				startActivity(Intent.createChooser(i, "Email"));
					
				return true;
			}
		});
		mi = menu.add(R.string.g_library);
		mi.setIcon(android.R.drawable.ic_menu_agenda);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(PlayerActivity.this, LibraryActivity.class);
				startActivity(intent);
					
				return true;
			}
		});
		// The SDK level string is parsed as an integer; the equalizer item is added only on level
		// 9 and above.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
			mi = menu.add(R.string.pl_equalizer);
			mi.setIcon(android.R.drawable.ic_menu_sort_by_size);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(PlayerActivity.this, EqualizerActivity.class);
					startActivity(intent);
					
					return true;
				}
			});
		}
		mi = menu.add(R.string.g_addtoplaylist);
		mi.setIcon(android.R.drawable.ic_menu_add);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				try {
					MediaManager.addToPlaylist(PlayerActivity.this, mPlayer, mPlayer.getTrack());
				} catch (RemoteException e) {}
					
				return true;
			}
		});
		mi = menu.add(R.string.pl_ringtone);
		mi.setIcon(R.drawable.ic_menu_ringtone);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				try {
					MediaManager.setRingtone(PlayerActivity.this, mPlayer.getTrack());
					Toast.makeText(PlayerActivity.this, R.string.pl_ringtone_set, Toast.LENGTH_SHORT).show();
				} catch (RemoteException e) {
					Util.Log(e);
				}
					
				return true;
			}
		});
		mi = menu.add(R.string.twi_tweet);
		mi.setIcon(R.drawable.ic_menu_tweet);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Without a stored token the user is sent to settings instead of posting.
				SharedPreferences config = Util.getPreference(PlayerActivity.this);
				String token = config.getString("twitter_token", null);
				if (token != null) {
					try {
						Track t = mPlayer.getTrack();
						Twitter tw = new Twitter(PlayerActivity.this);
						tw.execute(t.artist.name, t.title);
					} catch (Throwable e) {
						Util.Log(e);
					}
				} else {
					Intent i = new Intent(PlayerActivity.this, ConfigActivity.class);
					startActivity(i);
				}
				
				return true;
			}			
		});
		mi = menu.add(R.string.fb_like);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				SharedPreferences config = Util.getPreference(PlayerActivity.this);
				// As with the tweet item, a missing token opens settings instead of posting.
				String token = config.getString("fb_token", null);
				if (token != null) {
					try {
						Track t = mPlayer.getTrack();
						FB.like(PlayerActivity.this, t);
					} catch (Throwable e) {
						Util.Log(e);
					}
				} else {
					Intent i = new Intent(PlayerActivity.this, ConfigActivity.class);
					startActivity(i);
				}
				
				return true;
			}			
		});
		mi = menu.add(R.string.g_settings);
		mi.setIcon(android.R.drawable.ic_menu_preferences);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(PlayerActivity.this, ConfigActivity.class);
				startActivity(i);
				
				return true;
			}
			
		});

		return true;
	}
	
	/**
	 * Receives pushes from the service on a binder thread; track info is drawn through
	 * setupTrackInfo, which posts to the UI thread.
	 */
	private IPlayerCallback.Stub mCallback = new IPlayerCallback.Stub() {
		public void onScannerProgress(int total, int position, String path, boolean playlist) throws RemoteException {			
		}

		public void onMetadataChange(Track t) throws RemoteException {
			// An emptied playlist is refilled with every track before the current track is shown.
			if (mPlayer.getPlaylist().size() == 0) { 
				mPlayer.setPlaylist(Track.get(Track.class).list(), true);
			}
			setupTrackInfo(mPlayer.getTrack());
		}

		public void onTrackInfo(Track track) throws RemoteException {
			setupTrackInfo(track);
		}
	};
	
	private void setupStatusButtons() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					btnRepeat.setBackgroundResource(mPlayer.isRepeating() ? R.drawable.ic_repeat_on : R.drawable.ic_repeat_off);
					btnShuffle.setBackgroundResource(mPlayer.isShuffling() ? R.drawable.ic_shuffle_on : R.drawable.ic_shuffle_off);
				} catch (RemoteException e) {}  
			}
		});
	}
	
	private void setupTrackInfo(final Track track) {
		// The runnable reads the artist's and album's fields, so a track without either is not
		// shown.
		if ((track == null) || (track.artist == null) || (track.album == null)) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				txtTrackName.setText(track.title);
				txtTrackArtist.setText(track.artist.name);
				rating.setRating(track.rating);
				try {
					// The bar's range becomes the track length, so positions from getPosition map
					// straight onto it.
					seekbar.setMax(mPlayer.getLength());
				} catch (RemoteException e) {}
				seekbar.setProgress(0);
				
				if (track.album.getImage() != null) {
					artwork.setImageBitmap(track.album.getImage());
				} else {
					// With no album image, the wallpaper fills the artwork view.
					artwork.setImageDrawable(getWallpaper());
				}
			}
		});
	}

	private void setupUI() {
		// The timer keeps ticking after the service is gone, and then there is nothing to show.
		if (mPlayer == null) {
			return;
		}
		try {
			// Runs on each timer tick and after play or pause: reads play state, position and
			// length from the service.
			btnPlay.setImageResource(mPlayer.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
			seekbar.setProgress(mPlayer.getPosition());
			txtTrackLength.setText(Util.formatTime(mPlayer.getPosition()) + " / " + Util.formatTime(mPlayer.getLength()));
		} catch (RemoteException e) {
		}
	}
	/**
	 * Called by PlayerClient when the service connects; keeps the connection so onDestroy can
	 * unbind with it.
	 */
	public void onBinded(IPlayerService svc, ServiceConnection conn) {
		mPlayer = svc;
		mConnection = conn;
		
		setupScreen();
		
		try {
			mPlayer.registerCallback(mCallback);
			
			// When the library is empty as well, the user goes to the library screen and this
			// screen finishes, and the return skips the status buttons and the timer.
			if (mPlayer.getPlaylist().size() == 0) {
				List<Track> l = Track.get(Track.class).list();
				mPlayer.setPlaylist(l, true);
				if (l.size() == 0) {
					Intent i = new Intent(this, LibraryActivity.class);
					startActivity(i);
					finish();
					return;
				}
			}

			setupTrackInfo(mPlayer.getTrack());
		} catch (RemoteException e) {
		}
		setupStatusButtons();
		// Starts at once and repeats every 500 ms; TimerTask runs on the timer's own thread, so
		// each tick posts setupUI to the UI thread.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						setupUI();
					}
				});
			}
		}, 0, 500);
	}
	
	/**
	 * The service is gone after this, so controls need a new binding to work; the timer's
	 * refreshes do nothing until then.
	 */
	public void onUnbinded(ServiceConnection conn) {
		mPlayer = null;
		mConnection = null;
	}
}
