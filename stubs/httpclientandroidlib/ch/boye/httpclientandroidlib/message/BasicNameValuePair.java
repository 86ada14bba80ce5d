/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: one form field.
 */
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.NameValuePair;

public class BasicNameValuePair implements NameValuePair {

	private final String m_name;
	private final String m_value;

	public BasicNameValuePair(String name, String value) {
		m_name = name;
		m_value = value;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getValue() {
		return m_value;
	}
}
