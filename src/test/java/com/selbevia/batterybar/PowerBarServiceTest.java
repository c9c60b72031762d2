/*
 * Robolectric tests of the overlay bar, drawn with native graphics so its pixels can be checked.
 * Each test fakes a battery broadcast, turns the bar on through the settings screen and starts
 * PowerBarService by hand. It then finds the overlay among the window manager's views and renders
 * it into a bitmap. Animations are tested by idling the paused main looper, which also moves
 * SystemClock.uptimeMillis on, so frames can be pinned to exact points in a 2 s period.
 */
package com.selbevia.batterybar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerBarServiceTest {
	/**
	 * Kept static so a test can destroy the service that showBar started.
	 */
	static ServiceController<PowerBarService> service;

	static void setBattery(int level, boolean plugged) {
		// The broadcast is sticky, so the service's receiver, registered later, still gets this
		// level. Scale is fixed at 100, so the level equals the percent.
		MyApplication.appContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_USB : 0));
		// Idling delivers the broadcast to receivers that are already registered.
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Opens the screen with the permission, turns the bar on, and starts the service as Android
	 * would for the last start the screen asked for.
	 */
	static PowerBarActivity showBar(int level, boolean plugged) {
		setBattery(level, plugged);
		PowerBarActivity activity = PowerBarActivityTest.launch(true);
		activity.findViewById(R.id.imgAppToggle).performClick();
		ShadowApplication app = shadowOf(activity.getApplication());
		Intent started = null;
		// The queue is drained to keep the last start, since launching the screen may start the
		// service too.
		for (Intent next = app.getNextStartedService(); next != null; next = app.getNextStartedService()) {
			started = next;
		}
		service = Robolectric.buildService(PowerBarService.class, started).create().startCommand(0, 1);
		idle(0);
		return activity;
	}

	static View bar() {
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager)
				MyApplication.appContext.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			// The overlay is found by its window type. Views of the activity's own windows have
			// other types.
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type
					== WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
				return view;
			}
		}
		// Returns null when no overlay is shown, which the off and removal tests rely on.
		return null;
	}

	static Bitmap draw() {
		View bar = bar();
		Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing straight into a bitmap runs onDraw at the current simulated time.
		bar.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void assertPixel(int rgb, int alpha, int pixel) {
		String message = Integer.toHexString(rgb) + "/" + alpha + " != " + Integer.toHexString(pixel);
		// Anti-aliasing and the alpha conversion round values, so alpha may be off by 2 and each
		// colour channel by 3.
		assertTrue(message, Math.abs(Color.alpha(pixel) - alpha) <= 2);
		assertTrue(message, Math.abs(Color.red(pixel) - Color.red(rgb)) <= 3
				&& Math.abs(Color.green(pixel) - Color.green(rgb)) <= 3
				&& Math.abs(Color.blue(pixel) - Color.blue(rgb)) <= 3);
	}

	private static int color(int id) {
		return MyApplication.appContext.getResources().getColor(id);
	}

	/** Moves the clock on to the next start of a 2 s period. */
	private static void alignClock() {
		// For example, at uptime 3300 the clock idles 700 ms to 4000, which is phase 0 of every 2
		// s animation.
		idle(2000 - SystemClock.uptimeMillis() % 2000);
	}

	private static int whitePixels(Bitmap bitmap, int fromX, int toX) {
		int count = 0;
		for (int x = fromX; x < toX; x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				// Green is not checked; an opaque pixel with red and blue both above 250 counts as
				// white.
				if (Color.alpha(pixel) > 250 && Color.red(pixel) > 250 && Color.blue(pixel) > 250) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void barLengthIsTheLevelOfTheScreenWidth() {
		showBar(50, false);
		View bar = bar();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.getLayoutParams();
		assertEquals(Gravity.TOP, params.gravity);
		assertEquals(MyApplication.appContext.getResources().getDisplayMetrics().widthPixels,
				bar.getWidth());
		assertEquals(PowerBarActivity.getStatusBarHeight(), bar.getHeight());
		assertTrue(bar.getHeight() > 10);
		Bitmap bitmap = draw();
		int half = bitmap.getWidth() / 2;
		// At level 50 the fill ends at the middle. Two pixels left of it show the third segment,
		// and two pixels right show the accent colour at alpha 127, which is 50 * 255 / 100.
		assertPixel(color(R.color.segmentColor3), 255, bitmap.getPixel(half - 2, 1));
		assertPixel(color(R.color.colorAccent), 127, bitmap.getPixel(half + 2, 1));
	}

	@Test
	public void barTypePicksTheBand() {
		PowerBarActivity activity = showBar(100, false);
		activity.findViewById(R.id.radioBottom).performClick();
		Bitmap bitmap = draw();
		int green = color(R.color.segmentColor4);
		// In bottom mode the bottom row is filled and the top row stays clear.
		assertPixel(green, 255, bitmap.getPixel(10, bitmap.getHeight() - 1));
		assertEquals(0, Color.alpha(bitmap.getPixel(10, 0)));
		activity.findViewById(R.id.radioFill).performClick();
		bitmap = draw();
		assertPixel(green, 255, bitmap.getPixel(10, 0));
		assertPixel(green, 255, bitmap.getPixel(10, bitmap.getHeight() / 2));
	}

	@Test
	public void alignmentPicksWhereTheBarGrowsFrom() {
		PowerBarActivity activity = showBar(50, false);
		activity.findViewById(R.id.radioCenter).performClick();
		Bitmap bitmap = draw();
		int w = bitmap.getWidth();
		int yellow = color(R.color.segmentColor3);
		assertPixel(yellow, 255, bitmap.getPixel(w / 2, 1));
		// A centred fill leaves empty parts at both ends.
		assertEquals(127, Color.alpha(bitmap.getPixel(3, 1)));
		assertEquals(127, Color.alpha(bitmap.getPixel(w - 3, 1)));
		activity.findViewById(R.id.radioRight).performClick();
		bitmap = draw();
		assertPixel(yellow, 255, bitmap.getPixel(w - 3, 1));
		assertEquals(127, Color.alpha(bitmap.getPixel(3, 1)));
	}

	@Test
	public void thicknessIsTheBandHeight() {
		PowerBarActivity activity = showBar(100, false);
		activity.findViewById(R.id.imgIncrease).performClick();
		Bitmap bitmap = draw();
		// One increase raises the default thickness from 5 to 6, so rows 0-5 are filled and row 6
		// is clear.
		assertEquals(255, Color.alpha(bitmap.getPixel(10, 5)));
		assertEquals(0, Color.alpha(bitmap.getPixel(10, 6)));
	}

	@Test
	public void transparencySetsTheFilledAlpha() {
		PowerBarActivity activity = showBar(100, false);
		SeekBar seekBar = activity.findViewById(R.id.seekbarTransparency);
		PowerBarActivityTest.drag(seekBar, seekBar.getWidth() / 2f);
		int progress = MyApplication.preferences.getInt("barTransparency", -1);
		assertEquals(seekBar.getProgress(), progress);
		assertTrue(progress > 20 && progress < 80);
		// The filled alpha is progress * 255 / 100, with an allowed error of 1.
		assertEquals(progress * 255 / 100, Color.alpha(draw().getPixel(10, 1)), 1);
	}

	@Test
	public void emptyBarTakesItsColourAndHides() {
		PowerBarActivity activity = showBar(50, false);
		PowerBarActivityTest.pickColor(activity, R.id.viewEmptyBarColor, 120);
		int picked = MyApplication.preferences.getInt("EmptyBarColor", 0);
		assertTrue(picked != color(R.color.colorAccent));
		Bitmap bitmap = draw();
		// At level 50, 3 px from the right edge lies in the empty part, which now has the picked
		// colour at alpha 127.
		assertPixel(picked, 127, bitmap.getPixel(bitmap.getWidth() - 3, 1));
		activity.findViewById(R.id.chkShowEmptyBar).performClick();
		assertEquals(0, Color.alpha(draw().getPixel(bitmap.getWidth() - 3, 1)));
	}

	/**
	 * The plugged battery runs the default animation 0, which moves the image forward along the
	 * fill every 2 s. At level 100 the fill spans the whole width.
	 */
	@Test
	public void chargingImageTravelsAlongTheBar() {
		showBar(100, true);
		alignClock();
		Bitmap bitmap = draw();
		int w = bitmap.getWidth();
		int y = bitmap.getHeight() / 2;
		// At phase 0 the image is centred on x = 0. The test expects the image's pixels there to
		// be red, and none at the middle.
		assertPixel(Color.RED, 255, bitmap.getPixel(2, y));
		assertEquals(0, Color.alpha(bitmap.getPixel(w / 2, y)));
		// After 1000 ms, f = 0.5, so the image is centred at w / 2.
		idle(1000);
		bitmap = draw();
		assertPixel(Color.RED, 255, bitmap.getPixel(w / 2, y));
		assertEquals(0, Color.alpha(bitmap.getPixel(2, y)));
	}

	@Test
	public void chargingWaveMovesAlongTheBar() {
		PowerBarActivity activity = showBar(100, true);
		((Spinner) activity.findViewById(R.id.ddlAnimation)).setSelection(12);
		alignClock();
		Bitmap bitmap = draw();
		int w = bitmap.getWidth();
		// At phase 0 the gradient starts at x = 0: the first colour is at 0 and the second at w /
		// 2.
		assertPixel(color(R.color.waveColorDefault), 255, bitmap.getPixel(0, 1));
		assertPixel(color(R.color.waveColor2Default), 255, bitmap.getPixel(w / 2, 1));
		idle(500);
		bitmap = draw();
		// After 500 ms the gradient has moved by w / 4, so the first colour sits at w / 4 and the
		// second at 3w / 4.
		assertPixel(color(R.color.waveColorDefault), 255, bitmap.getPixel(w / 4, 1));
		assertPixel(color(R.color.waveColor2Default), 255, bitmap.getPixel(w * 3 / 4, 1));
	}

	@Test
	public void framesRunOnlyWhileCharging() {
		showBar(100, false);
		draw();
		shadowOf(bar()).clearWasInvalidated();
		// While not charging the animation index is 13, so no frame is scheduled.
		idle(200);
		assertFalse(shadowOf(bar()).wasInvalidated());
		setBattery(100, true);
		draw();
		shadowOf(bar()).clearWasInvalidated();
		// Plugged in, the default animation schedules frames every 40 ms, well inside 200 ms.
		idle(200);
		assertTrue(shadowOf(bar()).wasInvalidated());
	}

	@Test
	public void batteryLevelTextStandsOnTheChosenSide() {
		PowerBarActivity activity = showBar(75, false);
		activity.findViewById(R.id.viewShowBatteryLevelText).performClick();
		Bitmap bitmap = draw();
		int w = bitmap.getWidth();
		// The text is drawn on the right with a 10 px margin, so white pixels appear left of w -
		// 10 but none in the last 9 columns.
		assertTrue(whitePixels(bitmap, w * 3 / 4, w - 10) > 0);
		assertEquals(0, whitePixels(bitmap, 0, w / 2) + whitePixels(bitmap, w - 9, w));
		((Spinner) activity.findViewById(R.id.ddlTextPosition)).setSelection(0);
		idle(0);
		bitmap = draw();
		// On the left the text starts at x = 10.
		assertTrue(whitePixels(bitmap, 10, w / 4) > 0);
		assertEquals(0, whitePixels(bitmap, 0, 9) + whitePixels(bitmap, w / 2, w));
	}

	@Test
	public void barOffShowsNothingAndStops() {
		PowerBarActivity activity = PowerBarActivityTest.launch(true);
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		// The bar flag was never set, so the service must stop itself without adding a window.
		service = Robolectric.buildService(PowerBarService.class, started).create().startCommand(0, 1);
		assertNull(bar());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void switchingTheBarOffRemovesIt() {
		PowerBarActivity activity = showBar(50, false);
		activity.findViewById(R.id.imgAppToggle).performClick();
		assertEquals(PowerBarService.class.getName(), shadowOf(activity.getApplication())
				.getNextStoppedService().getComponent().getClassName());
		// The switch only asks for the stop, so the test destroys the service as the system would,
		// and the window must go.
		service.destroy();
		assertNull(bar());
	}

	@Test
	public void levelAndSettingChangesRedraw() {
		PowerBarActivity activity = showBar(50, false);
		shadowOf(bar()).clearWasInvalidated();
		setBattery(90, false);
		assertTrue(shadowOf(bar()).wasInvalidated());
		Bitmap bitmap = draw();
		// The receiver repaints on the new level. 90 % falls in the fourth segment, which covers x
		// = 85 % of the width.
		assertPixel(color(R.color.segmentColor4), 255, bitmap.getPixel(bitmap.getWidth() * 85 / 100, 1));
		shadowOf(bar()).clearWasInvalidated();
		activity.findViewById(R.id.radioBottom).performClick();
		// A changed setting repaints through the preference listener, with no broadcast needed.
		assertTrue(shadowOf(bar()).wasInvalidated());
	}
}
