/*
 * Colours the navigation bar with the app's dark primary colour, so both screens share one look.
 */
package com.selbevia.batterybar;

import android.app.Activity;
import android.os.Build;

/**
 * The set-up that both screens share at the end of onCreate. The screens are full screen, so only
 * the navigation bar is coloured.
 */
public class ActivityHelper {

	public static void setup(Activity activity) {
		// Window.setNavigationBarColor exists only from API 21, so older devices keep their
		// default navigation bar colour.
		if (Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().setNavigationBarColor(
					activity.getResources().getColor(R.color.colorPrimaryDark));
		}
	}
}
