/*
 * Shows one named place on an AMap map fragment. The name and coordinates come from intent extras;
 * the name becomes the title bar text and the marker's title and snippet, and the camera is
 * centred on the point. getIntentValue must run before initView because initView reads the fields
 * that getIntentValue fills.
 */
package com.selveria.lt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.selveria.lt.R;

public class PlaceLocationActivity extends FragmentActivity {
	private String m_placeName;
	private float m_placeLat;
	private float m_placeLng;

	private AMap m_map;
	private MarkerOptions m_moPlace;
	private Marker m_markerPlace;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntentValue();
		initView();
	}
	
	/**
	 * get the location info which passed to this activity
	 * */
	private void getIntentValue() {
		final Intent data = getIntent();
        m_placeName = data.getStringExtra("com.selveria.lt.extra.place_name");
        // -1 is the default for a missing extra, and the intent counts as having no location only
        // when both values are -1. For example, lat -1 with lng 30 still passes and is shown on
        // the map.
        m_placeLat = data.getFloatExtra("com.selveria.lt.extra.lat", -1);
        m_placeLng = data.getFloatExtra("com.selveria.lt.extra.lng", -1);
        //if there is no location info, then finish this activity
        if(m_placeLat == -1 && m_placeLng == -1){
        	finish();
        }
	}
	
	private void initView(){
		setContentView(R.layout.activity_place_location);
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(m_placeName);
		findViewById(R.id.button_goback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The map is taken from the fragment only while the field is still null, so a second call
		// reuses it.
		if (m_map == null) {
			m_map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_place_location)).getMap();
		}
		m_map.getUiSettings().setZoomControlsEnabled(true);//设置可以缩放
		
		//set the adress info
		m_moPlace = new MarkerOptions();
		// The float fields are widened to the doubles that LatLng takes.
		m_moPlace.position(new LatLng(m_placeLat, m_placeLng));
		m_moPlace.title(m_placeName).snippet(m_placeName);
		m_moPlace.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
	    // The added marker is kept in a field, and the camera move that follows uses a fixed zoom
	    // of 14 with bearing 0 and tilt 0, giving a flat, north-up view.
	    m_markerPlace = m_map.addMarker(m_moPlace);
	    //center the adress
	    m_map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(m_placeLat, m_placeLng)).zoom(14).bearing(0).tilt(0).build()));
	}

}
