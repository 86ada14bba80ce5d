package com.selveria.lt.util;

import java.io.Closeable;
import java.io.IOException;

public class CleanUtils {

	/**
	 * Closes the stream if there is one; a failure to close is ignored.
	 */
	public static void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		// A null stream is accepted, so callers can close one that was never opened.
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
}
