/*
 * Runs the launch activity under Robolectric and saves one PNG of its window with any other
 * windows drawn over it. The permission and a sticky battery broadcast are set before the activity
 * starts, so the activity and any service it starts see them. A service the activity asked for is
 * started by hand, since Robolectric only records the request.
 */
package com.selbevia.batterybar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app as Android would, with Robolectric as the host: -Dpermission=granted grants the
 * overlay permission, -Dlevel (default 75) and -Dplugged set the battery. Saves the screen, with
 * the bar drawn on top where the service shows one, to target/screens/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowSettings.setCanDrawOverlays("granted".equals(System.getProperty("permission")));
		Context app = MyApplication.appContext;
		// Sticky, so a later registerReceiver call still gets this intent; it must be sent before
		// the activity is built.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("level", 75))
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, System.getProperty("plugged") == null
						? 0 : BatteryManager.BATTERY_PLUGGED_AC));
		PowerBarActivity activity = Robolectric.buildActivity(PowerBarActivity.class).setup().get();
		// Null when the activity started no service, as when the permission is denied.
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		if (started != null) {
			Robolectric.buildService(PowerBarService.class, started).create().startCommand(0, 1);
		}
		// Runs queued main-thread work so the service's windows exist and layout has sized the
		// views; a zero size would make createBitmap throw.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
				(WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			// Skips the activity's own decor view so it is not drawn twice; every other window is
			// drawn at the canvas origin.
			if (view != screen) {
				view.draw(canvas);
			}
		}
		File file = new File("target/screens/app.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
