/*
 * Fills two static fields in Application.onCreate, which runs before any activity or service of
 * the app. Other classes can therefore read them from their own lifecycle methods.
 */
package com.selbevia.batterybar;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds the settings that PowerBarActivity writes and PowerBarService reads, and the application
 * context, for every class of the app.
 */
public class MyApplication extends Application {
	/**
	 * Both statics are null until onCreate has run.
	 */
	public static SharedPreferences preferences;
	public static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
	}
}
