/*
 * Stand-in for the Weibo Android SDK, which is not served: an access token and the time it
 * expires (epoch milliseconds).
 */
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

	private String m_token = "";
	private long m_expiresTime = 0;

	public String getToken() {
		return m_token;
	}

	public void setToken(String token) {
		m_token = token;
	}

	public long getExpiresTime() {
		return m_expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		m_expiresTime = expiresTime;
	}

	/**
	 * expiresIn is a lifetime in seconds from now; an empty one leaves the expiry time as it is.
	 */
	public void setExpiresIn(String expiresIn) {
		if (!TextUtils.isEmpty(expiresIn)) {
			m_expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	/**
	 * Valid while there is a token and its expiry time is still ahead.
	 */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(m_token) && System.currentTimeMillis() < m_expiresTime;
	}
}
