/*
 * Shows a dialog with a static map image of one point and lets a long press save that image under
 * the place name. onCreate reads the coordinates, subtype and name from the arguments and builds
 * the map URL once. onCreateView fetches the image through ImageUtils, then swaps the spinner for
 * the map and adds its click and long-press handlers. Map size and scale are static fields: the
 * first dialog computes them from the screen width and later dialogs reuse them.
 */
package com.selveria.lt.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.DeviceUtils;
import com.selveria.lt.util.ImageUtils;
import com.selveria.lt.util.Utils;

import java.util.Locale;

public class PlaceStaticMapDialogFragment extends DialogFragment {

	/**
	 * The longitude is stored under the "lng" key, and onCreate reads it back from there.
	 */
	public static PlaceStaticMapDialogFragment newInstance(float lat, float lon,
			int checkinSubtype, String placeName) {
		PlaceStaticMapDialogFragment f = new PlaceStaticMapDialogFragment();
		Bundle args = new Bundle();
		args.putFloat("com.selveria.lt.extra.lat", lat);
		args.putFloat("com.selveria.lt.extra.lng", lon);
		args.putInt("com.selveria.lt.extra.checkin_subtype", checkinSubtype);
		args.putString("com.selveria.lt.extra.place_name", placeName);
		f.setArguments(args);
		return f;
	}

	private static final String TAG = PlaceStaticMapDialogFragment.class.getSimpleName();
	/**
	 * Shared by every instance. A size of 0 means not computed yet.
	 */
	private static int m_mapSize = 0, m_scale = 1;

	private float m_lat, m_lon;
	private int m_checkinSubtype;
	private String m_url;
	private String m_placeName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		m_lat = args.getFloat("com.selveria.lt.extra.lat");
		m_lon = args.getFloat("com.selveria.lt.extra.lng");
		m_checkinSubtype = args.getInt("com.selveria.lt.extra.checkin_subtype");
		m_placeName = args.getString("com.selveria.lt.extra.place_name");
		setStyle(STYLE_NO_TITLE, 0);
		// Built once here and used both for display and for saving, so both use the same image.
		m_url = getPointStaticMap();
	}

	@SuppressLint("DefaultLocale")
	private String getPointStaticMap() {
		if (m_mapSize == 0)
			calculateSizeAndScale();
		// A locale with a decimal comma would break the coordinates in the URL.
		return String
				.format(Locale.US, Constants.GOOGLE.POINT_MAP_FORMAT,
						m_mapSize, m_mapSize, m_lat, m_lon, m_lat, m_lon,
						m_scale);
	}

	private void calculateSizeAndScale() {
		int screenWidth = DeviceUtils.getScreenWidth(getActivity());
		// The static map size limit is the largest size requested. Wider screens get resolution
		// through scale instead.
		if (screenWidth > Constants.GOOGLE.GOOGLE_STATIC_MAP_SIZE_LIMIT) {
			m_mapSize = Constants.GOOGLE.GOOGLE_STATIC_MAP_SIZE_LIMIT;
			m_scale = 2;
		} else {
			m_mapSize = screenWidth;
			m_scale = 1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_place_static_map,
				container, false);
		final ImageView map = (ImageView) v.findViewById(R.id.image_static_map);
		final View loading = v.findViewById(R.id.loading);
		final Button exitButton = (Button) v.findViewById(R.id.button_cancel);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The click and long-press handlers are added only after a successful fetch, so until then
		// the map ignores taps and only the exit button closes the dialog.
		ImageUtils.fetchImage(getActivity(), m_url,
				new ImageUtils.OnFetchCompleteListener() {

					@Override
					public void onFetchComplete(Object cookie, Bitmap result) {
						if (result != null) {
							map.setImageBitmap(result);
							map.setVisibility(View.VISIBLE);
							loading.setVisibility(View.GONE);
							map.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dismiss();
								}
							});
							map.setOnLongClickListener(new View.OnLongClickListener() {
								
								@Override
								public boolean onLongClick(View v) {
									// The only item, index 0, is save.
									final CharSequence[] items = {"保存"};
									AlertDialog actionDialog = new AlertDialog.Builder(getActivity())
											.setTitle("地图操作")
											.setItems(items, new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int item) {
													if(item==0){
														// The map may be closed before the save ends, so the
														// message goes through the activity it was asked on.
														final Context context = getActivity();
														ImageUtils.saveImage(context,
																m_url, m_placeName, new ImageUtils.OnSaveCompleteListener() {
																	
																	@Override
																	public void onSaveComplete(String savedPath) {
																		// No path comes back when nothing was saved.
																		Toast.makeText(context, savedPath == null ? "地图保存失败"
																				: "地图已保存到"+savedPath, Toast.LENGTH_SHORT).show();
																	}
																});
													}
												}
											}).create();
										actionDialog.show();
									// Returning true consumes the long press, so the click that
									// closes the dialog does not follow.
									return true;
								}
							});
						} else {
							// Both a null bitmap while online and one while offline leave the
							// spinner running. Only the offline case shows the exit button and a
							// message, while the map is still open.
							if (isAdded() && !Utils.NetworkUtils.isOnline(getActivity())) {
								loading.setVisibility(View.GONE);
								exitButton.setVisibility(View.VISIBLE);
								showMessage("没有网络连接");
							}
						}
					}
				});

		// The window background is made transparent, so only the layout's own background shows
		// around the map.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return v;
	}

	/**
	 * Uses the current activity, unlike the save message, which keeps the activity it captured.
	 */
	private void showMessage(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
}
