/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): a marker added
 * to the map, taking its values from the options it was added with.
 */
package com.amap.api.maps.model;

public class Marker {

	private final LatLng m_position;
	private final String m_title;

	public Marker(MarkerOptions options) {
		m_position = options.getPosition();
		m_title = options.getTitle();
	}

	public LatLng getPosition() {
		return m_position;
	}

	public String getTitle() {
		return m_title;
	}
}
