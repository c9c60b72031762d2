/*
 * Feeds a grid with one ImageView per drawable resource id. When the grid hands back a used view,
 * the adapter keeps that view and only swaps its image.
 */
package com.selbevia.batterybar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One ImageView a drawable, for the grid of animation images.
 */
public class AnimImageAdapter extends BaseAdapter {
	private final Context context;
	private final int[] imageResIds;

	public AnimImageAdapter(Context context, int[] imageResIds) {
		this.context = context;
		this.imageResIds = imageResIds;
	}

	@Override
	public int getCount() {
		return imageResIds.length;
	}

	@Override
	public Object getItem(int position) {
		// The boxed resource id is returned, not a drawable, so callers that need the image must
		// load it themselves.
		return imageResIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// Only a new view gets its size and padding: full width, 100 px high and 8 px on each
		// side. A reused view keeps these, so only the image resource changes below.
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 100));
			imageView.setPadding(8, 8, 8, 8);
		}
		imageView.setImageResource(imageResIds[position]);
		return imageView;
	}
}
