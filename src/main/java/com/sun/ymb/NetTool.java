/*
 * Small HTTP helpers. open makes a GET connection with a 5 s connect and 8 s read timeout;
 * getTextContent reads a whole body through readStream and decodes it; getStream returns the body
 * stream; filterHtml strips markup from text.
 */
package com.sun.ymb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {

	/*
	 * GET url, the body decoded with charset and trimmed; "" when the answer is not 200
	 */
	public static String getTextContent(String urlPath, String encoding) throws Exception {
		HttpURLConnection conn = open(urlPath);
		try {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				byte[] data = readStream(inStream);
				inStream.close();
				return new String(data, encoding).trim();
			}
			return "";
		} finally {
			// The connection is disconnected on every path, including a non-200 answer and an
			// exception.
			conn.disconnect();
		}
	}

	/*
	 * the body stream of url
	 */
	public static InputStream getStream(String urlPath) throws Exception {
		// The connection is not disconnected here; the caller must close the stream when done.
		return open(urlPath).getInputStream();
	}

	private static HttpURLConnection open(String urlPath) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5 * 1000);
		conn.setReadTimeout(8 * 1000);
		return conn;
	}

	/*
	 * drops html tags and line breaks
	 */
	public static String filterHtml(String text) {
		// Removes each run from "<" to the next ">", then the line breaks: "<b>Hi</b>\r\n" gives
		// "Hi".
		return text.replaceAll("<[^>]*>", "").replaceAll("[\\r\\n]", "").trim();
	}

	private static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		// read returns -1 only at the end of the stream; each chunk of up to 1024 bytes is copied
		// as it is read.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		return outStream.toByteArray();
	}
}
