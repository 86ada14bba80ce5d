/*
 * Runs route-related server requests in the background, one per incoming intent: it fetches a
 * route's detail, fetches a user's routes or the favourite list page by page, adds and removes
 * favourites, and creates, renames and deletes routes. onHandleIntent picks a handler by the
 * intent action. Each handler first checks connectivity, then sends the user token and its own
 * parameters over HTTP and parses a JSON reply in which a non-empty "error" field means failure.
 * On success the handler writes the result into content provider tables and account state, then
 * sends a local broadcast whose action ends in _DONE. Every failure goes through sendErrorMessage
 * with the matching _ERROR action. The resolver and broadcast manager are set once in onCreate and
 * shared by all handlers, while the page and user fields are overwritten by each list request.
 */
package com.selveria.lt.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.util.CheckinUtils;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.HttpException;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;
import com.selveria.lt.util.RouteUtils;
import com.selveria.lt.util.UserUtils;
import com.selveria.lt.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a single worker thread, one intent at a time, so the
 * handlers can block on network and provider calls without holding up the UI thread and never run
 * at the same time.
 */
public class RouteService extends IntentService {

	private static final String TAG = "RouteService";
	/**
	 * Broadcasts stay inside this app's process; receivers tell results apart by the _DONE and
	 * _ERROR action strings used below.
	 */
	private LocalBroadcastManager m_LocalBroadcastManager;

	/**
	 * Holds the owner of the route list being fetched. sendFetchUserRouteRequest sets it and reads
	 * it again later in the same call to decide which cached rows to drop.
	 */
	private int m_userId;
	/**
	 * Holds the page number of the current list request, defaulting to 1. Page 1 replaces the
	 * cached list and later pages append to it. Both list handlers assign it before reading it, so
	 * a value left over from an earlier intent is never used.
	 */
	private int m_currentPage;

	private ContentResolver m_resolver;

	/**
	 * IntentService takes the worker thread name through its constructor, and the platform creates
	 * the service with this no-argument form.
	 */
	public RouteService() {
		super("RouteService");
	}

	
	@Override
    public void onCreate() {
        super.onCreate();
        // Both fields are set before any intent is handled, so every handler and sendErrorMessage
        // can use them directly.
        m_LocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        m_resolver = getContentResolver();
    }


	@Override
	protected void onHandleIntent(Intent intent) {
		// Dispatch is by exact action string. An action not listed here falls through, and nothing
		// at all is broadcast for it.
		String action = intent.getAction();
		if (action.equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL")) {
			// Only this handler receives the whole intent; the others read from the extras bundle.
			sendFetchRouteDetailRequest(intent);
		} else if (action.equals("com.selveria.lt.action.ACTION_DOWN_USER_ROUTE")) {
			sendFetchUserRouteRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE")) {
			sendFetchFavRouteRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_ADD_FAV_ROUTE")) {
			Log.d("RouteService", "准备收藏");
			sendAddFavRouteRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE")) {
			sendDeleteFavRouteRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_NEW_ROUTE")) {
			sendNewRouteRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_RENAME_ROUTE")) {
			sendRenameRouteRequest(intent.getExtras());
		} else if (action.equals("com.selveria.lt.action.ACTION_DELETE_ROUTE")) {
			sendDeleteRouteRequest(intent.getExtras());
		}
	}

	// 下载路线内容
	private void sendFetchRouteDetailRequest (Intent intent) {
		// When offline, the handler broadcasts the _ERROR action at once, with no request and no
		// cache change; every handler opens with the same check.
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");
		} else {
			// A missing rid extra yields -1, and the same value goes to the server and into the
			// delete filter below.
			int routeId = intent.getIntExtra("com.selveria.lt.extra.rid", -1);
			
			HttpParameters params = new HttpParameters();
			params.add("utoken", AccountUtils.getUserToken(getApplication()));
			params.add("rid", intent.getIntExtra("com.selveria.lt.extra.rid", -1));
			
			try {
				String respString = HttpManager.openUrl(Constants.URL.QUERY_ROUTE_DETAIL, "GET", params, null);
				JSONObject respJson = new JSONObject(respString);
				// getString throws JSONException when the reply has no error key, which leads to
				// the network_error branch. An empty string means success.
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");
				} else {
					JSONObject jsonRoute = respJson.getJSONObject("route");
					JSONArray checkinArray = respJson.optJSONArray("checkins");
										
					// Cached checkins for this route are removed before the fresh ones are saved,
					// so checkins gone from the server do not linger. For example, rid 7 builds
					// the filter route_id=7. The filter uses the id from the intent, not the one
					// in the reply.
					m_resolver.delete(SelveriaContract.UserCheckins.CONTENT_URI, "route_id=" + routeId, null);
					CheckinUtils.saveUserCheckins(m_resolver, checkinArray);
					
					// The route header fields are not stored anywhere; they travel only as
					// broadcast extras. A missing key in the route object throws JSONException,
					// which becomes a network_error broadcast after the checkins have already been
					// replaced.
					Intent i = new Intent("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE");
					i.putExtra("com.selveria.lt.extra.rid", jsonRoute.getInt("rid"));
					i.putExtra("com.selveria.lt.extra.route_title", jsonRoute.getString("title"));
					i.putExtra("com.selveria.lt.extra.uid", jsonRoute.getInt("uid"));
					i.putExtra("com.selveria.lt.extra.user_nickname", jsonRoute.getString("nickname"));
					i.putExtra("com.selveria.lt.extra.user_avatar", jsonRoute.getString("avatar"));
					i.putExtra("com.selveria.lt.extra.route_start_date", jsonRoute.getString("startdate"));
					i.putExtra("com.selveria.lt.extra.route_last_date", jsonRoute.getString("lastdate"));
					i.putExtra("com.selveria.lt.extra.route_publish", jsonRoute.getString("publish"));
					i.putExtra("com.selveria.lt.extra.route_day_count", jsonRoute.getInt("daycount"));
					i.putExtra("com.selveria.lt.extra.checkin_count", jsonRoute.getInt("checkincount"));
					i.putExtra("com.selveria.lt.extra.fav_route_count", jsonRoute.getInt("favcount"));
					i.putExtra("com.selveria.lt.extra.route_counties", jsonRoute.getString("counties"));
					i.putExtra("com.selveria.lt.extra.is_fav", jsonRoute.getInt("isfav"));
					
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error), 
						"com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");
				e.printStackTrace();
			}
		}
	}
	
	
	private void sendFetchUserRouteRequest (Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR");
		} else {
			// Defaults to the signed-in user when no uid extra is given, so a caller can leave it
			// out to fetch its own routes.
			m_userId = data.getInt("com.selveria.lt.extra.uid", 
					AccountUtils.getUserId(getApplicationContext()));
			m_currentPage = data.getInt("com.selveria.lt.extra.page", 1);
			
			try {				
				HttpParameters params = new HttpParameters();
				params.add("utoken", AccountUtils.getUserToken(getApplication()));
				params.add("p", m_currentPage);
				params.add("uid", m_userId);
				
				String respString = HttpManager.openUrl(Constants.URL.QUERY_USER_ROUTE, "GET", params, null);
				JSONObject respJson = new JSONObject(respString);
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR");
				} else {
					// Comparing with the signed-in account decides whether account-level route
					// state must be reset along with the cache.
					boolean isMyRoutes = m_userId == AccountUtils.getUserId(getApplication());
					// Only page 1 clears this user's cached routes. For uid 42, page 1 deletes the
					// rows matching user_id=42 and then inserts the reply, while page 2 only
					// inserts, so pages build up in the order they are fetched.
					if (m_currentPage == 1) {
						m_resolver.delete(SelveriaContract.UserRoutes.CONTENT_URI, "user_id=" + m_userId, null);
						if (isMyRoutes) {
							// The current route and the refresh time are reset only for the user's
							// own list, because another user's routes do not touch them.
							AccountUtils.clearCurrentRoute(getApplication());
							AccountUtils.resetMyRouteRefreshTime(getApplication());
						}
					}
					JSONArray jsonRoutes = respJson.optJSONArray("routes");
					RouteUtils.saveUserRoutes(m_resolver, jsonRoutes);
					Intent i = new Intent("com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_DONE");
					// The page number is sent back so the receiver can tell a fresh first page
					// from an appended one.
					i.putExtra("com.selveria.lt.extra.page", m_currentPage);
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error), 
						"com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR");
				e.printStackTrace();
			}
		}
	}
	
	
	private void sendFetchFavRouteRequest (Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_ERROR");
		} else {
			// The favourite list always belongs to the signed-in user, so no uid is sent.
			m_currentPage = data.getInt("com.selveria.lt.extra.page", 1);
			
			try {				
				HttpParameters params = new HttpParameters();
				params.add("utoken", AccountUtils.getUserToken(getApplication()));
				params.add("p", m_currentPage);
				
				String respString = HttpManager.openUrl(Constants.URL.QUERY_FAV, "GET", params, null);
				JSONObject respJson = new JSONObject(respString);
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_ERROR");
					Log.d(TAG, error);
				} else {
					if (m_currentPage == 1) {
						// A null selection deletes every cached favourite, not just one user's
						// rows, before page 1 is written.
						m_resolver.delete(SelveriaContract.FavRoutes.CONTENT_URI, null, null);
						AccountUtils.resetMyFavRefreshTime(getApplication());
					}
					JSONArray jsonRoutes = respJson.optJSONArray("routes");
					RouteUtils.saveFavRoutes(m_resolver, jsonRoutes);
					
					Intent i = new Intent("com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_DONE");
					i.putExtra("com.selveria.lt.extra.page", m_currentPage);
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error), 
						"com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_ERROR");
				e.printStackTrace();
			}
		}
	}

	
	private void sendAddFavRouteRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_ERROR");
		} else {
			int routeId = data.getInt("com.selveria.lt.extra.rid", -1);
			try {				
				HttpParameters params = new HttpParameters();
				params.add("utoken", AccountUtils.getUserToken(getApplication()));
				params.add("rid", routeId);
				
				// Adding and removing favourites use POST, while the fetch handlers use GET.
				String respString = HttpManager.openUrl(Constants.URL.ADD_FAV_ROUTE, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_ERROR");
					Log.d(TAG, error);
				} else {
					JSONObject jsonRoute = respJson.getJSONObject("route");
					// The route object the server returns is what gets cached, so the stored
					// favourite reflects server data rather than anything the caller supplied.
					RouteUtils.saveFavRoute(m_resolver, jsonRoute);
					Intent i = new Intent("com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_DONE");
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error), 
						"com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_ERROR");
				e.printStackTrace();
			}
		}
	}
	
	
	private void sendDeleteFavRouteRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_ERROR");
		} else {
			// A missing rid defaults to 0 here, unlike -1 in the detail and add-favourite
			// handlers.
			int routeId = data.getInt("com.selveria.lt.extra.rid", 0);
			try {				
				HttpParameters params = new HttpParameters();
				params.add("utoken", AccountUtils.getUserToken(getApplication()));
				params.add("rid", routeId);
				
				String respString = HttpManager.openUrl(Constants.URL.DELETE_FAV_ROUTE, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_ERROR");
				} else {
					// The row removed locally is chosen by the rid in the reply, not by the rid
					// that was sent.
					RouteUtils.deleteFavRoute(m_resolver, respJson.getInt("rid"));
					Intent i = new Intent("com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_DONE");
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error), 
						"com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_ERROR");
				e.printStackTrace();
			}
		}
	}
	
	
	private void sendNewRouteRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_NEW_ROUTE_ERROR");
		} else {
			HttpParameters params = new HttpParameters();
			params.add("utoken", AccountUtils.getUserToken(getApplication()));
			// getString returns null when the title extra is absent, and that value is passed to
			// the parameters as it is.
			params.add("title", data.getString("com.selveria.lt.extra.route_title"));
			
			try {				
				String respString = HttpManager.openUrl(Constants.URL.CREATE_ROUTE, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_NEW_ROUTE_ERROR");
				} else {
					// optJSONObject returns null when the reply has no route object. In that case
					// the catch-all app_error branch is reached at the latest when getInt is
					// called on it below.
					JSONObject jsonRoute = respJson.optJSONObject("route");
					RouteUtils.saveUserRoute(m_resolver, jsonRoute, true);
					UserUtils.saveAct(m_resolver, respJson.optJSONObject("useract"));
					
					// The new route becomes the current route right away, and the stored route
					// count rises by one, keeping the local counter in step without another fetch.
					AccountUtils.setCurrentRoute(getApplication(), jsonRoute.getInt("rid"), 
							jsonRoute.getString("title"));
					AccountUtils.increaseRouteCount(getApplicationContext());
					Intent i = new Intent("com.selveria.lt.action.ACTION_NEW_ROUTE_DONE");
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_NEW_ROUTE_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_NEW_ROUTE_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error), 
						"com.selveria.lt.action.ACTION_NEW_ROUTE_ERROR");
				e.printStackTrace();
			}
		}
	}
	
	
	private void sendRenameRouteRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_RENAME_ROUTE_ERROR");
		} else {
			// getInt without a default returns 0 when the extra is missing.
			int routeId = data.getInt("com.selveria.lt.extra.rid");
			String title = data.getString("com.selveria.lt.extra.route_title");
			HttpParameters params = new HttpParameters();
			params.add("utoken", AccountUtils.getUserToken(getApplication()));
			params.add("rid", routeId);
			params.add("title", title);
			try {				
				String respString = HttpManager.openUrl(Constants.URL.RENAME_ROUTE, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_RENAME_ROUTE_ERROR");
					Log.d(TAG, error);
				} else {
					JSONObject jsonRoute = respJson.getJSONObject("route");
					RouteUtils.saveUserRoute(m_resolver, jsonRoute, false);
					// The saved current-route title is refreshed only when the renamed route is
					// the current one, using the title the server returned rather than the
					// requested one.
					if (routeId == AccountUtils.getCurrentRouteId(getApplicationContext())) {
						AccountUtils.setCurrentRoute(getApplicationContext(), routeId, jsonRoute.getString("title"));
					}
					
					// Checkin rows keep their own copy of the route title, so all three cached
					// checkin tables are updated for this route id. Without this, cached checkins
					// would keep showing the old title.
					ContentValues contentValues = new ContentValues();
				    contentValues.put("route_title", jsonRoute.getString("title"));

				    m_resolver.update(SelveriaContract.UserCheckins.CONTENT_URI, contentValues, 
				    		"route_id=" + routeId, null);
				    m_resolver.update(SelveriaContract.LatestCheckins.CONTENT_URI, contentValues, 
				    		"route_id=" + routeId, null);
				    m_resolver.update(SelveriaContract.CheckinLikes.CONTENT_URI, contentValues, 
				    		"route_id=" + routeId, null);
				    
					Intent i = new Intent("com.selveria.lt.action.ACTION_RENAME_ROUTE_DONE");
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_RENAME_ROUTE_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_RENAME_ROUTE_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error), 
						"com.selveria.lt.action.ACTION_RENAME_ROUTE_ERROR");
				e.printStackTrace();
			}
		}
	}
	
	
	private void sendDeleteRouteRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DELETE_ROUTE_ERROR");
		} else {
			int routeId = data.getInt("com.selveria.lt.extra.rid", 0);
			HttpParameters params = new HttpParameters();
			params.add("utoken", AccountUtils.getUserToken(getApplication()));
			params.add("rid", routeId);
			
			try {				
				String respString = HttpManager.openUrl(Constants.URL.DELETE_ROUTE, "POST", params, null);
				JSONObject respJson = new JSONObject(respString);
				String error = respJson.getString("error");
				if (!TextUtils.isEmpty(error)) {
					sendErrorMessage(error, "com.selveria.lt.action.ACTION_DELETE_ROUTE_ERROR");
					Log.d(TAG, error);
				} else {
					// Only the route row is deleted here; its checkins are kept and detached
					// below.
					m_resolver.delete(SelveriaContract.UserRoutes.CONTENT_URI, "route_id=" + routeId, null);
					
					// 更新所有相关打卡的 route id 与 route title
					ContentValues contentValues = new ContentValues();
					// Matching checkins in all three tables get route_id 0 and an empty title, so
					// none of them still carries the deleted route's id.
					contentValues.put("route_id", 0);
					contentValues.put("route_title", "");

				    m_resolver.update(SelveriaContract.UserCheckins.CONTENT_URI, contentValues, 
				    		"route_id=" + routeId, null);
				    m_resolver.update(SelveriaContract.LatestCheckins.CONTENT_URI, contentValues, 
				    		"route_id=" + routeId, null);
				    m_resolver.update(SelveriaContract.CheckinLikes.CONTENT_URI, contentValues, 
				    		"route_id=" + routeId, null);
					
					// The current route is cleared only if it is the one just deleted. The local
					// route count then drops by one whichever route was removed.
					if (routeId == AccountUtils.getCurrentRouteId(getApplication())) {
						AccountUtils.clearCurrentRoute(getApplicationContext());
					}
					
					AccountUtils.decreaseRouteCount(getApplicationContext());
					
					Intent i = new Intent("com.selveria.lt.action.ACTION_DELETE_ROUTE_DONE");
					m_LocalBroadcastManager.sendBroadcast(i);
				}
			} catch (HttpException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DELETE_ROUTE_ERROR");
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorMessage(getResources().getString(R.string.network_error), 
						"com.selveria.lt.action.ACTION_DELETE_ROUTE_ERROR");
				e.printStackTrace();
			} catch (Exception e) {
				sendErrorMessage(getResources().getString(R.string.app_error), 
						"com.selveria.lt.action.ACTION_DELETE_ROUTE_ERROR");
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Every handler reports failure through this method. The action name decides which listener
	 * hears it, and the message extra carries either the server's error text or a localized string
	 * resource.
	 */
	private void sendErrorMessage(String message, String ActionName) {
		Intent i = new Intent(ActionName);
		i.putExtra("com.selveria.lt.extra.message", message);
		m_LocalBroadcastManager.sendBroadcast(i);
	}
	
	
}
