/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpClient 4.2's client, which does the requests, with its
 * answers shown under this library's names.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;

import java.io.IOException;

public class DefaultHttpClient extends org.apache.http.impl.client.DefaultHttpClient implements HttpClient {

	/**
	 * The only constructor; the library's client can also be built without a pool.
	 */
	public DefaultHttpClient(PoolingClientConnectionManager connectionManager) {
		super(connectionManager);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return new HttpResponse(super.execute((org.apache.http.client.methods.HttpUriRequest) request));
	}
}
