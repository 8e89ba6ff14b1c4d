/*
 * Posts a "listening to" message for a track through the Facebook feed dialog, using the access
 * token saved under "fb_token". The dialog listener reports the outcome with a toast on the UI
 * thread: success shows done, while cancel, dialog error and Facebook error all lead to one shared
 * error toast.
 */
package com.solrevo.misc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.solrevo.R;
import com.solrevo.models.Track;

public class FB {
    public static final String FB_APPID = "YOUR_FACEBOOK_APP_ID";
    public static void like(final Activity ctx, final Track t) {
        Facebook facebook = new Facebook(FB_APPID);
        String fbtoken = Util.getPreference(ctx).getString("fb_token", null);

        // In this SDK, an expiry of 0 marks the stored token as never expiring, so the session
        // counts as valid whenever a token is present.
        facebook.setAccessExpires(0);
        facebook.setAccessToken(fbtoken);
        Bundle parameters = new Bundle();
        // For example, this yields "<fb_listening text> Artist - Title"; t.artist must be
        // non-null.
        parameters.putString("message", ctx.getString(R.string.fb_listening) +" "+ t.artist.name +" - "+ t.title);
        
        facebook.dialog(ctx, "feed", parameters, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // The toast is posted to the UI thread, so it is created there whichever thread
                // calls the listener.
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, R.string.done, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onCancel() {
                error();
            }
            @Override
            public void onError(DialogError e) {
                error();
            }
            // This one method is shared by the cancel, dialog-error and Facebook-error callbacks.
            private void error() {
                ctx.runOnUiThread(new Runnable() {
                @Override
                    public void run() {
                        Toast.makeText(ctx, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onFacebookError(FacebookError e) {
                error();
            }
        });
    }
}
