/*
 * Sends one GET or POST request and returns the response body as a string. openUrl builds the
 * request as a query string, a UTF-8 form body or a multipart body with image files, and asks for
 * gzip. It runs the request on a fresh pooled client from getNewHttpClient, reads the body with
 * readHttpResponse and then shuts that client down. An empty body and every exception leave as
 * HttpException, including the one caused by an unsupported method, and the body is also written
 * to the debug log.
 */
package com.selveria.lt.util;

import android.text.TextUtils;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.protocol.HTTP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class HttpManager {

	private static final String TAG = "HttpManager";

	/**
	 * When file is non-empty, POST sends it as a multipart part named file; otherwise POST sends a
	 * form body. GET ignores file.
	 */
	public static String openUrl(String url, String method, HttpParameters params, String file) throws HttpException {
		String result = "";
		try {
			HttpClient client = getNewHttpClient();
			HttpUriRequest request = null;

			// Only the exact strings GET and POST build a request. Any other method leaves request
			// null, and the failure on addHeader comes back as HttpException.
			if (method.equals("GET")) {
				// A question mark is always appended, so with no parameters the URL ends in a bare
				// one.
				String getURL = new StringBuilder(url).append("?").append(encodeUrl(params)).toString();
				request = new HttpGet(getURL);
			} else if (method.equals("POST")) {
				HttpPost post = new HttpPost(url);
				if (TextUtils.isEmpty(file)) {
					post.setEntity(encodeEntity(params));
				} else {
					post.setEntity(encodeMultipartEntity(params, file));
				}
				request = post;
			}

			request.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(request);
			result = readHttpResponse(response);
			// The client and its pool serve this one request, so its connections close here.
			client.getConnectionManager().shutdown();

			// readHttpResponse returns an empty string when reading fails, so that case also ends
			// here as HttpException.
			if (TextUtils.isEmpty(result)) {
				throw new HttpException();
			}
			Log.d(TAG, result);

		} catch (Exception e) {
			throw new HttpException(e);
		}

		return result;
	}

	/**
	 * Same flow as the single-file form, but every path in files is sent under fileParamName
	 * followed by [], e.g. photo[]. A null or empty array sends a plain form body.
	 */
	public static String openUrl(String url, String method, HttpParameters params, String fileParamName, String[] files)
			throws HttpException {
		String result = "";
		try {
			HttpClient client = getNewHttpClient();
			HttpUriRequest request = null;

			if (method.equals("GET")) {
				String getURL = new StringBuilder(url).append("?").append(encodeUrl(params)).toString();
				request = new HttpGet(getURL);
			} else if (method.equals("POST")) {
				HttpPost post = new HttpPost(url);
				if (files == null || files.length == 0) {
					post.setEntity(encodeEntity(params));
				} else {
					post.setEntity(encodeMultipartEntity(params, fileParamName, files));
				}
				request = post;
			}

			request.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(request);
			result = readHttpResponse(response);
			// The client and its pool serve this one request, so its connections close here.
			client.getConnectionManager().shutdown();

			if (TextUtils.isEmpty(result)) {
				throw new HttpException();
			}
			Log.d(TAG, result);

		} catch (Exception e) {
			throw new HttpException(e);
		}

		return result;
	}

	/**
	 * A new client and a new pool (10 connections) are built for every request, and shut down once
	 * its answer is read. Connect and read timeouts are both 30 seconds.
	 */
	private static HttpClient getNewHttpClient() {
		// Both limits are 10, so one route can use the whole pool.
		PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
		cm.setDefaultMaxPerRoute(10);
		cm.setMaxTotal(10);
		DefaultHttpClient httpClient = new DefaultHttpClient(cm);
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30000);
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30000);
		// Disables Nagle's algorithm so small request packets are sent without delay.
		httpClient.getParams().setBooleanParameter(HttpConnectionParams.TCP_NODELAY, Boolean.TRUE);
		return httpClient;
	}

	/**
	 * Joins encoded key=value pairs with & in parameter order, e.g. keys a and b with values 1 and
	 * x y give a=1&b=x+y. A null parameter set gives an empty string. URLEncoder.encode without a
	 * charset uses the platform default encoding.
	 */
	private static String encodeUrl(HttpParameters parameters) {
		if (parameters == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		String key = null;
		String value = null;
		for (int i = 0, len = parameters.size(); i < len; i++) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}

			key = parameters.getKey(i);

			// A key whose value is null is logged and its pair left out.
			value = parameters.getValue(key);
			if (value == null) {
				Log.i("encodeUrl", "key:" + key + " 's value is null");
				continue;
			}

			sb.append(new StringBuilder(URLEncoder.encode(parameters.getKey(i))).append("=")
					.append(URLEncoder.encode(parameters.getValue(i))).toString());
		}
		return sb.toString();
	}

	/**
	 * Builds a UTF-8 form body with each key and value in order. params must not be null here,
	 * since size() is called on it directly.
	 */
	private static HttpEntity encodeEntity(HttpParameters params) throws UnsupportedEncodingException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (int i = 0, len = params.size(); i < len; i++) {
			nameValuePairs.add(new BasicNameValuePair(params.getKey(i), params.getValue(i)));
		}
		return new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
	}

	private static HttpEntity encodeMultipartEntity(HttpParameters params, String fileParamName, String[] files)
			throws UnsupportedEncodingException {
		// Text parameters go first as UTF-8 parts, then one file part follows for each path.
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (int i = 0, len = params.size(); i < len; i++) {
			multipartEntity.addPart(params.getKey(i), new StringBody(params.getValue(i), Charset.forName(HTTP.UTF_8)));
		}

		for (String file : files) {

			// The content type comes only from the end of the path: jpg gives image/jpg, png gives
			// image/png, and anything else, jpeg included, keeps the placeholder image/xxx.
			String fileTypeParam = "image/xxx";
			if (file.endsWith("jpg")) {
				fileTypeParam = "image/jpg";
			} else if (file.endsWith("png")) {
				fileTypeParam = "image/png";
			}

			multipartEntity.addPart(new StringBuilder(fileParamName).append("[]").toString(), new FileBody(
					new File(file), fileTypeParam));
		}

		return multipartEntity;
	}

	private static HttpEntity encodeMultipartEntity(HttpParameters params, String file)
			throws UnsupportedEncodingException {
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (int i = 0, len = params.size(); i < len; i++) {
			multipartEntity.addPart(params.getKey(i), new StringBody(params.getValue(i), Charset.forName(HTTP.UTF_8)));
		}

		String fileTypeParam = "image/xxx";
		if (file.endsWith("jpg")) {
			fileTypeParam = "image/jpg";
		} else if (file.endsWith("png")) {
			fileTypeParam = "image/png";
		}
		// The single file always uses the part name file.
		multipartEntity.addPart("file", new FileBody(new File(file), fileTypeParam));
		return multipartEntity;
	}

	/**
	 * Reads the whole body into memory in 512-byte chunks and decodes it with the platform default
	 * charset. An IllegalStateException or IOException leaves the result empty.
	 */
	private static String readHttpResponse(HttpResponse response) {
		String result = "";
		HttpEntity entity = response.getEntity();
		InputStream inputStream = null;
		try {
			inputStream = entity.getContent();

			ByteArrayOutputStream content = new ByteArrayOutputStream();

			// Unwrap gzip-encoded responses
			Header header = response.getFirstHeader("Content-Encoding");
			// The Content-Encoding check is case-insensitive and matches any value containing
			// gzip.
			if (header != null && header.getValue().toLowerCase().indexOf("gzip") > -1) {
				inputStream = new GZIPInputStream(inputStream);
			}

			// Read response into a buffered stream
			int readBytes = 0;
			byte[] sBuffer = new byte[512];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}

			result = new String(content.toByteArray());
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		} finally {
			// Closing the content, also after a failed read, gives the connection back.
			CleanUtils.closeStream(inputStream);
		}
		return result;
	}
}
