/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: a request's method, address and headers.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpUriRequest {

	private final String m_uri;
	private final List<Header> m_headers = new ArrayList<Header>();

	protected HttpUriRequest(String uri) {
		m_uri = uri;
	}

	public abstract String getMethod();

	public String getURI() {
		return m_uri;
	}

	public void addHeader(String name, String value) {
		m_headers.add(new Header(name, value));
	}

	public Header[] getAllHeaders() {
		return m_headers.toArray(new Header[m_headers.size()]);
	}
}
