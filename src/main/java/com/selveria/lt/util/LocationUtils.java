/*
 * Keeps the last known position in a SharedPreferences file, together with the time it was saved
 * and a success flag. It also holds a process-wide in-memory flag for whether a lookup is running.
 * saveCurrentPosition and fail write the file; needRelocation and the getters read it.
 */
package com.selveria.lt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LocationUtils {
    private static final String SP_NAME = "com_selveria_android_location";

    /**
     * Static and in memory only: it starts as false in a new process and is not stored with the
     * position.
     */
    private static Boolean m_isLocating = false;
    private static final String TAG = "LocationUtils";
    private static SharedPreferences LocationSP(Context context){
        return context.getSharedPreferences(SP_NAME, Context.MODE_APPEND);
    }

    public static void saveCurrentPosition(float latitude, float longitude, String countyCode, Context context) {
        Log.i(TAG, "lat: " + latitude + " lon: " + longitude + " county: " + countyCode);
        SharedPreferences.Editor editor = LocationSP(context).edit();
        editor.putLong("position_time", System.currentTimeMillis());
        editor.putFloat("position_lat", latitude);
        editor.putFloat("position_lon", longitude);
        editor.putString("position_county", countyCode);
        editor.putBoolean("position_succeed", true);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void saveCurrentPosition(double latitudeDouble, double longitudeDouble,
                        String countyCode, Context context) {
        // Narrowing to float keeps about seven significant digits, so 31.23045678 is stored as
        // roughly 31.230457.
        saveCurrentPosition((float) latitudeDouble, (float) longitudeDouble, countyCode, context);
    }

    public static boolean needRelocation(Context context) {
        // A missing time reads as 0, so this is always true before any position has been saved.
        long lastPostionTime = LocationSP(context).getLong("position_time", 0);
        final long LOCATION_VALID_DURATION = 600000;    // 10 min

        long now = System.currentTimeMillis();
        // If the position was saved at 1000000 ms and now is 1600001 ms, then 600001 > 600000
        // gives true.
        return (now - lastPostionTime > LOCATION_VALID_DURATION);
    }

    public static float getCurrentLat(Context context) {
        // Returns -1 when no position has been saved.
        return LocationSP(context).getFloat("position_lat", -1);
    }

    public static float getCurrentLon(Context context) {
        return LocationSP(context).getFloat("position_lon", -1);
    }

    public static String getCurrentCountyCode(Context context) {
        return LocationSP(context).getString("position_county", "");
    }

    public static void setIsLocating(Boolean locating) {
        m_isLocating = locating;
    }

    public static Boolean isLocating() {
        return m_isLocating;
    }

    /**
     * Leaves the saved coordinates and time unchanged, so needRelocation still measures from the
     * last successful save.
     */
    public static void fail(Context context){
        SharedPreferences.Editor editor = LocationSP(context).edit();
        editor.putBoolean("position_succeed", false);
        editor.commit();
        LocationUtils.setIsLocating(false);
    }
}
