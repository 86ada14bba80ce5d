/*
 * Tests HttpManager.openUrl against a local HttpServer that starts once before the tests and stops
 * after them. The /echo context answers with the request method, the raw query, the Content-Type
 * header and the body, so a test can read back what openUrl actually sent. The /empty context
 * answers 200 with no body. One test checks a multipart POST carrying a text field and a file; the
 * other checks that an empty answer throws HttpException.
 */
package com.selveria.lt.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

	private static HttpServer s_server;
	private static String s_base;

	/** A listener on this machine that answers each request with what it received. */
	@BeforeClass
	public static void startListener() throws Exception {
		// Port 0 lets the system pick a free port, and s_base is then built from the port actually
		// bound; a backlog of 0 means the system default.
		s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s_server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			in.transferTo(body);
			// getRawQuery is null when the URL has no query, which is why a POST whose fields
			// travel in the body echoes as "POST null".
			String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + "\n"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		s_server.createContext("/empty", exchange -> {
			// A length of -1 tells the server to send no body at all.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		s_server.start();
		s_base = "http://127.0.0.1:" + s_server.getAddress().getPort();
	}

	@AfterClass
	public static void stopListener() {
		s_server.stop(0);
	}

	@Test
	public void multipartPostSendsFieldsAndFile() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write("JPEGDATA".getBytes("UTF-8"));
		out.close();
		HttpParameters params = new HttpParameters();
		// The echo decodes the body as UTF-8, so this non-ASCII value only matches if openUrl
		// wrote the field in UTF-8.
		params.add("ctext", "西湖");

		String answer = HttpManager.openUrl(s_base + "/echo", "POST", params, photo.getAbsolutePath());

		// Only the prefix is checked because the boundary value after "boundary=" is chosen by
		// HttpManager.
		assertTrue(answer, answer.startsWith("POST null\nmultipart/form-data; boundary="));
		assertTrue(answer, answer.contains("name=\"ctext\"\r\n"));
		assertTrue(answer, answer.contains("西湖"));
		assertTrue(answer, answer.contains("name=\"file\"; filename=\"" + photo.getName() + "\""));
		assertTrue(answer, answer.contains("Content-Type: image/jpg"));
		assertTrue(answer, answer.contains("JPEGDATA"));
	}

	@Test
	public void emptyAnswerIsHttpException() {
		try {
			HttpManager.openUrl(s_base + "/empty", "GET", new HttpParameters(), null);
			// This line is reached only if openUrl returns; the empty catch below is the passing
			// path.
			fail("an empty answer must fail");
		} catch (HttpException e) {
		}
	}
}
