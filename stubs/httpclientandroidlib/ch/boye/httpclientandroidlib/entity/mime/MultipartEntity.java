/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: a multipart/form-data body written as browsers write it (a text part carries only its
 * Content-Disposition; a file part adds its file name and Content-Type).
 */
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartEntity extends HttpEntity {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final String m_boundary;
	private final List<String> m_names = new ArrayList<String>();
	private final List<ContentBody> m_bodies = new ArrayList<ContentBody>();

	public MultipartEntity(HttpMultipartMode mode) {
		m_boundary = "----" + UUID.randomUUID().toString().replace("-", "");
	}

	public void addPart(String name, ContentBody body) {
		m_names.add(name);
		m_bodies.add(body);
	}

	@Override
	public String getContentType() {
		return "multipart/form-data; boundary=" + m_boundary;
	}

	/**
	 * The whole body in memory; writeTo streams it instead.
	 */
	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		for (int i = 0; i < m_names.size(); i++) {
			ContentBody body = m_bodies.get(i);
			StringBuilder head = new StringBuilder("--").append(m_boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(m_names.get(i)).append("\"");
			if (body.getFilename() != null) {
				head.append("; filename=\"").append(body.getFilename()).append("\"\r\n")
						.append("Content-Type: ").append(body.getMimeType());
			}
			head.append("\r\n\r\n");
			out.write(head.toString().getBytes(UTF_8));
			body.writeTo(out);
			out.write("\r\n".getBytes(UTF_8));
		}
		out.write(new StringBuilder("--").append(m_boundary).append("--\r\n").toString().getBytes(UTF_8));
	}
}
