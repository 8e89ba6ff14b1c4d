/*
 * Manages one ongoing notification with id 0 for PlayerService, which opens PlayerActivity when
 * tapped. The constructor builds the Notification and PendingIntent once. show rebuilds a
 * RemoteViews from the service's current track on each call and reposts it under the same id,
 * replacing the previous one. hide cancels it.
 */
package com.solrevo.misc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solrevo.PlayerActivity;
import com.solrevo.PlayerService;
import com.solrevo.R;
import com.solrevo.models.Track;

public class Notificator {
    private PlayerService mContext;
    private NotificationManager mNotificationManager;
    private Notification notification;
    private PendingIntent iOpen;
    
    public Notificator(PlayerService ctx) {
        mContext = ctx;
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(R.drawable.notify, null, System.currentTimeMillis());
        // The ongoing flag keeps the notification from being removed by the user's clear-all.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // CLEAR_TOP brings an existing PlayerActivity forward and finishes any activities above
        // it.
        iOpen = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, PlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        // This fills in an initial content view with no title or text; show replaces it with the
        // custom layout.
        notification.setLatestEventInfo(ctx, null, null, iOpen);
    }
    
    public void show() {
        RemoteViews v = new RemoteViews(mContext.getPackageName(), R.layout.notification);
        Track t = mContext.getCurrentTrack();

        // With no current track, the layout is posted with its default texts and image.
        if (t != null) {
            v.setTextViewText(R.id.title, t.title);
            v.setTextViewText(R.id.artist, t.artist.name);
            if (t.album.getImage() != null)
                v.setImageViewBitmap(R.id.artwork, t.album.getImage());
            else
                v.setImageViewResource(R.id.artwork, R.drawable.nocover);
        }

        notification.contentView = v;
        notification.contentIntent = iOpen;
        mNotificationManager.notify(0, notification);
    }

    public void hide() {
        mNotificationManager.cancel(0);
    }
}
