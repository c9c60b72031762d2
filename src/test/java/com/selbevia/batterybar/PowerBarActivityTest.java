/*
 * Robolectric tests of the settings screen, driven through its views. They cover stored values and
 * defaults when the screen opens, the overlay permission flow, the switch starting and stopping
 * PowerBarService, and each control writing its preference key or, without permission, nothing.
 * launch, drag and pickColor are also used by the other test classes.
 */
package com.selbevia.batterybar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PowerBarActivityTest {

	static PowerBarActivity launch(boolean permission) {
		// The permission is set before the activity is built so the screen sees it from its first
		// lifecycle call.
		ShadowSettings.setCanDrawOverlays(permission);
		return Robolectric.buildActivity(PowerBarActivity.class).setup().get();
	}

	/**
	 * A finger put down on the view, moved to x and lifted.
	 */
	static void drag(View view, float x) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// The finger goes down at x = 1 and ends at x, all with one timestamp, so a seek bar jumps
		// to the position under the final x.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Clicks the row, picks the colour at x on the dialog's slider and presses OK.
	 */
	static void pickColor(Activity activity, int rowId, float x) {
		activity.findViewById(rowId).performClick();
		// Idling runs the posted work so the dialog exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		drag(dialog.findViewById(R.id.colorSlider), x);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithStoredValuesAndDefaults() {
		// These values are stored before launch, so the screen must read them when it opens rather
		// than use defaults.
		MyApplication.preferences.edit().putInt("barType", 2).putBoolean("isShowBatteryLvl", true)
				.putInt("TEXT_X_MARGIN", 250).commit();
		PowerBarActivity activity = launch(true);
		assertTrue(((RadioButton) activity.findViewById(R.id.radioFill)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.radioTop)).isChecked());
		assertEquals(250, ((SeekBar) activity.findViewById(R.id.seekbarTextXPosition)).getProgress());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewTextColor).getVisibility());
		// These keys were never stored, so the defaults must show: 5, 50 and 1, the same ones
		// PowerBarService falls back to.
		assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekbarThickNess)).getProgress());
		assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekbarTransparencyEmptyBar)).getProgress());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.ddlTextPosition)).getSelectedItemPosition());
		assertFalse(((SwitchView) activity.findViewById(R.id.imgAppToggle)).isChecked());
		// The navigation bar colour shows that ActivityHelper.setup ran.
		assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark),
				activity.getWindow().getNavigationBarColor());
	}

	@Test
	public void overlayPermissionIsAskedForAndTurnsTheBarOn() {
		PowerBarActivity activity = launch(false);
		View panel = activity.findViewById(R.id.viewPermissions);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Both the row and its checkbox must open the system overlay permission screen for this
		// package.
		activity.findViewById(R.id.viewSystemOverlay).performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
		assertEquals("package:com.selbevia.batterybar", request.getDataString());
		activity.findViewById(R.id.chkSystemOverlay).performClick();
		assertEquals(request.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

		ShadowSettings.setCanDrawOverlays(true);
		// The result arrives with the permission now granted. The panel must hide, and the bar
		// must switch on and start the service.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(MyApplication.preferences.getBoolean("isAppBarEnable", false));
		assertTrue(((SwitchView) activity.findViewById(R.id.imgAppToggle)).isChecked());
		assertEquals(PowerBarService.class.getName(), shadowOf(activity.getApplication())
				.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void switchTurnsTheBarOnAndOff() {
		PowerBarActivity activity = launch(true);
		// Clearing the list means the next started service comes from the switch, not from the
		// launch.
		shadowOf(activity.getApplication()).clearStartedServices();
		SwitchView toggle = (SwitchView) activity.findViewById(R.id.imgAppToggle);
		toggle.performClick();
		assertTrue(MyApplication.preferences.getBoolean("isAppBarEnable", false));
		assertEquals(PowerBarService.class.getName(), shadowOf(activity.getApplication())
				.getNextStartedService().getComponent().getClassName());
		toggle.performClick();
		assertFalse(MyApplication.preferences.getBoolean("isAppBarEnable", true));
		assertEquals(PowerBarService.class.getName(), shadowOf(activity.getApplication())
				.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void switchWithoutPermissionFlipsBackOff() {
		PowerBarActivity activity = launch(false);
		SwitchView toggle = (SwitchView) activity.findViewById(R.id.imgAppToggle);
		toggle.performClick();
		// Without permission the switch must flip back off and leave the flag false.
		assertFalse(toggle.isChecked());
		assertFalse(MyApplication.preferences.getBoolean("isAppBarEnable", true));
	}

	@Test
	public void clicksAndDragsWithoutPermissionSaveNothing() {
		PowerBarActivity activity = launch(false);
		activity.findViewById(R.id.radioBottom).performClick();
		activity.findViewById(R.id.imgIncrease).performClick();
		drag(activity.findViewById(R.id.seekbarTransparency), 5);
		// contains, not getInt, is used because any written value, even a default, would be a
		// failure.
		assertFalse(MyApplication.preferences.contains("barType"));
		assertFalse(MyApplication.preferences.contains("barThickNess"));
		assertFalse(MyApplication.preferences.contains("barTransparency"));
	}

	@Test
	public void releasingASeekBarWithoutMovingKeepsItsValue() {
		PowerBarActivity activity = launch(true);
		SeekBar thickness = (SeekBar) activity.findViewById(R.id.seekbarThickNess);
		SeekBar transparency = (SeekBar) activity.findViewById(R.id.seekbarTransparency);
		drag(thickness, 1);
		drag(transparency, transparency.getWidth() / 2f);
		// The second drag ends where the first did, so the progress does not change. The value
		// stored by the first drag, 0, must survive the transparency drag in between.
		drag(thickness, 1);
		assertEquals(0, thickness.getProgress());
		assertEquals(0, MyApplication.preferences.getInt("barThickNess", -1));
	}

	@Test
	public void animationIndexShowsItsRows() {
		PowerBarActivity activity = launch(true);
		Spinner spinner = (Spinner) activity.findViewById(R.id.ddlAnimation);
		int[] rows = {R.id.viewWaveColor, R.id.viewWaveColor2, R.id.viewAnimImage,
				R.id.viewAnimImageColor};
		// The index, then the visibility of each row.
		int[][] cases = {{12, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE},
				{9, View.GONE, View.GONE, View.GONE, View.GONE},
				{4, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE}};
		for (int[] expected : cases) {
			spinner.setSelection(expected[0]);
			// The spinner reports a selection through posted work, so the looper must idle first.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(expected[0], MyApplication.preferences.getInt("chargingAnimIndex", 0));
			for (int i = 0; i < rows.length; i++) {
				assertEquals(expected[i + 1], activity.findViewById(rows[i]).getVisibility());
			}
		}
	}

	@Test
	public void stepButtonsStopAtTheSeekBarEnds() {
		PowerBarActivity activity = launch(true);
		// Transparency starts at its default of 100, so increasing it must stay at 100.
		activity.findViewById(R.id.imgIncreaseTrans).performClick();
		assertEquals(100, MyApplication.preferences.getInt("barTransparency", -1));
		((SeekBar) activity.findViewById(R.id.seekbarTextXPosition)).setProgress(1);
		// From 1, a single decrease reaches 0, the lower end.
		activity.findViewById(R.id.imgDecreaseTextXPosition).performClick();
		assertEquals(0, MyApplication.preferences.getInt("TEXT_X_MARGIN", -1));
	}
}
