/*
 * Worker service that downloads place lists from the server, stores them through the content
 * resolver and reports the outcome with local broadcasts. onHandleIntent routes the nearby-POI and
 * user-visited-place actions to their fetchers and ignores other actions. Each fetcher checks
 * connectivity and sends the user token and a page number. It treats a non-empty "error" field as
 * a server failure, clears stored rows on page 1 before saving, then broadcasts a DONE action
 * carrying the page. Failures go out through the sendErrorMessage overloads with the matching
 * ERROR action and a message extra.
 */
package com.selveria.lt.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.HttpException;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;
import com.selveria.lt.util.LocationUtils;
import com.selveria.lt.util.PlaceUtils;
import com.selveria.lt.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceService extends IntentService {

    private final static String TAG = "PlaceService";

    private ContentResolver m_resolver;
    private LocalBroadcastManager m_LocalBroadcastManager;
    /**
     * Set by whichever fetcher is running; IntentService handles one intent at a time on its
     * worker thread, so the two fetchers never use it concurrently.
     */
    private int m_currentPage;

    public PlaceService() {
        super("PlaceService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        m_LocalBroadcastManager = LocalBroadcastManager
                .getInstance(getApplication());
        m_resolver = getContentResolver();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        String action = workIntent.getAction();

        if (action.equals("com.selveria.lt.action.ACTION_DOWN_NEARBY_POI")) {

            sendFetchNearbyPOIRequest(workIntent.getExtras());

        } else if (action
                .equals("com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE")) {

            sendFetchUserVisitedPlaceRequest(workIntent.getExtras());

        }

    }

    private void sendFetchUserVisitedPlaceRequest(Bundle bundle) {

        if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {

            sendErrorMessage(getResources().getString(R.string.network_error),
                    "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_ERROR");

            return;
        }

        JSONObject respJson = null;
        // A missing uid becomes 0 and a missing page becomes 1, and page 1 triggers the delete of
        // stored rows below.
        int uid = bundle.getInt("com.selveria.lt.extra.uid", 0);
        m_currentPage = bundle.getInt("com.selveria.lt.extra.page", 1);

        try {
            HttpParameters params = new HttpParameters();
            params.add("utoken", AccountUtils.getUserToken(getApplication()));
            params.add("uid", uid);
            params.add("p", m_currentPage);

            String result = HttpManager.openUrl(Constants.URL.QUERY_VISITED_PLACE,
                    "GET", params, null);
            respJson = new JSONObject(result);

            // getString throws JSONException when the key is absent, which lands in the
            // network_error branch; an empty string means success.
            String error = respJson.getString("error");
            if (!TextUtils.isEmpty(error)) {
                // an error occurred, deliver it and return

                sendErrorMessage(error,
                        "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_ERROR");

                return;
            }

            // Page 1 replaces this user's stored places, while later pages append, so fetching
            // page 2 keeps the page 1 rows. The delete runs only after a successful response, so a
            // failed refresh leaves the old rows in place.
            if (m_currentPage == 1) {
                // drop old data
                m_resolver
                        .delete(SelveriaContract.UserVisitedPlaces.CONTENT_URI, "user_id=" + uid, null);
            }

            PlaceUtils.saveUserVisitedPlaces(m_resolver,
                    respJson.optJSONArray("places"), uid);

            Intent i = new Intent(
                    "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_DONE");
            i.putExtra("com.selveria.lt.extra.page", m_currentPage);

            m_LocalBroadcastManager.sendBroadcast(i);

        } catch (HttpException e) {
            sendErrorMessage(getResources().getString(R.string.network_error),
                    "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_ERROR");

            e.printStackTrace();
        } catch (JSONException e) {

            sendErrorMessage(getResources().getString(R.string.network_error),
                    "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_ERROR");

            e.printStackTrace();
        } catch (Exception e) {

            // Failures other than HTTP or JSON errors are reported as app_error.
            sendErrorMessage(getResources().getString(R.string.app_error),
                    "com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_ERROR");

            e.printStackTrace();
        }
    }

    private void sendFetchNearbyPOIRequest(Bundle bundle) {

        // The reply intent is built first and carries the requested checkin type, so every ERROR
        // broadcast tells receivers which list failed; -1 is used when the extra is absent.
        int ctype = bundle.getInt("com.selveria.lt.extra.checkin_type", -1);
        Intent intent = new Intent();
        intent.putExtra("com.selveria.lt.extra.checkin_type", ctype);

        if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
            intent.putExtra("com.selveria.lt.extra.message", getResources().getString(R.string.network_error));

            sendErrorMessage(intent, "com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_ERROR");

            return;
        }

        m_currentPage = bundle.getInt("com.selveria.lt.extra.page", 1);
        // Coordinates and county code are read from the position stored through LocationUtils, as
        // saved by LocationService, rather than from a fresh fix.
        float lat = LocationUtils.getCurrentLat(getApplicationContext());
        float lng = LocationUtils.getCurrentLon(getApplicationContext());
        String countycode = LocationUtils
                .getCurrentCountyCode(getApplicationContext());

        try {
            HttpParameters map = new HttpParameters();
            map.add("utoken", AccountUtils.getUserToken(getApplication()));
            map.add("ctype", ctype);
            map.add("lat", lat);
            map.add("lng", lng);
            map.add("countycode", countycode);
            map.add("p", m_currentPage);

            final String result = HttpManager.openUrl(
                    Constants.URL.QUERY_NEARBY_PLACE, "POST", map,
                    null);

            final JSONObject respJson = new JSONObject(result);

            final String error = respJson.getString("error");
            if (!TextUtils.isEmpty(error)) {

                // an error occurred, send error message and return
                intent.putExtra("com.selveria.lt.extra.message", error);

                sendErrorMessage(intent, "com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_ERROR");

                return;
            }

            // The server's ctype, not the requested one, decides which rows are deleted and how
            // new rows are tagged, while the refresh time is reset for the requested ctype.
            int checkinType = respJson.getInt("ctype");

            if (m_currentPage == 1) {
                // drop old data
                m_resolver
                        .delete(SelveriaContract.Places.NEARBY_CONTENT_URI,
                                "place_type=" + checkinType, null);

                PlaceUtils.resetNearbyRefreshTime(getApplicationContext(),
                        ctype);
            }

            PlaceUtils.saveNearbyPlaceArray(m_resolver,
                    respJson.optJSONArray("places"), checkinType);

            // The DONE broadcast replaces the requested checkin_type extra with the server's
            // value.
            intent.putExtra("com.selveria.lt.extra.page", m_currentPage);
            intent.putExtra("com.selveria.lt.extra.checkin_type", checkinType);
            intent.setAction("com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_DONE");
            m_LocalBroadcastManager.sendBroadcast(intent);

        } catch (Exception e) {

            intent.putExtra("com.selveria.lt.extra.message", getResources().getString(R.string.app_error));

            sendErrorMessage(intent, "com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_ERROR");

            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh intent that holds only the message extra.
     */
    private void sendErrorMessage(String msg, String ActionName) {

        Intent i = new Intent(ActionName);
        i.putExtra("com.selveria.lt.extra.message", msg);

        m_LocalBroadcastManager.sendBroadcast(i);
    }

    private void sendErrorMessage(Intent intent, String ActionName) {

        // Copies the given intent so that its extras, such as checkin_type and message, go out
        // under the error action.
        Intent i = new Intent(intent);
        i.setAction(ActionName);

        m_LocalBroadcastManager.sendBroadcast(i);
    }

}
