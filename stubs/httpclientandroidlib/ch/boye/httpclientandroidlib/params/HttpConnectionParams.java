/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpClient 4.2's names of the connection settings kept in a
 * client's params.
 */
package ch.boye.httpclientandroidlib.params;

import org.apache.http.params.CoreConnectionPNames;

/**
 * No static setters, unlike the library's class.
 */
public final class HttpConnectionParams implements CoreConnectionPNames {

	private HttpConnectionParams() {
	}
}
