/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: a file part, read when the body is written.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileBody extends ContentBody {

	private final File m_file;
	private final String m_mimeType;

	public FileBody(File file, String mimeType) {
		m_file = file;
		m_mimeType = mimeType;
	}

	@Override
	public String getFilename() {
		return m_file.getName();
	}

	@Override
	public String getMimeType() {
		return m_mimeType;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(m_file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
	}
}
