/*
 * A touch colour picker. A position from 0 to 255 maps to a colour by blending between eight fixed
 * stops. A touch moves the thumb and reports that colour to the listener. setColor moves the thumb
 * to the nearest matching position without reporting. Drawing and touch handling use the same
 * mapping from x to position, inset by half the view height at each end.
 */
package com.selbevia.batterybar;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour strip from black through the hues to white, with a thumb that picks the colour under
 * it. Positions run from 0 at the left end to STEPS at the right end.
 */
public class ColorSeekBar extends View {
	private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
	private static final int STEPS = 255;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int position = 0;
	private ColorChangeListener listener;

	public interface ColorChangeListener {
		/**
		 * The strip has no alpha bar, so alphaBarPosition is always 0.
		 */
		void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
	}

	public ColorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangeListener(ColorChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Puts the thumb where the strip's colour is nearest to the given one.
	 */
	public void setColor(int color) {
		// Brute-force search over all 256 positions by squared RGB distance, with alpha ignored.
		// Because the test is a strict less-than, a tie keeps the lowest position.
		int best = Integer.MAX_VALUE;
		for (int i = 0; i <= STEPS; i++) {
			int c = colorAt(i);
			int r = Color.red(c) - Color.red(color);
			int g = Color.green(c) - Color.green(color);
			int b = Color.blue(c) - Color.blue(color);
			if (r * r + g * g + b * b < best) {
				best = r * r + g * g + b * b;
				position = i;
			}
		}
		// No listener is called here, so setting the colour does not count as a user pick.
		invalidate();
	}

	private static int colorAt(int pos) {
		// Seven gaps spread over 255 steps. For example, position 128 gives f = 3.51, so the
		// colour lies about halfway between green and cyan. Position 255 gives f = 7, i is clamped
		// to 6 and the fraction is 1, which is white.
		float f = pos * (COLORS.length - 1) / (float) STEPS;
		int i = Math.min((int) f, COLORS.length - 2);
		return (Integer) new ArgbEvaluator().evaluate(f - i, COLORS[i], COLORS[i + 1]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The thumb centre runs from radius to width - radius. For example, at width 600 and
		// height 40, x = 310 gives round(290 * 255 / 560) = 132, then the value is clamped to
		// 0-255.
		float radius = getHeight() / 2f;
		position = Math.max(0, Math.min(STEPS,
				Math.round((event.getX() - radius) * STEPS / (getWidth() - 2 * radius))));
		invalidate();
		if (listener != null) {
			listener.onColorChangeListener(position, 0, colorAt(position));
		}
		// Returning true keeps the whole gesture, so MOVE and UP arrive too. Each of them reports
		// a colour.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The strip stops a thumb's radius short of each end, so the thumb shows whole.
		float radius = getHeight() / 2f;
		paint.setShader(new LinearGradient(radius, 0, getWidth() - radius, 0, COLORS, null,
				Shader.TileMode.CLAMP));
		// The strip takes the middle half of the height.
		canvas.drawRect(radius, radius / 2, getWidth() - radius, radius * 3 / 2, paint);
		paint.setShader(null);
		float x = radius + position * (getWidth() - 2 * radius) / STEPS;
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(x, radius, radius, paint);
		paint.setColor(colorAt(position));
		// The inner disc is 4 px smaller, which leaves a dark grey ring around the thumb.
		canvas.drawCircle(x, radius, radius - 4, paint);
	}
}
