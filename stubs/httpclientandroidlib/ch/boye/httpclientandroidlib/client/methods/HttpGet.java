/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: a GET request.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends HttpUriRequest {

	public HttpGet(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}
