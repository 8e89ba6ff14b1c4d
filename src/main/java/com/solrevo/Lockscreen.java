/*
 * Shows a lock-screen player when the screen turns off, depending on preferences. The service
 * installs ScreenLock through register; on screen off it checks the lockscreen settings and starts
 * Lockscreen in a new task. Lockscreen draws over the keyguard with the wallpaper behind the
 * player controls, and onUnlock can start Unlocker, which dismisses the keyguard and closes once
 * the user is present.
 */
package com.solrevo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solrevo.misc.Util;

public class Lockscreen extends PlayerActivity
{
	public boolean done = false;
	private BroadcastReceiver mScreenOff = null;

	@Override
	public void onCreate(Bundle previousState)
	{
	    super.onCreate(previousState);

	    /* screen-off receiver that does nothing */
	    registerReceiver(mScreenOff = new BroadcastReceiver()
	    {
	    	@Override
	    	public void onReceive(Context ctx, Intent i)
	    	{
	    	}
	      },
	      new IntentFilter(Intent.ACTION_SCREEN_OFF));

	    // Lets this window appear above the keyguard without unlocking.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

	    setContentView(R.layout.lockscreen);
	    ((ImageView)findViewById(R.id.wallpaper)).setImageDrawable(getWallpaper());

	    setupScreen();
	}

	/**
	 * Each call registers a new ScreenLock on the service context; no reference to it is kept.
	 */
	public static void register(PlayerService ctx)
	{
	    ctx.registerReceiver(new ScreenLock(ctx), new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

    public static class ScreenLock extends BroadcastReceiver
	{
	    private PlayerService mPlayer = null;

	    public ScreenLock(PlayerService ctx)
	    {
	    	mPlayer = ctx;
	    }

	    /**
	     * lockscreen defaults to off and lockscreen_hide to on, so by default nothing opens.
	     * NEW_TASK is needed because the context here is not an activity.
	     */
	    @Override
	    public void onReceive(Context ctx, Intent i)
	    {
	    	/* Don't run when disabled, or when hidden while not playing */
	    	if (!Util.getPreference(ctx).getBoolean("lockscreen", false) || (Util.getPreference(ctx).getBoolean("lockscreen_hide", true) && !mPlayer.isPlaying())) { return; }

	    	/* Open the lock screen activity */
			ctx.startActivity(new Intent(ctx, Lockscreen.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("playing", mPlayer.isPlaying()));
	    }
	}

	public static class Unlocker extends Activity
	{
		BroadcastReceiver unlockdone = new BroadcastReceiver()
		{
		    @Override
		    public void onReceive(Context ctx, Intent i)
		    {
		      // Once the user is present, sends the task to the back and closes, leaving whatever
		      // was underneath.
		      moveTaskToBack(true);
		      finish();
		    }
		};

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
		  super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  // Dismisses the keyguard and turns the screen on; the receiver above closes this
		  // activity once unlocking completes.
		  getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
		                       WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		  IntentFilter userunlock = new IntentFilter(Intent.ACTION_USER_PRESENT);
		  registerReceiver(unlockdone, userunlock);
		}

		@Override
		protected void onDestroy()
		{
		  super.onDestroy();
		  unregisterReceiver(unlockdone);
		}
	}

	public void onUnlock(View v)
	{
		// Closes first; Unlocker starts only when lockscreen_dismiss is set.
		finish();

		/* attempt to unlock the window overlay */
		if (Util.getPreference(this).getBoolean("lockscreen_dismiss", false))
		{
			startActivity(new Intent(this, Unlocker.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		}
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mScreenOff);
	}
}
