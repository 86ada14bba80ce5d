/*
 * Lets the user name a place and choose its position by panning a map, then hands the map's center
 * and the name on as intent extras. getData fills the start position and mode from the launching
 * intent, falling back to the current location, and it must run before initView because
 * setupMapView reads m_lat and m_lon to place the camera. On confirm, the mode decides whether the
 * extras start AddCheckinActivity or are returned to the caller as the result.
 */
package com.selveria.lt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.selveria.lt.R;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.LocationUtils;

public class AddPOIActivity extends FragmentActivity implements
		View.OnClickListener {
	private static final String TAG = "AddPOIActivity";

	private EditText m_editName;
	/**
	 * -1 means not set yet; getData always overwrites both before the map reads them.
	 */
	private float m_lat = -1, m_lon = -1;
	private String m_placeName;
	private AMap m_map;
	private int m_mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first: setupMapView, reached through initView, centers the camera on the
		// position set here.
		getData();
		initView();
	}

	private void getData() {
		Intent intent = getIntent();

		m_placeName = intent.getStringExtra("com.selveria.lt.extra.place_name");
		
		float lat = intent.getFloatExtra("com.selveria.lt.extra.lat", -1);
		float lon = intent.getFloatExtra("com.selveria.lt.extra.lng", -1);
		// no position passed in: start from the current location
		if (lat == -1 && lon == -1) {
			m_lat = LocationUtils.getCurrentLat(this);
			m_lon = LocationUtils.getCurrentLon(this);
		} else {
			m_lat = lat;
			m_lon = lon;
		}
		
		// A launcher that passes no mode gets the add-from-nearby behaviour, which starts the
		// check-in screen on confirm.
		m_mode = intent.getIntExtra("com.selveria.lt.extra.mode", Constants.MODE_ADD_PLACE_FROM_NEARBY);
	}

	private void initView() {
		setContentView(R.layout.activity_add_poi);

		m_editName = (EditText) findViewById(R.id.edit_place_name);
		// A name passed in is prefilled; with none, the field keeps its layout default.
		if (! TextUtils.isEmpty(m_placeName)) m_editName.setText(m_placeName);
		
		findViewById(R.id.button_goback).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);

		setupMapView();
	}

	private void setupMapView() {
		// The map is looked up from the fragment only once and reused on later calls.
		if (m_map == null) {
			m_map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_add_place)).getMap();
		}

		m_map.getUiSettings().setZoomControlsEnabled(true);
		// Opens north-up with no tilt at zoom 18 on the start position, so the user pans from
		// there to pick the exact spot.
		m_map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
		        .target(new LatLng(m_lat, m_lon))
		        .zoom(18)
		        .bearing(0)
		        .tilt(0)
		        .build()));	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_ok:
			savePOI();
			break;
		}
	}

	private void showMessage(String message) {
		Toast.makeText(AddPOIActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	private void savePOI() {
		// Trimming makes a name of only spaces count as empty, which shows a toast and keeps the
		// screen open.
		String name = m_editName.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			showMessage("请输入地点的名称");
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Closes the soft keyboard before the activity leaves.
			imm.hideSoftInputFromWindow(m_editName.getWindowToken(), 0);

			// the place is the point at the center of the map
			float lat = (float) m_map.getCameraPosition().target.latitude;
			// The camera target is a double pair, narrowed to float to match the float extras that
			// getData reads.
			float lng = (float) m_map.getCameraPosition().target.longitude;

			Intent intent = new Intent(this, AddCheckinActivity.class);
			intent.putExtra("com.selveria.lt.extra.lat", lat);
			intent.putExtra("com.selveria.lt.extra.lng", lng);
			intent.putExtra("com.selveria.lt.extra.place_name", name);
			
			// Any other mode value neither starts a screen nor sets a result, and the activity
			// still finishes below.
			switch (m_mode) {
			case Constants.MODE_ADD_PLACE_FROM_NEARBY:
				startActivity(intent);
				break;
			case Constants.MODE_MODIFY_PLACE:
				setResult(RESULT_OK, intent);
				break;
			}

			finish();
		}
	}
}
