/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: a client doing real HTTP through java.net.HttpURLConnection, with the connect and read
 * timeouts from its params. Bodies of error answers (4xx, 5xx) are returned like any other.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultHttpClient implements HttpClient {

	private final HttpParams m_params = new HttpParams();

	public DefaultHttpClient(PoolingClientConnectionManager connectionManager) {
	}

	public HttpParams getParams() {
		return m_params;
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getURI()).openConnection();
		conn.setRequestMethod(request.getMethod());
		conn.setConnectTimeout(m_params.getIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 0));
		conn.setReadTimeout(m_params.getIntParameter(HttpConnectionParams.SO_TIMEOUT, 0));
		for (Header header : request.getAllHeaders()) {
			conn.addRequestProperty(header.getName(), header.getValue());
		}

		HttpEntity entity = (request instanceof HttpPost) ? ((HttpPost) request).getEntity() : null;
		if (entity != null) {
			conn.setDoOutput(true);
			if (entity.getContentType() != null) {
				conn.setRequestProperty("Content-Type", entity.getContentType());
			}
			OutputStream out = conn.getOutputStream();
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
		}

		int statusCode = conn.getResponseCode();
		InputStream body = (statusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
		if (body == null) {
			body = new ByteArrayInputStream(new byte[0]);
		}

		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
			// The status line comes under a null name.
			if (field.getKey() == null) {
				continue;
			}
			for (String value : field.getValue()) {
				headers.add(new Header(field.getKey(), value));
			}
		}

		final InputStream content = body;
		return new HttpResponse(headers, new HttpEntity() {
			@Override
			public InputStream getContent() {
				return content;
			}
		});
	}
}
