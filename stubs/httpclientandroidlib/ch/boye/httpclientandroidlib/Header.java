/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: one response header, name and value.
 */
package ch.boye.httpclientandroidlib;

public class Header {

	private final String m_name;
	private final String m_value;

	public Header(String name, String value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public String getValue() {
		return m_value;
	}
}
