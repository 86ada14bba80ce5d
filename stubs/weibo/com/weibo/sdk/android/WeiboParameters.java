/*
 * Stand-in for the Weibo Android SDK, which is not served: ordered request parameters.
 */
package com.weibo.sdk.android;

import java.util.ArrayList;
import java.util.List;

public class WeiboParameters {

	private List<String> m_keys = new ArrayList<String>();
	private List<String> m_values = new ArrayList<String>();

	public void add(String key, String value) {
		m_keys.add(key);
		m_values.add(value);
	}

	public void add(String key, long value) {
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
}
