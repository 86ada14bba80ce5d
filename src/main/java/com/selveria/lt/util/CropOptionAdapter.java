/*
 * Feeds a chooser of crop apps: each CropOption becomes a crop_selector row showing its icon and
 * title.
 */
package com.selveria.lt.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selveria.lt.R;

import java.util.ArrayList;

/**
 * One row per crop app: its icon and its label.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	private LayoutInflater m_inflater;

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, R.layout.crop_selector, options);
		m_inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when there is no recycled row; attachToRoot is false because the
			// adapter view adds the returned row to parent itself.
			convertView = m_inflater.inflate(R.layout.crop_selector, parent, false);
		}
		// A recycled row still shows the previous option, so the icon and title are set again on
		// every call.
		CropOption option = getItem(position);
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(option.icon);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(option.title);
		return convertView;
	}
}
