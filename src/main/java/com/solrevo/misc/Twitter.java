/*
 * Posts a "listening to" status on Twitter through twitter4j as an AsyncTask, taking artist and
 * title as the first two execute arguments. The background work shows an indeterminate progress
 * dialog via the UI thread. It then builds a client from the consumer key pair and the OAuth token
 * and secret stored in preferences, and updates the status. Finally it posts a done or error toast
 * and closes the dialog. The task's result is always null.
 */
package com.solrevo.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Toast;

import com.solrevo.R;

import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;

public class Twitter extends AsyncTask<String, Object, Object> {
    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    private Activity mContext;
    
    public Twitter(Activity ctx) {
        mContext = ctx;
    }
    
    @Override
    protected Object doInBackground(String... args) {
        // For example, args {"Artist","Song"} give "<twi_listening> Artist - Song <twi_tag>";
        // fewer than two args throws here, before any dialog appears.
        final String msg = mContext.getString(R.string.twi_listening) +" "+
                args[0] +" - "+ args[1] + " "+ mContext.getString(R.string.twi_tag);
        int strid;
        // Constructing a Dialog on this worker thread requires a Looper, so one is prepared before
        // the ProgressDialog is created, unless the pool thread kept one from an earlier post.
        if (Looper.myLooper() == null) Looper.prepare();
        
        final ProgressDialog dlg = new ProgressDialog(mContext);
        dlg.setMessage(mContext.getText(R.string.twi_progress));
        dlg.setIndeterminate(true);
        mContext.runOnUiThread(new Runnable() {
            public void run() {
            dlg.show();
            }
        });
        
        try {
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setDebugEnabled(true)
              .setOAuthConsumerKey(CONSUMER_KEY)
              .setOAuthConsumerSecret(CONSUMER_SECRET);
            TwitterFactory tf = new TwitterFactory(cb.build());
            // Missing preferences yield null token and secret; any resulting failure, like a
            // network failure, is caught below as a Throwable and becomes the error toast.
            String oa_token = Util.getPreference(mContext).getString("twitter_token", null);
            String oa_secret = Util.getPreference(mContext).getString("twitter_secret", null);

            twitter4j.Twitter t = tf.getInstance(new AccessToken(oa_token, oa_secret));
            t.updateStatus(msg);
            t.shutdown();
            strid = R.string.done;
        } catch (Throwable e) {
            strid = R.string.error;
            Util.Log(e);
        }
        
        // strid is assigned on two paths, so the Runnable cannot capture it; it captures this
        // final copy instead.
        final int fstrid = strid;
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, fstrid, Toast.LENGTH_SHORT).show();
                dlg.hide();
                dlg.dismiss();
            }
        });
        return null;
    }

}
