/*
 * Shows four rows, and each row's index ties it to a swatch, a segment and a preference key.
 * onCreate wires each row to showColorDialog with its index, then showColors paints the preview
 * strip and the swatches from the stored colours. While the dialog is open, the pending colour
 * lives in selectedColor. Only OK writes it to the preferences, so dismissing the dialog leaves
 * the stored colour as it was.
 */
package com.selbevia.batterybar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Picks the colour of each of the four battery level segments. A tap on a row opens the colour
 * dialog; OK stores that segment's colour and repaints its swatch and the preview.
 */
public class ColorSegmentsActivity extends Activity {
	/**
	 * The order must match BarSegmentDrawables.KEYS, because the same index picks the row, the
	 * swatch and the key.
	 */
	private static final int[] ROW_IDS = {R.id.viewSegment1, R.id.viewSegment2,
			R.id.viewSegment3, R.id.viewSegment4};
	private static final int[] SWATCH_IDS = {R.id.imgSegmentColor1, R.id.imgSegmentColor2,
			R.id.imgSegmentColor3, R.id.imgSegmentColor4};
	private ImageView segmentsPreview;
	/**
	 * Color currently picked in the open color dialog.
	 */
	int selectedColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.color_segments_activity);
		segmentsPreview = findViewById(R.id.imgSegmentsPreview);
		for (int i = 0; i < 4; i++) {
			// The loop index is copied into a final variable so each anonymous listener keeps its
			// own segment.
			final int segment = i;
			findViewById(ROW_IDS[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showColorDialog(segment);
				}
			});
		}
		showColors();
		ActivityHelper.setup(this);
	}

	private void showColors() {
		// A fresh drawable is needed each time because it captures the colours when it is created.
		segmentsPreview.setBackgroundDrawable(BarSegmentDrawables
				.createDrawable(getResources()));
		for (int i = 0; i < 4; i++) {
			PowerBarActivity.tintCircle(findViewById(SWATCH_IDS[i]),
					BarSegmentDrawables.getColor(getResources(), i));
		}
	}

	private void showColorDialog(final int segment) {
		// The pending colour starts as the stored one. setColor below does not report, so pressing
		// OK without touching the slider stores the exact same colour.
		selectedColor = BarSegmentDrawables.getColor(getResources(), segment);
		View dialogView = getLayoutInflater().inflate(R.layout.color_dialog_layout, null);
		ColorSeekBar colorSlider = dialogView.findViewById(R.id.colorSlider);
		colorSlider.setColor(selectedColor);
		colorSlider.setOnColorChangeListener(new ColorSeekBar.ColorChangeListener() {

			@Override
			public void onColorChangeListener(int colorBarPosition, int alphaBarPosition,
					int color) {
				selectedColor = color;
			}
		});
		new AlertDialog.Builder(this).setView(dialogView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit writes at once. A running PowerBarService is told through its
						// preference listener and repaints the bar.
						MyApplication.preferences.edit()
								.putInt(BarSegmentDrawables.KEYS[segment], selectedColor)
								.commit();
						showColors();
					}
				}).create().show();
	}
}
