/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): the map's
 * controls, only recorded.
 */
package com.amap.api.maps;

public class UiSettings {

	private boolean m_zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		m_zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return m_zoomControlsEnabled;
	}
}
