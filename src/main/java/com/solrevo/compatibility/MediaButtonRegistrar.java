/*
 * Routes hardware media-button broadcasts to MediaButtonIntentReceiver. register adds a runtime
 * receiver for the media-button action and, where AudioManager offers the method, registers the
 * same component through reflection. unregister reverses both steps. The reflective methods are
 * looked up once when the class loads and shared by every call.
 */
package com.solrevo.compatibility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.solrevo.misc.MediaButtonIntentReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaButtonRegistrar {
	/**
	 * One shared receiver instance, so unregister removes exactly the object register added.
	 */
	private static MediaButtonIntentReceiver mReceiver = new MediaButtonIntentReceiver();
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;

	static {
		// If AudioManager lacks a method, its field stays null and the calls below skip the
		// reflective step, leaving only the runtime receiver.
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver", ComponentName.class);
			}
			
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", ComponentName.class);	
			}
	
		} catch (NoSuchMethodException e) {
		}
	}

	
	public static void register(Context ctx) {
		try {
			
			ctx.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
			
			if (mRegisterMediaButtonEventReceiver != null) {
				mRegisterMediaButtonEventReceiver.invoke(
						ctx.getSystemService(Context.AUDIO_SERVICE),
						new ComponentName(ctx.getPackageName(), MediaButtonIntentReceiver.class.getName())
				);
			}
			
		} catch (InvocationTargetException ite) {
			// Rethrows the invoked method's own unchecked exception or error unwrapped; a checked
			// cause is wrapped in a RuntimeException so the method needs no throws clause.
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new RuntimeException(ite);
			}
			
		} catch (IllegalAccessException ie) {
		}
	}

	public static void unregister(Context ctx) {
		try {
			
			ctx.unregisterReceiver(mReceiver);
			
			if (mUnregisterMediaButtonEventReceiver != null) {
				mUnregisterMediaButtonEventReceiver.invoke(
						ctx.getSystemService(Context.AUDIO_SERVICE),
						new ComponentName(ctx.getPackageName(), MediaButtonIntentReceiver.class.getName())
				);
			}
			
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new RuntimeException(ite);
			}
			
		} catch (IllegalAccessException ie) {
		}
	}

}
