/*
 * Wraps a Tencent OAuthV2 object together with a separate absolute expiry time in milliseconds,
 * and TQQTokenKeeper saves and restores these values. The token starts out as a blank OAuthV2
 * preset with client settings. buildFromTecentServer replaces it with the SDK's response and
 * derives the expiry. isSessionValid needs an open id, an access token and an expiry still in the
 * future. isNotConnected checks only the open id.
 */
package com.selveria.lt.account;

import android.text.TextUtils;

import com.selveria.lt.util.Constants;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TQQToken {
    private static final String TAG = "TQQToken";
    
    /**
     * Replaced as a whole by buildFromTecentServer, so the client settings set in the constructor
     * survive only when the response object carries them.
     */
    private OAuthV2 m_originalToken; // 这个自带了过期时间 可能与服务器设定不同
    /**
     * Absolute time in epoch milliseconds; it is 0 until set, and 0 makes isSessionValid return
     * false.
     */
    private long m_expireTime; // 这是服务器上设定的过期时间
 
    /**
     * 初始化接口
     */
    public TQQToken(){
        m_expireTime = 0;
        m_originalToken = new OAuthV2();
        m_originalToken.setClientId(Constants.TQQ.TQQ_APP_KEY);
        m_originalToken.setRedirectUri(Constants.WEIBO.REDIRECT_URL);
        // The client id, redirect URI and OAuth version are set before any login so the object can
        // be handed to the SDK unchanged.
        m_originalToken.setOauthVersion("2.a");
    }

    public OAuthV2 getOAuthV2() {
        return m_originalToken;
    }

    /**
     * 获取用户open id
     * @return
     */
    public String getOpenId() {
        return m_originalToken.getOpenid();
    }
    
    public void setOpenId(String uid) {
    	m_originalToken.setOpenid(uid);
    }
    
    /**
    * 获取授权token
    * @return
    */
    public String getAccessToken() {
        return m_originalToken.getAccessToken();
    }
    
    public void setAccessToken(String token) {
        m_originalToken.setAccessToken(token);
    }

    
    /***
     * 获取授权过期时间
     * @return
    */
    public long getDeadline() {
    	return m_expireTime;
    }

    // 目的是翻译过期字符串
    public String getDeadlineString() {
        // Formats with the device's default time zone. A deadline of 0 prints the epoch in local
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss");
        String dateString = sdf.format(new Date(getDeadline()));
        
        return dateString;
    }

    public String getDeadlineDate() {
        SimpleDateFormat sdf = new SimpleDateFormat(
        "yyyy-MM-dd");
        String dateString = sdf.format(new Date(getDeadline()));
        
        return dateString;
    }

    /***
     * 设置授权时间
     * @return
    */
    public void setDeadline(long deadline) {
        this.m_expireTime = deadline;
    
    }

	/**
	* 判断 Token 是否有效(可能过了授权期)
	* @return
	*/
	public Boolean isSessionValid() {
		// Empty or null open id or access token means no usable credentials, whatever the expiry.
		if (TextUtils.isEmpty(m_originalToken.getOpenid())||
				TextUtils.isEmpty(m_originalToken.getAccessToken())) {
			return false;
		}
		
		long cur = System.currentTimeMillis();
		// The comparison is strict, so the token is already invalid at the exact deadline
		// millisecond.
		if (cur < m_expireTime)
			return true;
		
		return false;
	}
    
    /**
     * 判断 Token 是否未连接
     * @return
     */
    public Boolean isNotConnected() {
        // Only the open id is tested, so a token that has expired but still holds an open id
        // counts as connected.
        if (TextUtils.isEmpty(m_originalToken.getOpenid())) 
            return true;
        
        return false;
    }
    
	/**
	 * 系统回传的 Token 信息
	 * @param tencentResponse
	 */
 	public void buildFromTecentServer(Serializable tencentResponse) {
        // The cast throws ClassCastException if the response is not an OAuthV2.
        this.m_originalToken = (OAuthV2)tencentResponse;
        // For example, expiresIn "7200" gives now + 7,200,000 ms. Long.parseLong throws
        // NumberFormatException for null or non-numeric text.
        setDeadline(System.currentTimeMillis() 
        		+ 1000 * Long.parseLong(m_originalToken.getExpiresIn()));
        return ;
	}

}
