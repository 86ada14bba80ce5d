/*
 * Stand-in for the Weibo Android SDK, which is not served: real HTTP through Apache HttpClient
 * 4.2. GET sends the parameters in the query string; any other method posts them as a UTF-8 form.
 * Uploading a file is not offered.
 */
package com.weibo.sdk.android.net;

import android.text.TextUtils;

import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HttpManager {

	private static final int TIMEOUT = 30000;

	/**
	 * Returns the body of a 200 answer; any other status throws a WeiboException whose message
	 * is the body, and a network failure one whose cause is the IOException.
	 */
	public static String openUrl(String url, String method, WeiboParameters params, String file)
			throws WeiboException {
		if (!TextUtils.isEmpty(file)) {
			throw new WeiboException("file upload is not offered by this stand-in");
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; params != null && i < params.size(); i++) {
			if (params.getValue(i) != null) {
				pairs.add(new BasicNameValuePair(params.getKey(i), params.getValue(i)));
			}
		}
		try {
			HttpUriRequest request;
			if (method.equals("GET")) {
				request = new HttpGet(pairs.isEmpty() ? url : url + "?" + URLEncodedUtils.format(pairs, "UTF-8"));
			} else {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				request = post;
			}
			DefaultHttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);

			HttpResponse response = client.execute(request);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new WeiboException(body);
			}
			return body;
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}
}
