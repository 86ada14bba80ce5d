/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): makes marker
 * icons.
 */
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
