/*
 * Stand-in for the Weibo Android SDK, which is not served: sign-in completes at once with the
 * device's Weibo account, read from the system properties weibo.uid, weibo.token and
 * weibo.expires_in (seconds).
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

public class Weibo {

	private static Weibo m_instance;

	/**
	 * The app key and redirect address are not needed, since no authorization page is shown.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (m_instance == null) {
			m_instance = new Weibo();
		}
		return m_instance;
	}

	public void authorize(Context context, WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("uid", System.getProperty("weibo.uid", "1000000001"));
		values.putString("access_token", System.getProperty("weibo.token", "device-weibo-token"));
		values.putString("expires_in", System.getProperty("weibo.expires_in", "2592000"));
		listener.onComplete(values);
	}
}
