/*
 * Runs account, profile and social-link network requests on a background worker and reports each
 * outcome back inside the app. onHandleIntent maps an intent action to one handler, which checks
 * connectivity, calls the app server through HttpManager or the Weibo and Tencent Weibo APIs,
 * stores results through the token keepers, AccountUtils and the content resolver, and then sends
 * a local broadcast. Server replies are JSON objects whose "error" string is empty on success; a
 * non-empty value is relayed unchanged as the error message. The version check differs from the
 * other handlers: it broadcasts only when a newer version exists. onCreate must run before any
 * intent is handled, because every handler uses the broadcast manager and most use the resolver it
 * sets up.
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
import com.selveria.lt.account.SelveriaToken;
import com.selveria.lt.account.SelveriaTokenKeeper;
import com.selveria.lt.account.TQQToken;
import com.selveria.lt.account.TQQTokenKeeper;
import com.selveria.lt.account.WeiboToken;
import com.selveria.lt.account.WeiboTokenKeeper;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.HttpException;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.UserUtils;
import com.selveria.lt.util.Utils;
import com.tencent.weibo.api.UserAPI;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, onHandleIntent runs on a single worker thread and handles intents one at a
 * time in arrival order, so the handlers and the fields below never run concurrently with each
 * other.
 */
public class UserService extends IntentService {
	/**
	 * Both set once in onCreate and used by the handlers: the broadcast manager carries results
	 * and errors to receivers in this process, and the resolver writes cached users, acts and
	 * messages.
	 */
	private LocalBroadcastManager m_LocalBroadcastManager;
	private static final String TAG = "UserService";
	private ContentResolver m_resolver;

	/**
	 * Per-request scratch values. m_userId is set by the profile upload and the other-user profile
	 * fetch, and m_currentPage by the two paged fetches. Each is written at the start of the call
	 * that uses it, so a value left over from an earlier intent is never read.
	 */
	private int m_userId;
	private Boolean m_isMyself = false;
	private int m_currentPage;

	/**
	 * IntentService requires a name for its worker thread, and the string passed here supplies it.
	 */
	public UserService() {
		super("UserService");
	}

	/**
	 * Called once before the first intent reaches onHandleIntent, so both fields are ready before
	 * any handler touches them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
		
		m_resolver = getContentResolver();
	}

	/**
	 * Dispatches on the exact action string. A null or empty action, or one that matches no
	 * branch, is dropped without any broadcast. Most branches pass the whole intent. The
	 * user-message, user-profile and my-act fetches receive only its extras bundle, and the
	 * my-profile fetch takes no input at all.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();

		if (!TextUtils.isEmpty(action)) {
			if (action
					.equals("com.selveria.lt.action.ACTION_LOGIN")) {			  
				  sendLoginRequest(intent);
			  } else if (action.equals("com.selveria.lt.action.ACTION_SIGNUP")) {
				  sendSignupRequest(intent);
			  } else if (action
					.equals("com.selveria.lt.action.ACTION_WEIBO_RECONNECT")) { 
				  sendRefreshWeiboTokenRequest(intent);
			  } else if (action
					.equals("com.selveria.lt.action.ACTION_WEIBO_PROFILE")) { 
				  sendFetchWeiboProfileRequest(intent);
			  } else if (action
					.equals("com.selveria.lt.action.ACTION_DOWN_MY_PROFILE")) { 
				  sendFetchMyProfileRequest();
			  } else if (action
					.equals("com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE")) { 
				  sendFetchUserMessageRequest(intent.getExtras());
			  } else if (action
					.equals("com.selveria.lt.action.ACTION_DOWN_USER_PROFILE")) { 
				  sendFetchUserProfileRequest(intent.getExtras());
			  } else if (action
				.equals("com.selveria.lt.action.ACTION_UP_PROFILE")) { 
				   sendUploadProfileRequest(intent);
			  } else if (action
				.equals("com.selveria.lt.action.ACTION_FEEDBACK")) { 
				   sendFeedbackRequest(intent);
			  } else if (action
				.equals("com.selveria.lt.action.ACTION_VERSION")) { 
				   sendVersionCheckRequest(intent);
			  } else if (action
				.equals("com.selveria.lt.action.ACTION_TQQ_CONNECT")) { 
					sendConnectTQQTokenRequest(intent);
			  } else if (action
				.equals("com.selveria.lt.action.ACTION_TQQ_RECONNECT")) { 
				  sendRenewTQQTokenRequest(intent);
			  } else if (action
				.equals("com.selveria.lt.action.ACTION_TQQ_DISCONNECT")) { 
				  sendDisconnectTQQTokenRequest(intent);
			  } else if (action
				.equals("com.selveria.lt.action.ACTION_DOWN_MY_ACT")) { 
				  sendFetchMyActRequest(intent.getExtras());
			  }
			
		}
		
		
	}
	
	private void sendLoginRequest(Intent intent) {
		// Connectivity is checked before any extra is read or any request is built; when offline,
		// only the network error string is sent, on the login error action.
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_LOGIN_ERROR");
			return;
		}
		
		// account mode: 1 = email account, 2 = Weibo account
		int mode = intent.getIntExtra("com.selveria.lt.extra.account_mode", -1);
		// Any mode value other than the two account constants, including the -1 default used when
		// the extra is absent, is reported as an app error on the login error action.
		switch (mode) {
        case Constants.ACCOUNT_MODE_SELVERIA:
        	String email = intent.getStringExtra("com.selveria.lt.extra.email");
        	String password = intent.getStringExtra("com.selveria.lt.extra.password");
        	loginByEmail(email, password);
        	break;
        case Constants.ACCOUNT_MODE_WEIBO:
        	// This flag is read under a bare key, unlike the prefixed keys used elsewhere, so
        	// callers must use exactly this name. When it is absent, no Weibo name lookup happens.
        	Boolean fetchWeiboUsername = intent.getBooleanExtra("fetch_weibo_username", false);
        	loginByWeiboToken(fetchWeiboUsername);
        	break;
        default:
        	sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_LOGIN_ERROR");
        } 
	}
	
	/**
	 * Posts mode 1 with the email and password to the login URL and passes the JSON text to
	 * handleLoginResponse. Parse failures thrown from that call are reported here with the app
	 * error string, while HttpException maps to the network error string.
	 */
	private void loginByEmail(String email, String password) {
		try {
	    HttpParameters params = new HttpParameters();
  		params.add("mode", 1);
  		params.add("email", email);
  		params.add("password", password);
			
	    String respString = HttpManager.openUrl(
	  					  			Constants.URL.LOGIN, 
	  					  			"POST", 
	  					  			params,
	  					  			null);
	    handleLoginResponse(respString);
	    
		} catch (HttpException e) {
 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_LOGIN_ERROR");
 		  e.printStackTrace();
 	  } catch (JSONException e) {
 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_LOGIN_ERROR");
 		  e.printStackTrace();
 	  } catch (Exception e) {
 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_LOGIN_ERROR");
 		  e.printStackTrace();
 	  }
	}
	
	/**
	 * Reads the stored Weibo token and, when asked, first refreshes the stored Weibo display name.
	 * That lookup throws on any failure, which skips the login POST and lands in the catch blocks.
	 * In this method a JSONException, including one from the name lookup, is reported as a network
	 * error.
	 */
	private void loginByWeiboToken(Boolean needFetchWeiboUserName) {
        WeiboToken weiboToken = null;
        
  	  try {
  		weiboToken = WeiboTokenKeeper.readToken(this.getApplication()); 
  		if (needFetchWeiboUserName) {
  			this.fetchAndKeepWeiboUserName(weiboToken);
  		}
  		
  		HttpParameters params = new HttpParameters();
  		params.add("mode", 2);
  		params.add("weibo_uid", weiboToken.getUserId());
  		params.add("weibo_token", weiboToken.getToken());
  		// With no arguments, SimpleDateFormat renders the deadline in the device's default time
  		// zone and locale. The pattern gives year-month-day, then 24-hour time with seconds.
  		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  		params.add("weibo_token_deadline", formatter.format(weiboToken.getDeadline()));
  			
  		String respString = HttpManager.openUrl(
  					  			Constants.URL.LOGIN, 
  					  			"POST", 
  					  			params,
  					  			null);
		  handleLoginResponse(respString);
 	  } catch (HttpException e) {
 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_LOGIN_ERROR");
 		  e.printStackTrace();
 	  } catch (JSONException e) {
 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_LOGIN_ERROR");
 		  e.printStackTrace();
 	  } catch (Exception e) {
 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_LOGIN_ERROR");
 		  e.printStackTrace();
 	  }
	}
	
	/**
	 * getString throws if "error" is missing, and that exception reaches the caller's catch. When
	 * "error" is empty, the server's "status" decides the result. Only 200 (HTTP_OK) stores a
	 * token built from "uid" and "utoken", but LOGIN_DONE is sent for every status with the code
	 * attached, so receivers must check it. For example, status 401 produces LOGIN_DONE carrying
	 * 401, and no token is stored.
	 */
	private void handleLoginResponse(String respString) throws JSONException {
		JSONObject respJson = new JSONObject(respString);
	    String error = respJson.getString("error");
	    
		if (!TextUtils.isEmpty(error)) {
	      sendErrorMessage(error, "com.selveria.lt.action.ACTION_LOGIN_ERROR");
		 } else {
	      int statusCode = respJson.getInt("status");
	      if (statusCode == HttpURLConnection.HTTP_OK) {
	    	SelveriaToken token = new SelveriaToken();
	    	token.setTokenFromServer(respJson.getInt("uid"), 
	    			              respJson.getString("utoken"), 
	    			              7776000); 
	    	// The token is kept before the broadcast, so a receiver handling LOGIN_DONE with
	    	// status 200 can already read it.
	    	SelveriaTokenKeeper.keepToken(getApplication(), token);
	      }
	      
  		  m_LocalBroadcastManager.sendBroadcast(
  					new Intent("com.selveria.lt.action.ACTION_LOGIN_DONE")
  					      .putExtra("com.selveria.lt.extra.login_status", statusCode));
		 }
	}
	
	/**
	 * Re-links the stored Weibo token to the signed-in account. The Weibo name is fetched and
	 * stored first; then the app user token and the Weibo uid, token and deadline are posted. If
	 * the name fetch fails, the method stops before the POST.
	 */
	private void sendRefreshWeiboTokenRequest(Intent intent) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_WEIBO_RECONNECT_ERROR");
			return;
		}

        try {
        	WeiboToken weiboToken = WeiboTokenKeeper.readToken(this.getApplication());
        	fetchAndKeepWeiboUserName(weiboToken);
      		
      		HttpParameters params = new HttpParameters();
      		// The app's own user token tells the server which account the Weibo credentials belong
      		// to.
      		params.add("utoken", AccountUtils.getUserToken(this.getApplication()));
      		params.add("weibo_uid", weiboToken.getUserId());
      		params.add("weibo_token", weiboToken.getToken());
      		// Unlike login and signup, this request takes the deadline text from the token's
      		// getDeadlineString instead of a local SimpleDateFormat.
      		params.add("weibo_token_deadline", weiboToken.getDeadlineString());
	        
      		String respString = HttpManager.openUrl(
		  					  			Constants.URL.RECONNECT_WEIBO, 
		  					  			"POST", 
		  					  			params,
		  					  			null);
		  				
      		JSONObject respJson = new JSONObject(respString);
      		String error = respJson.getString("error");
      		    
      		if (!TextUtils.isEmpty(error)) {
      			sendErrorMessage(error, "com.selveria.lt.action.ACTION_WEIBO_RECONNECT_ERROR");
      		} else {
      		  m_LocalBroadcastManager.sendBroadcast(
 					      new Intent("com.selveria.lt.action.ACTION_WEIBO_RECONNECT_DONE"));
      		}
		 } catch (HttpException e) {
	 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_WEIBO_RECONNECT_ERROR");
	 		  e.printStackTrace();
	 	  } catch (JSONException e) {
	 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_WEIBO_RECONNECT_ERROR");
	 		  e.printStackTrace();
	 	  } catch (Exception e) {
	 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_WEIBO_RECONNECT_ERROR");
	 		  e.printStackTrace();
	 	  }
	}
	
	/**
	 * Renews the Tencent Weibo link. The nickname must be fetched and stored first, because the
	 * POST reads it back through AccountUtils.getUserTQQName. If fetchAndKeepTQQNickname returns
	 * false, a fixed message goes out on the error action and nothing is posted.
	 */
	private void sendRenewTQQTokenRequest(Intent intent) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR");
			return;
		}

        try {
        	TQQToken tqqToken = TQQTokenKeeper.readToken(getApplicationContext());
        	if (!fetchAndKeepTQQNickname(tqqToken)) {
      			sendErrorMessage("无法获取你的腾讯微博昵称", "com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR");
      		  return;
        	} else {
      		  HttpParameters params = new HttpParameters();
        	  params.add("utoken", AccountUtils.getUserToken(this.getApplication()));
      		  params.add("tqq_openid", tqqToken.getOpenId());
      		  params.add("tqq_token", tqqToken.getAccessToken());
      		  params.add("tqq_token_deadline", tqqToken.getDeadlineString());
      		  params.add("tqq_nickname", AccountUtils.getUserTQQName(getApplicationContext()));
	          
          		String respString = HttpManager.openUrl(
		  					  			Constants.URL.RECONNECT_TQQ, 
		  					  			"POST", 
		  					  			params,
		  					  			null);
        
      		  JSONObject respJson = new JSONObject(respString);
      		  String error = respJson.getString("error");
      		    
        		if (!TextUtils.isEmpty(error)) {
        			sendErrorMessage(error, "com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR");
        		} else {
        		  m_LocalBroadcastManager.sendBroadcast(
       					      new Intent("com.selveria.lt.action.ACTION_TQQ_RECONNECT_DOEN"));
        		}
        	}
		 } catch (HttpException e) {
	 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR");
	 		  e.printStackTrace();
	 	  } catch (JSONException e) {
	 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR");
	 		  e.printStackTrace();
	 	  } catch (Exception e) {
	 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR");
	 		  e.printStackTrace();
	 	  }
	}
	
	/**
	 * Queries the Weibo profile API directly through the Weibo SDK's own HttpManager, not the
	 * app's, using the stored access token and uid. Nothing is stored. The name, gender and large
	 * avatar URL go to receivers as extras, and optString turns any missing field into an empty
	 * string.
	 */
	private void sendFetchWeiboProfileRequest(Intent intent) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), 
					         "com.selveria.lt.action.ACTION_WEIBO_PROFILE_ERROR");
			return;
		}
		
	    String respString;
	    WeiboToken weiboToken = WeiboTokenKeeper.readToken(this.getApplication());
  		  
  	  	try {  
  	  		WeiboParameters params = new WeiboParameters();
  	  		
  	  		params.add("access_token", weiboToken.getToken());
  	  		params.add("uid", weiboToken.getUserId());
  	  			
  	  		respString = 
	  					com.weibo.sdk.android.net.HttpManager.openUrl(
	  						Constants.URL.QUERY_WEIBO_PROFILE,
	  						"GET", 
	  						params,
	  						null);
  	  		
            JSONObject respJson = new JSONObject(respString);      
            // The returned "id" must equal the uid the token belongs to. A profile for any other
            // id is reported as a Weibo error, and none of its data is broadcast.
            if (weiboToken.getUserId() != respJson.getLong("id")) {
            	sendErrorMessage(getResources().getString(R.string.weibo_error), "com.selveria.lt.action.ACTION_WEIBO_PROFILE_ERROR");
            } else {
            	m_LocalBroadcastManager.sendBroadcast(
            			         new Intent("com.selveria.lt.action.ACTION_WEIBO_PROFILE_DONE")
            			                 .putExtra("com.selveria.lt.extra.user_nickname", respJson.optString("name"))
            			                 .putExtra("com.selveria.lt.extra.user_gender", respJson.optString("gender"))
            			                 .putExtra("com.selveria.lt.extra.user_avatar", respJson.optString("avatar_large")));
            }
  	  	} catch (WeiboException e) {
  	  		sendErrorMessage(getResources().getString(R.string.weibo_error), "com.selveria.lt.action.ACTION_WEIBO_PROFILE_ERROR");
	 		    e.printStackTrace();
	 	  } catch (JSONException e) {
	 		    sendErrorMessage(getResources().getString(R.string.weibo_error), "com.selveria.lt.action.ACTION_WEIBO_PROFILE_ERROR");
	 		    e.printStackTrace();
	 	  } catch (Exception e) {
	 		    sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_WEIBO_PROFILE_ERROR");
	 		    e.printStackTrace();
	 	  }
	}
	
	/**
	 * Gathers the sign-up fields from the intent. In both modes the gender defaults to -1 and the
	 * avatar extra is a file path. Weibo mode reads no email or password; signupByWeiboToken sends
	 * the stored Weibo token's uid and token instead.
	 */
	private void sendSignupRequest(Intent intent) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
			return;
		}
		
		// account mode: 1 = email account, 2 = Weibo account
		int mode = intent.getIntExtra("com.selveria.lt.extra.account_mode", -1);
		
	    switch (mode) {
        case Constants.ACCOUNT_MODE_SELVERIA:
        	String name = intent.getStringExtra("com.selveria.lt.extra.name");
        	String email = intent.getStringExtra("com.selveria.lt.extra.email");
        	String password = intent.getStringExtra("com.selveria.lt.extra.password");
        	String avatarFilePath = intent.getStringExtra("com.selveria.lt.extra.avatar");
        	int gender = intent.getIntExtra("com.selveria.lt.extra.user_gender", -1);
        	signupByEmail(name, email, password, avatarFilePath, gender);
        	break;
        case Constants.ACCOUNT_MODE_WEIBO:
        	String weiboNickname = intent.getStringExtra("com.selveria.lt.extra.name");
        	String weiboAvatar = intent.getStringExtra("com.selveria.lt.extra.avatar");
        	int weiboGender = intent.getIntExtra("com.selveria.lt.extra.user_gender", -1);
        	signupByWeiboToken(weiboNickname, weiboAvatar, weiboGender);
        	break;
        default:
        	sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
        } 
	}
	
	/**
	 * Posts mode 2 with the stored Weibo uid, token and locally formatted deadline, plus the
	 * nickname and gender. The avatar path goes in openUrl's last argument, where requests without
	 * an attachment pass null.
	 */
	private void signupByWeiboToken(String name, String avatarFile, int gender) {
        WeiboToken weiboToken = WeiboTokenKeeper.readToken(this.getApplication());
  		  try {
  			HttpParameters params = new HttpParameters();
    		params.add("mode", 2);
    		params.add("weibo_uid", weiboToken.getUserId());
    		params.add("weibo_token", weiboToken.getToken());
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		params.add("weibo_token_deadline", formatter.format(weiboToken.getDeadline()));
    		params.add("nickname", name);
    		params.add("gender", gender);
    		      		
    	    String respString = HttpManager.openUrl(
    					  			Constants.URL.SIGNUP, 
    					  			"POST", 
    					  			params,
    					  			avatarFile);
    		handleSignupResponse(respString);
  		  } catch (HttpException e) {
    		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
    		  e.printStackTrace();
    	  } catch (JSONException e) {
    		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
    		  e.printStackTrace();
    	  } catch (Exception e) {
    		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
    		  e.printStackTrace();
    	  }
	}
	
	/**
	 * Sends the same sign-up POST in mode 1, with email and password in place of the Weibo
	 * credentials. A JSONException raised by handleSignupResponse is reported here as a network
	 * error.
	 */
	private void signupByEmail(String name, String email, String password, String avatarFile, int gender) {
		try {
  			HttpParameters params = new HttpParameters();
    		params.add("mode", 1);
    		params.add("email", email);
    		params.add("password", password);
    		params.add("nickname", name);
    		params.add("gender", gender);
    		      		
    	    String respString = HttpManager.openUrl(
    					  			Constants.URL.SIGNUP, 
    					  			"POST", 
    					  			params,
    					  			avatarFile);
    		handleSignupResponse(respString);
    		  
    	  } catch (HttpException e) {
    		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
    		  e.printStackTrace();
    	  } catch (JSONException e) {
    		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
    		  e.printStackTrace();
    	  } catch (Exception e) {
    		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
    		  e.printStackTrace();
    	  }
	}
	
	/**
	 * Unlike login, there is no status field to check. Any reply with an empty "error" must carry
	 * "uid" and "utoken", and getInt or getString throws if either is missing, which the caller
	 * then reports. The token is kept before SIGNUP_DONE is sent, so receivers can read it
	 * straight away.
	 */
	private void handleSignupResponse(String respString) throws JSONException {
		JSONObject respJson = new JSONObject(respString);
	    String error = respJson.getString("error");
	    
		if (!TextUtils.isEmpty(error)) {
	        sendErrorMessage(error, "com.selveria.lt.action.ACTION_SIGNUP_ERROR");
          } else {
        	int userId = respJson.getInt("uid");
       	    String userToken = respJson.getString("utoken");
        	SelveriaToken token = new SelveriaToken();
    	    token.setTokenFromServer(userId, userToken, 7776000);
    	    SelveriaTokenKeeper.keepToken(getApplication(), token);
    		
        	m_LocalBroadcastManager.sendBroadcast(
			                  new Intent("com.selveria.lt.action.ACTION_SIGNUP_DONE"));
        }
	}
	
	/**
	 * Posts the nickname, gender and memo with the user token, attaching the avatar file path if
	 * one was given. Absent string extras are added to the parameters as null, and a missing
	 * gender as -1. On success, the returned "user" object, when present, is written both to the
	 * content provider and to the locally kept own profile. UP_PROFILE_DONE is sent whether or not
	 * that object was present.
	 */
	private void sendUploadProfileRequest(Intent intent) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_UP_PROFILE_ERROR");
			return;
		}
		
		m_userId = AccountUtils.getUserId(this.getApplicationContext());
    	String nickname = intent.getStringExtra("com.selveria.lt.extra.name");
    	int gender = intent.getIntExtra("com.selveria.lt.extra.user_gender", -1);
    	String memo = intent.getStringExtra("com.selveria.lt.extra.user_memo");
    	String avatarFilePath = intent.getStringExtra("com.selveria.lt.extra.avatar");
        	
  	  	try {
  	  		HttpParameters params = new HttpParameters();
  	  		params.add("utoken", AccountUtils.getUserToken(this.getApplication()));
  	  		params.add("nickname", nickname);
  	  		params.add("gender", gender);
  	  		params.add("memo", memo);

  	  		String respString = 
  	  			HttpManager.openUrl(
  	  					Constants.URL.UPDATE_PROFILE,
  	  					"POST", 
  	  					params,
  	  					avatarFilePath);
	      
  	  		JSONObject respJson = new JSONObject(respString);
  	  		String error = respJson.getString("error");
    	    
  	  		if (!TextUtils.isEmpty(error)) {
  	  		  sendErrorMessage(error, "com.selveria.lt.action.ACTION_UP_PROFILE_ERROR");
  	  		} else {
  	  		  JSONObject jsonUser = respJson.optJSONObject("user");
  	  		  if (jsonUser != null) {
  	  		    UserUtils.saveUser(m_resolver, jsonUser);
  	  			AccountUtils.saveMyProfile(this.getApplicationContext(), jsonUser);
  	  		  }
  	  				   	  		      
  	  		  m_LocalBroadcastManager.sendBroadcast(
 				  new Intent("com.selveria.lt.action.ACTION_UP_PROFILE_DONE"));
  	  		}
  	  	} catch (HttpException e) {
	 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_UP_PROFILE_ERROR");
	 		  e.printStackTrace();
	 	  } catch (JSONException e) {
	 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_UP_PROFILE_ERROR");
	 		  e.printStackTrace();
	 	  } catch (Exception e) {
	 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_UP_PROFILE_ERROR");
	 		  e.printStackTrace();
	 	  }
	}
	
	/**
	 * Fetches another user's profile by the uid in the extras, which defaults to -1. The user row
	 * is saved, that user's cached acts are replaced, and the counts, avatar, memo and level are
	 * copied into the DONE broadcast. Missing numeric fields default to 0 and missing strings to
	 * empty.
	 */
	private void sendFetchUserProfileRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_ERROR");
			return;
		}
		
		m_userId = data.getInt("com.selveria.lt.extra.uid", -1);
        	
  	  	try {
  	  		HttpParameters params = new HttpParameters();
  	  		params.add("utoken", AccountUtils.getUserToken(this.getApplication()));
  	  		params.add("uid", m_userId);

  	  		String respString = 
  	  			HttpManager.openUrl(
  	  					Constants.URL.QUERY_PROFILE,
  	  					"GET", 
  	  					params,
  	  					null);
	      
  	  		JSONObject respJson = new JSONObject(respString);
  	  		String error = respJson.getString("error");
    	    
  	  		if (!TextUtils.isEmpty(error)) {
  	  		  sendErrorMessage(error, "com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_ERROR");
  	  		} else {
  	  		  JSONObject jsonUser = respJson.optJSONObject("user");
  	  		  UserUtils.saveUser(m_resolver, jsonUser);
  	  			
  	  		  JSONArray jsonUserActs = respJson.optJSONArray("useracts");
  	  		  // The delete runs before saveActs, so the user's list is replaced rather than
  	  		  // appended to. The selection is built from the uid; for example, uid 42 gives
  	  		  // "user_id=42" and removes only that user's rows.
  	  		  m_resolver.delete(SelveriaContract.UserActs.CONTENT_URI, "user_id="+m_userId, null);
  	  		  UserUtils.saveActs(m_resolver, jsonUserActs);
  				   	  		      
  	  		  Intent i = new Intent("com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_DONE");
  	  		  i.putExtra("com.selveria.lt.extra.checkin_count", jsonUser.optInt("checkincount", 0));
  	  		  i.putExtra("com.selveria.lt.extra.route_count", jsonUser.optInt("routecount", 0));
  	  		  i.putExtra("com.selveria.lt.extra.visited_place_count", jsonUser.optInt("placevisitedcount", 0));
  	  		  i.putExtra("com.selveria.lt.extra.user_avatar", jsonUser.optString("profileavatar"));
  	  		  i.putExtra("com.selveria.lt.extra.user_memo", jsonUser.optString("memo"));
  	  		  i.putExtra("com.selveria.lt.extra.user_level", jsonUser.optInt("level", 0));
  	  			
  	  		  m_LocalBroadcastManager.sendBroadcast(i);
  	  		}
  	  	} catch (HttpException e) {
	 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_ERROR");
	 		  e.printStackTrace();
	 	  } catch (JSONException e) {
	 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_ERROR");
	 		  e.printStackTrace();
	 	  } catch (Exception e) {
	 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_ERROR");
	 		  e.printStackTrace();
	 	  }
	}
	
	/**
	 * Refreshes the signed-in user's own data from a single reply: profile, acts and any linked
	 * Tencent Weibo credentials. There is only one catch block, so network, JSON and other
	 * failures are all reported with the app error string.
	 */
	private void sendFetchMyProfileRequest() {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_ERROR");
			return;
		}
        	
  	  	try {
  	  		HttpParameters params = new HttpParameters();
  	  		params.add("utoken", AccountUtils.getUserToken(this.getApplication()));

  	  		String respString = 
  	  			HttpManager.openUrl(
  	  					Constants.URL.QUERY_MY_PROFILE,
  	  					"GET", 
  	  					params,
  	  					null);
	      
  	  		JSONObject respJson = new JSONObject(respString);
  	  		String error = respJson.getString("error");
    	    
  	  		if (!TextUtils.isEmpty(error)) {
  	  		  sendErrorMessage(error, "com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_ERROR");
  	  		} else {
  	  		  Boolean isLevelUp = false;
  	  		  
  	  		  JSONObject jsonUser = respJson.optJSONObject("user");
  	  		  if (jsonUser != null) {
  	  			// The comparison runs before the profile is saved, so the stored level it reads is
  	  			// the one from before this reply. For example, stored 3 against server 4 gives
  	  			// true, and equal levels give false. If the reply has no "user" object, isLevelUp
  	  			// stays false.
  	  			isLevelUp = jsonUser.getInt("level") > AccountUtils.getUserLevel(getApplicationContext()) ? true : false;
  	  			UserUtils.saveUser(m_resolver, jsonUser);
  	  			AccountUtils.saveMyProfile(this.getApplicationContext(), jsonUser);
  	  		  }
  	  			
  	  		  JSONArray jsonUserActs = respJson.optJSONArray("useracts");
  	  		  // Removes only the signed-in user's acts before saving the new list, following the
  	  		  // same replace pattern as the other-user fetch.
  	  		  m_resolver.delete(SelveriaContract.UserActs.CONTENT_URI, 
  	  				            "user_id="+AccountUtils.getUserId(getApplicationContext()), 
  	  				            null);
  	  		  UserUtils.saveActs(m_resolver, jsonUserActs);
  	  		  
  	  		  // When the reply contains social.tqq, its openid, access token, deadline and nick
  	  		  // overwrite the stored Tencent Weibo token and nickname. The token is read first and
  	  		  // then updated, so fields not set here keep the values that were read. If any of the
  	  		  // four keys is missing, getString throws after the user and acts are already saved,
  	  		  // and no DONE broadcast is sent.
  	  		  JSONObject jsonSocial = respJson.optJSONObject("social");
  	  		  if (jsonSocial != null && jsonSocial.has("tqq")) {
		  	    JSONObject jsonTQQ = jsonSocial.getJSONObject("tqq");
		  	    TQQToken token = TQQTokenKeeper.readToken(this.getApplicationContext());
		        token.setOpenId(jsonTQQ.getString("openid"));
		        token.setAccessToken(jsonTQQ.getString("access_token"));
		        token.setDeadline(TimeUtils.StringToMillisecond(jsonTQQ.getString("deadline")));
		        TQQTokenKeeper.keepAccessToken(this.getApplicationContext(), token);
		        AccountUtils.keepUserTQQName(this.getApplicationContext(), jsonTQQ.getString("nick"));
  	  		  }
  	  			
  	  		  Intent i = new Intent("com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_DONE");
  	  		  i.putExtra("com.selveria.lt.extra.is_level_up", isLevelUp);
  	  			  	  			
  	  		  m_LocalBroadcastManager.sendBroadcast(i);
  	  		}
  	  	} catch (Exception e) {
	 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_ERROR");
	 		  e.printStackTrace();
	 	}
	}
	
	/**
	 * Downloads one page of the signed-in user's acts. The page defaults to 1 and is echoed back
	 * in the DONE broadcast.
	 */
	private void sendFetchMyActRequest(Bundle data) {
		if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
			sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_MY_ACT_ERROR");
			return;
		}

		m_currentPage = data.getInt("com.selveria.lt.extra.page", 1);		
  	  	try {
  	  		HttpParameters params = new HttpParameters();
  	  		params.add("utoken", AccountUtils.getUserToken(this.getApplication()));
  	  		params.add("p", m_currentPage);

  	  		String respString = 
  	  			HttpManager.openUrl(
  	  					Constants.URL.QUERY_MY_ACT,
  	  					"GET", 
  	  					params,
  	  					null);
	      
  	  		JSONObject respJson = new JSONObject(respString);
  	  		String error = respJson.getString("error");
    	    
  	  		if (!TextUtils.isEmpty(error)) {
  	  		  sendErrorMessage(error, "com.selveria.lt.action.ACTION_DOWN_MY_ACT_ERROR");
  	  		} else {
  	  		  // A successful page 1 clears the whole UserActs table, with no user filter, before
  	  		  // saving; later pages only add rows. The wipe comes after the reply's error check,
  	  		  // so a failed request leaves the old rows in place.
  	  		  if (m_currentPage == 1) {
    	  		m_resolver.delete(SelveriaContract.UserActs.CONTENT_URI, null, null);
    	  	  }
  	  		  
  	  		  JSONArray jsonUserActs = respJson.optJSONArray("useracts");
  	  		  UserUtils.saveActs(m_resolver, jsonUserActs);
  	  			  	  			
  	  		  Intent i = new Intent("com.selveria.lt.action.ACTION_DOWN_MY_ACT_DONE");
  	  		  i.putExtra("com.selveria.lt.extra.page", m_currentPage);
  	  			  	  			
  	  		  m_LocalBroadcastManager.sendBroadcast(i);
  	  		}
  	  	} catch (Exception e) {
	 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_DOWN_MY_ACT_ERROR");
	 		  e.printStackTrace();
	 	  }
	}
	
/**
 * Sends the feedback as a status post on the user's Weibo account rather than to the app server,
 * so it needs a valid Weibo session. If the session is no longer valid, a fixed message is sent on
 * the feedback error action.
 */
private void sendFeedbackRequest(Intent intent) {
	if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
		sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_FEEDBACK_ERROR");
		return;
	}
	
	WeiboToken token = WeiboTokenKeeper.readToken(this.getApplicationContext());

  	  if (!token.isSessionValid()) {
  		  sendErrorMessage("微博账号授权已过期，请在设置中重新授权", "com.selveria.lt.action.ACTION_FEEDBACK_ERROR");
  		  return;
  	  }
  	  
		// The posted text is the content extra placed between a fixed leading tag and a trailing
		// mention. If the extra is missing, Java string concatenation inserts the literal text
		// "null".
		String weiboContent = "#意见反馈#";
		weiboContent += intent.getStringExtra("com.selveria.lt.extra.feedback_content");
		weiboContent += "@示例应用";
		StatusesAPI statusesAPI = new StatusesAPI(token.getAccessToken());
		// update reports its outcome only through this listener. The callbacks, not this method,
		// send the DONE or error broadcast, and both failure callbacks send the same fixed
		// message.
		statusesAPI.update(weiboContent, null, null, new RequestListener() {

			@Override
			public void onComplete(String responseString) {
				m_LocalBroadcastManager.sendBroadcast(
		                  new Intent("com.selveria.lt.action.ACTION_FEEDBACK_DONE"));			
			}

			@Override
			public void onError(WeiboException weiboException) {
				// Built by hand with the same message extra key that sendErrorMessage uses, so
				// receivers read feedback errors the same way as every other error.
				m_LocalBroadcastManager.sendBroadcast(
		                  new Intent("com.selveria.lt.action.ACTION_FEEDBACK_ERROR")
		                           .putExtra("com.selveria.lt.extra.message", "发送微博失败，请稍后再试"));			
			}

			@Override
			public void onIOException(IOException exception) {
				m_LocalBroadcastManager.sendBroadcast(
		                  new Intent("com.selveria.lt.action.ACTION_FEEDBACK_ERROR")
		                           .putExtra("com.selveria.lt.extra.message", "发送微博失败，请稍后再试"));			
			}
	    });	
	}

/**
 * Runs silently: being offline, a failed request or an unparsable reply all produce no broadcast.
 * It compares the server's "version" with the installed versionCode and sends VERSION_NEW with the
 * download "url" only when the server number is strictly greater. For example, server 12 against
 * installed 11 announces an update, while 11 against 11 does not.
 */
private void sendVersionCheckRequest(Intent intent) {
	if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
		return;
	}
	
  	try {
        String respString = HttpManager.openUrl(
		  			Constants.URL.VERSION, 
		  			"GET", 
		  			null, 
		  			null);
        
        JSONObject respJson = new JSONObject(respString);      
        int versionCode  = respJson.getInt("version");
        int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        if (versionCode > currentVersionCode) {
        	String url = respJson.getString("url");
        	Intent i = new Intent("com.selveria.lt.action.ACTION_VERSION_NEW");
            i.putExtra("com.selveria.lt.extra.app_url", url);

        	m_LocalBroadcastManager.sendBroadcast(i);
        }
  	} catch (HttpException e) {
	    e.printStackTrace();
	  } catch (JSONException e) {
		e.printStackTrace();
	  } catch (Exception e) {
		e.printStackTrace();
	  }
}

/**
 * Looks up the Weibo profile for the token's uid and stores its "name" through AccountUtils.
 * Unlike fetchAndKeepTQQNickname, it throws on any failure instead of returning a flag, so callers
 * abandon their own request. A reply without "name" throws a JSONException.
 */
private void fetchAndKeepWeiboUserName(WeiboToken weiboToken) throws Exception {
	WeiboParameters params = new WeiboParameters();
	
	params.add("access_token", weiboToken.getToken());
	params.add("uid", weiboToken.getUserId());
	
	String respString = 
		 com.weibo.sdk.android.net.HttpManager.openUrl(
					Constants.URL.QUERY_WEIBO_PROFILE,
					"GET", 
					params,
					null);

	JSONObject respJson = new JSONObject(respString);
	String weiboUserName = respJson.getString("name");
	
	AccountUtils.setUserWeiboName(getApplication(), weiboUserName);
}

/**
 * Links a Tencent Weibo account for the first time. It is built like the renew request but posts
 * to the connect URL. The nickname fetch must succeed first, because the POST sends the stored
 * nickname.
 */
private void sendConnectTQQTokenRequest(Intent intent) {
	if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
		sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR");
		return;
	}

    try {
    	TQQToken tqqToken = TQQTokenKeeper.readToken(getApplicationContext());
    	if (!fetchAndKeepTQQNickname(tqqToken)) {
    		sendErrorMessage("无法获取你的腾讯微博昵称", "com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR");
  		  return;
    	} else {
      		HttpParameters params = new HttpParameters();
      		params.add("utoken", AccountUtils.getUserToken(this.getApplication()));
      		params.add("tqq_openid", tqqToken.getOpenId());
      		params.add("tqq_token", tqqToken.getAccessToken());
      		params.add("tqq_token_deadline", tqqToken.getDeadlineString());
      		params.add("tqq_nickname", AccountUtils.getUserTQQName(getApplicationContext()));
      		
      		String respString = HttpManager.openUrl(
		  					  			Constants.URL.CONNECT_TQQ, 
		  					  			"POST", 
		  					  			params,
		  					  			null);
      		
          	JSONObject respJson = new JSONObject(respString);
      		String error = respJson.getString("error");
    		    
    		if (!TextUtils.isEmpty(error)) {
    		  sendErrorMessage(error, "com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR");
    		} else {
    		  m_LocalBroadcastManager.sendBroadcast(
   					      new Intent("com.selveria.lt.action.ACTION_TQQ_CONNECT_DOEN"));
    		}
    	}
	 } catch (HttpException e) {
 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR");
 		  e.printStackTrace();
 	  } catch (JSONException e) {
 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR");
 		  e.printStackTrace();
 	  } catch (Exception e) {
 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR");
 		  e.printStackTrace();
 	  }
}

/**
 * Calls the Tencent Weibo user-info API with the token's OAuth data. It returns true only when the
 * reply has a "data" object with a non-empty "nick", which is then stored. Every exception is
 * swallowed and yields false, and the finally block shuts down the API connection on every path.
 */
private Boolean fetchAndKeepTQQNickname(TQQToken tqqToken) {
	Boolean result = false;
	UserAPI userAPI = new UserAPI("2.a");
	
	try {
		String respString = userAPI.info(tqqToken.getOAuthV2(), "json");
		
		JSONObject respJson = new JSONObject(respString);
        // optJSONObject returns null instead of throwing when "data" is absent or is not an
        // object, and the next check turns that into a false result.
        JSONObject JSONData = respJson.optJSONObject("data"); 
        
        if (JSONData != null) {
        	String nickname = JSONData.optString("nick");
        	
        	if (!TextUtils.isEmpty(nickname)) {
        		AccountUtils.keepUserTQQName(getApplicationContext(), nickname);
        		result = true;
        	}
        }
	} catch (Exception e) {
	  e.printStackTrace();
	} finally {
	  userAPI.shutdownConnection();
	}
	
	return result;
}

/**
 * Asks the server to unlink Tencent Weibo, sending only the app user token. The local token and
 * nickname are removed only after the server answers with an empty error, so any failure leaves
 * the local link in place.
 */
private void sendDisconnectTQQTokenRequest(Intent intent) {
	if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
		sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_DISCONNECT_ERROR");
		return;
	}
	
  	try {
    	TQQTokenKeeper.readToken(getApplicationContext());
  		HttpParameters params = new HttpParameters();
  		params.add("utoken", AccountUtils.getUserToken(this.getApplication()));
  		  		
  		String respString = HttpManager.openUrl(
		  					  			Constants.URL.DISCONNECT_TQQ, 
		  					  			"POST", 
		  					  			params,
		  					  			null);
  		
      	JSONObject respJson = new JSONObject(respString);
  		String error = respJson.getString("error");
		    
		if (!TextUtils.isEmpty(error)) {
			sendErrorMessage(error, "com.selveria.lt.action.ACTION_TQQ_DISCONNECT_ERROR");
		} else {
			TQQTokenKeeper.clear(getApplicationContext());
			AccountUtils.deleteTQQNickname(getApplicationContext());
			m_LocalBroadcastManager.sendBroadcast(new Intent("com.selveria.lt.action.ACTION_TQQ_DISCONNECT_DOEN"));
		}
	 } catch (HttpException e) {
 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_DISCONNECT_ERROR");
 		  e.printStackTrace();
 	  } catch (JSONException e) {
 		  sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_TQQ_DISCONNECT_ERROR");
 		  e.printStackTrace();
 	  } catch (Exception e) {
 		  sendErrorMessage(getResources().getString(R.string.app_error), "com.selveria.lt.action.ACTION_TQQ_DISCONNECT_ERROR");
 		  e.printStackTrace();
 	  }
}

/**
 * Downloads one page of the user's messages. The page defaults to 1 and is echoed back in the DONE
 * broadcast.
 */
private void sendFetchUserMessageRequest(Bundle data) {
	if (!Utils.NetworkUtils.isOnline(getApplicationContext())) {
		sendErrorMessage(getResources().getString(R.string.network_error), "com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_ERROR");
		return;
	}
	
	m_currentPage = data.getInt("com.selveria.lt.extra.page", 1);

	try {
  		HttpParameters params = new HttpParameters();
    	params.add("utoken", AccountUtils.getUserToken(this.getApplication()));
    	params.add("p", m_currentPage);

    	String respString = HttpManager.openUrl(
		  					  Constants.URL.QUERY_USER_MESSAGE, 
		  					  "GET", 
		  					  params,
		  					  null);
    		
      	JSONObject respJson = new JSONObject(respString);
      	String error = respJson.getString("error");
    		    
      	if (!TextUtils.isEmpty(error)) {
      		sendErrorMessage(error, "com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_ERROR");
      	} else {
      		// A successful page 1 clears every cached message and resets the stored refresh time
      		// before saving; later pages only add to the table.
      		if (m_currentPage == 1) {
      			m_resolver.delete(SelveriaContract.UserMessages.CONTENT_URI, null, null);
      			AccountUtils.resetMyMessageRefreshTime(getApplication());
      		}
      		
      		UserUtils.saveUserMessageList(m_resolver, respJson.optJSONArray("messages"));

      		m_LocalBroadcastManager.sendBroadcast(new Intent("com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_DONE")
      				                                .putExtra("com.selveria.lt.extra.page", m_currentPage));
      	}
	 } catch (HttpException e) {
		  sendErrorMessage(getResources().getString(R.string.network_error), 
				  "com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_ERROR");
		  e.printStackTrace();
	  } catch (JSONException e) {
		  sendErrorMessage(getResources().getString(R.string.network_error), 
				  "com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_ERROR");
		  e.printStackTrace();
	  } catch (Exception e) {
		  sendErrorMessage(getResources().getString(R.string.app_error), 
				  "com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_ERROR");
		  e.printStackTrace();
	  }
}

/**
 * Shared error path: broadcasts the given action with the text under the message extra. The text
 * is either the server's own error string or a localized resource string.
 */
private void sendErrorMessage(String message, String ActionName) {
	Intent i = new Intent(ActionName);
	i.putExtra("com.selveria.lt.extra.message", message);

	m_LocalBroadcastManager.sendBroadcast(i);	
}

}
