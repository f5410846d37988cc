/*
 * Stream helpers. closeQuietly ignores null streams and close errors. readToString decodes a byte
 * stream with the platform default charset and gathers it through copyStreamToWriter and
 * copyChars. copyChars and copyBytes both copy in 8192-element chunks until read returns -1, and
 * neither closes its streams.
 */
package com.pelnonor.lianke.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 输入流工具类
 */
public class StreamUtils {

	public static void closeQuietly(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	public static void closeQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	public static String readToString(final InputStream input) throws IOException {
		StringWriter sw = new StringWriter();
		copyStreamToWriter(input, sw);
		return sw.toString();
	}

	public static void copyStreamToWriter(final InputStream input, final Writer writer) throws IOException {
		// No charset is given, so bytes are decoded with the platform default.
		InputStreamReader in = new InputStreamReader(input);
		copyChars(in, writer);
	}

	public static int copyChars(final Reader input, final Writer writer) throws IOException {
		long count = 0;
		char[] buffer = new char[8192];
		int n;
		while (-1 != (n = input.read(buffer))) {
			writer.write(buffer, 0, n);
			count += n;
		}
		// Returns -1 when more than Integer.MAX_VALUE characters were copied. The data is still
		// fully written.
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	public static int copyBytes(final InputStream input, final OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		long count = 0;
		int n;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return (int) count;
	}
}
