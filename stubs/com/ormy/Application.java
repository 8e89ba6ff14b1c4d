// Stand-in for the ORM library com.ormy, which no registry serves: the application class that
// hands the ORM a Context for models made without one.
package com.ormy;

import android.content.Context;

public class Application extends android.app.Application {
	public static Context dummyContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		dummyContext = this;
	}
}
