package com.selveria.lt.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered key/value pairs sent with a request; numbers are kept as their decimal strings.
 */
public class HttpParameters {

	/**
	 * Parallel lists that add keeps the same length: index i of m_keys pairs with index i of
	 * m_values. Insertion order is kept, and duplicate keys are kept too.
	 */
	private List<String> m_keys = new ArrayList<String>();
	private List<String> m_values = new ArrayList<String>();

	public void add(String key, String value) {
		m_keys.add(key);
		m_values.add(value);
	}

	public void add(String key, int value) {
		add(key, String.valueOf(value));
	}

	public void add(String key, long value) {
		add(key, String.valueOf(value));
	}

	/**
	 * Java's decimal form of the float, e.g. 1.5f is sent as "1.5".
	 */
	public void add(String key, float value) {
		add(key, String.valueOf(value));
	}

	public int size() {
		return m_keys.size();
	}

	public String getKey(int index) {
		return m_keys.get(index);
	}

	public String getValue(int index) {
		return m_values.get(index);
	}

	/**
	 * The value of the first pair with this key, or null when there is none.
	 */
	public String getValue(String key) {
		int index = m_keys.indexOf(key);
		return index < 0 ? null : m_values.get(index);
	}
}
