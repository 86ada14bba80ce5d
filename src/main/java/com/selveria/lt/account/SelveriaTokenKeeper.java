package com.selveria.lt.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 该类保存授权后返回的 Token 信息 读写操作比较频繁需要保存在sp中
 */
public class SelveriaTokenKeeper {
	private static final String TAG = "SelveriaTokenKeeper";

	private static final String SP_NAME = "com_selveria_android_token";
	
    /**
     * 保存 Token 对象到 SharedPreferences。
     * @param context  应用程序上下文环境
     * @param token Token 对象
     */
    public static void keepToken(Context context, SelveriaToken token){
    	// Stores the absolute deadline, not the remaining lifetime, so readToken can restore it
    	// without adjusting.
    	SharedPreferences sp = context.getSharedPreferences(SP_NAME, 
    			Context.MODE_APPEND);
        Editor editor = sp.edit();
        // 保存用户id与token
        editor.putInt("my_uid", token.getUserId());
        editor.putString("my_token", token.getToken());
        editor.putLong("my_token_deadline", token.getDeadline());
        editor.commit();
    }
    
    /**
     * 清空 SharedPreferences 中 活动的 Token信息。
     * @param context  应用程序上下文环境
     */
    public static void clear(Context context){
    	// Clears the whole token file; the next readToken returns an invalid default token.
    	SharedPreferences pref = context.getSharedPreferences(SP_NAME, 
    			Context.MODE_APPEND);
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * 从 SharedPreferences 读取 SelveriaToken 信息。
     * @param context 应用程序上下文环境
     * @return 返回 Token 对象
     */
    public static SelveriaToken readToken(Context context){
    	SelveriaToken token = new SelveriaToken();
    	SharedPreferences sp = context.getSharedPreferences(SP_NAME, 
    			Context.MODE_APPEND);
    	
        // Defaults 0, "" and 0 make isSessionValid return false when nothing was saved.
        token.setTokenFromLocal(sp.getInt("my_uid", 0),
                sp.getString("my_token", ""),
        		sp.getLong("my_token_deadline", 0));
        
        return token;
    }
    
}
