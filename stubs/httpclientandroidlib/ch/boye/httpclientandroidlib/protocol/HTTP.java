/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: charset names.
 */
package ch.boye.httpclientandroidlib.protocol;

/**
 * Only UTF_8 of the library's constants.
 */
public final class HTTP {

	public static final String UTF_8 = "UTF-8";

	private HTTP() {
	}
}
