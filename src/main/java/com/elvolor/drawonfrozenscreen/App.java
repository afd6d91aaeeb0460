/*
 * Holds process-wide wallpaper state and a cached copy of the default shared preferences.
 * refreshPrefs rereads the background index, and getIntPref parses string-stored settings, falling
 * back to the default when a value is missing or not a number.
 */
package com.elvolor.drawonfrozenscreen;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application {
	public static boolean wallpaperActive = false;
	public static boolean wallpaperPaused = false;
	public static SharedPreferences prefs = null;
	public static int backgroundIndex = 0;
	private static long lastLoadTime = 0;

	public static void refreshPrefs(Context context) { //and loads when required
		// Calls within 4000 ms of the last load return at once, so backgroundIndex can lag a
		// setting that was just changed. The first call always loads because lastLoadTime starts
		// at 0.
		if ((System.currentTimeMillis() - lastLoadTime) < 4000) {
			return; // leave without loading
		}
		lastLoadTime = System.currentTimeMillis();

		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(context);

		backgroundIndex = getIntPref("prfBkg", 3);
	}

	private static int getIntPref(String prefEntry, int defaultValue) {
		String str = prefs.getString(prefEntry, Integer.toString(defaultValue));
		int value = defaultValue;
		try {
			value = Integer.parseInt(str);
		} catch (Exception ex) {}

		return value;
	}
}
