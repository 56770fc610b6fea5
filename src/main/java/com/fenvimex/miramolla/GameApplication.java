/*
 * Sets up the Nakamap client once when the application process starts, using the application
 * context rather than an activity.
 */
package com.fenvimex.miramolla;

import android.app.Application;

import com.melvodor.nakamap.sdk.Nakamap;

public class GameApplication extends Application {
	@Override
	public void onCreate() {
	    super.onCreate();

	    Nakamap.setup(getApplicationContext(),
	            "YOUR_NAKAMAP_CLIENT_ID", null);
	}
}
