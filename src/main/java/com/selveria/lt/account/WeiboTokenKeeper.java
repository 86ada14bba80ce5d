package com.selveria.lt.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 该类保存授权后返回的 Token 信息 读写操作比较频繁需要保存在sp中
 */
public class WeiboTokenKeeper {
	private static final String SP_NAME = "com_weibo_sdk_android_token";
	
	/**
	* 保存 Token 对象到 SharedPreferences。
	* @param context 应用程序上下文环境
	* @param token Token 对象
	*/
	public static void keepAccessToken(Context context, WeiboToken token){

		SharedPreferences pref = context.getSharedPreferences(SP_NAME, 
		Context.MODE_APPEND);
		Editor editor = pref.edit();
		// Stores the absolute deadline from getExpiresTime so readToken restores it via
		// setDeadline unchanged.
		editor.putLong("weibo_user_id", token.getUserId());
		editor.putString("weibo_access_token", token.getToken());
		editor.putLong("weibo_deadline", token.getDeadline());
		editor.commit();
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
	
	
	/**
	* 从 SharedPreferences 读取 Token 信息。
	* @param context 应用程序上下文环境
	*
	* @return 返回 Token 对象
	*/
	public static WeiboToken readToken(Context context){
		WeiboToken token = new WeiboToken();
		SharedPreferences pref = context.getSharedPreferences(SP_NAME, 
		Context.MODE_APPEND);
		// Defaults 0, "" and 0 give a token whose isSessionValid is false because of the 0 user
		// id.
		token.setUserId(pref.getLong("weibo_user_id", 0));
		token.setToken(pref.getString("weibo_access_token", ""));
		token.setDeadline(pref.getLong("weibo_deadline", 0));
		
		return token;
	}
	
}
