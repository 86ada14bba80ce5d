package com.selveria.lt.account;

import android.text.TextUtils;

/**
 * App session token: user id, token string and absolute expiry in epoch milliseconds.
 */
public class SelveriaToken {
    private static final String TAG = "SelveriaToken";
    
    private int m_userId;
    private String m_token;
    // 服务器规定的session时间
    private long m_deadline;
 
    /**
     * 初始化接口
     */
    public SelveriaToken(){
        m_userId = 0;
        m_token = "";
        m_deadline = 0;
    }

    /**
     * 使用从服务器返回的数据进行初始化
     * @param userId
     * @param token
     * @param expires_seconds 注意单位是秒
     */
    public void setTokenFromServer(int userId, String token, String expires_seconds) {
        // Long.parseLong throws NumberFormatException on a null or non-numeric string.
        setTokenFromServer(userId, token, Long.parseLong(expires_seconds));
    }
    
    /**
     * 使用从服务器返回的数据进行初始化
     * @param userId
     * @param token
     * @param expires_seconds 注意单位是秒
     */
    public void setTokenFromServer(int userId, String token, long expires_seconds) {
        m_userId = userId;
        m_token = token;
        // Converts a relative lifetime in seconds into an absolute deadline; for example 7200
        // seconds becomes now + 7,200,000 ms. The 1000L keeps the multiplication in long.
        m_deadline = 1000L*expires_seconds + System.currentTimeMillis();
    }

    /**
     * 使用从本地之前保存的数据进行初始化
     * @param userId
     * @param token
     * @param deadline
     */
    public void setTokenFromLocal(int userId, String token, long deadline) {
        m_userId = userId;
        m_token = token;
        // deadline is already absolute milliseconds, as written by SelveriaTokenKeeper, so it is not
        // shifted.
        m_deadline = deadline;
    }
    
    /**
     * 判断 Token 是否有效(可能过了授权期)
     * @return
     */
    public Boolean isSessionValid() {
        // 0 user id, empty token or 0 deadline are the defaults SelveriaTokenKeeper.readToken yields
        // when nothing is stored, so each means no session.
        if (m_userId == 0)
            return false;

        if (TextUtils.isEmpty(m_token))
            return false;

        if (m_deadline == 0)
            return false;

        long cur = System.currentTimeMillis();
        if (cur > m_deadline)
            return false;

        return true;
    }
    
    /**
     * 获取用户id
     * @return
     */
    public int getUserId() {
        return m_userId;
    }
    
    /**
    * 获取授权token
    * @return
    */
    public String getToken() {
        return m_token;
    }

    /***
     * 获取授权过期时间
     * @return
    */
    public long getDeadline() {
        return m_deadline;
    }
    
        
    public void setUserId(int userId) {
        m_userId = userId;
    }

    public void setToken(String token) {
        this.m_token = token;
    }

    /***
     * 设置授权时间
     * @return
    */
    public void setDeadline(long deadline) {
        this.m_deadline = deadline;
    }
    
    /**
     * 设置授权的有效期，距离现在的时间 ；单位是秒
     * @param expires_in String 有效时间
     */
    public void setExpireIn(String expires_in) {
        // Same seconds-to-absolute-ms conversion as setTokenFromServer.
        this.m_deadline = System.currentTimeMillis() + Long.parseLong(expires_in)*1000;
    }
}
