/*
 * Wraps the platform checked-change callback in one that passes the SwitchView itself, so callers
 * receive the concrete type without a cast.
 */
package com.selbevia.batterybar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * The on/off switch of the settings screen. Its listener is told of every change of state, a
 * programmatic setChecked included.
 */
public class SwitchView extends Switch {

	public interface CheckedChangeListener {
		void onCheckedChanged(SwitchView switchView, boolean isChecked);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each call replaces the listener set before it, because the platform switch holds only one.
	 */
	public void setOnCheckedChangeListener(final CheckedChangeListener listener) {
		super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listener.onCheckedChanged(SwitchView.this, isChecked);
			}
		});
	}
}
