/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): the map's
 * controls, which it has none of.
 */
package com.amap.api.maps;

public class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
