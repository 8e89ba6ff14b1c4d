/*
 * Binds to the player service and delivers the connection to a client: each bind overload creates
 * a ServiceConnection that turns the binder into an IPlayerService and passes it to onBinded, and
 * reports disconnects through onUnbinded. The first overload binds with the client itself as the
 * Context, and the second binds through a separate Context. The intent is limited to this app's
 * package, and BIND_AUTO_CREATE starts the service when needed.
 */
package com.solrevo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PlayerClient {
	public interface IPlayerClient {
		public void onBinded(IPlayerService svc, ServiceConnection conn);
		public void onUnbinded(ServiceConnection conn);
	}

	public static <E extends Context & IPlayerClient> void bind(final E ctx) {
		ServiceConnection mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, final IBinder iservice) {
				// The connection passes itself along so the client can later unbind with it.
				ctx.onBinded(IPlayerService.Stub.asInterface(iservice), this);
			}

			public void onServiceDisconnected(ComponentName classname) {
				ctx.onUnbinded(this);
			}
		};
		ctx.bindService(new Intent("com.solrevo.IPlayerService").setPackage(ctx.getPackageName()), mConnection, Context.BIND_AUTO_CREATE);
	}

	public static <E extends IPlayerClient> void bind(final E ctx, Context c) {
		ServiceConnection mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, final IBinder iservice) {
				ctx.onBinded(IPlayerService.Stub.asInterface(iservice), this);
			}

			public void onServiceDisconnected(ComponentName classname) {
				ctx.onUnbinded(this);
			}
		};
		c.bindService(new Intent("com.solrevo.IPlayerService").setPackage(c.getPackageName()), mConnection, Context.BIND_AUTO_CREATE);
	}
}
