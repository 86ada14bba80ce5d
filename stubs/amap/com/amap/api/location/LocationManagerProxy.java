/*
 * Stand-in for the AMap Android location SDK, which is not served: locating through Android's
 * LocationManager. A request hands its listener, once and on the main thread, the device's last
 * known location of the provider asked or else the newest of the enabled providers' ones; with
 * no fix at all the listener is not called. "lbs" (network locating) counts as enabled when the
 * network or GPS provider is.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	private final LocationManager m_locationManager;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<AMapLocationListener> m_listeners = new ArrayList<AMapLocationListener>();

	private LocationManagerProxy(Context context) {
		m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public boolean isProviderEnabled(String provider) {
		if (provider.equals("lbs")) {
			return m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					|| m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return m_locationManager.isProviderEnabled(provider);
	}

	/**
	 * minTime and minDistance are ignored here and at most one fix is posted, where AMap keeps
	 * sending fixes.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		m_listeners.add(listener);

		Location found = getLastKnownLocation(provider);
		if (found == null) {
			for (String name : m_locationManager.getProviders(true)) {
				Location location = getLastKnownLocation(name);
				if (location != null && (found == null || location.getTime() > found.getTime())) {
					found = location;
				}
			}
		}
		if (found == null) {
			return;
		}

		final AMapLocation location = new AMapLocation(found);
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// Not delivered when the listener was removed in the meantime.
				if (m_listeners.contains(listener)) {
					listener.onLocationChanged(location);
				}
			}
		});
	}

	public void removeUpdates(AMapLocationListener listener) {
		m_listeners.remove(listener);
	}

	private Location getLastKnownLocation(String provider) {
		try {
			return m_locationManager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
