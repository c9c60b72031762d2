/*
 * Robolectric tests that draw with native graphics, so bitmaps hold real pixels. They check
 * segment colours end to end: a colour picked on the segments screen must reach the preference,
 * the live overlay bar and the main screen's preview, and level boundaries must pick the right
 * segment.
 */
package com.selbevia.batterybar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorSegmentsActivityTest {

	@Test
	public void pickedSegmentColourPaintsTheBarAndPreview() {
		// Level 60 falls in the third segment, the one this test re-colours.
		PowerBarActivity activity = PowerBarServiceTest.showBar(60, false);
		activity.findViewById(R.id.viewColorSegment).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ColorSegmentsActivity.class.getName(), started.getComponent().getClassName());
		ColorSegmentsActivity segments = Robolectric.buildActivity(ColorSegmentsActivity.class,
				started).setup().get();
		PowerBarActivityTest.pickColor(segments, R.id.viewSegment3, 60);
		int picked = MyApplication.preferences.getInt("segmentColor3", 0);
		// The pick must differ from the default, or the pixel checks below would pass without the
		// new colour ever being applied.
		assertNotEquals(activity.getResources().getColor(R.color.segmentColor3), picked);
		// At 60 % the left-aligned fill covers x = 10, so this pixel shows the segment colour at
		// full alpha.
		PowerBarServiceTest.assertPixel(picked, 255, PowerBarServiceTest.draw().getPixel(10, 1));

		// Resuming the main screen is how the test expects the preview strip to be rebuilt with
		// the saved colour.
		new Instrumentation().callActivityOnResume(activity);
		View preview = activity.findViewById(R.id.imgBarSegmentPreview);
		Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(),
				Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(bitmap));
		// Five eighths of the width lies inside the third of the four bands.
		PowerBarServiceTest.assertPixel(picked, 255, bitmap.getPixel(bitmap.getWidth() * 5 / 8, 1));
	}

	@Test
	public void levelBoundsPickTheSegments() {
		Resources res = MyApplication.appContext.getResources();
		// 24 and 25 straddle the first boundary, and 100 must land in the last segment, not past
		// it.
		assertEquals(res.getColor(R.color.segmentColor1), BarSegmentDrawables.getColorForLevel(res, 24));
		assertEquals(res.getColor(R.color.segmentColor2), BarSegmentDrawables.getColorForLevel(res, 25));
		assertEquals(res.getColor(R.color.segmentColor4), BarSegmentDrawables.getColorForLevel(res, 100));
	}
}
