/*
 * Stand-in for the Tencent Weibo Android SDK, which is not served: the OAuth 2 settings of the
 * app and the authorization of one account.
 */
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_clientId;
	private String m_redirectUri;
	private String m_oauthVersion;
	private String m_openid;
	private String m_accessToken;
	private String m_expiresIn;
	private String m_msg;

	public String getClientId() {
		return m_clientId;
	}

	public void setClientId(String clientId) {
		m_clientId = clientId;
	}

	public String getRedirectUri() {
		return m_redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		m_redirectUri = redirectUri;
	}

	public String getOauthVersion() {
		return m_oauthVersion;
	}

	public void setOauthVersion(String oauthVersion) {
		m_oauthVersion = oauthVersion;
	}

	public String getOpenid() {
		return m_openid;
	}

	public void setOpenid(String openid) {
		m_openid = openid;
	}

	public String getAccessToken() {
		return m_accessToken;
	}

	public void setAccessToken(String accessToken) {
		m_accessToken = accessToken;
	}

	/**
	 * Lifetime of the access token in seconds, as a decimal string.
	 */
	public String getExpiresIn() {
		return m_expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		m_expiresIn = expiresIn;
	}

	/**
	 * The message of the last authorization; null when there was none.
	 */
	public String getMsg() {
		return m_msg;
	}
}
