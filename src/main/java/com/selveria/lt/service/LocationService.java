/*
 * Bound service that gets one location fix through the AMap location manager and records it.
 * Locating starts on creation when LocationUtils reports that a relocation is needed, or on demand
 * through forceRelocate. The first non-null AMapLocation is saved through LocationUtils, announced
 * with a local ACTION_LOCATION_DONE broadcast, and then updates are removed. Callers reach the
 * instance through LocationBinder and read the saved position through getters that delegate to
 * LocationUtils.
 */
package com.selveria.lt.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.selveria.lt.util.LocationUtils;
import com.selveria.lt.util.Utils;

public class LocationService extends Service implements
        AMapLocationListener {

    private final static String TAG = "LocationService";

    private LocationManagerProxy mAMapLocManager = null;
    private LocalBroadcastManager m_LocalBroadcastManager = null;
    /**
     * True only between a successful requestLocationUpdates and the next stopLocating; it keeps
     * startLocating from registering the listener twice.
     */
    private Boolean m_isLocating = false;
    private final IBinder m_Binder = new LocationBinder();

    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "LocationService created");

        m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mAMapLocManager = LocationManagerProxy.getInstance(this);

        if (LocationUtils.needRelocation(this)) {
            startLocating();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_Binder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "LocationService destroyed");

        // Updates are removed before the broadcast manager is cleared, because onLocationChanged
        // dereferences m_LocalBroadcastManager.
        stopLocating();
        m_LocalBroadcastManager = null;

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onLocationChanged(AMapLocation location) {

        Log.d(TAG, "location changed");

        if (location != null) {

            LocationUtils.saveCurrentPosition(location.getLatitude(),
                    location.getLongitude(), location.getAdCode(),
                    getApplicationContext());

            Intent intent = new Intent("com.selveria.lt.action.ACTION_LOCATION_DONE");
            m_LocalBroadcastManager.sendBroadcast(intent);

            // Stopping after the first fix makes each locating round one-shot; another round needs
            // forceRelocate or a new service instance.
            stopLocating();
        }
    }

    public float getCurrentLat() {

        return LocationUtils.getCurrentLat(this);
    }

    public float getCurrentLon() {

        return LocationUtils.getCurrentLon(this);
    }

    public String getCurrentCountyCode() {
        return LocationUtils.getCurrentCountyCode(this);
    }

    public Boolean isLocating() {
        return m_isLocating;
    }

    public Boolean needRelocate() {

        return LocationUtils.needRelocation(this);
    }

    /**
     * Goes through the same guards as startup, so it does nothing while a round is already
     * running, when offline, or when the lbs provider is disabled.
     */
    public void forceRelocate() {
        startLocating();
    }

    private void startLocating() {

        Log.d(TAG, "start Locating");

        // Each failed condition returns without setting m_isLocating, so isLocating stays false
        // and no done broadcast will follow.
        if (m_isLocating
                || !Utils.NetworkUtils.isOnline(this)
                || !mAMapLocManager
                        .isProviderEnabled("lbs")) {
            return;
        }

        Log.d(TAG, "add location");

        // Zero minimum time and distance ask for updates as soon as they are available; the first
        // one ends the round.
        mAMapLocManager.requestLocationUpdates(
                "lbs", 0, 0, this);

        m_isLocating = true;
    }

    private void stopLocating() {

        Log.d(TAG, "stop locating");

        if (mAMapLocManager != null) {
            mAMapLocManager.removeUpdates(this);
        }

        m_isLocating = false;
    }

    public boolean isPositionValid() {

        float lat = getCurrentLat();
        float lon = getCurrentLon();

        // The bounds are strict, so a latitude of 90 or a longitude of -180 fails, while 0,0
        // passes.
        return lat > -90 && lat < 90 && lon > -180 && lon < 180;
    }
}
