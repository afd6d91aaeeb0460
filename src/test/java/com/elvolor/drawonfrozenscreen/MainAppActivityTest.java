/*
 * Launches the app's launcher activity from the package's launch intent and drives its three
 * buttons. checkActivities makes Robolectric fail any start that no registered activity answers.
 * handle registers a fake activity for an intent, so each test chooses which of the activity's
 * fallbacks succeeds. Started intents and toasts are read back through Robolectric shadows.
 */
package com.elvolor.drawonfrozenscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainAppActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainAppActivity activity;

	@Before
	public void launch() {
		shadowOf(app).checkActivities(true);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms that the manifest's launcher entry names this activity.
		assertEquals(MainAppActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainAppActivity.class, launch).setup().get();
	}

	private void handle(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "host";
		info.activityInfo.name = "host.Handler";
		// The package and class names only need to make the intent resolve and are never started.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private Button button(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void launcherShowsThreeLabelledButtons() {
		assertEquals("Set wallpaper", button(R.id.buttonSet).getText().toString());
		assertEquals("Rate", button(R.id.buttonRate).getText().toString());
		assertEquals("Exit", button(R.id.buttonExit).getText().toString());
	}

	@Test
	public void setOpensThePickerForLwpWhenNoAdIsShown() {
		handle(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER));
		button(R.id.buttonSet).performClick();

		// The picker intent must name this app's LWP service as the component to preview.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, next.getAction());
		assertEquals(new ComponentName(activity, LWP.class),
			next.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		// A successful start closes the launcher.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setFallsBackToTheChooserThenToAnError() {
		// With nothing registered, neither picker resolves, so the activity shows the setup error
		// and stays open.
		activity.adHidden(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.setup_err), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		handle(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
		button(R.id.buttonSet).performClick();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
			shadowOf(activity).getNextStartedActivity().getAction());
		// The chooser cannot preselect a wallpaper, so a toast tells the user which one to pick.
		assertEquals("Choose Draw on Frozen Screen from the list", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateOpensTheMarketOrElseTheStorePage() {
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
			"http://play.google.com/store/apps/details?id=" + app.getPackageName()));
		handle(web);
		button(R.id.buttonRate).performClick();
		// Only the web page is registered at this point, so reaching it shows the market link was
		// tried first and failed.
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		handle(market);
		button(R.id.buttonRate).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(market.getData(), next.getData());
		// The whole flag word is compared, so any flag added or dropped on the market intent fails
		// here.
		assertEquals(0x48000000, next.getFlags());
	}

	@Test
	public void exitClosesTheScreen() {
		button(R.id.buttonExit).performClick();
		assertTrue(activity.isFinishing());
	}
}
