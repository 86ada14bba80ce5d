/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpClient 4.2's application/x-www-form-urlencoded body
 * under this library's name.
 */
package ch.boye.httpclientandroidlib.client.entity;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class UrlEncodedFormEntity extends org.apache.http.client.entity.UrlEncodedFormEntity implements HttpEntity {

	/**
	 * This is the only constructor; the library also takes the list alone.
	 */
	public UrlEncodedFormEntity(List<? extends NameValuePair> parameters, String charset)
			throws UnsupportedEncodingException {
		super(parameters, charset);
	}
}
