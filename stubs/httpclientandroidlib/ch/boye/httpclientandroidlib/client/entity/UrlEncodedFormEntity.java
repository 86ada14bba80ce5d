/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: an application/x-www-form-urlencoded body.
 */
package ch.boye.httpclientandroidlib.client.entity;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UrlEncodedFormEntity extends HttpEntity {

	private final byte[] m_content;
	private final String m_charset;

	/**
	 * A pair with a null value is sent as its name alone, without "=".
	 */
	public UrlEncodedFormEntity(List<? extends NameValuePair> parameters, String charset)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : parameters) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(pair.getName(), charset));
			if (pair.getValue() != null) {
				sb.append("=").append(URLEncoder.encode(pair.getValue(), charset));
			}
		}
		m_content = sb.toString().getBytes(charset);
		m_charset = charset;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(m_content);
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded; charset=" + m_charset;
	}
}
