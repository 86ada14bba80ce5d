/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: how multipart part headers are written, each mode standing for
 * Apache HttpMime 4.2's mode of the same name. Only the browser-compatible mode is offered.
 */
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
	BROWSER_COMPATIBLE
}
