/*
 * Runs the live wallpaper engine under Robolectric with native graphics, so drawing lands in a
 * real bitmap that the tests read back pixel by pixel. Every test first calls start, which builds
 * the service and engine, hands over a holder whose canvas wraps that bitmap, and then reports the
 * surface size. touch and stroke feed motion events into the engine. assertPixel checks the result
 * against colours decoded from drawables, and blend computes the expected composite of a top
 * picture over a bottom one. freshPrefs clears App's static preference state before each test.
 */
package com.elvolor.drawonfrozenscreen;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LWPTest {
	private Bitmap screen;
	private LWP.WallpaperEngine engine;

	@Before
	public void freshPrefs() {
		// Static fields outlive a single test, so both are cleared here to keep one test's theme
		// from reaching the next.
		App.prefs = null;
		ReflectionHelpers.setStaticField(App.class, "lastLoadTime", 0L);
	}

	/** Starts the engine as the wallpaper host does, on a screen of the given size. */
	private void start(int width, int height) {
		// Width against height decides the orientation: 360x640 expects the h_ drawables and
		// 640x360 the w_ ones.
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine = (LWP.WallpaperEngine) Robolectric.buildService(LWP.class).create().get().onCreateEngine();
		BaseSurfaceHolder holder = new BaseSurfaceHolder() {
			public void onUpdateSurface() {}
			public void onRelayoutContainer() {}
			public boolean onAllowLockCanvas() { return true; }
			public boolean isCreating() { return false; }
			public void setKeepScreenOn(boolean on) {}
			// Each lock gives a new Canvas over the same bitmap, so every frame the engine draws
			// lands in screen; posting does nothing.
			@Override public Canvas lockCanvas() { return new Canvas(screen); }
			@Override public void unlockCanvasAndPost(Canvas canvas) {}
		};
		// The holder is also placed in the engine's own field, so code that reads the engine's
		// holder instead of the onCreate argument reaches the same bitmap.
		ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	private void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0; only action and position vary.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static int colour(int drawable) {
		// Only the top-left pixel is read, so comparing it with other screen points holds only
		// where the picture has that colour there too.
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
			.getPixel(0, 0);
	}

	/** The top picture's colour at alpha 150 over the bottom's. */
	private static int blend(int bottom, int top) {
		int[] shifts = {16, 8, 0};
		// Black starts with alpha 0xff and zero colour bytes, so the result is opaque and each
		// channel can be ORed in.
		int result = Color.BLACK;
		for (int shift : shifts) {
			int b = (colour(bottom) >> shift) & 0xff, t = (colour(top) >> shift) & 0xff;
			// The weights 150 and 105 sum to 255, for example top 200 over bottom 100 gives (30000
			// + 10500) / 255 = 158.
			result |= ((t * 150 + b * 105) / 255) << shift;
		}
		return result;
	}

	private void assertPixel(int expected, int x, int y) {
		int actual = screen.getPixel(x, y);
		for (int shift = 0; shift < 32; shift += 8) {
			// All four bytes, alpha included, may differ by up to 2, which absorbs rounding in the
			// engine's blending.
			assertEquals(Integer.toHexString(expected) + " at " + x + "," + y + ": " + Integer.toHexString(actual),
				(expected >> shift) & 0xff, (actual >> shift) & 0xff, 2);
		}
	}

	private void stroke(float fromX, float toX, float y) {
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		// From 50 to 200 the moves fall at 56, 62 and so on up to 200, so the path has no gap
		// wider than 6 pixels.
		for (float x = fromX + 6; x <= toX; x += 6) {
			touch(MotionEvent.ACTION_MOVE, x, y);
		}
		touch(MotionEvent.ACTION_UP, toX, y);
	}

	@Test
	public void showsTheThemeBlendScaledToPortraitAndLandscape() {
		// Matching opposite corners shows the blend covers the whole screen in each orientation.
		start(360, 640);
		int portrait = blend(R.drawable.h_bottom4, R.drawable.h_top4);
		assertPixel(portrait, 0, 0);
		assertPixel(portrait, 359, 639);

		start(640, 360);
		int landscape = blend(R.drawable.w_bottom4, R.drawable.w_top4);
		assertPixel(landscape, 0, 0);
		assertPixel(landscape, 639, 359);
	}

	@Test
	public void aStrokeRevealsTheBottomPicture() {
		start(360, 640);
		stroke(50, 200, 300);
		// The whole traced line shows only the bottom picture, at 10-pixel steps.
		for (int x = 50; x <= 200; x += 10) {
			assertPixel(colour(R.drawable.h_bottom4), x, 300);
		}
		// A point 40 pixels below the stroke still shows the blend, so the revealed band is
		// narrower than that.
		assertPixel(blend(R.drawable.h_bottom4, R.drawable.h_top4), 120, 340);
	}

	@Test
	public void aPressInsideTheResetAreaWipesEveryStroke() {
		start(360, 640);
		stroke(50, 200, 300);

		// x 250 is left of the 288..333 reset area, so this press leaves the stroke in place.
		touch(MotionEvent.ACTION_DOWN, 250, 55);
		touch(MotionEvent.ACTION_UP, 250, 55);
		assertPixel(colour(R.drawable.h_bottom4), 120, 300);

		// portraitButtonRect 640..740 x 60..160 of 800x1280 is 288..333 x 30..80 here.
		touch(MotionEvent.ACTION_DOWN, 310, 55);
		touch(MotionEvent.ACTION_UP, 310, 55);
		assertPixel(blend(R.drawable.h_bottom4, R.drawable.h_top4), 120, 300);
	}

	@Test
	public void aChangedThemeIsShownOnTheNextPresent() {
		start(640, 360);
		// commit writes synchronously, and value "0" is expected to show the drawables numbered 1.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("prfBkg", "0").commit();
		// The touch after this reset draws the next frame, and the expected pixel uses the theme
		// written here, not the one loaded during start.
		ReflectionHelpers.setStaticField(App.class, "lastLoadTime", 0L);

		touch(MotionEvent.ACTION_DOWN, 400, 300);
		touch(MotionEvent.ACTION_UP, 400, 300);
		assertPixel(blend(R.drawable.w_bottom1, R.drawable.w_top1), 0, 0);
	}
}
