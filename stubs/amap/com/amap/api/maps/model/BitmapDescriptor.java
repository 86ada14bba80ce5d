/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): a marker icon.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
