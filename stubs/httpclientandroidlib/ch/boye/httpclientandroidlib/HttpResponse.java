/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: an answer of Apache HttpClient 4.2, its body and headers shown
 * under this library's names.
 */
package ch.boye.httpclientandroidlib;

import org.apache.http.entity.HttpEntityWrapper;

/**
 * A class with two getters, where the library's HttpResponse is an interface.
 */
public class HttpResponse {

	private final org.apache.http.HttpResponse m_response;

	public HttpResponse(org.apache.http.HttpResponse response) {
		m_response = response;
	}

	public HttpEntity getEntity() {
		return new Entity(m_response.getEntity());
	}

	/**
	 * The first header of that name, compared without case; null when there is none.
	 */
	public Header getFirstHeader(String name) {
		org.apache.http.Header header = m_response.getFirstHeader(name);
		return header == null ? null : new Header(header.getName(), header.getValue());
	}

	private static class Entity extends HttpEntityWrapper implements HttpEntity {

		Entity(org.apache.http.HttpEntity entity) {
			super(entity);
		}
	}
}
