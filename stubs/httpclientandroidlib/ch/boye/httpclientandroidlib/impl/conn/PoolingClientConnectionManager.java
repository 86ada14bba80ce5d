/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: the connection pool a client is built with. Connections are reused by
 * java.net.HttpURLConnection's own keep-alive cache, so the limits set here have no effect.
 */
package ch.boye.httpclientandroidlib.impl.conn;

public class PoolingClientConnectionManager {

	public void setDefaultMaxPerRoute(int max) {
	}

	public void setMaxTotal(int max) {
	}
}
