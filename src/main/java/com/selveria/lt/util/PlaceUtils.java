/*
 * Stores place records from server JSON into the provider's nearby-places and user-visited-places
 * tables, maps place category codes to labels and drawable resources, and tracks a last-refresh
 * time for each check-in type in one SharedPreferences file. The array methods loop over a
 * JSONArray and hand each object to a per-object method, which copies named JSON fields into
 * ContentValues and inserts one row. For refreshing, a caller asks needRefreshNearby whether the
 * interval has passed and, after reloading, calls resetNearbyRefreshTime; both pick the same
 * preference key from the check-in type.
 */
package com.selveria.lt.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.selveria.lt.R;
import com.selveria.lt.provider.SelveriaContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceUtils {
	
	private static final String TAG = PlaceUtils.class.getSimpleName();
	
	/**
	 * Preference file name shared by needRefreshData and updateRefreshTime, so reads and writes of
	 * refresh times hit the same store.
	 */
	private static final String SP_NAME = "com_selveria_android_place";
	
	/**
	 * Pulls the fields out of one place object and delegates to the typed overload; returns false
	 * only when a required field ("pid", "pname", "lat", "lng", "category", "distance", "visited")
	 * is missing or of the wrong type, in which case nothing is inserted.
	 */
	public static Boolean saveNearbyPlace(ContentResolver contentResolver, JSONObject jsonPlace, int checkinType) {
		Boolean isSuccess = false;
		try {
			isSuccess = PlaceUtils.saveNearbyPlace(contentResolver ,
					jsonPlace.getInt("pid"), jsonPlace.getString("pname"), 
					(float) jsonPlace.getDouble("lat"), (float) jsonPlace.getDouble("lng"), 
					jsonPlace.getInt("category"), jsonPlace.getInt("distance"), jsonPlace.getInt("visited"), checkinType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Inserts one visited-place row tagged with userId; the category label is derived from the
	 * code through getLabel, and any missing field throws before the insert, so a bad object
	 * writes nothing.
	 */
	private static void saveUserVisitedPlace(ContentResolver contentResolver,
			JSONObject jsonPlace, int userId) throws JSONException {
		ContentValues insertPlaceValues = new ContentValues();
		insertPlaceValues.put("user_id", userId);
		insertPlaceValues.put("place_id", jsonPlace.getInt("pid"));
		insertPlaceValues.put("place_name", jsonPlace.getString("pname"));
		// Coordinates arrive as doubles and are narrowed to float before storage, matching the
		// typed nearby-place overload.
		insertPlaceValues.put("place_lat", (float) jsonPlace.getDouble("lat"));
		insertPlaceValues.put("place_lon", (float) jsonPlace.getDouble("lng"));
		insertPlaceValues.put("place_category_code", jsonPlace.getInt("category"));
		insertPlaceValues.put("place_category_label", PlaceUtils.getLabel(jsonPlace.getInt("category")));
		insertPlaceValues.put("county_code", jsonPlace.getInt("cntycode"));
		insertPlaceValues.put("county_alias", jsonPlace.getString("cntyalias"));
		insertPlaceValues.put("place_is_visited", jsonPlace.getInt("visited"));
		insertPlaceValues.put("visit_time", jsonPlace.getString("visittime"));
		contentResolver.insert(SelveriaContract.UserVisitedPlaces.CONTENT_URI, insertPlaceValues);
	}

	/**
	 * The check-in type is stored in the "place_type" column and the label is derived from the
	 * category code; returns true once insert has been called, without looking at the insert's
	 * result.
	 */
	public static Boolean saveNearbyPlace(ContentResolver contentResolver, int placeId, String placeName,
			float placeLat, float placeLon, int category, int placeDistance, int isvisited, int checkinType) {
		ContentValues insertPlaceValues = new ContentValues();
		insertPlaceValues.put("place_id", placeId);
		insertPlaceValues.put("place_name", placeName);
		insertPlaceValues.put("place_lat", placeLat);
		insertPlaceValues.put("place_lon", placeLon);
		insertPlaceValues.put("place_type", checkinType);
		insertPlaceValues.put("place_category_code", category);
		insertPlaceValues.put("place_category_label", PlaceUtils.getLabel(category));
		insertPlaceValues.put("place_distance", placeDistance);
		insertPlaceValues.put("place_is_visited", isvisited);
		contentResolver.insert(SelveriaContract.Places.NEARBY_CONTENT_URI, insertPlaceValues);
		return true;
	}

	/**
	 * Codes 1 to 18 each map to a fixed label; any other code, including 0 or a negative one,
	 * leaves the label empty.
	 */
	private static String getLabel(int category) {
		String label = "";
		switch (category) {
			case 1:
				label = "火车站";
				break;
			case 2:
				label = "机场";
				break;
			case 3:
				label = "汽车站";
				break;
			case 4:
				label = "租车门店";
				break;
			case 5:
				label = "高速服务区";
				break;
			case 6:
				label = "经济型酒店";
				break;
			case 7:
				label = "文化古迹";
				break;
			case 8:
				label = "公园";
				break;
			case 9:
				label = "人气小馆";
				break;
			case 10:
				label = "饭店酒楼";
				break;
			case 11:
				label = "校园";
				break;
			case 12:
				label = "文化街区";
				break;
			case 13:
				label = "度假休闲";
				break;
			case 14:
				label = "文博院馆";
				break;
			case 15:
				label = "主题公园";
				break;
			case 16:
				label = "农业旅游";
				break;
			case 17:
				label = "自然风光";
				break;
			case 18:
				label = "现代地标";
				break;
		}
		return label;
	}

	/**
	 * Codes 1 to 18 pick a matching drawable; every other value falls back to the default place
	 * image.
	 */
	public static int getPlaceTypeImage(int placeType) {
		int imgResource = R.drawable.place_type_default;
		switch (placeType) {
			case 1:
				imgResource = R.drawable.place_type_1;
				break;
			case 2:
				imgResource = R.drawable.place_type_2;
				break;
			case 3:
				imgResource = R.drawable.place_type_3;
				break;
			case 4:
				imgResource = R.drawable.place_type_4;
				break;
			case 5:
				imgResource = R.drawable.place_type_5;
				break;
			case 6:
				imgResource = R.drawable.place_type_6;
				break;
			case 7:
				imgResource = R.drawable.place_type_7;
				break;
			case 8:
				imgResource = R.drawable.place_type_8;
				break;
			case 9:
				imgResource = R.drawable.place_type_9;
				break;
			case 10:
				imgResource = R.drawable.place_type_10;
				break;
			case 11:
				imgResource = R.drawable.place_type_11;
				break;
			case 12:
				imgResource = R.drawable.place_type_12;
				break;
			case 13:
				imgResource = R.drawable.place_type_13;
				break;
			case 14:
				imgResource = R.drawable.place_type_14;
				break;
			case 15:
				imgResource = R.drawable.place_type_15;
				break;
			case 16:
				imgResource = R.drawable.place_type_16;
				break;
			case 17:
				imgResource = R.drawable.place_type_17;
				break;
			case 18:
				imgResource = R.drawable.place_type_18;
				break;
		}
		return imgResource;
	}

	/**
	 * Same mapping as getPlaceTypeImage but over the timeline drawable set, again with a default
	 * for codes outside 1 to 18.
	 */
	public static int getTimelinePlaceTypeImage(int placeType) {
		int imgResource = R.drawable.timeline_place_type_default;
		switch (placeType) {
			case 1:
				imgResource = R.drawable.timeline_place_type_1;
				break;
			case 2:
				imgResource = R.drawable.timeline_place_type_2;
				break;
			case 3:
				imgResource = R.drawable.timeline_place_type_3;
				break;
			case 4:
				imgResource = R.drawable.timeline_place_type_4;
				break;
			case 5:
				imgResource = R.drawable.timeline_place_type_5;
				break;
			case 6:
				imgResource = R.drawable.timeline_place_type_6;
				break;
			case 7:
				imgResource = R.drawable.timeline_place_type_7;
				break;
			case 8:
				imgResource = R.drawable.timeline_place_type_8;
				break;
			case 9:
				imgResource = R.drawable.timeline_place_type_9;
				break;
			case 10:
				imgResource = R.drawable.timeline_place_type_10;
				break;
			case 11:
				imgResource = R.drawable.timeline_place_type_11;
				break;
			case 12:
				imgResource = R.drawable.timeline_place_type_12;
				break;
			case 13:
				imgResource = R.drawable.timeline_place_type_13;
				break;
			case 14:
				imgResource = R.drawable.timeline_place_type_14;
				break;
			case 15:
				imgResource = R.drawable.timeline_place_type_15;
				break;
			case 16:
				imgResource = R.drawable.timeline_place_type_16;
				break;
			case 17:
				imgResource = R.drawable.timeline_place_type_17;
				break;
			case 18:
				imgResource = R.drawable.timeline_place_type_18;
				break;
		}
		return imgResource;
	}

	/**
	 * A null or empty array writes nothing.
	 */
	public static void saveNearbyPlaceArray(ContentResolver resolver, JSONArray placeArray, int checkinType) {
		if (placeArray == null) {
			return ;
		}
		
		int len = placeArray.length();
		if (len == 0) {
			return ;
		}
		
		for (int i = 0; i < len; i++) {
			try {
				// Field errors are already caught inside saveNearbyPlace, so an exception here
				// comes from an element that is not an object; the loop then stops and the rows
				// inserted before it stay.
				PlaceUtils.saveNearbyPlace(resolver, placeArray.getJSONObject(i), checkinType);
			} catch (JSONException e) {
				e.printStackTrace();
				return ;
			}
		}
	}

	/**
	 * A missing field in any object throws out of saveUserVisitedPlace and ends the loop at that
	 * element; earlier places remain inserted and later ones are skipped.
	 */
	public static void saveUserVisitedPlaces(ContentResolver resolver,
			JSONArray placeArray, int userId) {

		if (placeArray == null) {
			return ;
		}
		
		int len = placeArray.length();
		if (len == 0) {
			return ;
		}
		
		for (int i = 0; i < len; i++) {
			try {
				PlaceUtils.saveUserVisitedPlace(resolver, placeArray.getJSONObject(i), userId);
			} catch (JSONException e) {
				e.printStackTrace();
				return ;
			}
		}
	}

	public static void updateVisitState(ContentResolver contentResolver,
			JSONObject jsonCheckin) {
		// optInt yields 0 when "pid" is absent or not a number, so 0 is treated as "no place" and
		// nothing is updated.
		int placeId = jsonCheckin.optInt("pid");
		if (placeId != 0) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("place_is_visited", 1);
			// Marks as visited every nearby row whose place_id matches, whatever its check-in
			// type.
			contentResolver.update(SelveriaContract.Places.NEARBY_CONTENT_URI, contentValues, "place_id=" + placeId, null);
		}
	}
	
	/*
	 * Nearby places refresh time methods
	 */
	public static boolean needRefreshNearby(Context context, int checkinType) {
		// Transport, food and sleep each have their own key; every other check-in type shares the
		// "place_play_update" key. These keys must stay identical to those in
		// resetNearbyRefreshTime.
		boolean needRefresh = false;
		switch (checkinType) {
			case Constants.CODE.CODE_TRANSPORT:
				needRefresh = needRefreshData(context, "place_transport_update", Constants.INTERVAL.REFRESH_PLACE);
				break;
			case Constants.CODE.CODE_FOOD:
				needRefresh = needRefreshData(context, "place_food_update",
						Constants.INTERVAL.REFRESH_PLACE);
				break;
			case Constants.CODE.CODE_SLEEP:
				needRefresh = needRefreshData(context, "place_sleep_update", Constants.INTERVAL.REFRESH_PLACE);
				break;
			default:
				needRefresh = needRefreshData(context, "place_play_update", Constants.INTERVAL.REFRESH_PLACE);
				break;
		}
		
		return needRefresh;
	}
	
	/**
	 * Check if the data stored under spKey should be refreshed
	 * @param context
	 * @param spKey preference key holding the last refresh time
	 * @param expire expiry in minutes
	 * @return true if data should be refreshed, else false
	 */
	private static boolean needRefreshData(Context context, String spKey, int expire) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_APPEND);
		// A key never written reads as 0, so the difference equals the current time and the first
		// check asks for a refresh.
		long lastRefreshTime = sp.getLong(spKey, 0);
		long current = System.currentTimeMillis();
		long diff = current - lastRefreshTime;
		// expire is in minutes; for example expire 30 gives 30*60*1000 = 1,800,000 ms, and only a
		// strictly larger gap returns true.
		return diff > expire*60*1000;
	}

	/**
	 * Update last refresh time stored under spKey.
	 * @param context
	 * @param spKey preference key holding the last refresh time
	 */
	private static void updateRefreshTime(Context context, String spKey) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(spKey, System.currentTimeMillis());
		// commit writes synchronously, so a needRefreshNearby call right after this sees the new
		// time.
		editor.commit();
	}
	
	/**
	 * Call after a successful reload so needRefreshNearby returns false until the interval passes
	 * again for this type's key.
	 */
	public static void resetNearbyRefreshTime(Context context, int checkinType) {
		switch (checkinType) {
			case Constants.CODE.CODE_TRANSPORT:
				updateRefreshTime(context, "place_transport_update");
				break;
			case Constants.CODE.CODE_FOOD:
				updateRefreshTime(context, "place_food_update");
				break;
			case Constants.CODE.CODE_SLEEP:
				updateRefreshTime(context, "place_sleep_update");
				break;
			default:
				updateRefreshTime(context, "place_play_update");
				break;
		}
	}
}
