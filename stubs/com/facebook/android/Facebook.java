// Stand-in for the Facebook Android SDK and its sign-in service, which can't be had here: signing
// in hands out a token, and a dialog completes only while a token is set and not expired (an expiry
// of 0 never comes), logging what it would post.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {
	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public void authorize(Activity activity, DialogListener listener) {
		mAccessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (mAccessToken == null || (mAccessExpires != 0 && System.currentTimeMillis() > mAccessExpires)) {
			listener.onError(new DialogError("Not signed in to " + mAppId));
			return;
		}
		Log.i("Facebook", action + ": " + parameters.getString("message"));
		listener.onComplete(parameters);
	}
}
