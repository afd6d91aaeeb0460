/*
 * Live wallpaper where finger strokes wipe away a translucent top image to reveal the bottom image
 * beneath it. initLayers picks drawables for the theme and orientation, blends them into
 * compositeBitmap, and keeps raw ARGB byte copies in bottomPixels and compositePixels. Touch moves
 * call drawLine, which stamps circles through restoreRegion by copying bottom bytes into
 * compositePixels. present then copies compositePixels into compositeBitmap and posts it. redraw
 * rebuilds everything when needsRedraw is set, for example after a surface change, a theme change
 * or a tap in the scaled reset area.
 */
package com.elvolor.drawonfrozenscreen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class LWP extends WallpaperService {
	private final Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	/**
	 * Each engine owns its bitmaps and byte buffers, which initLayers creates and releaseBuffers
	 * drops.
	 */
	class WallpaperEngine extends Engine {
		int topDrawableId;
		int bottomDrawableId;
		int themeIndex;
		/**
		 * A value of -1 means there is no previous touch point, so the next ACTION_UP or
		 * ACTION_MOVE draws no segment. initLayers resets both to -1.
		 */
		private float lastX = -1, lastY = -1;
		long lastDrawTime = 0;
		/**
		 * Minimum milliseconds between screen posts during ACTION_MOVE, about ten frames per
		 * second. Stamps made in between stay in compositePixels until the next present.
		 */
		final long frameDelay = 100;

		private Bitmap compositeBitmap = null;
		private Bitmap bottomBitmap = null;
		private Bitmap topBitmap = null;
		private Paint paint = new Paint();
		private Rect dirtyRect = new Rect();

		private boolean needsRedraw = true;
		private boolean visible;
		/**
		 * brushRadius is half the side of each stamp's square, giving circles about 28 pixels
		 * across. minStep is the gap in pixels that drawLine needs before it stamps again.
		 */
		private int brushRadius = 14, minStep = 4;

		private ByteBuffer spareBuffer;
		private ByteBuffer bottomPixels; //backup buffer to restore old bitmap
		private ByteBuffer compositePixels; //shared composite graphics buffer

		/**
		 * Reset button in an 800 by 1280 portrait reference layout, which initLayers scales into
		 * resetArea for the actual canvas.
		 */
		private Rect portraitButtonRect = new Rect(640,60,740,160); //for scaling to screen res

		private Rect landscapeButtonRect = new Rect(80,10,180,106); //for scaling to screen res

		//on screen reset pixels wipe area
		private Rect resetArea = new Rect(0,0,0,0); // gets populated based on display size and orientation

		WallpaperEngine() {
			super();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			// Loads backgroundIndex before the first initLayers reads it.
			App.refreshPrefs(LWP.this);

			paint.setAntiAlias(true);
			paint.setDither(true);
		}

		private final Runnable redrawTask = new Runnable() {
			@Override
			public void run() {
				redraw();
			}
		};

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(redrawTask);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// This only flags a rebuild; the next redraw, from a surface change, a reset tap or a
			// theme change in present, does the work.
			needsRedraw = true;
			if (!visible) {
				handler.removeCallbacks(redrawTask);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			needsRedraw = true;
			// Rebuilds the layers at the new size, because the pixel buffers hold exactly width
			// times height times 4 bytes of the previous surface.
			redraw();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);


			// Frees bitmaps and pixel buffers while no surface exists; a later onSurfaceChanged
			// rebuilds them through redraw.
			releaseBuffers();

			this.visible = false;
			handler.removeCallbacks(redrawTask);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset) {

		}

		/**
		 * Sets a square of side 2 times brushRadius around the point and clamps it to the bitmap.
		 * Right and bottom stop at size minus 1 because restoreRegion loops inclusively. Example
		 * at (5,100) with radius 14: left -9 becomes 0, right is 19, top 86 and bottom 114.
		 */
		private void updateDirtyRect(int newCenterX, int newCenterY) {
			dirtyRect.top = newCenterY - brushRadius;
			dirtyRect.bottom = newCenterY + brushRadius;
			dirtyRect.left = newCenterX - brushRadius;
			dirtyRect.right = newCenterX + brushRadius;

			if (dirtyRect.top < 0)
				dirtyRect.top = 0;
			if (dirtyRect.bottom >= compositeBitmap.getHeight())
				dirtyRect.bottom = compositeBitmap.getHeight() - 1;
			if (dirtyRect.left < 0)
				dirtyRect.left = 0;
			if (dirtyRect.right >= compositeBitmap.getWidth())
				dirtyRect.right = compositeBitmap.getWidth() - 1;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			if (x < 0 || y < 0 || x >= bottomBitmap.getWidth() || y >= bottomBitmap.getHeight()) {
				return; // out of bounds!
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastX = x;
				lastY = y;
				// Zero makes the first ACTION_MOVE of this stroke present at once.
				lastDrawTime = 0;

				// A press strictly inside resetArea rebuilds all the layers, which brings back the
				// full top overlay.
				if (x > resetArea.left && x < resetArea.right && y < resetArea.bottom && y > resetArea.top) {
					needsRedraw = true;
					redraw();
					Log.e("drawFrame", "drawFrame");
				}
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				// move completed draw one more (if from down -1)
				if (lastX != -1 && lastY != -1) {
					// Lifting the finger always presents, so the last segment shows even if the
					// move throttle skipped it.
					drawLine(lastX, lastY, x, y);
				}
				present();
				lastX = x;
				lastY = y;
				lastDrawTime = 0;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (lastX != -1 && lastY != -1) {
					drawLine(lastX, lastY, x, y);
				}

				// With frameDelay at 100, a move 40 ms after the last present only stamps, while a
				// move 120 ms after it also posts.
				if ((System.currentTimeMillis() - lastDrawTime) > frameDelay) {
					present();
				}

				lastX = x;
				lastY = y;
			}
			super.onTouchEvent(event);
		}

		void present() {
			lastDrawTime = System.currentTimeMillis();

			App.refreshPrefs(LWP.this); // refresh app settings when required

			// If a theme was picked in settings since initLayers ran, the layers are fully rebuilt
			// before drawing.
			if (themeIndex != App.backgroundIndex) {
				needsRedraw = true;
				redraw();
			}

			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					// copyPixelsFromBuffer starts at the buffer's current position, and earlier
					// copies leave that position at the end, so the buffer is rewound first.
					compositePixels.rewind();
					compositeBitmap.copyPixelsFromBuffer(compositePixels);

					canvas.drawBitmap(compositeBitmap, 0, 0, null);
				}
			} catch (Exception err) {
				Log.e("misted", "touch err");
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}

		/**
		 * Stamps circles twice, stepping once along x and once along y, so both shallow and steep
		 * strokes are covered. lastStamped keeps the last stamped coordinate across both runs;
		 * -1000 forces the first stamp.
		 */
		void drawLine(float lastX, float lastY, float newX, float newY) {
			//do quality slow line
			int xstart, xend, ystart, yend;
			float lastStamped = -1000;

			//horizontal run
			if (newX <= lastX) {
				xstart = (int) newX;
				xend = (int) lastX;
			} else {
				xstart = (int) lastX;
				xend = (int) newX;
			}

			while (xstart <= xend) {
				// Gives the float y on the stroke line at this column. Example from (10,20) to
				// (30,60): column 10 gives 20 and stamps; columns 11 and 12 give 22 and 24, within
				// minStep 4 of 20; column 13 gives 26 and stamps. Stamps therefore fall on every
				// third column.
				float interpolated = lastY + (xstart - lastX) * (newY - lastY) / (newX - lastX);
				if (Math.abs(interpolated - lastStamped) > minStep) {
					lastStamped = interpolated;
					updateDirtyRect(xstart, (int) lastStamped);

					restoreRegion(dirtyRect);
				}

				xstart++;
			}

			//vertical run

			if (newY <= lastY) {
				ystart = (int) newY;
				yend = (int) lastY;
			} else {
				ystart = (int) lastY;
				yend = (int) newY;
			}

			// The same pass steps through rows, so steep strokes that span few columns still get
			// stamps.
			while (ystart <= yend) {
				float interpolated = lastX + (ystart - lastY) * (newX - lastX) / (newY - lastY);
				if (Math.abs(interpolated - lastStamped) > minStep) {
					lastStamped = interpolated;
					updateDirtyRect((int) lastStamped, ystart);
					restoreRegion(dirtyRect);
				}
				ystart++;
			}
		}

		// copies the bottom layer's pixels back into the composite inside a circle
		private void restoreRegion(Rect dirtyRect) {
			// Radius and center come from the clamped rectangle, so stamps at an edge shrink and
			// shift. With top 0 and bottom 20, the radius is 10 and centerY is 10.
			int radius = (dirtyRect.bottom - dirtyRect.top) / 2;
			int radius2 = radius * radius;

			int centerY = (dirtyRect.bottom - dirtyRect.top) / 2 + dirtyRect.top;
			int centerX = (dirtyRect.right - dirtyRect.left) / 2 + dirtyRect.left;

			// array() exposes the heap arrays behind buffers made by ByteBuffer.allocate. Writes
			// here change compositePixels directly and appear on the next present.
			byte[] compositeBytes = compositePixels.array();
			byte[] bottomBytes = bottomPixels.array();

			int bWidth = bottomBitmap.getWidth();
			int endi = dirtyRect.bottom, endj = dirtyRect.right;
			for (int i = dirtyRect.top; i <= endi; i++) {
				for (int j = dirtyRect.left; j <= endj; j++) {
					// Strict less-than leaves pixels at exactly the radius untouched.
					if (((Math.abs(i - centerY)) * (Math.abs(i - centerY)) + Math.abs(j - centerX) * Math.abs(j - centerX)) < radius2) {
						// Byte offset of row i, column j at 4 bytes per pixel. With width 720, row
						// 2 column 3 gives (1440 + 3) times 4 = 5772. Both buffers share this
						// layout.
						int loc = (i * bWidth + j) * 4;
						// The index on the left is read before loc++ runs on the right. Each line
						// copies one byte to the same offset and then advances, so the four lines
						// together copy one whole pixel.
						compositeBytes[loc] = bottomBytes[loc++];
						compositeBytes[loc] = bottomBytes[loc++];
						compositeBytes[loc] = bottomBytes[loc++];
						compositeBytes[loc] = bottomBytes[loc++];
					}
				}
			}
		}

		void redraw() {
			// needsRedraw is cleared only after a canvas was locked and initLayers returned, so a
			// failed attempt is retried on the next call.
			if (needsRedraw) {
				final SurfaceHolder holder = getSurfaceHolder();
				Canvas canvas = null;

				try {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						initLayers(canvas);
						needsRedraw = false;
					}
				} catch (Exception err) {
					Log.e("misted", "lock canvas err");
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
				handler.removeCallbacks(redrawTask);
			}
		}

		private int computeSampleSize(int width, int height, int stageWidth, int stageHeight) {
			// Uses only the width ratio, in integer division: a 2560-wide source on a 1080-wide
			// surface gives 2. Results of 1 or less become 0, which BitmapFactory treats as no
			// subsampling.
			int sampleSize = width / stageWidth;
			if (sampleSize <= 1)
				return 0;

			return sampleSize;
		}

		/**
		 * Returns a width by height mutable ARGB_8888 bitmap, or null on any exception. The first
		 * decode reads only bounds to pick a sample size. recycleBitmap is recycled first and must
		 * not be used afterwards.
		 */
		private Bitmap loadScaledBitmap(Bitmap recycleBitmap, int width, int height, int resourceID) {
			Bitmap bitmap = null;

			try {
				// try clear mem
				if (recycleBitmap != null) {
					try {
						recycleBitmap.recycle();
					} catch (Exception er) {
						//nothing to do
					}
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(getApplicationContext()
					.getResources(), resourceID, options);
				options.inSampleSize = computeSampleSize(
					options.outWidth, options.outHeight, width, height);
				options.inDither = true;
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				bitmap = BitmapFactory.decodeResource(getApplicationContext()
					.getResources(), resourceID, options);

				if ((bitmap.getWidth() != width) || (bitmap.getHeight() != height)) {
					// Arguments go height then width, matching scaleBitmap's parameter order.
					// Stretching forces the exact surface size.
					bitmap = scaleBitmap(bitmap, height, width, true);
				}
				bitmap.prepareToDraw();

				// Guarantees 4 bytes per pixel, which the width times height times 4 buffers in
				// initLayers assume.
				if (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				}
			} catch (Exception e) {
				bitmap = null;
				if((e != null) && (e.getMessage().length() > 0)) {
					Toast.makeText(LWP.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			return bitmap;
		}

		/**
		 * Returns the original unchanged when it is null, already the right size, or any dimension
		 * is zero. Otherwise it returns a new bitmap and recycles the original, so callers must
		 * replace their reference.
		 */
		public Bitmap scaleBitmap(Bitmap originalBitmap, int newHeight, int newWidth, boolean scaleToFit) {
			if (originalBitmap == null) {
				return null;
			}
			if ((originalBitmap.getWidth() == newWidth) && (originalBitmap.getHeight() == newHeight)) {
				return originalBitmap;
			}
			int bitmapWidth = originalBitmap.getWidth();
			int bitmapHeight = originalBitmap.getHeight();

			if ((bitmapWidth == 0) || (bitmapHeight == 0) || (newHeight == 0) || (newWidth == 0)) {
				return originalBitmap;
			}
			float scaledHeight;
			float scaledWidth;
			if (scaleToFit) {
				// stretch to the requested size
				scaledHeight = newHeight;
				scaledWidth = newWidth;
			} else {
				// Fits while keeping the aspect ratio, in integer math. For 1000 by 500 into 800
				// by 800, 500 * 800 / 1000 = 400, so the result is 800 by 400.
				if ((bitmapHeight * newWidth / bitmapWidth) <= newHeight) {
					// scale to maximum width
					scaledHeight = bitmapHeight * newWidth / bitmapWidth;
					scaledWidth = newWidth;
				} else {
					scaledHeight = newHeight;
					scaledWidth = bitmapWidth * newHeight / bitmapHeight;
				}
			}
			float sx = scaledWidth / bitmapWidth;
			float sy = scaledHeight / bitmapHeight;
			Matrix matrix = new Matrix();
			matrix.postScale(sx, sy);
			Bitmap dstbmp = Bitmap.createBitmap(originalBitmap,
				0, 0, bitmapWidth, bitmapHeight, matrix, false);
			originalBitmap.recycle();
			return dstbmp;
		}

		private Bitmap blendLayers(Bitmap bottom, Bitmap top) {
			// Size and config come from the bottom parameter, but the draws below use the
			// bottomBitmap and topBitmap fields, which initLayers passes as the arguments.
			Bitmap combined = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), bottom.getConfig());
			Canvas canvas = new Canvas(combined);

			paint.setAlpha(255);
			canvas.drawBitmap(bottomBitmap, new Matrix(), null);
			// The top layer is drawn at alpha 150 of 255, so the bottom image shows faintly
			// through until it is wiped.
			paint.setAlpha(150);
			canvas.drawBitmap(topBitmap, new Matrix(), paint);

			return combined;
		}

		void releaseBuffers() {
			Log.e("free", "free");
			try {
				if (compositeBitmap != null) {
					compositeBitmap.recycle();
					compositeBitmap = null;
				}
				if (bottomBitmap != null) {
					bottomBitmap.recycle();
					bottomBitmap = null;
				}
				if (topBitmap != null) {
					topBitmap.recycle();
					topBitmap = null;
				}

				if (spareBuffer != null) {
					spareBuffer.limit(0);
					spareBuffer.compact();
					spareBuffer.clear();
					spareBuffer = null;
				}
				if (bottomPixels != null) {
					bottomPixels.limit(0);
					bottomPixels.compact();
					bottomPixels.clear();
					bottomPixels = null;
				}
				if (compositePixels != null) {
					compositePixels.limit(0);
					compositePixels.compact();
					compositePixels.clear();
					compositePixels = null;
				}
			} catch (Exception er) {
				Log.e("error clearing", er.getMessage());
			}

			System.gc();
		}

		public void initLayers(Canvas canvas) {
			if (canvas != null) {
				// Frees the previous set before loading, so two full-size sets are not held at
				// once.
				releaseBuffers();

				// Recorded so that present can spot a later theme change.
				themeIndex = App.backgroundIndex;

				// Forgets the previous touch point so that no line is drawn across the rebuild.
				lastX = -1;
				lastY = -1;

				if (canvas.getWidth() > canvas.getHeight()) {
					switch (themeIndex) {
						case 0:
							bottomDrawableId = R.drawable.w_bottom1;
							topDrawableId = R.drawable.w_top1;
							break;

						case 1:
							bottomDrawableId = R.drawable.w_bottom2;
							topDrawableId = R.drawable.w_top2;
							break;

						case 2:
							bottomDrawableId = R.drawable.w_bottom3;
							topDrawableId = R.drawable.w_top3;
							break;

						case 3:
							bottomDrawableId = R.drawable.w_bottom4;
							topDrawableId = R.drawable.w_top4;
							break;

						// An index outside 0 to 3 leaves both drawable ids as they were.
						default:
							break;
					}
					// Maps the reference button onto this canvas. On 1920 by 1080, left 80 becomes
					// 120 and right becomes 270; top 10 becomes 13 after truncation and bottom
					// becomes 143.
					resetArea.left = (int) scaleCoordinate(1280, canvas.getWidth(), landscapeButtonRect.left);
					resetArea.right = (int) scaleCoordinate(1280, canvas.getWidth(), landscapeButtonRect.right);
					resetArea.top = (int) scaleCoordinate(800, canvas.getHeight(), landscapeButtonRect.top);
					resetArea.bottom = (int) scaleCoordinate(800, canvas.getHeight(), landscapeButtonRect.bottom);
				} else {
					switch (themeIndex) {
						case 0:
							bottomDrawableId = R.drawable.h_bottom1;
							topDrawableId = R.drawable.h_top1;
							break;

						case 1:
							bottomDrawableId = R.drawable.h_bottom2;
							topDrawableId = R.drawable.h_top2;
							break;

						case 2:
							bottomDrawableId = R.drawable.h_bottom3;
							topDrawableId = R.drawable.h_top3;
							break;

						case 3:
							bottomDrawableId = R.drawable.h_bottom4;
							topDrawableId = R.drawable.h_top4;
							break;

						default:
							break;
					}
					resetArea.left = (int) scaleCoordinate(800, canvas.getWidth(), portraitButtonRect.left);
					resetArea.right = (int) scaleCoordinate(800, canvas.getWidth(), portraitButtonRect.right);
					resetArea.top = (int) scaleCoordinate(1280, canvas.getHeight(), portraitButtonRect.top);
					resetArea.bottom = (int) scaleCoordinate(1280, canvas.getHeight(), portraitButtonRect.bottom);
				}

				Log.e("loading", "loading");
				bottomBitmap = loadScaledBitmap(bottomBitmap, canvas.getWidth(), canvas.getHeight(), bottomDrawableId);

				// Sized to the canvas, which matches bottomBitmap because loadScaledBitmap scales
				// to exactly these dimensions.
				bottomPixels = ByteBuffer.allocate(canvas.getWidth() * canvas.getHeight() * 4);
				//Bitmap.Config.ARGB_8888 has 4 bytes per pixel: width*height*4
				bottomBitmap.copyPixelsToBuffer(bottomPixels);

				topBitmap = loadScaledBitmap(topBitmap, canvas.getWidth(), canvas.getHeight(), topDrawableId);

				compositeBitmap = blendLayers(bottomBitmap, topBitmap);

				// After blending, only the bottom and composite pixels are needed.
				topBitmap.recycle();

				// compositePixels becomes the editable drawing surface: restoreRegion writes into
				// it and present copies it to compositeBitmap.
				compositePixels = ByteBuffer.allocate(canvas.getWidth() * canvas.getHeight() * 4);
				//Bitmap.Config.ARGB_8888 has 4 bytes per pixel: width*height*4
				compositeBitmap.copyPixelsToBuffer(compositePixels);

				canvas.drawBitmap(compositeBitmap, 0, 0, null);
			}
		}

		//scales a coordinate from the original dimension to the actual one
		public float scaleCoordinate(float originalDimension, float actualDimension, float offset) {
			// A zero reference dimension returns the offset unscaled instead of dividing by it.
			if (originalDimension != 0) {
				offset = offset * actualDimension / originalDimension;
			}
			return offset;
		}
	}
}
