package com.selveria.lt.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * 该类保存授权后返回的 Token 信息 读写操作比较频繁需要保存在sp中
 */
public class TQQTokenKeeper {
	private static final String TAG = "TQQTokenKeeper";

	private static final String SP_NAME = "com_tqq_sdk_android_token";
	
	/**
	* 保存 Token 对象到 SharedPreferences。
	* @param context 应用程序上下文环境
	* @param token Token 对象
	*/
	public static void keepAccessToken(Context context, TQQToken token){
		
		// These debug logs run before saving and write the open id to the log.
		OAuthV2 oauth = token.getOAuthV2();	
		Log.d(TAG, "clientId: "+oauth.getClientId());
		Log.d(TAG, "expireIn: "+oauth.getExpiresIn());
		Log.d(TAG, "msg: "+oauth.getMsg());
		Log.d(TAG, "openId: "+oauth.getOpenid());

		
		SharedPreferences pref = context.getSharedPreferences(SP_NAME, 
		Context.MODE_APPEND);
		Editor editor = pref.edit();
		editor.putString("tqq_open_id", token.getOpenId());
		editor.putString("tqq_access_token", token.getAccessToken());
		// Saves the absolute deadline; getExpiresIn on the OAuthV2 object is not stored.
		editor.putLong("tqq_deadline", token.getDeadline());
		editor.commit();
	}
	
	
	/**
	* 从 SharedPreferences 读取 Token 信息。
	* @param context 应用程序上下文环境
	*
	* @return 返回 Token 对象
	*/
	public static TQQToken readToken(Context context){
		// Starts from a fresh TQQToken, so the constructor's client settings apply and only id,
		// token and deadline come from storage.
		TQQToken token = new TQQToken();
		SharedPreferences pref = context.getSharedPreferences(SP_NAME, 
		Context.MODE_APPEND);
		token.setOpenId(pref.getString("tqq_open_id", ""));
		token.setAccessToken(pref.getString("tqq_access_token", ""));
		token.setDeadline(pref.getLong("tqq_deadline", 0));
		
		return token;
	}
	
	/**
	 * 清空 SharedPreferences 中 活动的 Token信息。
	 * @param context  应用程序上下文环境
	 */
	public static void clear(Context context){
		SharedPreferences pref = context.getSharedPreferences(SP_NAME, 
				Context.MODE_APPEND);
		Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

}
