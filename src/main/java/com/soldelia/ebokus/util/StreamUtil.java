/*
 * Reads an input stream fully into a string, closing the stream afterwards, and also offers quiet
 * variants that swallow failures instead of throwing.
 */
package com.soldelia.ebokus.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	public static final String toString(InputStream in, String encoding) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
		int rd;
		try {
			while ((rd = in.read(buf)) != -1) {
				baos.write(buf, 0, rd);
			}
		} finally {
			// Runs even when read throws, so passing a stream here hands over its ownership and
			// the caller must not reuse it.
			in.close();
		}
		return baos.toString(encoding);
	}
	
	public static final String toStringSilently(InputStream in, String encoding) {
		String content = null;
		try {
			content = toString(in, encoding);
		} catch (Exception e) {
		}
		// A null result means reading, closing or decoding failed; any Exception is swallowed,
		// including the NullPointerException from a null stream.
		return content;
	}
	
	public static void closeSilently(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignore) {
			}
		}
    }
}
