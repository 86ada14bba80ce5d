/*
 * Runs check-in network work off the main thread. Each incoming intent's action picks one handler.
 * The handler reads the intent extras, calls the server through HttpManager with the user token,
 * and copies the JSON reply into the content provider through the CheckinUtils, RouteUtils,
 * PlaceUtils and UserUtils helpers. Most handlers report back to screens as a local broadcast
 * whose action is the request action with a _DONE, _PROGRESS or _ERROR suffix, and errors carry a
 * message extra. Posting and saving a check-in report through a system notification instead, and
 * fall back to the draft table when offline or rejected; the batch action later uploads those
 * drafts in order. The broadcast manager, the resolver and the current page number are instance
 * state that all handlers share.
 */
package com.selveria.lt.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.ui.DraftActivity;
import com.selveria.lt.util.CheckinUtils;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.HttpException;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;
import com.selveria.lt.util.ImageUtils;
import com.selveria.lt.util.LocalImageEntry;
import com.selveria.lt.util.PlaceUtils;
import com.selveria.lt.util.RouteUtils;
import com.selveria.lt.util.UserUtils;
import com.selveria.lt.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService queues intents and passes them to onHandleIntent one at a time on a single worker
 * thread. Because of this, two handlers never run at once and can share m_currentPage without
 * locking. The service stops itself once the queue is empty.
 */
public class CheckinService extends IntentService {

	/**
	 * Used as the log tag and, through the constructor, as the name of the IntentService worker
	 * thread.
	 */
	private static final String TAG = "CheckinService";

	/**
	 * Columns read back by getDraftCheckinEntry. Each value there is found by name with
	 * getColumnIndex, so the order here does not matter. A name missing from this list makes that
	 * lookup return -1.
	 */
	private static final String[] DRAFT_CHECKIN_PROJECTION = new String[] {
			"_id",
			"checkin_id",
			"route_id",
			"checkin_pid",
			"checkin_place_name",
			"checkin_type",
			"checkin_subtype",
			"checkin_time",
			"checkin_photo",
			"checkin_text",
			"checkin_lng",
			"checkin_lat",
	};

	/**
	 * One draft row as read for batch upload. checkinPhoto stays null when the row holds no
	 * images, and that null is what selects the plain POST over the multipart POST with an images
	 * field.
	 */
	private static class DraftCheckinEntry {
		/**
		 * Value of the draft's checkin_id column. After a successful upload it is the key used to
		 * delete this draft row.
		 */
		public long checkinId;
		public int routeId;
		public String checkinText;
		public String checkinTime;
		public int checkinType;
		public int checkinSubtype;
		public float checkinLat;
		public float checkinLon;
		/**
		 * Cached file paths of the draft's images, one per LocalImageEntry parsed from the
		 * checkin_photo column, in stored order.
		 */
		public String[] checkinPhoto;

		public int placeId;
		public String placeName;
	}

	/**
	 * Obtained once in onCreate. Every _DONE, _PROGRESS and _ERROR broadcast goes through it, so
	 * only receivers inside this app process see them.
	 */
	private LocalBroadcastManager m_LocalBroadcastManager;
	/**
	 * Page of the paged fetch now being handled. Each paged handler sets it from its extras and
	 * echoes it in its _DONE broadcast. A value of 1 makes the handler clear its cached rows
	 * before saving the new ones.
	 */
	private int m_currentPage;
	private int m_userId;

	/**
	 * Shared by every handler and passed into the helper classes that write provider rows. The
	 * delete-like handler asks for a fresh resolver instead.
	 */
	private ContentResolver m_resolver;

	/**
	 * The name passed to super only labels the worker thread; it is not used to route intents.
	 */
	public CheckinService() {
		super(TAG);
	}

	/**
	 * Sets up the broadcast manager and resolver once per service instance, before any intent
	 * reaches onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		m_LocalBroadcastManager = LocalBroadcastManager
				.getInstance(getApplication());
		m_resolver = getContentResolver();
	}

	/**
	 * Matches the action string exactly and calls one handler. An action that matches none of the
	 * branches is dropped without any reply. The report and latest-check-in handlers receive the
	 * whole Intent; the others receive only its extras Bundle.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.selveria.lt.action.ACTION_UP_CHECKIN")) {
			sendPostCheckinRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DRAFT_CHECKIN")) {
			saveCheckinToLocal(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL")) {
			sendFetchCheckinDetailRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN")) {
			sendFetchUserCheckinRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN")) {
			sendFetchPlaceCheckinRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN")) {
			batchUploadCheckin();
		} else if (action.equals("com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN")) {
			sendFetchLikeCheckinRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DELETE_CHECKIN")) {
			sendDeleteCheckinRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_EDIT_CHECKINTIME")) {
			sendEditCheckinTimeRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_POST_COMMENT")) {
			sendPostCommentRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT")) {
			sendFetchCheckinCommentRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_ADD_LIKE_CHECKIN")) {
			sendAddCheckinLikeRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_REPORT")) {
			sendReportRequest(intent);
		} else if (action.equals("com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN")) {
			sendDeleteLikeCheckinRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN")) {
			sendFetchLatestCheckinRequest(intent);
		} else if (action.equals("com.selveria.lt.action.ACTION_MOVE_CHECKIN")) {
			sendMoveCheckinRequest(intent.getExtras());
		}
	}

	/**
	 * Loads one page of the latest check-ins feed into the LatestCheckins table, then broadcasts
	 * _DONE with the page number. The screen reads the rows from the provider rather than from the
	 * broadcast.
	 */
	private void sendFetchLatestCheckinRequest(Intent intent) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_ERROR");
		} else {

			// A missing page extra counts as page 1, so a plain refresh intent also clears and
			// reloads the feed.
			m_currentPage = intent.getIntExtra("com.selveria.lt.extra.page", 1);

			try {

				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("p", m_currentPage);

				String respString = HttpManager.openUrl(
						Constants.URL.QUERY_LATEST_CHECKIN, "GET", params,
						null);
				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				// getString throws when the reply has no error key. That lands in the
				// JSONException branch and reports the network error string. An empty error string
				// means success; any other text is passed to the screen as the message.
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_ERROR");
				} else {

					// On the first page the whole table is emptied and the refresh time reset
					// before saving, so a refresh replaces the feed while later pages append. For
					// example, page 1 with 20 items leaves exactly those 20 rows, and page 2 adds
					// the next batch after them.
					if (m_currentPage == 1) {
						m_resolver.delete(
								SelveriaContract.LatestCheckins.CONTENT_URI,
								null, null);
						AccountUtils
								.resetLatestCheckinRefreshTime(getApplication());
					}

					JSONArray checkinArrays = respJson.getJSONArray("checkins");
					int len = checkinArrays.length();
					// An empty array saves nothing but still broadcasts _DONE. An empty first page
					// therefore leaves the table empty, because the delete has already run.
					if (len > 0) {
						for (int index = 0; index < len; index++) {
							JSONObject jsonCheckin = checkinArrays
									.getJSONObject(index);
							CheckinUtils.saveLatestCheckin(m_resolver,
									jsonCheckin);
						}
					}

					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_DONE")
									.putExtra("com.selveria.lt.extra.page",
											m_currentPage));
				}
			} catch (HttpException e) {
				// HttpException and JSONException both report the network error string. Any other
				// exception falls to the last branch and reports the app error string instead.
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads one page of a user's check-ins into the UserCheckins table, scoped by user id. The
	 * user is the uid extra, or the logged-in account when that extra is missing.
	 */
	private void sendFetchUserCheckinRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR");
		} else {
			int userId = data.getInt("com.selveria.lt.extra.uid",
					AccountUtils.getUserId(getApplicationContext()));
			m_currentPage = data.getInt("com.selveria.lt.extra.page", 1);

			try {

				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("p", m_currentPage);
				params.add("uid", userId);

				String respString = HttpManager.openUrl(
						Constants.URL.QUERY_USER_CHECKIN, "GET", params, null);
				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR");
				} else {

					// Page 1 deletes only rows whose user_id matches, so other users' cached lists
					// in the same table survive. The refresh time is reset only when the list
					// belongs to the logged-in account.
					if (m_currentPage == 1) {
						m_resolver
								.delete(SelveriaContract.UserCheckins.CONTENT_URI,
										"user_id"
												+ "=" + userId, null);
						if(userId == AccountUtils
								.getUserId(getApplicationContext())) {
							AccountUtils
								.resetMyCheckinRefreshTime(getApplicationContext());
						}
					}

					// optJSONArray gives null when the key is absent, and that null is handed to
					// saveUserCheckins as-is.
					JSONArray checkinArrays = respJson
							.optJSONArray("checkins");
					CheckinUtils.saveUserCheckins(m_resolver, checkinArrays);

					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_DONE")
									.putExtra("com.selveria.lt.extra.page",
											m_currentPage));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads one page of check-ins made at a place. The rows go into the same UserCheckins table
	 * the user lists use, keyed by checkin_pid. A missing pid extra is sent as 0.
	 */
	private void sendFetchPlaceCheckinRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_ERROR");
		} else {
			int placeId = data.getInt("com.selveria.lt.extra.pid", 0);
			m_currentPage = data.getInt("com.selveria.lt.extra.page", 1);

			try {

				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("p", m_currentPage);
				params.add("pid", placeId);

				String respString = HttpManager.openUrl(
						Constants.URL.QUERY_PLACE_CHECKIN, "GET", params, null);
				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_ERROR");
				} else {

					// Page 1 removes only rows with this place id, so user-list rows for other
					// places stay cached alongside.
					if (m_currentPage == 1) {
						m_resolver
								.delete(SelveriaContract.UserCheckins.CONTENT_URI,
										"checkin_pid"
												+ "=" + placeId, null);
					}

					JSONArray checkinArrays = respJson
							.optJSONArray("checkins");
					CheckinUtils.saveUserCheckins(m_resolver, checkinArrays);

					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_DONE")
									.putExtra("com.selveria.lt.extra.page",
											m_currentPage));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_ERROR");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches one check-in and passes it to the screen entirely as broadcast extras; nothing is
	 * written to the provider here.
	 */
	private void sendFetchCheckinDetailRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR");
		} else {
			// A missing cid extra is sent to the server as -1.
			long checkinId = data.getLong("com.selveria.lt.extra.cid", -1);
			Log.d(TAG, "checkinId: " + checkinId);

			HttpParameters params = new HttpParameters();
			params.add("utoken", AccountUtils.getUserToken(getApplication()));
			params.add("cid", checkinId);
			try {
				String respString = HttpManager.openUrl(
						Constants.URL.QUERY_CHECKIN_DETAIL, "GET", params, null);
				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR");
				} else {
					// When the reply has no checkin object, neither _DONE nor _ERROR is broadcast,
					// so a waiting screen gets no answer.
					if (respJson.has("checkin")) {
						JSONObject jsonCheckin = respJson
								.getJSONObject("checkin");

						// Fields missing from the reply fall back to the opt defaults: 0 for ints
						// and an empty string for strings. Checkin type defaults to 2, subtype to
						// 0, route id to 0 and latitude to 0. Coordinates arrive as doubles and
						// are narrowed to float for the extras.
						Intent i = new Intent(
								"com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_DONE");
						i.putExtra("com.selveria.lt.extra.cid",
								jsonCheckin.optLong("cid"))
								.putExtra("com.selveria.lt.extra.rid",
										jsonCheckin.optInt("rid", 0))
								.putExtra("com.selveria.lt.extra.route_title",
										jsonCheckin.optString("title"))
								.putExtra("com.selveria.lt.extra.uid",
										jsonCheckin.optInt("uid"))
								.putExtra("com.selveria.lt.extra.user_nickname",
										jsonCheckin.optString("nickname"))
								.putExtra("com.selveria.lt.extra.user_avatar",
										jsonCheckin.optString("avatar"))
								.putExtra("com.selveria.lt.extra.checkin_type",
										jsonCheckin.optInt("ctype", 2))
								.putExtra("com.selveria.lt.extra.checkin_subtype",
										jsonCheckin.optInt("csubtype", 0))
								.putExtra("com.selveria.lt.extra.checkin_text",
										jsonCheckin.optString("ctext"))
								.putExtra("com.selveria.lt.extra.checkin_image",
										jsonCheckin.optString("cphoto"))
								.putExtra("com.selveria.lt.extra.add_time",
										jsonCheckin.optString("addtime"))
								.putExtra("com.selveria.lt.extra.checkin_time",
										jsonCheckin.optString("ctime"))
								.putExtra("com.selveria.lt.extra.comment_count",
										jsonCheckin.optInt("commentcount"))
								.putExtra("com.selveria.lt.extra.like_count",
										jsonCheckin.optInt("likecount"))
								.putExtra("com.selveria.lt.extra.pid",
										jsonCheckin.optInt("pid"))
								.putExtra("com.selveria.lt.extra.place_name",
										jsonCheckin.optString("pname"))
								.putExtra("com.selveria.lt.extra.county_code",
										jsonCheckin.optInt("cntycode"))
								.putExtra("com.selveria.lt.extra.county_alias",
										jsonCheckin.optString("cntyalias"))
								.putExtra("com.selveria.lt.extra.lng",
										(float) jsonCheckin.optDouble("lng"))
								.putExtra("com.selveria.lt.extra.lat",
										(float) jsonCheckin.optDouble("lat", 0))
								.putExtra("com.selveria.lt.extra.is_like",
										jsonCheckin.optInt("islike"));

						m_LocalBroadcastManager.sendBroadcast(i);
					}
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads every stored draft in add_time order, one request each. After each success it
	 * deletes the draft and broadcasts how many drafts remain. The first server error or exception
	 * ends the whole batch.
	 */
	private void batchUploadCheckin() {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_ERROR");
		} else {
			// Yields an empty array when the table is empty. The loop then runs zero times and no
			// progress broadcast is sent.
			DraftCheckinEntry[] draftCheckinEntries = getDraftCheckinEntry();
			try {
				for (DraftCheckinEntry localCheckinEntity : draftCheckinEntries) {
					HttpParameters params = new HttpParameters();
					params.add("utoken",
							AccountUtils.getUserToken(getApplication()));
					params.add("lat", localCheckinEntity.checkinLat);
					params.add("lng", localCheckinEntity.checkinLon);
					params.add("pid", localCheckinEntity.placeId);
					// pname is sent only when the draft has a non-empty name; otherwise the server
					// gets just the pid.
					if (!TextUtils.isEmpty(localCheckinEntity.placeName)) {
						params.add("pname", localCheckinEntity.placeName);
					}
					params.add("rid", localCheckinEntity.routeId);
					params.add("ctext", localCheckinEntity.checkinText);
					params.add("ctime", localCheckinEntity.checkinTime);
					params.add("ctype", localCheckinEntity.checkinType);
					params.add("csubtype", localCheckinEntity.checkinSubtype);

					String respString = "";
					// Drafts without images go as a plain POST. Drafts with images go as a
					// multipart POST whose file field is named images, carrying the cached paths.
					if(localCheckinEntity.checkinPhoto == null) {
					respString = HttpManager.openUrl(Constants.URL.CHECKIN,
							"POST", params, null);
					} else {
						respString = HttpManager.openUrl(Constants.URL.CHECKIN,
								"POST", params, "images",
								localCheckinEntity.checkinPhoto);
					}
					JSONObject respJson = new JSONObject(respString);

					// error message
					String error = respJson.getString("error");
					// A server error returns at once. This draft and all later ones stay in the
					// table, while drafts uploaded earlier in the loop have already been deleted.
					// For example, if the second of three drafts fails, the table keeps drafts two
					// and three.
					if (!TextUtils.isEmpty(error)) {
						sendErrorMessage(error,
								"com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_ERROR");
						Log.d(TAG, "error: " + error);
						return;
					} else {
						// Mirrors the returned route, check-in, place visit state and user
						// activity locally before the draft is removed, so the uploaded check-in
						// shows up in the feed and user lists.
						RouteUtils.saveUserRoute(m_resolver,
								respJson.optJSONObject("route"), true);
						JSONObject jsonCheckin = respJson
								.getJSONObject("checkin");

						CheckinUtils
								.saveLatestCheckin(m_resolver, jsonCheckin);
						CheckinUtils.saveUserCheckin(m_resolver, jsonCheckin);
						PlaceUtils.updateVisitState(m_resolver, jsonCheckin);
						AccountUtils
								.increaseCheckinCount(getApplicationContext());
						UserUtils.saveAct(m_resolver,
								respJson.optJSONObject("useract"));
						// The draft counter is lowered and the row deleted only after everything
						// above succeeded. An exception partway through leaves both untouched for
						// the next batch run.
						AccountUtils.decreaseDraftCount(getApplicationContext());
						m_resolver.delete(SelveriaContract.DraftCheckins.CONTENT_URI,
								"checkin_id" + "="
										+ localCheckinEntity.checkinId, null);
					}

					// Sent once per uploaded draft, carrying the counter value rather than a loop
					// index. With three drafts the extras read 2, 1 and 0, provided the counter
					// matches the table.
					AccountUtils
							.resetRecentCheckinTime(getApplicationContext());
					Intent i = new Intent(
							"com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_PROGRESS");
					i.putExtra("com.selveria.lt.extra.draft_checkin_left",
							AccountUtils.getDraftCount(getApplication()));
					m_LocalBroadcastManager.sendBroadcast(i);
				}

			} catch (HttpException e) {
				// An exception aborts the remaining drafts, just as a server error does.
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads all draft rows into entries ordered by add_time. The returned array is never null, and
	 * each entry's checkinPhoto is null when its row has no usable images.
	 */
	private DraftCheckinEntry[] getDraftCheckinEntry() {
		Cursor cursor = m_resolver.query(
				SelveriaContract.DraftCheckins.CONTENT_URI, DRAFT_CHECKIN_PROJECTION,
				null, null, "add_time");

		// no drafts stored: nothing to upload
		if (!cursor.moveToFirst()) {
			cursor.close();
			return new DraftCheckinEntry[0];
		}
		// The array is sized from the row count, and the do-while fills one slot per row starting
		// at the first row, which moveToFirst already reached.
		int len = cursor.getCount();
		DraftCheckinEntry[] localCheckinEntries = new DraftCheckinEntry[len];

		int index = 0;
		do {
			localCheckinEntries[index] = new DraftCheckinEntry();
			localCheckinEntries[index].routeId = cursor
					.getInt(cursor
							.getColumnIndex("route_id"));
			localCheckinEntries[index].checkinId = cursor
					.getLong(cursor
							.getColumnIndex("checkin_id"));
			localCheckinEntries[index].placeId = cursor
					.getInt(cursor
							.getColumnIndex("checkin_pid"));
			localCheckinEntries[index].placeName = cursor
					.getString(cursor
							.getColumnIndex("checkin_place_name"));
			localCheckinEntries[index].checkinType = cursor
					.getInt(cursor
							.getColumnIndex("checkin_type"));
			localCheckinEntries[index].checkinSubtype = cursor
					.getInt(cursor
							.getColumnIndex("checkin_subtype"));
			localCheckinEntries[index].checkinLat = cursor.getFloat(cursor
					.getColumnIndex("checkin_lat"));
			localCheckinEntries[index].checkinLon = cursor.getFloat(cursor
					.getColumnIndex("checkin_lng"));
			localCheckinEntries[index].checkinTime = cursor
					.getString(cursor
							.getColumnIndex("checkin_time"));
			localCheckinEntries[index].checkinText = cursor
					.getString(cursor
							.getColumnIndex("checkin_text"));

			// The photo column holds JSON that LocalImageEntry.fromJson turns back into entries. A
			// null or empty result leaves checkinPhoto null, which later selects the imageless
			// upload.
			LocalImageEntry[] imageEntries = LocalImageEntry.fromJson(cursor
					.getString(cursor
							.getColumnIndex("checkin_photo")));
			if (imageEntries != null && imageEntries.length > 0) {
				localCheckinEntries[index].checkinPhoto = new String[imageEntries.length];
				for (int i = 0; i < imageEntries.length; i++) {
					localCheckinEntries[index].checkinPhoto[i] = imageEntries[i].CachedPath;
				}
			}

			index++;
		} while (cursor.moveToNext());

		// Closed on both return paths; the early return closes it separately.
		cursor.close();

		return localCheckinEntries;
	}

	/**
	 * Posts a new check-in, or one sent again from a draft. When offline, or when the server or
	 * network fails, it stores the check-in as a draft and shows a notification. No broadcast is
	 * sent on any path; the user learns the outcome only from the notification.
	 */
	private void sendPostCheckinRequest(Bundle data) {
		String token = AccountUtils.getUserToken(getApplication());

		// A cid of -1 marks a check-in that did not come from a stored draft. After a successful
		// post only a non -1 id causes a draft row to be deleted.
		long checkinId = data.getLong("com.selveria.lt.extra.cid", -1);
		float lat = data.getFloat("com.selveria.lt.extra.lat", -1f);
		float lon = data.getFloat("com.selveria.lt.extra.lng", -1f);
		int placeId = data.getInt("com.selveria.lt.extra.pid", -1);
		String placeName = data.getString("com.selveria.lt.extra.place_name");
		int isPlaceVisited = data.getInt("com.selveria.lt.extra.is_visited", 0);
		int routeId = data.getInt("com.selveria.lt.extra.rid", 0);
		String routeTitle = data.getString("com.selveria.lt.extra.route_title");
		String checkinText = data.getString("com.selveria.lt.extra.checkin_text");
		String checkinTime = data.getString("com.selveria.lt.extra.checkin_time");
		int checkinType = data.getInt("com.selveria.lt.extra.checkin_type", 2);
		int checkinSubtype = data.getInt("com.selveria.lt.extra.checkin_subtype", 0);

		ArrayList<LocalImageEntry> images = data
				.getParcelableArrayList("com.selveria.lt.extra.upload_photo");
		// Replaced by an empty list so the toArray calls in the draft fallbacks always have a list
		// to work on.
		if (images == null) {
			images = new ArrayList<LocalImageEntry>();
		}
		String[] uploadedImages = null;
		if (images != null && images.size() > 0) {
			// processUploadImages runs before CachedPath is read, so the upload uses the paths it
			// prepared. The same processed list is what a fallback draft stores.
			ImageUtils.processUploadImages(images);
			uploadedImages = new String[images.size()];
			for (int i = 0; i < uploadedImages.length; i++) {
				uploadedImages[i] = images.get(i).CachedPath;
			}
		}

		// With no connection nothing is sent; the check-in becomes a draft with the already
		// processed images and an alert notification is shown.
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			CheckinUtils
					.saveDraft(
							m_resolver,
							getApplicationContext(),
							checkinId,
							routeId,
							routeTitle,
							checkinType,
							checkinSubtype,
							checkinText,
							images.toArray(new LocalImageEntry[images.size()]),
							checkinTime, placeId, placeName, isPlaceVisited,
							lat, lon);
			sendNotification("游记保存到草稿箱", "提示", "当前没有网络连接，游记被保存在草稿箱中",
					Constants.FLAG_ALERT);
		} else {
			HttpParameters params = new HttpParameters();
			params.add("utoken", token);
			params.add("lat", lat);
			params.add("lng", lon);
			params.add("pid", placeId);
			if (!TextUtils.isEmpty(placeName)) {
				params.add("pname", placeName);
			}
			// The visited flag and the two share flags are sent only by this handler; batch
			// uploads of drafts leave them out. Each share flag is encoded as 1 or 0.
			params.add("visited", isPlaceVisited);
			params.add("rid", routeId);
			params.add("ctext", checkinText);
			params.add("ctime", checkinTime);
			params.add("ctype", checkinType);
			params.add("csubtype", checkinSubtype);
			params.add("wb", data.getBoolean("com.selveria.lt.extra.share_weibo", false) ? 1
					: 0);
			params.add("tqq", data.getBoolean("com.selveria.lt.extra.share_tqq", false) ? 1
					: 0);

			try {
				String respString = "";
				if (uploadedImages == null) {
					respString = HttpManager.openUrl(
							Constants.URL.CHECKIN, "POST", params, null);
				} else {
					respString = HttpManager.openUrl(
							Constants.URL.CHECKIN, "POST", params,
							"images", uploadedImages);
				}

				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				// A rejection from the server keeps the user's work by saving it as a draft, and
				// the notification text shows the server's error message.
				if (!TextUtils.isEmpty(error)) {
					CheckinUtils.saveDraft(m_resolver,
							getApplicationContext(), checkinId, routeId,
							routeTitle, checkinType, checkinSubtype,
							checkinText,
							images.toArray(new LocalImageEntry[images.size()]),
							checkinTime, placeId, placeName, isPlaceVisited,
							lat, lon);
					sendNotification("游记发送失败，已保存为草稿", "提示", error,
							Constants.FLAG_ALERT);
				} else {
					// On success, the route and check-in are mirrored into the latest and user
					// lists, the place visit state is updated, and a success notification is
					// shown.
					RouteUtils.saveUserRoute(m_resolver,
							respJson.optJSONObject("route"), true);

					JSONObject jsonCheckin = respJson.getJSONObject("checkin");

					CheckinUtils.saveLatestCheckin(m_resolver, jsonCheckin);
					CheckinUtils.saveUserCheckin(m_resolver, jsonCheckin);
					PlaceUtils.updateVisitState(m_resolver, jsonCheckin);
					sendNotification("游记发送成功", "提示", "你的游记已发送成功",
							Constants.FLAG_SUCCESS);

					UserUtils.saveAct(m_resolver, respJson.optJSONObject("useract"));
					AccountUtils
							.increaseCheckinCount(getApplicationContext());

					// Only a check-in that came from a draft has a draft row and a counted draft
					// to remove.
					if (checkinId != -1) {
						m_resolver.delete(SelveriaContract.DraftCheckins.CONTENT_URI,
								"checkin_id" + "=" + checkinId,
								null);
						AccountUtils
								.decreaseDraftCount(getApplicationContext());
					}

					AccountUtils
							.resetRecentCheckinTime(getApplicationContext());
				}
			} catch (HttpException e) {
				// A network failure after going online also saves a draft, and the notification
				// shows the network error string. Exceptions other than these two are not caught
				// in this handler.
				e.printStackTrace();
				CheckinUtils
						.saveDraft(
								m_resolver,
								getApplicationContext(),
								checkinId,
								routeId,
								routeTitle,
								checkinType,
								checkinSubtype,
								checkinText,
								images.toArray(new LocalImageEntry[images
										.size()]), checkinTime, placeId,
								placeName, isPlaceVisited, lat, lon);
				sendNotification("游记发送失败，已保存为草稿箱", "提示",
						getResources().getString(R.string.network_error),
						Constants.FLAG_ALERT);
			} catch (JSONException e) {
				// An unreadable reply gets the same draft fallback, also with the network error
				// string.
				e.printStackTrace();
				CheckinUtils
						.saveDraft(
								m_resolver,
								getApplicationContext(),
								checkinId,
								routeId,
								routeTitle,
								checkinType,
								checkinSubtype,
								checkinText,
								images.toArray(new LocalImageEntry[images
										.size()]), checkinTime, placeId,
								placeName, isPlaceVisited, lat, lon);
				sendNotification("游记发送失败，已保存为草稿", "提示",
						getResources().getString(R.string.network_error),
						Constants.FLAG_ALERT);
			}
		}
	}

	/**
	 * Saves the check-in as a draft without any network call, even when online. It processes the
	 * images first so the draft stores the same prepared images a post would use, then shows an
	 * alert notification.
	 */
	private void saveCheckinToLocal(Bundle data) {
		long checkinId = data.getLong("com.selveria.lt.extra.cid", -1);
		float lat = data.getFloat("com.selveria.lt.extra.lat", -1f);
		float lon = data.getFloat("com.selveria.lt.extra.lng", -1f);
		int placeId = data.getInt("com.selveria.lt.extra.pid", -1);
		String placeName = data.getString("com.selveria.lt.extra.place_name");
		int isPlaceVisited = data.getInt("com.selveria.lt.extra.is_visited", 0);
		int routeId = data.getInt("com.selveria.lt.extra.rid", 0);
		String routeTitle = data.getString("com.selveria.lt.extra.route_title");
		String checkinText = data.getString("com.selveria.lt.extra.checkin_text");
		String checkinTime = data.getString("com.selveria.lt.extra.checkin_time");
		int checkinType = data.getInt("com.selveria.lt.extra.checkin_type", 2);
		int checkinSubtype = data.getInt("com.selveria.lt.extra.checkin_subtype", 0);

		ArrayList<LocalImageEntry> images = data
				.getParcelableArrayList("com.selveria.lt.extra.upload_photo");
		if (images == null) {
			images = new ArrayList<LocalImageEntry>();
		}
		if (images != null && images.size() > 0) {
			ImageUtils.processUploadImages(images);
		}

		CheckinUtils
				.saveDraft(
						m_resolver,
						getApplicationContext(),
						checkinId,
						routeId,
						routeTitle,
						checkinType,
						checkinSubtype,
						checkinText,
						images.toArray(new LocalImageEntry[images.size()]),
						checkinTime, placeId, placeName, isPlaceVisited, lat,
						lon);
		sendNotification("游记已保存为草稿", "提示",
				"游记已保存为草稿，如果需要发送，请在草稿箱中操作",
				Constants.FLAG_ALERT);
	}

	/**
	 * Loads one page of the account's liked check-ins into the CheckinLikes table, then broadcasts
	 * _DONE with the page number.
	 */
	private void sendFetchLikeCheckinRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_ERROR");
		} else {

			m_currentPage = data.getInt("com.selveria.lt.extra.page", 1);

			try {
				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("p", m_currentPage);
				String respString = HttpManager.openUrl(
						Constants.URL.QUERY_LIKE_CHECKIN, "GET", params, null);
				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_ERROR");
				} else {
					// Page 1 empties the entire likes table, not just one user's rows, and resets
					// the like refresh time.
					if (m_currentPage == 1) {
						m_resolver.delete(SelveriaContract.CheckinLikes.CONTENT_URI, null, null);
						AccountUtils
								.resetMyLikeRefreshTime(getApplication());
					}

					JSONArray checkinArrays = respJson
							.optJSONArray("checkins");
					CheckinUtils.saveLikeCheckins(m_resolver, checkinArrays);

					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_DONE")
									.putExtra("com.selveria.lt.extra.page",
											m_currentPage));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Changes a check-in's time on the server. It then stores the updated check-in, and the
	 * updated route when one is returned.
	 */
	private void sendEditCheckinTimeRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_EDIT_CHECKINTIME_ERROR");
		} else {
			long checkinId = data.getLong("com.selveria.lt.extra.cid", -1);
			String checkinTime = data.getString("com.selveria.lt.extra.checkin_time");
			try {
				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("cid", checkinId);
				params.add("ctime", checkinTime);
				// The fixed action value time tells the edit endpoint which field is being
				// changed.
				params.add("action", "time");

				String respString = HttpManager.openUrl(
						Constants.URL.EDIT_CHECKIN, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_EDIT_CHECKINTIME_ERROR");
					Log.d(TAG, error);
				} else {

					// The route is optional in the reply. It is saved with false where the upload
					// paths pass true.
					JSONObject jsonRoute = respJson.optJSONObject("route");
					if (jsonRoute != null) {
						RouteUtils.saveUserRoute(m_resolver, jsonRoute, false);
					}
					// A reply without a checkin object throws here, and the screen gets the
					// network error string even though the edit may have been applied.
					JSONObject jsonCheckin = respJson.getJSONObject("checkin");
					CheckinUtils.updateCheckin(m_resolver, jsonCheckin);
					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_EDIT_CHECKINTIME_DONE"));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_EDIT_CHECKINTIME_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_EDIT_CHECKINTIME_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_EDIT_CHECKINTIME_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes a check-in on the server and then locally. It lowers the account's check-in count
	 * and broadcasts _DONE.
	 */
	private void sendDeleteCheckinRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_DELETE_CHECKIN_ERROR");
		} else {
			long checkinId = data.getLong("com.selveria.lt.extra.cid", -1);
			try {
				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("cid", checkinId);

				String respString = HttpManager.openUrl(
						Constants.URL.DELETE_CHECKIN, "POST", params, null);

				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_DELETE_CHECKIN_ERROR");
					Log.d(TAG, error);
				} else {

					JSONObject jsonRoute = respJson.optJSONObject("route");
					if (jsonRoute != null) {
						RouteUtils.saveUserRoute(m_resolver, jsonRoute, false);
					}

					// Local rows are removed only after the server confirms, so a failed request
					// leaves the cached check-in in place.
					CheckinUtils.deleteCheckin(m_resolver, checkinId);
					AccountUtils.decreaseCheckinCount(getApplicationContext());

					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_DELETE_CHECKIN_DONE"));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DELETE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DELETE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_DELETE_CHECKIN_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves a check-in to another route. It saves the routes array from the reply and updates the
	 * stored check-in.
	 */
	private void sendMoveCheckinRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_MOVE_CHECKIN_ERROR");
		} else {
			long checkinId = data.getLong("com.selveria.lt.extra.cid", -1);
			int routeId = data.getInt("com.selveria.lt.extra.rid", 0);
			try {
				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("cid", checkinId);
				params.add("rid", routeId);

				String respString = HttpManager
						.openUrl(Constants.URL.MOVE_CHECKIN, "POST", params,
								null);
				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_MOVE_CHECKIN_ERROR");
					Log.d(TAG, error);
				} else {
					RouteUtils.saveUserRoutes(m_resolver,
							respJson.optJSONArray("routes"));
					// optJSONObject gives null when the reply lacks a checkin object, and that
					// null is passed straight to updateCheckin.
					CheckinUtils.updateCheckin(m_resolver,
							respJson.optJSONObject("checkin"));

					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_MOVE_CHECKIN_DONE"));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_MOVE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_MOVE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_MOVE_CHECKIN_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts a comment, or a reply to a comment, on a check-in. It stores the returned comment and
	 * updates the cached comment count.
	 */
	private void sendPostCommentRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_POST_COMMENT_ERROR");
		} else {
			long checkinId = data.getLong("com.selveria.lt.extra.cid", -1);
			long checkinCommentId = data.getLong("com.selveria.lt.extra.ccid", -1);
			String comment = data.getString("com.selveria.lt.extra.content");
			try {
				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("cid", checkinId);
				params.add("comment", comment);

				// re_ccid is sent only when a ccid extra was given. Without it, the comment is
				// posted as a top-level comment on the check-in.
				if (checkinCommentId != -1) {
					params.add("re_ccid", checkinCommentId);
				}

				String respString = HttpManager.openUrl(
						Constants.URL.ADD_CHECKIN_COMMENT, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);

				// error message
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					Log.d(TAG, "error: " + error);
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_POST_COMMENT_ERROR");
				} else {
					JSONObject commentJson = respJson
							.getJSONObject("comment");

					CheckinUtils.saveCheckinComment(m_resolver, commentJson);

					// The count comes from the server's total and overwrites the local value, not
					// one added to it. For example, if the reply says 7, the cached count becomes
					// 7 whatever it was before.
					int commentCount = respJson.getInt("commentcount");
					CheckinUtils.updateCheckinCommentCount(m_resolver,
							checkinId, commentCount);
					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_POST_COMMENT_DONE"));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_POST_COMMENT_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_POST_COMMENT_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_POST_COMMENT_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a report text about a check-in. The extras are read from the Intent directly, and only
	 * _DONE or _ERROR is broadcast; nothing is stored.
	 */
	private void sendReportRequest(Intent intent) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_REPORT_ERROR");
		} else {
			long checkinId = intent.getLongExtra("com.selveria.lt.extra.cid", -1L);
			String reportContent = intent
					.getStringExtra("com.selveria.lt.extra.report_content");
			try {
				HttpParameters params = new HttpParameters();
				params.add("cid", checkinId);
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("report", reportContent);

				String respString = HttpManager.openUrl(
						Constants.URL.REPORT, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);

				String error = respJson.getString("error");

				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_REPORT_ERROR");
				} else {
					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_REPORT_DONE"));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_REPORT_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_REPORT_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_REPORT_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads one page of comments for one check-in into the CheckinComments table, then broadcasts
	 * _DONE with the page number.
	 */
	private void sendFetchCheckinCommentRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_ERROR");
		} else {
			m_currentPage = data.getInt("com.selveria.lt.extra.page", 1);
			long cid = data.getLong("com.selveria.lt.extra.cid", -1);

			HttpParameters params = new HttpParameters();

			params.add("cid", cid);
			params.add("p", m_currentPage);
			params.add("utoken", AccountUtils.getUserToken(getApplication()));

			try {
				String respString = HttpManager.openUrl(
						Constants.URL.QUERY_CHECKIN_COMMENT, "GET", params,
						null);

				JSONObject respJson = new JSONObject(respString);

				String error = respJson.getString("error");

				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_ERROR");
				} else {
					// Page 1 deletes only this check-in's comments, so cached comments of other
					// check-ins are kept.
					if (m_currentPage == 1) {
						m_resolver
								.delete(SelveriaContract.CheckinComments.CONTENT_URI,
										"checkin_id"
												+ "=" + cid, null);
					}

					// getJSONArray throws when the comments key is missing, which reports the
					// network error string instead of an empty page.
					CheckinUtils.saveCheckinComments(m_resolver,
							respJson.getJSONArray("comments"));
					Intent i = new Intent(
							"com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_DONE");
					i.putExtra("com.selveria.lt.extra.page", m_currentPage);
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_ERROR");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Likes a check-in silently: no broadcast is sent on success, failure or skip. It does nothing
	 * when the check-in is already liked in the local table or the device is offline, so a
	 * repeated like intent sends no second request.
	 */
	private void sendAddCheckinLikeRequest(Bundle data) {
		long cid = data.getLong("com.selveria.lt.extra.cid", -1);

		if (!CheckinUtils.hasLiked(m_resolver, cid)
				&& Utils.NetworkUtils.isOnline(getApplication())) {
			try {
				HttpParameters params = new HttpParameters();
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));
				params.add("cid", cid);
				String respString = HttpManager.openUrl(
						Constants.URL.ADD_CHECKIN_LIKE, "POST", params, null);

				JSONObject respJson = new JSONObject(respString);
				String error = respJson.getString("error");
				// Only a reply with an empty error string stores the liked check-in; a rejection
				// is ignored.
				if (TextUtils.isEmpty(error)) {
					CheckinUtils.saveLikeCheckin(m_resolver,
							respJson.getJSONObject("checkin"));
				}
			} catch (Exception e) {
				// Every exception, including network and JSON errors, is only logged here.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlikes a check-in on the server, then removes the like locally and broadcasts _DONE.
	 */
	private void sendDeleteLikeCheckinRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error),
					"com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_ERROR");
		} else {
			long checkinId = data.getLong("com.selveria.lt.extra.cid", -1);
			try {
				HttpParameters params = new HttpParameters();
				params.add("cid", checkinId);
				params.add("utoken",
						AccountUtils.getUserToken(getApplication()));

				String respString = HttpManager.openUrl(
						Constants.URL.DELETE_CHECKIN_LIKE, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);

				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error,
							"com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_ERROR");
				} else {
					// The like row goes only after the server confirms, so a failed request leaves
					// the check-in shown as liked.
					CheckinUtils.deleteLike(getContentResolver(), checkinId);

					m_LocalBroadcastManager
							.sendBroadcast(new Intent(
									"com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_DONE"));
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error),
						"com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error),
						"com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_ERROR");
				e.printStackTrace();
			}
		}
	}

	// flagSuccess: 1 = success icon, 2 = alert icon
	private void sendNotification(String ticker, String title, String content,
			int flagSuccess) {
		// Shows or replaces the single check-in notification; tapping it opens the draft screen.
		// The large icon is the launcher image in every case, and only the small icon depends on
		// the flag.
		Context ctx = getApplicationContext();
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 1 and creates a
		// new one, so each notification carries a new intent.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 1,
				new Intent(ctx, DraftActivity.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int smallIcon;
		Bitmap LargeIcon;
		Resources res = ctx.getResources();
		// Any flag other than the two constants falls to the default branch and gets the success
		// icon.
		switch (flagSuccess) {
		case Constants.FLAG_SUCCESS:
			smallIcon = R.drawable.notification_success;
			LargeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
			break;

		case Constants.FLAG_ALERT:
			smallIcon = R.drawable.notification_alert;
			LargeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
			break;

		default:
			smallIcon = R.drawable.notification_success;
			LargeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

		builder.setContentIntent(contentIntent).setSmallIcon(smallIcon)
				.setLargeIcon(LargeIcon).setTicker(ticker)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(title).setContentText(content);

		Notification n = builder.build();

		// Every call uses the same notification id, so a newer message replaces the one still
		// showing instead of stacking beside it.
		nm.notify(Constants.ID_CHECKIN_NOTIFICATION, n);
	}

	/**
	 * Broadcasts the given action with the text under the message extra. The service never shows
	 * these errors itself; receivers that listen for the action display them.
	 */
	private void sendErrorMessage(String message, String ActionName) {
		Intent i = new Intent(ActionName);
		i.putExtra("com.selveria.lt.extra.message", message);
		m_LocalBroadcastManager.sendBroadcast(i);
	}
}
