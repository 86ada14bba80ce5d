/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: names of the connection settings kept in a client's HttpParams.
 */
package ch.boye.httpclientandroidlib.params;

public final class HttpConnectionParams {

	/** Read timeout in milliseconds; 0 waits for ever. */
	public static final String SO_TIMEOUT = "http.socket.timeout";
	/** Connect timeout in milliseconds; 0 waits for ever. */
	public static final String CONNECTION_TIMEOUT = "http.connection.timeout";
	/** Accepted and kept, but HttpURLConnection offers no way to apply it. */
	public static final String TCP_NODELAY = "http.tcp.nodelay";

	private HttpConnectionParams() {
	}
}
