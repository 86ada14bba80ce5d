/*
 * Stand-in for the AMap Android location SDK, which is not served: a fix from the device. The
 * area code is only known when the Location's extras carry it under "adcode".
 */
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}

	/**
	 * The administrative area code, or null when the device cannot know it.
	 */
	public String getAdCode() {
		Bundle extras = getExtras();
		return extras == null ? null : extras.getString("adcode");
	}
}
