/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): what a new
 * marker shows.
 */
package com.amap.api.maps.model;

public class MarkerOptions {

	private LatLng m_position;
	private String m_title;

	public MarkerOptions position(LatLng position) {
		m_position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		m_title = title;
		return this;
	}

	/**
	 * Snippet and icon are dropped here, unlike in AMap.
	 */
	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public LatLng getPosition() {
		return m_position;
	}

	public String getTitle() {
		return m_title;
	}
}
