/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: one form field.
 */
package ch.boye.httpclientandroidlib;

public interface NameValuePair {

	String getName();

	String getValue();
}
