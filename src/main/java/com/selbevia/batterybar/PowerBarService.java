/*
 * Keeps an overlay window, as tall as the status bar, that holds BarView. onStartCommand adds the
 * window and registers the battery receiver and the preference listener only once, and onDestroy
 * undoes all three. The callbacks only record state or invalidate, and onDraw reads every setting
 * afresh on each frame. While charging with an animation chosen, onDraw schedules its own next
 * frame. These frames stop by themselves once the device is unplugged or the animation is set to
 * none.
 */
package com.selbevia.batterybar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Draws the battery bar over the status bar, styled by the settings that PowerBarActivity saves,
 * read with the same keys and defaults. It redraws when the battery level or any setting changes
 * and animates the bar while the battery charges.
 */
public class PowerBarService extends Service {
	/**
	 * Length of one pass of the travelling image animations 0-8, indexed by animation / 3.
	 */
	private static final int[] TRAVEL_PERIODS = {2000, 1000, 4000};
	/**
	 * 40 ms per frame is 25 frames a second.
	 */
	private static final int FRAME_MILLIS = 40;
	private WindowManager windowManager;
	private BarView barView;
	/**
	 * These defaults hold only until the first broadcast. ACTION_BATTERY_CHANGED is sticky, so
	 * registering the receiver delivers the last value right away.
	 */
	private int level = 0;
	private int scale = 100;
	private boolean charging = false;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Any non-zero plug type counts as charging, even when the battery is full.
			charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			barView.invalidate();
		}
	};

	/**
	 * Kept in a field: the preferences hold their listeners only weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			barView.invalidate();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Shows the bar once, while isAppBarEnable is true; otherwise the service stops itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The flag is checked on every start, so a start sent after the bar is switched off stops
		// the service.
		if (!MyApplication.preferences.getBoolean("isAppBarEnable", false)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Repeated starts while the bar is shown must not add a second window or register the
		// receiver twice.
		if (barView == null) {
			barView = new BarView(this);
			// The window is not focusable and not touchable, so touches and keys pass through to
			// what lies beneath. FLAG_LAYOUT_IN_SCREEN lets the window sit over the status bar.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					PowerBarActivity.getStatusBarHeight(),
					Build.VERSION.SDK_INT >= 26
							? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP;
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			windowManager.addView(barView, params);
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			MyApplication.preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		}
		// START_STICKY asks the system to restart the service after it is killed. onStartCommand
		// then checks the flag again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The guard skips cleanup on the disabled path, where nothing was registered.
		if (barView != null) {
			MyApplication.preferences
					.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			unregisterReceiver(batteryReceiver);
			windowManager.removeView(barView);
			barView = null;
		}
		super.onDestroy();
	}

	/**
	 * The strip over the status bar. barType picks its band: 0 the top barThickNess pixels, 1 the
	 * bottom ones, 2 the whole height. The filled part is level / scale of the width.
	 */
	private class BarView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		BarView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			SharedPreferences p = MyApplication.preferences;
			int width = getWidth();
			int height = getHeight();
			long now = SystemClock.uptimeMillis();
			int barType = p.getInt("barType", 0);
			int thickness = p.getInt("barThickNess", 5);
			// For example, at height 60 and thickness 5, type 0 draws rows 0-5, type 1 draws rows
			// 55-60 and type 2 draws rows 0-60.
			float top = barType == 1 ? height - thickness : 0;
			float bottom = barType == 0 ? thickness : height;
			// 13 is no animation, and so is not charging.
			int anim = charging ? p.getInt("chargingAnimIndex", 0) : 13;
			// For example, width 1080 at level 50 of 100 gives 540.
			float length = width * level / (float) scale;
			if (anim == 11) {
				// Animation 11 grows the fill from zero to full every 2 s, so 500 ms into a period
				// it is 540 * 0.25 = 135.
				length = length * (now % 2000) / 2000f;
			}
			int alignment = p.getInt("barAlignment", 0);
			// Alignment 0 grows from the left, 1 from the centre and 2 from the right. With a
			// centred fill of 540 in 1080, the fill spans 270-810.
			float start = alignment == 1 ? (width - length) / 2
					: alignment == 2 ? width - length : 0;
			float end = start + length;
			if (p.getBoolean("isShowEmptyBar", true)) {
				paint.setColor(p.getInt("EmptyBarColor",
						getResources().getColor(R.color.colorAccent)));
				// setColor resets the alpha, so the alpha must be set after it. The percentage
				// becomes 0-255, so 50 gives 127.
				paint.setAlpha(p.getInt("EmptyBarTransparency", 50) * 255 / 100);
				// The empty part is two rectangles on either side of the fill, which covers both
				// flanks when the fill is centred.
				canvas.drawRect(0, top, start, bottom, paint);
				canvas.drawRect(end, top, width, bottom, paint);
			}
			// Integer percent, for example level 37 of scale 50 gives 74.
			int percent = level * 100 / scale;
			paint.setColor(BarSegmentDrawables.getColorForLevel(getResources(), percent));
			if (anim == 12) {
				int waveColor = p.getInt("waveColor",
						getResources().getColor(R.color.waveColorDefault));
				float x = start + length * (now % 2000) / 2000f;
				// One gradient period is the fill length, and its start moves from start to end
				// over 2 s. REPEAT makes the colour pattern wrap around as it slides.
				paint.setShader(new LinearGradient(x, 0, x + length, 0, new int[] {waveColor,
						p.getInt("waveColor2", getResources().getColor(R.color.waveColor2Default)),
						waveColor}, null, Shader.TileMode.REPEAT));
			}
			paint.setAlpha(p.getInt("barTransparency", 100) * 255 / 100);
			// 9 blinks: the filled part shows for 0.5 s, then hides for 0.5 s.
			if (anim != 9 || now / 500 % 2 == 0) {
				canvas.drawRect(start, top, end, bottom, paint);
			}
			// The shader is cleared so the text below is drawn in plain colour.
			paint.setShader(null);
			// 0-8 move the image along the filled part, 10 keeps it at the filled end.
			if (anim <= 8 || anim == 10) {
				// The drawable is found by name, icn_anim_N with N = AnimImageIndex + 1. mutate
				// keeps the colour filter from reaching other users of the same drawable.
				Drawable image = getResources().getDrawable(getResources().getIdentifier(
						"icn_anim_" + (p.getInt("AnimImageIndex", 0) + 1), "drawable",
						getPackageName())).mutate();
				image.setColorFilter(p.getInt("AnimImageColor", Color.WHITE),
						PorterDuff.Mode.MULTIPLY);
				// Animation 10 sits at the growing edge. A right-aligned fill grows leftward, so
				// its edge is start.
				float x = alignment == 2 ? start : end;
				if (anim <= 8) {
					// anim / 3 picks the period and anim % 3 picks the motion: 0 moves forward, 1
					// moves backward and 2 goes there and back. For example, animation 5 at 250 ms
					// has period 1000, so f = 0.25 becomes 0.5, the middle of the fill.
					int period = TRAVEL_PERIODS[anim / 3];
					float f = now % period / (float) period;
					if (anim % 3 == 1) {
						f = 1 - f;
					} else if (anim % 3 == 2) {
						f = f < 0.5f ? 2 * f : 2 - 2 * f;
					}
					x = start + length * f;
				}
				// The image is a square as tall as the window, centred on x.
				image.setBounds((int) x - height / 2, 0, (int) x + height / 2, height);
				image.draw(canvas);
			}
			if (p.getBoolean("isShowBatteryLvl", false)) {
				paint.setColor(p.getInt("BatteryTextColor", Color.WHITE));
				paint.setTextSize(height * 0.8f);
				boolean right = p.getInt("BatteryTextPositionIndex", 1) == 1;
				paint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
				int margin = p.getInt("TEXT_X_MARGIN", 10);
				// Text size is 80 % of the height. ascent is negative, so subtracting ascent and
				// descent from the height and halving it centres the glyphs vertically.
				canvas.drawText(percent + "%", right ? width - margin : margin,
						(height - paint.ascent() - paint.descent()) / 2, paint);
			}
			// Without an animation nothing else repaints, so redraws come only from broadcasts and
			// setting changes.
			if (anim != 13) {
				postInvalidateDelayed(FRAME_MILLIS);
			}
		}
	}
}
