/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: a text part. The text may not be null.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringBody extends ContentBody {

	private final byte[] m_content;

	public StringBody(String text, Charset charset) {
		m_content = text.getBytes(charset);
	}

	@Override
	public String getFilename() {
		return null;
	}

	@Override
	public String getMimeType() {
		return "text/plain";
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(m_content);
	}
}
