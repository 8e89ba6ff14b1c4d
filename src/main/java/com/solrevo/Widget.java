/*
 * Keeps the home-screen widget in step with the player service. The service hands itself to
 * register, which stores it in a static field. update then reads the current track and play state
 * from it and builds a RemoteViews whose clicks open the player activity or send media-button
 * intents back to the service. onUpdate, called by the system, only forwards to update, so nothing
 * is drawn until the service has registered. With no current track, the layout is pushed without
 * text, artwork or click handlers.
 */
package com.solrevo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solrevo.models.Track;

/*
 * Media player home screen widget
 */
public class Widget extends AppWidgetProvider {

	/**
	 * Static, so the provider instance created by the system and the running service share the
	 * same reference.
	 */
	public static PlayerService mService = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		update();
	}

	public static void register(PlayerService svc) {
		mService = svc;
	}

	public static void update() {

		if (mService != null) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(mService);

			// --------------------
			// create intents
			// --------------------
			PendingIntent iOpen = PendingIntent.getActivity(mService, 0,
					new Intent(mService, PlayerActivity.class),
					PendingIntent.FLAG_IMMUTABLE);
			// Request codes 0, 1 and 2 keep the three service PendingIntents apart. Their Intents
			// differ only in extras, which PendingIntent matching ignores, so with equal codes
			// they would collapse into one and every button would send the same command.
			PendingIntent iPlay = PendingIntent
					.getService(
							mService,
							0,
							new Intent(mService, PlayerService.class)
									.setAction(PlayerService.ACTION_MEDIABUTTON)
									.putExtra("button", PlayerService.BUTTON_TOGGLE),
							PendingIntent.FLAG_IMMUTABLE);
			PendingIntent iPrev = PendingIntent
					.getService(
							mService,
							1,
							new Intent(mService, PlayerService.class)
									.setAction(PlayerService.ACTION_MEDIABUTTON)
									.putExtra("button", PlayerService.BUTTON_PREV),
							PendingIntent.FLAG_IMMUTABLE);
			PendingIntent iNext = PendingIntent
					.getService(
							mService,
							2,
							new Intent(mService, PlayerService.class)
									.setAction(PlayerService.ACTION_MEDIABUTTON)
									.putExtra("button", PlayerService.BUTTON_NEXT),
							PendingIntent.FLAG_IMMUTABLE);

			RemoteViews v = new RemoteViews(mService.getPackageName(),
					R.layout.widget2);
			Track t = mService.getCurrentTrack();

			if (t != null) {

				v.setTextViewText(R.id.title, t.title);
				v.setTextViewText(R.id.artist, t.artist.name);

				// Albums without an image fall back to the bundled nocover drawable.
				if (t.album.getImage() != null) {
					v.setImageViewBitmap(R.id.artwork, t.album.getImage());
				} else {
					v.setImageViewResource(R.id.artwork, R.drawable.nocover);
				}

				// The play button shows the pause icon while playing and the play icon otherwise,
				// and the same toggle intent is sent either way.
				if (mService.isPlaying()) {
					v.setImageViewResource(R.id.button_play,
							R.drawable.ic_media_pause);
				} else {
					v.setImageViewResource(R.id.button_play,
							R.drawable.ic_media_play);
				}

				v.setOnClickPendingIntent(R.id.artwork, iOpen);
				v.setOnClickPendingIntent(R.id.title, iOpen);
				v.setOnClickPendingIntent(R.id.artist, iOpen);
				v.setOnClickPendingIntent(R.id.button_play, iPlay);
				v.setOnClickPendingIntent(R.id.button_prev, iPrev);
				v.setOnClickPendingIntent(R.id.button_next, iNext);
			}

			// Addressing the provider by ComponentName updates every placed instance of this
			// widget at once.
			mgr.updateAppWidget(new ComponentName(mService, Widget.class), v);
		}
	}
}
