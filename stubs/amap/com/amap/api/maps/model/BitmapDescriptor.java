/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): a marker icon,
 * kept as its drawable resource id.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {

	private final int m_resourceId;

	BitmapDescriptor(int resourceId) {
		m_resourceId = resourceId;
	}

	public int getResourceId() {
		return m_resourceId;
	}
}
