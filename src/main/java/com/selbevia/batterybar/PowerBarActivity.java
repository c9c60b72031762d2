/*
 * Lets the user configure a battery bar drawn over other apps and start or stop PowerBarService.
 * onCreate binds every control, loads its value from MyApplication.preferences, and registers this
 * activity as the shared click and seek bar listener. Each later change is written back under a
 * fixed key with commit(). The field appBarEnabled is set from the overlay permission on API 23
 * and later, or is always true below that; while it is false, most input shakes the permission
 * panel and nothing is stored. onActivityResult checks the permission again after the user returns
 * from the system overlay settings screen.
 */
package com.selbevia.batterybar;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.onesignal.OneSignal;

/**
 * One onClick handler serves every clickable view and branches on its id. One set of seek bar
 * callbacks serves all four sliders and saves the value when the drag ends.
 */
public class PowerBarActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private ImageView thickNessIncreaseButton;
	private ImageView thickNessDecreaseButton;
	private ImageView transIncreaseButton;
	private ImageView transDecreaseButton;
	private ImageView emptyBarTransIncreaseButton;
	private ImageView emptyBarTransDecreaseButton;
	private RelativeLayout waveColorLayout;
	private ImageView waveColorPreview;
	private RelativeLayout waveColor2Layout;
	private ImageView waveColor2Preview;
	private Spinner animationSpinner;
	private LinearLayout permissionsLayout;
	private SeekBar thickNessSeekBar;
	private SeekBar transparencySeekBar;
	private SeekBar emptyBarTransparencySeekBar;
	private RadioButton topRadio;
	private RadioButton bottomRadio;
	private RadioButton fillRadio;
	private RadioButton leftRadio;
	private RadioButton centerRadio;
	private RadioButton rightRadio;
	private CheckBox systemOverlayCheckBox;
	private SwitchView appToggleSwitch;
	/**
	 * Color picked in whichever color dialog is open. showColorDialog sets it to the stored color,
	 * each slider move replaces it, and the OK handler stores it. Unlike the other fields it is
	 * package-visible.
	 */
	int selectedColor;
	private LinearLayout textXPositionLayout;
	private SeekBar textXPositionSeekBar;
	private ImageView textXDecreaseButton;
	private ImageView textXIncreaseButton;
	private LinearLayout textPositionLayout;
	private Spinner textPositionSpinner;
	private RelativeLayout showBatteryLevelLayout;
	private CheckBox showBatteryLevelCheckBox;
	private RelativeLayout textColorLayout;
	private ImageView batteryLevelColorPreview;
	private RelativeLayout animImageColorLayout;
	private ImageView animImageColorPreview;
	private RelativeLayout animImageLayout;
	private ImageView animImagePreview;
	/**
	 * Filled in onCreate with twenty drawables. The picker grid and the preview both index into
	 * this array, so a stored AnimImageIndex must stay within 0..19 for the preview lookup in
	 * onCreate to work.
	 */
	private int[] animImageResIds;
	/**
	 * Kept as a field so the grid's item-click listener can dismiss the dialog that holds it. Each
	 * click on the image row replaces it with a new dialog.
	 */
	private AlertDialog animImageDialog = null;
	/**
	 * Animation spinner position at which the two wave color rows are shown and the image rows are
	 * hidden, both in onCreate and in the spinner listener.
	 */
	private int waveAnimIndex = 12;
	private LinearLayout transEmptyBarLayout;
	private RelativeLayout showEmptyBarLayout;
	private RelativeLayout emptyBarColorLayout;
	private ImageView emptyBarColorPreview;
	private CheckBox showEmptyBarCheckBox;
	private LinearLayout colorSegmentLayout;
	private ImageView barSegmentPreview;
	/**
	 * True only when the bar can be drawn: the overlay permission is held, or the device is below
	 * API 23. onCreate and onActivityResult recompute it, and onClick, onProgressChanged,
	 * onStopTrackingTouch and the switch listener all check it first.
	 */
	private boolean appBarEnabled = false;
	/**
	 * One slot shared by all four seek bars. A touch starts it at the touched bar's progress, then
	 * it holds the latest user-made progress and is stored in onStopTrackingTouch under the key of
	 * whichever bar was released.
	 */
	private int pendingProgress=0;

	/**
	 * Builds a new 100 by 100 oval filled with the color and sets it as the view's image, so the
	 * view becomes a round color swatch. A new drawable is made on each call, so earlier swatches
	 * are never changed. It is static and takes no state from the activity.
	 */
	static void tintCircle(ImageView view, int color) {
		ShapeDrawable sd = new ShapeDrawable(new OvalShape());
		sd.setIntrinsicHeight(100);
		sd.setIntrinsicWidth(100);
		sd.getPaint().setColor(color);
		view.setImageDrawable(sd);

	}

	/**
	 * The code argument picks both the preference key and the swatch that the OK button updates.
	 * The match ignores case, and a code that matches no branch stores nothing. Closing the dialog
	 * without OK leaves the preference as it was, even if the slider moved. Example: code
	 * "waveColor" with a stored red opens the slider on red; dragging to blue and pressing OK
	 * commits blue under "waveColor" and tints waveColorPreview blue.
	 */
	private void showColorDialog(final String code, int preColor) {
		selectedColor = preColor;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				PowerBarActivity.this);
		View dialogView = getLayoutInflater().inflate(R.layout.color_dialog_layout, null);
		dialogBuilder.setView(dialogView);
		final ColorSeekBar colorSlider = dialogView.findViewById(R.id.colorSlider);
		colorSlider.setColor(preColor);
		colorSlider.setOnColorChangeListener(new ColorSeekBar.ColorChangeListener() {

			@Override
			public void onColorChangeListener(int colorBarPosition, int alphaBarPosition,
					int color) {

				// Only the last color reported before OK is saved. Slider moves do not write
				// preferences.
				selectedColor = color;

			}

		});
		dialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Each branch writes the same key it tests for and tints the matching
						// preview, so the key names here must match the ones read in onCreate.
						if (code.equalsIgnoreCase("waveColor")) {

							MyApplication.preferences.edit()
									.putInt("waveColor", selectedColor).commit();
							tintCircle(waveColorPreview, selectedColor);
						} else if (code.equalsIgnoreCase("waveColor2")) {
							MyApplication.preferences.edit()
									.putInt("waveColor2", selectedColor)
									.commit();
							tintCircle(waveColor2Preview, selectedColor);
						} else if (code.equalsIgnoreCase("EmptyBarColor")) {
							MyApplication.preferences.edit()
									.putInt("EmptyBarColor", selectedColor)
									.commit();
							tintCircle(emptyBarColorPreview, selectedColor);
						} else if (code.equalsIgnoreCase("AnimImageColor")) {
							MyApplication.preferences.edit()
									.putInt("AnimImageColor", selectedColor)
									.commit();
							tintCircle(animImageColorPreview, selectedColor);
							// The image preview is tinted with a MULTIPLY filter, the same way
							// onCreate tints it, so the preview matches the stored color at once.
							animImagePreview.setColorFilter(selectedColor,
									PorterDuff.Mode.MULTIPLY);
						} else if (code.equalsIgnoreCase("BatteryTextColor")) {

							MyApplication.preferences.edit()
									.putInt("BatteryTextColor", selectedColor)
									.commit();
							tintCircle(batteryLevelColorPreview, selectedColor);
						}

					}
				});
		dialogBuilder.create().show();

	}

	/**
	 * Scans the services that ActivityManager reports as running and compares each one's class
	 * name with the fully qualified name of serviceClass. It returns false when there is no match,
	 * including when the list is empty.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up the platform "status_bar_height" dimension at run time. getIdentifier returns 0
	 * when no such resource exists, so the result then stays 0. getDimensionPixelSize converts to
	 * whole pixels: a 24dp value at density 3 gives 72. onCreate uses the result as the thickness
	 * slider's maximum.
	 */
	public static int getStatusBarHeight() {
		int result = 0;
		int resourceId = MyApplication.appContext.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = MyApplication.appContext.getResources().getDimensionPixelSize(
					resourceId);
		}
		return result;
	}

	/**
	 * Runs when the overlay settings screen started from onClick returns. The request code and the
	 * result code are not checked: the permission itself is read again, and that reading decides
	 * appBarEnabled, the panel's visibility and the stored flag.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
        // Settings.canDrawOverlays exists only from API 23. Below that the overlay permission is
        // granted at install, so the bar is treated as enabled.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(PowerBarActivity.this)) {
                permissionsLayout.setVisibility(View.VISIBLE);
                // Unchecks the permission checkbox so it shows that the grant was not made, and
                // leaves the panel visible.
                systemOverlayCheckBox.setChecked(false);
                appBarEnabled = false;

            } else {
                appBarEnabled = true;
                permissionsLayout.setVisibility(View.GONE);
                // The service is started only if it is not already running, so an existing
                // instance does not get another start command.
                if (!isServiceRunning(PowerBarService.class)) {
                    getApplicationContext().startService(
                            new Intent(getApplicationContext(),
                                    PowerBarService.class));
                }
            }

        } else {
            appBarEnabled = true;
            permissionsLayout.setVisibility(View.GONE);
            if (!isServiceRunning(PowerBarService.class)) {
                getApplicationContext().startService(
                        new Intent(getApplicationContext(),
                                PowerBarService.class));
            }

        }
		// The flag is stored first and then read back to set the switch. Because it was just
		// written, the default true in the read never applies and the switch always equals
		// appBarEnabled.
		MyApplication.preferences.edit().putBoolean("isAppBarEnable", appBarEnabled)
				.commit();

		if (MyApplication.preferences.getBoolean("isAppBarEnable", true)) {
			appToggleSwitch.setChecked(true);

		} else {
			appToggleSwitch.setChecked(false);
		}

	}

	/**
	 * Views that cannot be used without the permission are blocked by the outer test. The two
	 * overlay views always pass, because they are the way to get the permission.
	 */
	@Override
	public void onClick(View v) {
         // While appBarEnabled is false, only the overlay row and the overlay checkbox reach the
         // switch. Every other click falls to the else branch and shakes the permission panel.
         if(appBarEnabled || v.getId()==R.id.viewSystemOverlay||v.getId()==R.id.chkSystemOverlay) {
             switch (v.getId()) {
                 // This case has an empty block and no break, so it falls through to the checkbox
                 // case, and both views open the overlay settings for this package.
                 // onActivityResult does not check the 1234 request code.
                 case R.id.viewSystemOverlay: {
                 }
                 case R.id.chkSystemOverlay: {
                     startActivityForResult(
                             new Intent(
                                     Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                     Uri.parse("package:" + getPackageName())), 1234);


                     break;
                 }
                 // Bar types are stored as 0 top, 1 bottom and 2 fill. Each click also unchecks
                 // the other two radios, so exactly one of the three is shown checked. onCreate
                 // restores the same mapping.
                 case R.id.radioTop: {
                     MyApplication.preferences.edit().putInt("barType", 0).commit();
                     bottomRadio.setChecked(false);
                     fillRadio.setChecked(false);

                     break;
                 }
                 case R.id.radioBottom: {
                     MyApplication.preferences.edit().putInt("barType", 1).commit();
                     topRadio.setChecked(false);
                     fillRadio.setChecked(false);

                     break;
                 }
                 case R.id.radioFill: {
                     MyApplication.preferences.edit().putInt("barType", 2).commit();
                     topRadio.setChecked(false);
                     bottomRadio.setChecked(false);

                     break;
                 }
                 // Alignment uses the same scheme: 0 left, 1 center, 2 right. Each click clears
                 // the other two radios.
                 case R.id.radioLeft: {
                     MyApplication.preferences.edit().putInt("barAlignment", 0).commit();
                     centerRadio.setChecked(false);
                     rightRadio.setChecked(false);

                     break;
                 }
                 case R.id.radioCenter: {
                     MyApplication.preferences.edit().putInt("barAlignment", 1).commit();
                     leftRadio.setChecked(false);
                     rightRadio.setChecked(false);

                     break;
                 }
                 case R.id.radioRight: {
                     MyApplication.preferences.edit().putInt("barAlignment", 2).commit();
                     leftRadio.setChecked(false);
                     centerRadio.setChecked(false);

                     break;
                 }
                 // SeekBar.setProgress clamps to 0..max, and the clamped value is read back before
                 // saving. For example, minus at 0 keeps and stores 0. A programmatic setProgress
                 // reports fromUser as false, so pendingProgress is not touched and the button
                 // saves directly instead of waiting for onStopTrackingTouch.
                 case R.id.imgDecrease:
                     thickNessSeekBar.setProgress(thickNessSeekBar
                             .getProgress() - 1);

                     MyApplication.preferences.edit()
                             .putInt("barThickNess",
                                     thickNessSeekBar.getProgress()).commit();

                     break;
                 case R.id.imgIncrease:
                     thickNessSeekBar.setProgress(thickNessSeekBar
                             .getProgress() + 1);

                     MyApplication.preferences.edit()
                             .putInt("barThickNess",
                                     thickNessSeekBar.getProgress()).commit();
                     break;
                 // Same single-step adjustment for bar transparency. The range is 0..100, set in
                 // onCreate.
                 case R.id.imgDecreaseTrans:
                     transparencySeekBar.setProgress(transparencySeekBar
                             .getProgress() - 1);

                     MyApplication.preferences.edit()
                             .putInt("barTransparency",
                                     transparencySeekBar.getProgress()).commit();

                     break;
                 case R.id.imgIncreaseTrans:
                     transparencySeekBar.setProgress(transparencySeekBar
                             .getProgress() + 1);
                     MyApplication.preferences.edit()
                             .putInt("barTransparency",
                                     transparencySeekBar.getProgress()).commit();
                     break;
                 // Segment colors are edited in a separate activity. onResume rebuilds
                 // barSegmentPreview, so changes show when the user comes back.
                 case R.id.viewColorSegment: {
                     startActivity(new Intent(PowerBarActivity.this,
                             ColorSegmentsActivity.class));

                     break;
                 }
                 // Builds a four-column grid of the animation images inside a dialog. Choosing an
                 // item stores its position, shows that image in the preview and closes the
                 // dialog.
                 case R.id.viewAnimImage: {
                     AlertDialog.Builder alert = new AlertDialog.Builder(this);
                     //Set up stuff to pass to adapter
                     GridView gv = new GridView(this);

                     gv.setAdapter(new AnimImageAdapter(this, animImageResIds));

                     gv.setNumColumns(4);
                     gv.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                     gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                         @Override
                         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                             // The adapter is built from animImageResIds, so the grid position is
                             // also a valid index into that array.
                             MyApplication.preferences
                                     .edit()
                                     .putInt("AnimImageIndex", position)
                                     .commit();
                             animImagePreview.setImageResource(animImageResIds[position]);
                             animImageDialog.dismiss();

                         }
                     });


                     alert.setView(gv);
                     animImageDialog = alert.create();
                     animImageDialog.show();

                     break;
                 }
                 // The color dialog opens on the stored image color, with white as the default
                 // when nothing is stored.
                 case R.id.viewAnimImageColor: {
                     showColorDialog("AnimImageColor", MyApplication.preferences.getInt(
                             "AnimImageColor", Color.WHITE));
                     break;
                 }
                 case R.id.viewWaveColor: {
                     showColorDialog("waveColor", MyApplication.preferences.getInt(
                             "waveColor", getResources().getColor(R.color.waveColorDefault)));
                     break;
                 }
                 case R.id.viewWaveColor2: {
                     showColorDialog("waveColor2", MyApplication.preferences.getInt(
                             "waveColor2", getResources().getColor(R.color.waveColor2Default)));
                     break;
                 }
                 // A click on the row does not toggle the checkbox by itself, so the code flips it
                 // here. A click on the checkbox, handled in the next case, has already been
                 // toggled by the widget. Both paths then store the new state and show or hide the
                 // transparency and color rows.
                 case R.id.viewShowEmptyBar: {
                     showEmptyBarCheckBox.setChecked(!showEmptyBarCheckBox.isChecked());
                     MyApplication.preferences
                             .edit()
                             .putBoolean("isShowEmptyBar",
                                     showEmptyBarCheckBox.isChecked()).commit();
                     if (showEmptyBarCheckBox.isChecked()) {
                         transEmptyBarLayout.setVisibility(View.VISIBLE);
                         emptyBarColorLayout.setVisibility(View.VISIBLE);

                     } else {
                         transEmptyBarLayout.setVisibility(View.GONE);
                         emptyBarColorLayout.setVisibility(View.GONE);

                     }
                     break;
                 }
                 // The checkbox is already toggled by the widget before this runs, so its current
                 // state is stored as it stands.
                 case R.id.chkShowEmptyBar: {
                     MyApplication.preferences
                             .edit()
                             .putBoolean("isShowEmptyBar",
                                     showEmptyBarCheckBox.isChecked()).commit();
                     if (showEmptyBarCheckBox.isChecked()) {
                         transEmptyBarLayout.setVisibility(View.VISIBLE);
                         emptyBarColorLayout.setVisibility(View.VISIBLE);

                     } else {
                         transEmptyBarLayout.setVisibility(View.GONE);
                         emptyBarColorLayout.setVisibility(View.GONE);
                     }
                     break;
                 }
                 // Same single-step adjustment for the empty-bar transparency slider, clamped to
                 // 0..100.
                 case R.id.imgDecreaseTransEmptyBar: {

                     emptyBarTransparencySeekBar
                             .setProgress(emptyBarTransparencySeekBar
                                     .getProgress() - 1);

                     MyApplication.preferences
                             .edit()
                             .putInt("EmptyBarTransparency",
                                     emptyBarTransparencySeekBar.getProgress())
                             .commit();

                     break;
                 }
                 case R.id.imgIncreaseTransEmptyBar: {

                     emptyBarTransparencySeekBar
                             .setProgress(emptyBarTransparencySeekBar
                                     .getProgress() + 1);
                     MyApplication.preferences
                             .edit()
                             .putInt("EmptyBarTransparency",
                                     emptyBarTransparencySeekBar.getProgress())
                             .commit();
                     break;
                 }
                 // The row and its swatch both open the empty-bar color dialog, with colorAccent
                 // as the default color.
                 case R.id.viewEmptyBarColor:
                 case R.id.imgEmptyBarColorPreview:
                     showColorDialog("EmptyBarColor", MyApplication.preferences.getInt(
                             "EmptyBarColor", getResources().getColor(R.color.colorAccent)));
                     break;
                 // Row click for battery level text. The checkbox is toggled by hand, as in the
                 // empty-bar row. Showing the three text rows also re-tints the text color swatch
                 // from the stored value.
                 case R.id.viewShowBatteryLevelText: {
                     showBatteryLevelCheckBox.setChecked(!showBatteryLevelCheckBox.isChecked());
                     MyApplication.preferences
                             .edit()
                             .putBoolean("isShowBatteryLvl",
                                     showBatteryLevelCheckBox.isChecked()).commit();

                     if (showBatteryLevelCheckBox.isChecked()) {
                         textColorLayout.setVisibility(View.VISIBLE);
                         textPositionLayout.setVisibility(View.VISIBLE);
                         textXPositionLayout.setVisibility(View.VISIBLE);

                         tintCircle(batteryLevelColorPreview, MyApplication.preferences
                                 .getInt("BatteryTextColor", Color.WHITE));

                     } else {
                         textColorLayout.setVisibility(View.GONE);
                         textPositionLayout.setVisibility(View.GONE);
                         textXPositionLayout.setVisibility(View.GONE);

                     }
                     break;

                 }
                 // The widget has already toggled the checkbox. This case only stores the state
                 // and shows or hides the text rows.
                 case R.id.chkShowBatteryLevelText: {


                     MyApplication.preferences
                             .edit()
                             .putBoolean("isShowBatteryLvl",
                                     showBatteryLevelCheckBox.isChecked()).commit();

                     if (showBatteryLevelCheckBox.isChecked()) {
                         textColorLayout.setVisibility(View.VISIBLE);
                         textPositionLayout.setVisibility(View.VISIBLE);
                         textXPositionLayout.setVisibility(View.VISIBLE);

                         tintCircle(batteryLevelColorPreview, MyApplication.preferences
                                 .getInt("BatteryTextColor", Color.WHITE));

                     } else {
                         textColorLayout.setVisibility(View.GONE);
                         textPositionLayout.setVisibility(View.GONE);
                         textXPositionLayout.setVisibility(View.GONE);

                     }
                     break;

                 }
                 case R.id.viewTextColor: {
                     showColorDialog("BatteryTextColor", MyApplication.preferences.getInt(
                             "BatteryTextColor", Color.WHITE));
                     break;
                 }
                 // The text X position moves in steps of 3, and the result is clamped to the
                 // slider's 0..300 range. Example: 299 plus 3 becomes 300, and 300 is stored.
                 case R.id.imgDecreaseTextXPosition: {

                     textXPositionSeekBar
                             .setProgress(textXPositionSeekBar
                                     .getProgress() - 3);

                     MyApplication.preferences
                             .edit()
                             .putInt("TEXT_X_MARGIN",
                                     textXPositionSeekBar.getProgress())
                             .commit();

                     break;
                 }
                 case R.id.imgIncreaseTextXPosition: {

                     textXPositionSeekBar
                             .setProgress(textXPositionSeekBar
                                     .getProgress() + 3);
                     MyApplication.preferences
                             .edit()
                             .putInt("TEXT_X_MARGIN",
                                     textXPositionSeekBar.getProgress())
                             .commit();
                     break;
                 }
             }
         }else{
             // Shake the permission panel while the overlay permission is missing
             ObjectAnimator animator = ObjectAnimator.ofFloat(permissionsLayout, "translationX",
                     0,25,-25,25,-25,15,-15,6,-6,0);
             animator.setDuration(2000);
             animator.start();
         }
	}

	/**
	 * Sets up the screen in a fixed order: window features before setContentView, then each
	 * control bound and loaded from preferences, then the permission check and service start, and
	 * finally the listeners for the switch and spinners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initializes the OneSignal push SDK with in-focus display set to None, and with
		// unsubscribing enabled for when the user turns notifications off.
		OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None).unsubscribeWhenNotificationsAreDisabled(true).init();
		// requestWindowFeature must run before setContentView, or Android throws. The title bar is
		// removed and the window is made fullscreen before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.powerbar_activity);
		textXPositionLayout = findViewById(R.id.viewTextXPosition);
		textXPositionSeekBar = findViewById(R.id.seekbarTextXPosition);
		// The maximum is set before the progress. Otherwise a stored margin above the default
		// maximum of 100 would be clamped when loaded.
		textXPositionSeekBar.setMax(300);
		textXPositionSeekBar.setProgress(MyApplication.preferences.getInt("TEXT_X_MARGIN",
				10));
		textXPositionSeekBar.setOnSeekBarChangeListener(this);
		textPositionLayout = findViewById(R.id.viewTextPosition);
		this.textPositionSpinner = findViewById(R.id.ddlTextPosition);
		this.showBatteryLevelLayout = findViewById(R.id.viewShowBatteryLevelText);
		showBatteryLevelLayout.setOnClickListener(this);
		this.showBatteryLevelCheckBox = findViewById(R.id.chkShowBatteryLevelText);
		showBatteryLevelCheckBox.setOnClickListener(this);
		this.textColorLayout = findViewById(R.id.viewTextColor);
		textColorLayout.setOnClickListener(this);
		this.batteryLevelColorPreview = findViewById(R.id.imgBatteryLevelColorPreview);

		tintCircle(batteryLevelColorPreview, MyApplication.preferences.getInt(
				"BatteryTextColor", Color.WHITE));

		// Battery level text is off by default. The next check hides or shows the three text
		// option rows to match.
		showBatteryLevelCheckBox.setChecked(MyApplication.preferences.getBoolean(
				"isShowBatteryLvl", false));
		if (showBatteryLevelCheckBox.isChecked()) {
			textXPositionLayout.setVisibility(View.VISIBLE);
			textPositionLayout.setVisibility(View.VISIBLE);
			textColorLayout.setVisibility(View.VISIBLE);

			tintCircle(batteryLevelColorPreview,
					MyApplication.preferences.getInt("BatteryTextColor", Color.WHITE));

		} else {
			textXPositionLayout.setVisibility(View.GONE);
			textPositionLayout.setVisibility(View.GONE);
			textColorLayout.setVisibility(View.GONE);

		}


        // Twenty image resources. The grid dialog and the preview index this array by the same
        // position.
        animImageResIds = new int[] {R.drawable.icn_anim_1, R.drawable.icn_anim_2,
                R.drawable.icn_anim_3, R.drawable.icn_anim_4, R.drawable.icn_anim_5,
                R.drawable.icn_anim_6, R.drawable.icn_anim_7, R.drawable.icn_anim_8,
                R.drawable.icn_anim_9, R.drawable.icn_anim_10, R.drawable.icn_anim_11,
                R.drawable.icn_anim_12, R.drawable.icn_anim_13, R.drawable.icn_anim_14,
                R.drawable.icn_anim_15,R.drawable.icn_anim_16, R.drawable.icn_anim_17
                ,R.drawable.icn_anim_18,R.drawable.icn_anim_19,R.drawable.icn_anim_20};

		this.animImageColorLayout = findViewById(R.id.viewAnimImageColor);
		animImageColorLayout.setOnClickListener(this);
		this.animImageColorPreview = findViewById(R.id.imgAnimImgColorPreview);
		tintCircle(animImageColorPreview, MyApplication.preferences.getInt(
				"AnimImageColor", Color.WHITE));
		this.animImageLayout = findViewById(R.id.viewAnimImage);
		animImageLayout.setOnClickListener(this);
		this.animImagePreview = findViewById(R.id.imgAnimImagePreview);
		// Uses the stored image index, default 0, directly as an array index, then applies the
		// stored color as a MULTIPLY filter.
		animImagePreview.setImageResource(animImageResIds[MyApplication.preferences.getInt("AnimImageIndex", 0)]);
		animImagePreview.setColorFilter(
				MyApplication.preferences.getInt("AnimImageColor", Color.WHITE),
				PorterDuff.Mode.MULTIPLY);
		this.transEmptyBarLayout = findViewById(R.id.viewTransEmptyBar);
		this.emptyBarColorLayout = findViewById(R.id.viewEmptyBarColor);
		emptyBarColorLayout.setOnClickListener(this);
		this.emptyBarColorPreview = findViewById(R.id.imgEmptyBarColorPreview);
		emptyBarColorPreview.setOnClickListener(this);
		this.showEmptyBarLayout = findViewById(R.id.viewShowEmptyBar);
		showEmptyBarLayout.setOnClickListener(this);
		this.showEmptyBarCheckBox = findViewById(R.id.chkShowEmptyBar);
		showEmptyBarCheckBox.setOnClickListener(this);
		// The empty bar is shown by default. Its color swatch is tinted here only when the bar is
		// shown.
		showEmptyBarCheckBox.setChecked(MyApplication.preferences.getBoolean(
				"isShowEmptyBar", true));
		if (showEmptyBarCheckBox.isChecked()) {
			transEmptyBarLayout.setVisibility(View.VISIBLE);
			emptyBarColorLayout.setVisibility(View.VISIBLE);
			tintCircle(emptyBarColorPreview, MyApplication.preferences.getInt(
					"EmptyBarColor", getResources().getColor(R.color.colorAccent)));
		} else {
			transEmptyBarLayout.setVisibility(View.GONE);
			emptyBarColorLayout.setVisibility(View.GONE);

		}
		waveColorLayout = findViewById(R.id.viewWaveColor);
		waveColorLayout.setOnClickListener(this);
		waveColor2Layout = findViewById(R.id.viewWaveColor2);
		waveColor2Layout.setOnClickListener(this);
		waveColorPreview = findViewById(R.id.imgWaveColorPreview);
		waveColor2Preview = findViewById(R.id.imgWaveColorPreview2);
		appToggleSwitch = findViewById(R.id.imgAppToggle);
        // The switch starts from the stored flag. The permission check below may then overwrite
        // that flag with false.
        if (MyApplication.preferences.getBoolean("isAppBarEnable", false)) {
            appToggleSwitch.setChecked(true);

        } else {
            appToggleSwitch.setChecked(false);
        }
		permissionsLayout = findViewById(R.id.viewPermissions);
		permissionsLayout.setOnClickListener(this);
        // On API 23 and later, a missing overlay permission shows the panel, disables the bar and
        // stores false. With the permission, or below API 23, the service is started if it is not
        // running, whatever the stored flag says.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(PowerBarActivity.this)) {

                permissionsLayout.setVisibility(View.VISIBLE);
                appBarEnabled = false;
                MyApplication.preferences.edit()
                        .putBoolean("isAppBarEnable", false).commit();
            } else {
                appBarEnabled = true;
                permissionsLayout.setVisibility(View.GONE);
                if (!isServiceRunning(PowerBarService.class)) {
                    MyApplication.appContext.startService(new Intent(
                            MyApplication.appContext, PowerBarService.class));
                }
            }
        } else {
            appBarEnabled = true;
            permissionsLayout.setVisibility(View.GONE);
            if (!isServiceRunning(PowerBarService.class)) {
                MyApplication.appContext.startService(new Intent(
                        MyApplication.appContext, PowerBarService.class));
            }

        }
		// Both the row and the checkbox send clicks to onClick, and onClick lets these two through
		// even without the permission.
		this.systemOverlayCheckBox = findViewById(R.id.chkSystemOverlay);
		systemOverlayCheckBox.setOnClickListener(this);
		topRadio = findViewById(R.id.radioTop);
		topRadio.setOnClickListener(this);
		bottomRadio = findViewById(R.id.radioBottom);
		bottomRadio.setOnClickListener(this);
		fillRadio = findViewById(R.id.radioFill);
		fillRadio.setOnClickListener(this);
		leftRadio = findViewById(R.id.radioLeft);
		leftRadio.setOnClickListener(this);
		centerRadio = findViewById(R.id.radioCenter);
		centerRadio.setOnClickListener(this);
		rightRadio = findViewById(R.id.radioRight);
		rightRadio.setOnClickListener(this);
		// Restores the bar type radios from the stored index. A value outside 0..2 matches no case
		// and leaves all three unchecked.
		switch (MyApplication.preferences.getInt("barType", 0)) {
		case 0: {
			topRadio.setChecked(true);
			bottomRadio.setChecked(false);
			fillRadio.setChecked(false);
			break;
		}
		case 1: {
			topRadio.setChecked(false);
			bottomRadio.setChecked(true);
			fillRadio.setChecked(false);
			break;
		}
		case 2: {
			topRadio.setChecked(false);
			bottomRadio.setChecked(false);
			fillRadio.setChecked(true);
			break;
		}
		}
		switch (MyApplication.preferences.getInt("barAlignment", 0)) {
		case 0: {
			leftRadio.setChecked(true);
			centerRadio.setChecked(false);
			rightRadio.setChecked(false);
			break;
		}
		case 1: {
			leftRadio.setChecked(false);
			centerRadio.setChecked(true);
			rightRadio.setChecked(false);
			break;
		}
		case 2: {
			leftRadio.setChecked(false);
			centerRadio.setChecked(false);
			rightRadio.setChecked(true);
			break;
		}
		}
		// The thickness range runs from 0 to the status bar height in pixels. If that height
		// resolves to 0, the maximum is 0 and every stored thickness clamps to 0. The default is
		// 5.
		thickNessSeekBar = findViewById(R.id.seekbarThickNess);
		thickNessSeekBar.setMax(getStatusBarHeight());
		thickNessSeekBar.setProgress(MyApplication.preferences.getInt("barThickNess", 5));
		thickNessSeekBar.setOnSeekBarChangeListener(this);
		transparencySeekBar = findViewById(R.id.seekbarTransparency);

		// Maximum of 100, with full transparency value 100 as the default when nothing is stored.
		transparencySeekBar.setMax(100);
		transparencySeekBar.setProgress(MyApplication.preferences.getInt(
				"barTransparency", 100));
		transparencySeekBar.setOnSeekBarChangeListener(this);

		emptyBarTransparencySeekBar = findViewById(R.id.seekbarTransparencyEmptyBar);
		emptyBarTransparencySeekBar.setMax(100);
		// The empty-bar transparency defaults to 50 on the same 0..100 scale.
		emptyBarTransparencySeekBar.setProgress(MyApplication.preferences
				.getInt("EmptyBarTransparency", 50));
		emptyBarTransparencySeekBar.setOnSeekBarChangeListener(this);

        // When the permission is missing, the panel is shaken once, 2000 ms after creation.
        if(!appBarEnabled){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    ObjectAnimator animator = ObjectAnimator.ofFloat(permissionsLayout, "translationX",
                            0,25,-25,25,-25,15,-15,6,-6,0);
                    animator.setDuration(2000);
                    animator.start();
                }
            }, 2000);
        }
		// Turning the switch on without the permission shakes the panel, stores false and flips
		// the switch back off. With the permission, the service is stopped, the flag is stored as
		// true and the service is started again. Turning it off stores false and stops the
		// service.
		appToggleSwitch.setOnCheckedChangeListener(new SwitchView.CheckedChangeListener() {

			@Override
			public void onCheckedChanged(SwitchView switchView, boolean isChecked) {

				if (isChecked) {
					if(!appBarEnabled) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(permissionsLayout, "translationX",
                                0,25,-25,25,-25,15,-15,6,-6,0);
                        animator.setDuration(2000);
                        animator.start();
                        MyApplication.preferences.edit()
                                .putBoolean("isAppBarEnable", false).commit();
						appToggleSwitch.setChecked(false);


						return ;
					}
					// The service is stopped before the flag is stored and the service is started
					// again, so a running instance is restarted rather than left as it was.
					MyApplication.appContext.stopService(new Intent(MyApplication.appContext,
							PowerBarService.class));
					MyApplication.preferences
							.edit()
							.putBoolean(
									"isAppBarEnable",isChecked).commit();
					MyApplication.appContext.startService(new Intent(MyApplication.appContext,
							PowerBarService.class));

				} else {

					MyApplication.preferences.edit()
							.putBoolean("isAppBarEnable", false).commit();
					MyApplication.appContext.stopService(new Intent(MyApplication.appContext,
							PowerBarService.class));
				}

			}

		});

		// Spinner positions map to the entries in arrayTextPosition. The stored index defaults to
		// 1, and every selection stores its position.
		textPositionSpinner = findViewById(R.id.ddlTextPosition);
		ArrayAdapter<CharSequence> textPositionAdapter = ArrayAdapter
				.createFromResource(this, R.array.arrayTextPosition,
						android.R.layout.simple_spinner_item);
		textPositionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		textPositionSpinner.setAdapter(textPositionAdapter);
		textPositionSpinner.setSelection(MyApplication.preferences.getInt(
				"BatteryTextPositionIndex", 1));

		textPositionSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
											   int position, long id) {
						MyApplication.preferences
								.edit()
								.putInt("BatteryTextPositionIndex", position)
								.commit();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		this.animationSpinner = findViewById(R.id.ddlAnimation);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.arrayAnimation,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);

		animationSpinner.setAdapter(adapter);

		// The stored animation index, default 0, selects the spinner item before the listener is
		// attached.
		this.animationSpinner.setSelection(MyApplication.preferences.getInt(
				"chargingAnimIndex", 0));

		// Stores the selected position and chooses which option rows are visible. Position 12
		// (waveAnimIndex) shows only the two wave color rows. Positions 9, 11 and 13 hide all four
		// rows. Any other position shows the image and image color rows.
		animationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				MyApplication.preferences.edit().putInt("chargingAnimIndex", position)
						.commit();
				if (position == waveAnimIndex) {
					waveColorLayout.setVisibility(View.VISIBLE);
					waveColor2Layout.setVisibility(View.VISIBLE);
					animImageLayout.setVisibility(View.GONE);
					animImageColorLayout.setVisibility(View.GONE);

				} else if (position == 9 || position == 11 || position == 13) {
					waveColorLayout.setVisibility(View.GONE);
					waveColor2Layout.setVisibility(View.GONE);
					animImageLayout.setVisibility(View.GONE);
					animImageColorLayout.setVisibility(View.GONE);

				} else {
					animImageLayout.setVisibility(View.VISIBLE);
					animImageColorLayout.setVisibility(View.VISIBLE);
					waveColorLayout.setVisibility(View.GONE);
					waveColor2Layout.setVisibility(View.GONE);

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Applies the same visibility rules once from the stored index, so the rows are correct
		// before any selection event. Example: a stored 5 shows the image rows and hides the wave
		// rows.
		if (MyApplication.preferences.getInt("chargingAnimIndex", 0) == waveAnimIndex) {
			waveColorLayout.setVisibility(View.VISIBLE);
			waveColor2Layout.setVisibility(View.VISIBLE);
			animImageLayout.setVisibility(View.GONE);
			animImageColorLayout.setVisibility(View.GONE);

		} else if (MyApplication.preferences.getInt("chargingAnimIndex", 0) == 9
				|| MyApplication.preferences.getInt("chargingAnimIndex", 0) == 11
				|| MyApplication.preferences.getInt("chargingAnimIndex", 0) == 13 ) {
			waveColorLayout.setVisibility(View.GONE);
			waveColor2Layout.setVisibility(View.GONE);

			animImageLayout.setVisibility(View.GONE);
			animImageColorLayout.setVisibility(View.GONE);

		} else {
			animImageLayout.setVisibility(View.VISIBLE);
			animImageColorLayout.setVisibility(View.VISIBLE);
			waveColorLayout.setVisibility(View.GONE);
			waveColor2Layout.setVisibility(View.GONE);

		}

		// Both wave swatches are tinted whether or not their rows are visible, using the default
		// color resources when nothing is stored.
		tintCircle(waveColorPreview, MyApplication.preferences.getInt("waveColor",
				getResources().getColor(R.color.waveColorDefault)));
		tintCircle(waveColor2Preview, MyApplication.preferences.getInt("waveColor2",
				getResources().getColor(R.color.waveColor2Default)));
		this.textXDecreaseButton = findViewById(R.id.imgDecreaseTextXPosition);
		textXDecreaseButton.setOnClickListener(this);
		this.textXIncreaseButton = findViewById(R.id.imgIncreaseTextXPosition);
		textXIncreaseButton.setOnClickListener(this);

		// The plus and minus buttons for the three sliders are bound here. Their ids are handled
		// in onClick.
		this.thickNessIncreaseButton = findViewById(R.id.imgIncrease);
		thickNessIncreaseButton.setOnClickListener(this);
		this.thickNessDecreaseButton = findViewById(R.id.imgDecrease);
		thickNessDecreaseButton.setOnClickListener(this);
		this.transIncreaseButton = findViewById(R.id.imgIncreaseTrans);
		transIncreaseButton.setOnClickListener(this);
		this.transDecreaseButton = findViewById(R.id.imgDecreaseTrans);
		transDecreaseButton.setOnClickListener(this);
		this.emptyBarTransIncreaseButton = findViewById(R.id.imgIncreaseTransEmptyBar);
		emptyBarTransIncreaseButton.setOnClickListener(this);
		this.emptyBarTransDecreaseButton = findViewById(R.id.imgDecreaseTransEmptyBar);
		emptyBarTransDecreaseButton.setOnClickListener(this);
		this.colorSegmentLayout = findViewById(R.id.viewColorSegment);
		colorSegmentLayout.setOnClickListener(this);
		this.barSegmentPreview = findViewById(R.id.imgBarSegmentPreview);
		// The segment preview is built from resources here and again in onResume.
		barSegmentPreview.setBackgroundDrawable(BarSegmentDrawables
				.createDrawable(getResources()));


		ActivityHelper.setup(this);
	}

	/**
	 * Only drags by the user count. Without the permission, every move event restarts the shake
	 * and the value is not recorded. Otherwise the latest progress waits in pendingProgress for
	 * onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser){
            if(!appBarEnabled) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(permissionsLayout, "translationX",
						0,25,-25,25,-25,15,-15,6,-6,0);
				animator.setDuration(2000);
				animator.start();
            }else{
				this.pendingProgress=progress;
			}
		}

	}
    /**
     * Rebuilds the segment preview each time the activity comes to the front, so it shows the
     * current result of createDrawable, for example after returning from ColorSegmentsActivity.
     */
    @Override
    protected void onResume() {
		barSegmentPreview.setBackgroundDrawable(BarSegmentDrawables
				.createDrawable(getResources()));
        super.onResume();
    }
	/**
	 * Starts the shared slot at the current progress, so a touch that never moves still saves an
	 * unchanged value.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.pendingProgress=seekBar.getProgress();
	}

	/**
	 * Saves pendingProgress under the key of the bar that was released, so a drag commits once
	 * rather than on every step. Without the permission nothing is saved.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Without the permission, onProgressChanged never recorded a value, so nothing is saved.
		if (!appBarEnabled) {
			return;
		}
		// The key is chosen from the id of the slider that was released. An id not listed here
		// saves nothing.
		switch (seekBar.getId()) {
		case R.id.seekbarThickNess: {
			MyApplication.preferences.edit()
					.putInt("barThickNess", this.pendingProgress).commit();

			break;
		}
		case R.id.seekbarTransparency: {
			MyApplication.preferences.edit()
					.putInt("barTransparency", this.pendingProgress).commit();

			break;
		}
		case R.id.seekbarTransparencyEmptyBar: {
			MyApplication.preferences
					.edit()
					.putInt("EmptyBarTransparency", this.pendingProgress)
					.commit();

			break;
		}
		case R.id.seekbarTextXPosition: {
			MyApplication.preferences.edit()
					.putInt("TEXT_X_MARGIN", this.pendingProgress).commit();

			break;
		}
		}
	}

}
