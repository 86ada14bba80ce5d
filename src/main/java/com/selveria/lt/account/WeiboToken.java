/*
 * Pairs a Weibo numeric user id with the SDK's Oauth2AccessToken, which holds the token string and
 * its expiry time. Server-side setup passes the expiry as a seconds string to setExpiresIn.
 * Restoring from storage passes an absolute millisecond time to setExpiresTime, the same field
 * getDeadline reads, so WeiboTokenKeeper's save and load round-trip it. Validity requires a
 * nonzero user id and then defers to the SDK's own check.
 */
package com.selveria.lt.account;

import com.weibo.sdk.android.Oauth2AccessToken;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeiboToken {
    /**
     * 0 means no Weibo user, and isSessionValid returns false whatever the SDK token holds.
     */
    private long m_weiboUserId;
    private Oauth2AccessToken m_originalToken; // 这个自带了过期时间 可能与服务器设定不同
 
    /**
     * 初始化接口
     */
    public WeiboToken(){
        m_weiboUserId = 0;
        m_originalToken = new Oauth2AccessToken();
    }

    /**
     * 使用从服务器返回的数据进行初始化
     * @param userId
     * @param token
     * @param expires_seconds 注意单位是秒
     */
    public void setTokenFromServer(long userId, String token, String expires_seconds) {
        m_weiboUserId = userId;
        // The seconds string is passed to the SDK as is; how it becomes an absolute expiry is up
        // to Oauth2AccessToken.
        m_originalToken.setToken(token);
        m_originalToken.setExpiresIn(expires_seconds);
    }

    /**
     * 使用从本地之前保存的数据进行初始化
     * @param weiboUserId
     * @param token
     * @param expires_seconds 过期时间点 注意单位是毫秒
     */
    public void setTokenFromLocal(long weiboUserId, String token, long expires_seconds) {
        m_weiboUserId = weiboUserId;
        m_originalToken.setToken(token);
        // setExpiresTime stores the absolute value directly, matching what getDeadline returns
        // when WeiboTokenKeeper saved it.
        m_originalToken.setExpiresTime(expires_seconds);
    }
    
    /**
     * 判断 Token 是否有效(可能过了授权期)
     * @return
     */
    public Boolean isSessionValid() {
        // Checked first so that a restored token string with no user id is still treated as
        // invalid.
        if (m_weiboUserId == 0)
            return false;
        
        return m_originalToken.isSessionValid();
    }
    
    /**
     * 获取用户id
     * @return
     */
    public long getUserId() {
        return m_weiboUserId;
    }
    
    /**
    * 获取授权token
    * @return
    */
    public String getToken() {
        return m_originalToken.getToken();
    }

    /***
     * 获取授权过期时间
     * @return
    */
    public long getDeadline() {
        // Returns whatever the SDK token holds as its expiry time; the formatting methods below
        // turn it into a Date.
        return m_originalToken.getExpiresTime();
    }
    
    // 目的是翻译过期字符串
    public String getDeadlineString() {
        SimpleDateFormat sdf = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss");
        // Formats with the device's default time zone.
        String dateString = sdf.format(new Date(getDeadline()));
        
        return dateString;
    }

    public String getDeadlineDate() {
        SimpleDateFormat sdf = new SimpleDateFormat(
        "yyyy-MM-dd");
        String dateString = sdf.format(new Date(getDeadline()));
        
        return dateString;
    }

    // 这个接口只适合存储数据用
    public Oauth2AccessToken getAccessToken(){
        // Returns the wrapped SDK object itself, so changes made through it also change this
        // WeiboToken.
        return m_originalToken;
    }
    
    public void setUserId(long userId) {
        m_weiboUserId = userId;
    }

    public void setToken(String token) {
        m_originalToken.setToken(token);
    }

    /***
     * 设置授权时间
     * @return
    */
    public void setDeadline(long deadline) {
        m_originalToken.setExpiresTime(deadline);
    }
    
    /**
     * 设置授权的有效期，距离现在的时间 ；单位是秒
     * @param expires_in String 有效时间
     */
    public void setExpireIn(String expires_in) {
        m_originalToken.setExpiresIn(expires_in);
    }
}
