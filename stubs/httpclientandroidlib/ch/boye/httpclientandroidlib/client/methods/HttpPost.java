/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpClient 4.2's POST request under this library's name.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost implements HttpUriRequest {

	/**
	 * Only the String constructor of the library's.
	 */
	public HttpPost(String uri) {
		super(uri);
	}
}
