/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: named settings of a client.
 */
package ch.boye.httpclientandroidlib.params;

import java.util.HashMap;
import java.util.Map;

public class HttpParams {

	private final Map<String, Object> m_values = new HashMap<String, Object>();

	public HttpParams setIntParameter(String name, int value) {
		m_values.put(name, value);
		return this;
	}

	public HttpParams setBooleanParameter(String name, boolean value) {
		m_values.put(name, value);
		return this;
	}

	public int getIntParameter(String name, int defaultValue) {
		Object value = m_values.get(name);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}
}
