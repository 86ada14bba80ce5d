/*
 * Saves route JSON from the server into the provider's favourite-routes and user-routes tables,
 * checks and deletes favourites by route id, and decides from a timestamp whether a sync is due.
 * saveFavRoutes writes each object into both tables: first every favourite row, then, through
 * saveUserRoutes, a user-route row with a zero sync time. Missing JSON fields surface as
 * JSONException to the caller, and rows written before the failing object are kept.
 */
package com.selveria.lt.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.selveria.lt.provider.SelveriaContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteUtils {
	
	/* sync interval: 8 hours */
    public static final Boolean needSync(long lastSyncTime) {
    	// 28,800,000 ms is 8 * 60 * 60 * 1000; a lastSyncTime of 0 therefore always needs a sync,
    	// and exactly eight hours does not yet.
    	Boolean isNeed = false;
    	
    	long now = System.currentTimeMillis();
    	
    	if (now - lastSyncTime > 28800000) {
    		isNeed = true;
    	}
    	
    	return isNeed;
    }

	/**
	 * Every listed field is required; getInt/getString throw on the first missing one and no row
	 * is inserted for that object.
	 */
	public static void saveFavRoute(ContentResolver contentResolver,
			JSONObject json) throws JSONException {
		ContentValues insertValues = new ContentValues();
		insertValues.put("fav_id", json.getInt("fid"));
		insertValues.put("fav_time", json.getString("favtime"));
		insertValues.put("route_id", json.getInt("rid"));
		insertValues.put("user_id", json.getInt("uid"));
		insertValues.put("user_nickname", json.getString("nickname"));
		insertValues.put("user_avatar", json.getString("avatar"));
		insertValues.put("route_title", json.getString("title"));
		insertValues.put("route_start_date", json.getString("startdate"));
		insertValues.put("route_last_date", json.getString("lastdate"));
		insertValues.put("route_publish", json.getString("publish"));
		insertValues.put("route_day_count", json.getInt("daycount"));
		insertValues.put("route_checkin_count", json.getInt("checkincount"));
		insertValues.put("route_fav_count", json.getInt("favcount"));
		insertValues.put("route_counties", json.getString("counties"));
		contentResolver.insert(SelveriaContract.FavRoutes.CONTENT_URI, insertValues);
	}

	/**
	 * Matches on route_id alone, so any number of favourite rows for the route count as faved; the
	 * answer comes from getCount, not from the cursor position.
	 */
	public static boolean hasFaved(ContentResolver contentResolver, int routeId) {
		Boolean hasFaved = false;
		Cursor cursor = contentResolver.query(SelveriaContract.FavRoutes.CONTENT_URI, new String[]{"fav_time"}, "route_id=" + routeId, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			hasFaved = true;
		}
		cursor.close();
		return hasFaved;
	}

	public static void deleteFavRoute(ContentResolver contentResolver, int rid) {
		// Removes every favourite row for this route id from the favourite table only; user-route
		// rows are untouched.
		contentResolver.delete(SelveriaContract.FavRoutes.CONTENT_URI, "route_id=" + rid, null);
	}

	/**
	 * A null object returns without writing anything.
	 */
	public static void saveUserRoute(ContentResolver contentResolver,
			JSONObject json, Boolean isSync) throws JSONException {
		
		if (json == null) {
			return ;
		}
		
		ContentValues insertValues = new ContentValues();
		insertValues.put("route_id", json.getInt("rid"));
		// isSync stamps the current time; otherwise 0 is stored rather than the current time.
		insertValues.put("sync_time", isSync?System.currentTimeMillis():0L);
		insertValues.put("user_id", json.getInt("uid"));
		insertValues.put("user_nickname", json.getString("nickname"));
		insertValues.put("user_avatar", json.getString("avatar"));
		insertValues.put("route_title", json.getString("title"));
		insertValues.put("route_start_date", json.getString("startdate"));
		insertValues.put("route_last_date", json.getString("lastdate"));
		insertValues.put("route_publish", json.getString("publish"));
		insertValues.put("route_day_count", json.getInt("daycount"));
		insertValues.put("route_checkin_count", json.getInt("checkincount"));
		insertValues.put("route_fav_count", json.getInt("favcount"));
		insertValues.put("route_counties", json.getString("counties"));
		insertValues.put("is_fav", json.getInt("isfav"));
		contentResolver.insert(SelveriaContract.UserRoutes.CONTENT_URI, insertValues);
	}

	public static void saveUserRoutes(ContentResolver contentResolver,
			JSONArray jsonRoutes) throws JSONException {
		if (jsonRoutes == null) {
			return ;
		}
		
		int len = jsonRoutes.length();
		if (len > 0) {
			for (int i=0; i<len; i++) {
				// optJSONObject returns null for an element that is not an object, and
				// saveUserRoute skips nulls, so such elements are passed over rather than ending
				// the loop.
				JSONObject jsonRoute = jsonRoutes.optJSONObject(i);
				RouteUtils.saveUserRoute(contentResolver, jsonRoute, false);
			}
		}
	}

	public static void saveFavRoutes(ContentResolver contentResolver,
			JSONArray jsonRoutes) throws JSONException {
		
		if (jsonRoutes == null) {
			return ;
		}
		
		int len = jsonRoutes.length();
		if (len > 0) {
			for (int i=0; i<len; i++) {
				RouteUtils.saveFavRoute(contentResolver, jsonRoutes.optJSONObject(i));
			}
			// The same array is saved again as user routes with isSync false, so each favourite
			// also gets a user-route row with sync_time 0 and its "isfav" value.
			RouteUtils.saveUserRoutes(contentResolver, jsonRoutes);
		}
	}
	
}
