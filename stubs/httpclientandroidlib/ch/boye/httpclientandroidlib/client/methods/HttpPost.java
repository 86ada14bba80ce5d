/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: a POST request with its body.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

public class HttpPost extends HttpUriRequest {

	private HttpEntity m_entity;

	public HttpPost(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	public HttpEntity getEntity() {
		return m_entity;
	}

	public void setEntity(HttpEntity entity) {
		m_entity = entity;
	}
}
