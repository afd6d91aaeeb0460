/*
 * Finds the wallpaper service through the package manager, reads its metadata for the settings
 * activity, and opens that activity. It then picks the second theme from the list dialog, checks
 * the stored string, and checks App's parsed index after a forced reload.
 */
package com.elvolor.drawonfrozenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	@Test
	public void wallpaperSettingsChooseTheTheme() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// GET_META_DATA is needed so WallpaperInfo can read the service's wallpaper XML, and
		// get(0) takes the first service that answers.
		ResolveInfo lwp = app.getPackageManager().queryIntentServices(
			new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		WallpaperInfo info = new WallpaperInfo(app, lwp);
		assertEquals(LWP.class.getName(), info.getServiceName());
		Intent settings = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());

		Prefs prefs = Robolectric.buildActivity(Prefs.class, settings).setup().get();
		ListPreference theme = (ListPreference) prefs.fragment.findPreference("prfBkg");
		assertEquals(4, theme.getEntryValues().length);
		// The default is "3", which LWPTest shows as the drawables numbered 4.
		assertEquals("3", theme.getValue());
		assertFalse(prefs.isFinishing());

		// Position 0 of the screen is the theme list, as the list dialog that follows shows.
		prefs.fragment.getPreferenceScreen().onItemClick(null, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 maps to entry value "1".
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.dismiss();
		// Idling the main looper runs the pending click and dismiss callbacks, so the value is
		// saved before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("prfBkg", null));

		App.prefs = null;
		// Both statics are cleared so refreshPrefs reads the stored value rather than a cached
		// one.
		ReflectionHelpers.setStaticField(App.class, "lastLoadTime", 0L);
		App.refreshPrefs(app);
		// The stored string "1" becomes the integer index 1.
		assertEquals(1, App.backgroundIndex);
	}
}
