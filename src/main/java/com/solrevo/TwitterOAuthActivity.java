/*
 * Runs a PIN-based OAuth login with Twitter through twitter4j. onCreate fetches a request token
 * and loads its authorization page in a WebView. onLogin trades the same request token, plus the
 * PIN the user typed if there is one, for an access token, and stores its token and secret in the
 * app preferences. The Twitter instance and request token are kept in fields because onLogin must
 * reuse the ones from onCreate. If the request token cannot be fetched, an error is shown and the
 * activity closes before any page loads; onLogin closes the activity whether or not the exchange
 * succeeds.
 */
package com.solrevo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.solrevo.misc.Util;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

public class TwitterOAuthActivity extends Activity {
	
	private Twitter mTwitter;
	private RequestToken requestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter);
		
		// --------------------
		// do request token
		// --------------------
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true)
		  .setOAuthConsumerKey("YOUR_CONSUMER_KEY")
		  .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
 
		TwitterFactory tf = new TwitterFactory(cb.build());
		mTwitter = tf.getInstance();
		
		try {
			requestToken = mTwitter.getOAuthRequestToken();
		} catch (TwitterException e) {
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			finish();
			// Returning here keeps the WebView from reading a null requestToken.
			return;
		}
		
		WebView web = (WebView)findViewById(R.id.web);
		web.loadUrl(requestToken.getAuthorizationURL());
	}
	
	public void onLogin(View v) {
		
		AccessToken accessToken;
		
        try {
        	String pin = ((EditText)findViewById(R.id.pin)).getText().toString();
            // An empty PIN field uses the overload that takes no verifier.
            if (pin.length() > 0) {
                accessToken = mTwitter.getOAuthAccessToken(requestToken, pin);
            } else {
                accessToken = mTwitter.getOAuthAccessToken(requestToken);
            }

            Util.getPreference(this).edit().putString("twitter_token", accessToken.getToken())
            		.putString("twitter_secret", accessToken.getTokenSecret()).commit();
            Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
        } catch (TwitterException te) {
        	Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
        
        finish();
	}

}
