/*
 * Writes checkins, checkin comments, likes and drafts from server JSON into content-provider
 * tables through a ContentResolver. Each JSON wrapper reads fields by their server keys and passes
 * them by position to an overload that puts each value under a column name. Many neighbouring
 * parameters share a type, so the wrapper's argument order must match the overload's parameter
 * order exactly, or values land silently in the wrong columns. A checkin can be stored in both the
 * latest-checkins and user-checkins tables, so like, unlike, update and count helpers change both
 * by checkin_id. All methods are static and no state is kept between calls.
 */
package com.selveria.lt.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinUtils {
	private final static String TAG = "CheckinUtils";

	/**
	 * Each element must be a JSON object with every key saveCheckinComment reads. A bad element
	 * throws JSONException partway through the loop, and comments before it stay inserted because
	 * nothing is rolled back.
	 */
	public static void saveCheckinComments(ContentResolver contentResolver, JSONArray comments) throws JSONException {
		int len = comments.length();
		if (len == 0) {
			return;
		}
		for (int i = 0; i < len; i++) {
			JSONObject comment = comments.getJSONObject(i);
			saveCheckinComment(contentResolver, comment);
		}
	}

	/**
	 * Uses getLong/getInt/getString, which throw JSONException when a key is missing, unlike the
	 * opt getters used for checkins. So every comment object must carry all nine keys, including
	 * re_uid and re_nickname.
	 */
	public static void saveCheckinComment(ContentResolver contentResolver, JSONObject comment) throws JSONException {
		final ContentValues contentValues = new ContentValues();

		contentValues.put("checkin_comment_id", comment.getLong("ccid"));
		contentValues.put("checkin_id", comment.getLong("cid"));
		contentValues.put("user_id", comment.getInt("uid"));
		contentValues.put("user_nickname", comment.getString("nickname"));
		contentValues.put("user_avatar", comment.getString("avatar"));
		contentValues.put("add_time", comment.getString("addtime"));

		contentValues.put("re_user_id", comment.getInt("re_uid"));
		contentValues.put("re_user_nickname", comment.getString("re_nickname"));
		contentValues.put("comment_content", comment.getString("content"));

		contentResolver.insert(SelveriaContract.CheckinComments.CONTENT_URI, contentValues);
	}

	/**
	 * save a checkin like to ContentProvider and mark the checkin as liked
	 */
	private static Boolean saveLikeCheckin(ContentResolver contentResolver, long checkinLikeId, String likeTime, long checkinId,
			int routeId, String routeTitle, int userId, String userNickname, String userAvatar, int checkinType, int checkinSubtype,
			String checkinText, String checkinPhoto, String addTime, String checkinTime, int checkinCommentCount, int checkinLikeCount,
			int checkinPlaceId, String checkinPlaceName, int checkinCountyCode, String checkinCountyAlias, float checkinLng,
			float checkinLat) {

		// The like row holds a full copy of the checkin beside like_id and like_time, so a liked
		// checkin can be read from the likes table alone.
		final ContentValues likeValues = new ContentValues();
		likeValues.put("like_id", checkinLikeId);
		likeValues.put("like_time", likeTime);

		likeValues.put("checkin_id", checkinId);
		likeValues.put("route_id", routeId);
		likeValues.put("route_title", routeTitle);
		likeValues.put("user_id", userId);
		likeValues.put("user_nickname", userNickname);
		likeValues.put("user_avatar", userAvatar);
		likeValues.put("checkin_type", checkinType);
		likeValues.put("checkin_subtype", checkinSubtype);
		likeValues.put("checkin_text", checkinText);
		likeValues.put("checkin_photo", checkinPhoto);
		likeValues.put("add_time", addTime);
		likeValues.put("checkin_time", checkinTime);
		likeValues.put("checkin_comment_count", checkinCommentCount);
		likeValues.put("checkin_like_count", checkinLikeCount);
		likeValues.put("checkin_pid", checkinPlaceId);
		likeValues.put("checkin_place_name", checkinPlaceName);
		likeValues.put("checkin_county_code", checkinCountyCode);
		likeValues.put("checkin_county_alias", checkinCountyAlias);
		likeValues.put("checkin_lng", checkinLng);
		likeValues.put("checkin_lat", checkinLat);

		contentResolver.insert(SelveriaContract.CheckinLikes.CONTENT_URI, likeValues);

		// After the like row is inserted, the same checkin in both listing tables gets the
		// server's like count and islike set to 1, so those lists show it as liked.
		final ContentValues checkinValues = new ContentValues();
		checkinValues.put("checkin_like_count", checkinLikeCount);
		checkinValues.put("islike", 1);

		// The selection is built by string concatenation; a long id prints as plain digits, so
		// checkin id 1024 gives the clause checkin_id=1024 with no selection arguments.
		contentResolver.update(SelveriaContract.LatestCheckins.CONTENT_URI, checkinValues, "checkin_id"
				+ "=" + checkinId, null);
		contentResolver.update(SelveriaContract.UserCheckins.CONTENT_URI, checkinValues, "checkin_id" + "="
				+ checkinId, null);

		// Always returns true; the results of the insert and the updates are not checked.
		return true;
	}

	/**
	 * The first two arguments are the like's own id and time, and the rest follow the checkin
	 * fields in the private overload's order. Any missing key throws JSONException before anything
	 * is written. lng and lat are read as double and narrowed to float, which keeps about seven
	 * significant digits, so 116.39712345 is stored as about 116.39712.
	 */
	public static Boolean saveLikeCheckin(ContentResolver contentResolver, JSONObject like_checkin) throws JSONException {
		return saveLikeCheckin(contentResolver, like_checkin.getLong("clid"), like_checkin.getString("liketime"),
				like_checkin.getLong("cid"), like_checkin.getInt("rid"), like_checkin.getString("title"), like_checkin.getInt("uid"),
				like_checkin.getString("nickname"), like_checkin.getString("avatar"), like_checkin.getInt("ctype"),
				like_checkin.getInt("csubtype"), like_checkin.getString("ctext"), like_checkin.getString("cphoto"),
				like_checkin.getString("addtime"), like_checkin.getString("ctime"), like_checkin.getInt("commentcount"),
				like_checkin.getInt("likecount"), like_checkin.getInt("pid"), like_checkin.getString("pname"),
				like_checkin.getInt("cntycode"), like_checkin.getString("cntyalias"), (float) like_checkin.getDouble("lng"),
				(float) like_checkin.getDouble("lat"));
	}

	public static boolean hasLiked(ContentResolver contentResolver, long checkinId) {
		Boolean hasliked = false;
		// Only the number of matching rows matters, so the projection asks for one column. Any
		// like row for the checkin counts as liked.
		Cursor cursor = contentResolver.query(SelveriaContract.CheckinLikes.CONTENT_URI, new String[] { "like_time" },
				"checkin_id" + "=" + checkinId, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			hasliked = true;
		}
		cursor.close();

		return hasliked;
	}

	/**
	 * delete a comment from the checkin's comments.
	 * 
	 * @param contentResolver
	 * @param commentId
	 */
	public static void deleteCheckinComment(ContentResolver contentResolver, int commentId) {
		// Removes only the local comment row; the checkin's comment count is not changed here and
		// needs a separate updateCheckinCommentCount call.
		contentResolver.delete(SelveriaContract.CheckinComments.CONTENT_URI, "checkin_comment_id" + "=" + commentId,
				null);
	}

	/**
	 * 删除签到
	 * 
	 * @param contentResolver
	 * @param checkinId
	 */
	public static void deleteCheckin(ContentResolver contentResolver, long checkinId) {
		// Removes the checkin from both listing tables and drops any like row for it, so the likes
		// table does not keep a copy of a deleted checkin. Comment rows for it are not deleted
		// here.
		contentResolver
				.delete(SelveriaContract.LatestCheckins.CONTENT_URI, "checkin_id" + "=" + checkinId, null);
		contentResolver.delete(SelveriaContract.UserCheckins.CONTENT_URI, "checkin_id" + "=" + checkinId, null);
		contentResolver.delete(SelveriaContract.CheckinLikes.CONTENT_URI, "checkin_id" + "=" + checkinId, null);
	}

	/**
	 * 取消喜欢
	 * 
	 * @param contentResolver
	 * @param checkinId
	 */
	public static void deleteLike(ContentResolver contentResolver, long checkinId) {
		// Undoes saveLikeCheckin's like row and islike flag, but leaves checkin_like_count as it
		// was. A caller that needs the count lowered must update it separately.
		contentResolver.delete(SelveriaContract.CheckinLikes.CONTENT_URI, "checkin_id" + "=" + checkinId, null);
		final ContentValues checkinValues = new ContentValues();
		checkinValues.put("islike", 0);
		contentResolver.update(SelveriaContract.LatestCheckins.CONTENT_URI, checkinValues, "checkin_id" + "="
				+ checkinId, null);
		contentResolver.update(SelveriaContract.UserCheckins.CONTENT_URI, checkinValues, "checkin_id" + "="
				+ checkinId, null);
	}

	/**
	 * 删除路线下的用户签到
	 * 
	 * @param contentResolver
	 * @param routeId
	 */
	public static void DeleteCheckin(ContentResolver contentResolver, int routeId) {
		// Differs from deleteCheckin only by name case and its int route id. It clears every
		// user-checkin row of a route and leaves the latest-checkins and likes tables untouched.
		contentResolver.delete(SelveriaContract.UserCheckins.CONTENT_URI, "route_id" + "=" + routeId,
				null);
	}

	/**
	 * 保存最新签到到客户端
	 * 
	 * @param contentResolver
	 * @param json
	 */
	public static void saveLatestCheckin(ContentResolver contentResolver, JSONObject json) {
		// The opt getters never throw here. A missing key gives 0 for ints and longs, an empty
		// string for text, and NaN for lng and lat, which stays NaN after the float cast, so a
		// partial object still writes a full row.
		saveLatestCheckin(contentResolver, json.optLong("cid"), json.optInt("rid"), json.optString("title"), json.optInt("uid"),
				json.optString("nickname"), json.optString("avatar"), json.optInt("ctype"), json.optInt("csubtype"),
				json.optString("ctext"), json.optString("cphoto"), json.optString("addtime"), json.optString("ctime"),
				json.optInt("commentcount"), json.optInt("likecount"), json.optInt("pid"), json.optString("pname"),
				json.optInt("cntycode"), json.optString("cntyalias"), (float) json.optDouble("lng"), (float) json.optDouble("lat"),
				json.optInt("islike"));
	}

	public static void saveLatestCheckin(ContentResolver contentResolver, long checkinId, int routeId, String routeTitle, int userId,
			String userNickname, String userAvatar, int checkinType, int checkinSubtype, String checkinText, String checkinPhoto,
			String addTime, String checkinTime, int checkinCommentCount, int checkinLikeCount, int checkinPlaceId,
			String checkinPlaceName, int checkinCountyCode, String checkinCountyAlias, float checkinLng, float checkinLat, int isLike) {
		// Every column of a latest-checkin row is set, including islike, which records whether the
		// current user liked it.
		final ContentValues contentValues = new ContentValues();
		contentValues.put("checkin_id", checkinId);
		contentValues.put("route_id", routeId);
		contentValues.put("route_title", routeTitle);
		contentValues.put("user_id", userId);
		contentValues.put("user_nickname", userNickname);
		contentValues.put("user_avatar", userAvatar);
		contentValues.put("checkin_type", checkinType);
		contentValues.put("checkin_subtype", checkinSubtype);
		contentValues.put("checkin_text", checkinText);
		contentValues.put("checkin_photo", checkinPhoto);
		contentValues.put("add_time", addTime);
		contentValues.put("checkin_time", checkinTime);
		contentValues.put("checkin_comment_count", checkinCommentCount);
		contentValues.put("checkin_like_count", checkinLikeCount);
		contentValues.put("checkin_pid", checkinPlaceId);
		contentValues.put("checkin_place_name", checkinPlaceName);
		contentValues.put("checkin_county_code", checkinCountyCode);
		contentValues.put("checkin_county_alias", checkinCountyAlias);
		contentValues.put("checkin_lng", checkinLng);
		contentValues.put("checkin_lat", checkinLat);
		contentValues.put("islike", isLike);

		contentResolver.insert(SelveriaContract.LatestCheckins.CONTENT_URI, contentValues);
	}

	/**
	 * save draft to ContentProvider.
	 * 
	 * 保存当前的草稿
	 * 
	 * @param checkinId
	 *            草稿ID, -1 表示新建草稿
	 * @param checkinType
	 *            签到主类型
	 * @param checkinSubtype
	 *            签到子类型
	 * @param checkinPhotos
	 *            本地图片
	 */
	public static void saveDraft(ContentResolver contentResolver, Context context, long checkinId, int routeId, String routeTitle,
			int checkinType, int checkinSubtype, String checkinText, LocalImageEntry[] checkinPhotos, String checkinTime, int checkinPlaceId,
			String checkinPlaceName, int isPlaceVisited, float checkinLat, float checkinLng) {
		final ContentValues contentValues = new ContentValues();
		// -1 marks a new draft, which takes the current time in milliseconds as its id. An
		// existing draft keeps its id, so saving it again writes a row with the same checkin_id.
		contentValues.put("checkin_id", checkinId == -1l ? System.currentTimeMillis() : checkinId);
		contentValues.put("route_id", routeId);
		contentValues.put("route_title", routeTitle);
		contentValues.put("checkin_type", checkinType);
		contentValues.put("checkin_subtype", checkinSubtype);
		contentValues.put("checkin_text", checkinText);
		// All local images are stored as one JSON text column, so the draft row needs no separate
		// photo table.
		contentValues.put("checkin_photo", LocalImageEntry.toJSON(checkinPhotos));
		// A new SimpleDateFormat is made on each call because instances are not thread-safe. The
		// pattern gives local time as 19 characters on a 24-hour clock.
		contentValues.put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		contentValues.put("checkin_time", checkinTime);
		contentValues.put("checkin_pid", checkinPlaceId);
		contentValues.put("checkin_place_name", checkinPlaceName);
		contentValues.put("is_place_visited", isPlaceVisited);
		contentValues.put("checkin_lat", checkinLat);
		contentValues.put("checkin_lng", checkinLng);

		contentResolver.insert(SelveriaContract.DraftCheckins.CONTENT_URI, contentValues);

		// 草稿第一次创建的时候，增加草稿数量
		if (checkinId == -1l) {
			// Only the first save, when the id was -1, raises the count; later saves pass the real
			// id and skip this, so one draft is counted once.
			AccountUtils.IncreaseDraftCount(context);
		}
	}

	/**
	 * Save user's checkin to database
	 * 
	 * @param contentResolver
	 * @param checkins
	 * @throws JSONException
	 */
	public static void saveUserCheckins(ContentResolver contentResolver, JSONArray checkins) throws JSONException {
		// A null or empty array writes nothing. Any element that is not an object makes
		// getJSONObject throw, with earlier checkins already inserted.
		if (checkins == null) {
			return;
		}

		int len = checkins.length();
		if (len == 0) {
			return;
		}
		int index = 0;
		for (; index < len; index++) {
			JSONObject checkin = checkins.getJSONObject(index);
			saveUserCheckin(contentResolver, checkin);
		}
	}

	/**
	 * Save user's checkin to database
	 * 
	 * @param contentResolver
	 * @param checkin
	 */
	public static void saveUserCheckin(ContentResolver contentResolver, JSONObject checkin) {
		// Reads the same keys with the same opt defaults as saveLatestCheckin, so one server
		// checkin object can be stored in either table.
		saveUserCheckin(contentResolver, checkin.optLong("cid"), checkin.optInt("rid"), checkin.optString("title"),
				checkin.optInt("uid"), checkin.optString("nickname"), checkin.optString("avatar"), checkin.optInt("ctype"),
				checkin.optInt("csubtype"), checkin.optString("ctext"), checkin.optString("cphoto"), checkin.optString("addtime"),
				checkin.optString("ctime"), checkin.optInt("commentcount"), checkin.optInt("likecount"), checkin.optInt("pid"),
				checkin.optString("pname"), checkin.optInt("cntycode"), checkin.optString("cntyalias"), (float) checkin.optDouble("lng"),
				(float) checkin.optDouble("lat"), checkin.optInt("islike"));
	}

	public static void saveUserCheckin(ContentResolver contentResolver, long checkinId, int routeId, String routeTitle, int userId,
			String userNickname, String userAvatar, int checkinType, int checkinSubtype, String checkinText, String checkinPhoto,
			String addTime, String checkinTime, int checkinCommentCount, int checkinLikeCount, int checkinPlaceId,
			String checkinPlaceName, int checkinCountyCode, String checkinCountyAlias, float checkinLng, float checkinLat, int isLike) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put("checkin_id", checkinId);
		contentValues.put("route_id", routeId);
		contentValues.put("route_title", routeTitle);
		contentValues.put("user_id", userId);
		contentValues.put("user_nickname", userNickname);
		contentValues.put("user_avatar", userAvatar);
		contentValues.put("checkin_type", checkinType);
		contentValues.put("checkin_subtype", checkinSubtype);
		contentValues.put("checkin_text", checkinText);
		contentValues.put("checkin_photo", checkinPhoto);
		contentValues.put("add_time", addTime);
		contentValues.put("checkin_time", checkinTime);
		contentValues.put("checkin_comment_count", checkinCommentCount);
		contentValues.put("checkin_like_count", checkinLikeCount);
		contentValues.put("checkin_pid", checkinPlaceId);
		contentValues.put("checkin_place_name", checkinPlaceName);
		contentValues.put("checkin_county_code", checkinCountyCode);
		contentValues.put("checkin_county_alias", checkinCountyAlias);
		contentValues.put("checkin_lng", checkinLng);
		contentValues.put("checkin_lat", checkinLat);
		contentValues.put("islike", isLike);

		// Only inserts. Whether a repeated checkin_id replaces the old row or fails is left to the
		// provider.
		contentResolver.insert(SelveriaContract.UserCheckins.CONTENT_URI, contentValues);
	}

	/**
	 * update a checkin store at database
	 * 
	 * @param contentResolver
	 * @param checkin
	 */
	public static void updateCheckin(ContentResolver contentResolver, JSONObject checkin) {
		// A null object is ignored and nothing is written.
		if (checkin == null) {
			return;
		}

		updateCheckin(contentResolver, checkin.optLong("cid"), checkin.optInt("rid"), checkin.optString("title"), checkin.optInt("uid"),
				checkin.optString("nickname"), checkin.optString("avatar"), checkin.optInt("ctype"), checkin.optInt("csubtype"),
				checkin.optString("ctext"), checkin.optString("cphoto"), checkin.optString("addtime"), checkin.optString("ctime"),
				checkin.optInt("commentcount"), checkin.optInt("likecount"), checkin.optInt("pid"), checkin.optString("pname"),
				checkin.optInt("cntycode"), checkin.optString("cntyalias"), (float) checkin.optDouble("lng"),
				(float) checkin.optDouble("lat"), checkin.optInt("islike"));
	}

	/**
	 * update a checkin store at database
	 * 
	 * @param contentResolver
	 * @param checkinId
	 * @param routeId
	 * @param routeTitle
	 * @param userId
	 * @param userNickname
	 * @param userAvatar
	 * @param checkinType
	 * @param checkinSubtype
	 * @param checkinText
	 * @param checkinPhoto
	 * @param addTime
	 * @param checkinTime
	 * @param checkinCommentCount
	 * @param checkinLikeCount
	 * @param checkinPlaceId
	 * @param checkinPlaceName
	 * @param checkinCountyCode
	 * @param checkinCountyAlias
	 * @param checkinLng
	 * @param checkinLat
	 * @param isLike
	 */
	public static void updateCheckin(ContentResolver contentResolver, long checkinId, int routeId, String routeTitle, int userId,
			String userNickname, String userAvatar, int checkinType, int checkinSubtype, String checkinText, String checkinPhoto,
			String addTime, String checkinTime, int checkinCommentCount, int checkinLikeCount, int checkinPlaceId,
			String checkinPlaceName, int checkinCountyCode, String checkinCountyAlias, float checkinLng, float checkinLat, int isLike) {
		// checkin_id is left out of the values because it is the match key in the selection.
		// Missing keys in the JSON wrapper still overwrite columns with 0, an empty string or NaN.
		final ContentValues contentValues = new ContentValues();
		contentValues.put("route_id", routeId);
		contentValues.put("route_title", routeTitle);
		contentValues.put("user_id", userId);
		contentValues.put("user_nickname", userNickname);
		contentValues.put("user_avatar", userAvatar);
		contentValues.put("checkin_type", checkinType);
		contentValues.put("checkin_subtype", checkinSubtype);
		contentValues.put("checkin_text", checkinText);
		contentValues.put("checkin_photo", checkinPhoto);
		contentValues.put("add_time", addTime);
		contentValues.put("checkin_time", checkinTime);
		contentValues.put("checkin_comment_count", checkinCommentCount);
		contentValues.put("checkin_like_count", checkinLikeCount);
		contentValues.put("checkin_pid", checkinPlaceId);
		contentValues.put("checkin_place_name", checkinPlaceName);
		contentValues.put("checkin_county_code", checkinCountyCode);
		contentValues.put("checkin_county_alias", checkinCountyAlias);
		contentValues.put("checkin_lng", checkinLng);
		contentValues.put("checkin_lat", checkinLat);
		contentValues.put("islike", isLike);

		// An update only changes rows that already exist; a checkin in neither table is not added.
		// Both tables are updated because a checkin may be listed in either one.
		contentResolver.update(SelveriaContract.UserCheckins.CONTENT_URI, contentValues, "checkin_id" + "="
				+ checkinId, null);
		contentResolver.update(SelveriaContract.LatestCheckins.CONTENT_URI, contentValues, "checkin_id" + "="
				+ checkinId, null);
	}

	/**
	 * Save the checkins the user liked into database
	 * 
	 * @param contentResolver
	 * @param jsonCheckins
	 */
	public static void saveLikeCheckins(ContentResolver contentResolver, JSONArray jsonCheckins) throws JSONException {
		// A null array is ignored. Each like goes through saveLikeCheckin, so one object missing a
		// key throws and stops the loop, while earlier likes stay saved.
		if (jsonCheckins == null) {
			return;
		}

		int len = jsonCheckins.length();
		if (len > 0) {
			int index = 0;
			for (; index < len; index++) {
				saveLikeCheckin(contentResolver, jsonCheckins.optJSONObject(index));
			}
		}
	}

	/**
	 * update the checkin's comment_count value
	 * 
	 * @param contentResolver
	 * @param checkinId
	 * @param commentCount
	 */
	public static void updateCheckinCommentCount(ContentResolver contentResolver, long checkinId, int commentCount) {
		// Stores the given total rather than adding to the old value, so after a fifth comment the
		// caller passes 5. Both listing tables get the same value.
		ContentValues contentValues = new ContentValues();
		contentValues.put("checkin_comment_count", commentCount);
		contentResolver.update(SelveriaContract.UserCheckins.CONTENT_URI, contentValues, "checkin_id" + "="
				+ checkinId, null);
		contentResolver.update(SelveriaContract.LatestCheckins.CONTENT_URI, contentValues, "checkin_id" + "="
				+ checkinId, null);
	}
}
