/*
 * Stand-in for the Weibo Android SDK, which is not served: posting a status to
 * Constants.URL.WEIBO_API + "statuses/update.json". The request runs on the calling thread and
 * the answer is given to the listener before update returns.
 */
package com.weibo.sdk.android.api;

import android.text.TextUtils;

import com.selveria.lt.util.Constants;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.net.HttpManager;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

public class StatusesAPI {

	private final Oauth2AccessToken m_accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		m_accessToken = accessToken;
	}

	/**
	 * lat and lon are sent (as "lat" and "long") only when given.
	 */
	public void update(String content, String lat, String lon, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", content);
		if (!TextUtils.isEmpty(lat)) {
			params.add("lat", lat);
		}
		if (!TextUtils.isEmpty(lon)) {
			params.add("long", lon);
		}
		params.add("access_token", m_accessToken.getToken());

		try {
			listener.onComplete(HttpManager.openUrl(Constants.URL.WEIBO_API + "statuses/update.json", "POST",
					params, null));
		} catch (WeiboException e) {
			if (e.getCause() instanceof IOException) {
				listener.onIOException((IOException) e.getCause());
			} else {
				listener.onError(e);
			}
		}
	}
}
