/*
 * Stand-in for the Tencent Weibo Android SDK, which is not served: the user API. info answers,
 * for an authorization with an open id and an access token, the device's account with its nick
 * from the system property tqq.nick, as {"ret":0,"msg":"ok","data":{"openid":...,"nick":...}};
 * otherwise {"ret":1,"msg":...,"data":null}. Only the "json" format is offered.
 */
package com.tencent.weibo.api;

import android.text.TextUtils;

import com.tencent.weibo.oauthv2.OAuthV2;

import org.json.JSONObject;

public class UserAPI {

	public UserAPI(String oauthVersion) {
	}

	public String info(OAuthV2 oauth, String format) throws Exception {
		JSONObject answer = new JSONObject();
		if (TextUtils.isEmpty(oauth.getOpenid()) || TextUtils.isEmpty(oauth.getAccessToken())) {
			answer.put("ret", 1);
			answer.put("msg", "not authorized");
			answer.put("data", JSONObject.NULL);
		} else {
			JSONObject data = new JSONObject();
			data.put("openid", oauth.getOpenid());
			data.put("nick", System.getProperty("tqq.nick", "device-tqq-nick"));
			answer.put("ret", 0);
			answer.put("msg", "ok");
			answer.put("data", data);
		}
		return answer.toString();
	}

	/**
	 * Empty in this stub; the SDK's one closes its HTTP connections.
	 */
	public void shutdownConnection() {
	}
}
