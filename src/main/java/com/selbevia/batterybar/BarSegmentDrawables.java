/*
 * Maps a battery percentage to one of four stored colours and paints those colours as a preview
 * strip. getColor reads a segment index 0-3 from the preferences and falls back to the resource
 * colour, and both other methods go through it. This way the overlay bar and the previews agree on
 * every colour.
 */
package com.selbevia.batterybar;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The four colour segments of the battery level: 0-24, 25-49, 50-74 and 75-100 %. Each colour is
 * stored in MyApplication.preferences under its key, with a default from res/values.
 */
public class BarSegmentDrawables {
	/**
	 * KEYS and DEFAULTS share one index, and a segment outside 0-3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] KEYS = {"segmentColor1", "segmentColor2", "segmentColor3",
			"segmentColor4"};
	private static final int[] DEFAULTS = {R.color.segmentColor1, R.color.segmentColor2,
			R.color.segmentColor3, R.color.segmentColor4};

	public static int getColor(Resources res, int segment) {
		return MyApplication.preferences.getInt(KEYS[segment],
				res.getColor(DEFAULTS[segment]));
	}

	/**
	 * Colour of the segment that holds the level, in percent; 100 falls in the last one.
	 */
	public static int getColorForLevel(Resources res, int percent) {
		// Integer division picks the band, for example 24 / 25 = 0, 25 / 25 = 1, 74 / 25 = 2 and
		// 100 / 25 = 4, which is clamped to 3.
		return getColor(res, Math.min(percent / 25, 3));
	}

	/**
	 * The four colours as four equal bands, left to right, as they are stored now.
	 */
	public static Drawable createDrawable(Resources res) {
		// Colours are read once, here. The drawable never sees later changes, so after a colour is
		// saved a new drawable must be built.
		final int[] colors = new int[4];
		for (int i = 0; i < 4; i++) {
			colors[i] = getColor(res, i);
		}
		return new Drawable() {
			private final Paint paint = new Paint();

			@Override
			public void draw(Canvas canvas) {
				Rect b = getBounds();
				// Band edges are floats so the four bands tile the width with no gap, for example
				// at width 400 the bands are 0-100, 100-200, 200-300 and 300-400.
				for (int i = 0; i < 4; i++) {
					paint.setColor(colors[i]);
					canvas.drawRect(b.left + b.width() * i / 4f, b.top,
							b.left + b.width() * (i + 1) / 4f, b.bottom, paint);
				}
			}

			// Alpha and colour filters are ignored, and getOpacity always reports opaque.
			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public void setColorFilter(ColorFilter colorFilter) {
			}

			@Override
			public int getOpacity() {
				return PixelFormat.OPAQUE;
			}
		};
	}
}
