/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: the headers and body of an answer.
 */
package ch.boye.httpclientandroidlib;

import java.util.List;

public class HttpResponse {

	private final List<Header> m_headers;
	private final HttpEntity m_entity;

	public HttpResponse(List<Header> headers, HttpEntity entity) {
		m_headers = headers;
		m_entity = entity;
	}

	public HttpEntity getEntity() {
		return m_entity;
	}

	/**
	 * The first header of that name, compared without case; null when there is none.
	 */
	public Header getFirstHeader(String name) {
		for (Header header : m_headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}
}
