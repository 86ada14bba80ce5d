/*
 * Stand-in for the Weibo Android SDK, which is not served: single sign-on through the Weibo
 * app. As when that app is missing, it signs in through Weibo.authorize, which completes at once,
 * so no activity result comes back to authorizeCallBack.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

	private final Activity m_activity;
	private final Weibo m_weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		m_activity = activity;
		m_weibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		m_weibo.authorize(m_activity, listener);
	}

	/**
	 * This stub ignores its arguments, unlike the Weibo SDK, whose version reads the sign-in
	 * answer from the returned intent.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
