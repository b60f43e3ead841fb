/*
 * Saves the application context in a static field at startup, for CachedObjects.getIntf to read
 * when it creates preferences.
 */
package com.bradarix.client3;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GlobalApplication extends Application {
	public static Context mContext = null;

    @Override public void onCreate() {
    	super.onCreate();
    	Log.d("audit", "onCreate for GlobalApplication");
        GlobalApplication.mContext = getApplicationContext();
    }
}
