/*
 * Stand-in for the Weibo Android SDK, which is not served: real HTTP through
 * java.net.HttpURLConnection. GET sends the parameters in the query string, any other method as
 * a UTF-8 form body. Uploading a file is not offered.
 */
package com.weibo.sdk.android.net;

import android.text.TextUtils;

import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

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
		try {
			String query = encodeParameters(params);
			HttpURLConnection conn;
			if (method.equals("GET")) {
				conn = (HttpURLConnection) new URL(query.length() > 0 ? url + "?" + query : url).openConnection();
			} else {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod(method);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			}
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getDoOutput()) {
				OutputStream out = conn.getOutputStream();
				try {
					out.write(query.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}

			int statusCode = conn.getResponseCode();
			String body = readBody(statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new WeiboException(body);
			}
			return body;
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}

	private static String encodeParameters(WeiboParameters params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (int i = 0; i < params.size(); i++) {
			if (params.getValue(i) == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(params.getKey(i), "UTF-8")).append("=")
					.append(URLEncoder.encode(params.getValue(i), "UTF-8"));
		}
		return sb.toString();
	}

	private static String readBody(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				content.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return content.toString("UTF-8");
	}
}
