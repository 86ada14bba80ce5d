/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpClient 4.2's request under this library's name.
 */
package ch.boye.httpclientandroidlib.client.methods;

public interface HttpUriRequest extends org.apache.http.client.methods.HttpUriRequest {
}
