/*
 * Stand-in for the Tencent Weibo Android SDK, which is not served: the authorization page. It
 * shows nothing and finishes at once with result code 2 and, in the "oauth" extra, a new OAuthV2
 * with the asked one's client settings and the device's Tencent Weibo account, read from the
 * system properties tqq.openid, tqq.token and tqq.expires_in (seconds).
 */
package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

public class OAuthV2AuthorizeWebView extends Activity {

	private static final int RESULT_AUTHORIZED = 2;

	/**
	 * Unlike the SDK's page, this loads no web page and asks nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OAuthV2 oauth = new OAuthV2();
		OAuthV2 asked = (OAuthV2) getIntent().getSerializableExtra("oauth");
		if (asked != null) {
			oauth.setClientId(asked.getClientId());
			oauth.setRedirectUri(asked.getRedirectUri());
			oauth.setOauthVersion(asked.getOauthVersion());
		}
		oauth.setOpenid(System.getProperty("tqq.openid", "device-tqq-openid"));
		oauth.setAccessToken(System.getProperty("tqq.token", "device-tqq-token"));
		oauth.setExpiresIn(System.getProperty("tqq.expires_in", "604800"));

		setResult(RESULT_AUTHORIZED, new Intent().putExtra("oauth", oauth));
		finish();
	}
}
