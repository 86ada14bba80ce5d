/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: something that executes a request, over connections its connection manager keeps.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.IOException;

/**
 * Only two of the library interface's methods are declared.
 */
public interface HttpClient {

	HttpResponse execute(HttpUriRequest request) throws IOException;

	org.apache.http.conn.ClientConnectionManager getConnectionManager();
}
