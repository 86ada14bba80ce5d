/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpClient 4.2's GET request under this library's name.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends org.apache.http.client.methods.HttpGet implements HttpUriRequest {

	/**
	 * Only the String constructor of the library's.
	 */
	public HttpGet(String uri) {
		super(uri);
	}
}
