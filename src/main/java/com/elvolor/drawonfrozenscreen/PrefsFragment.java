/*
 * Inflates the prefs XML resource into a preference screen, once the base fragment has set up its
 * preference manager.
 */
package com.elvolor.drawonfrozenscreen;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Shows the wallpaper's settings from xml/prefs.
 */
public class PrefsFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
