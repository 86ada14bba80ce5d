/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): a camera move,
 * made by CameraUpdateFactory.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {

	private final CameraPosition m_cameraPosition;

	CameraUpdate(CameraPosition cameraPosition) {
		m_cameraPosition = cameraPosition;
	}

	CameraPosition getCameraPosition() {
		return m_cameraPosition;
	}
}
