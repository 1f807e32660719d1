/*
 * Opens a URL as an HTTP stream, with a 15 s limit each for connecting and for reading.
 */
package com.dalvevio.keepingquran.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamOpener {

	/**
	 * Connects and fails with an IOException unless the server answers 200.
	 */
	public static DownloadStream open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// getResponseCode sends the request, so a refused connection or a timeout throws an
		// IOException here.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException(connection.getResponseCode() + " " + url);
		}
		return new DownloadStream(connection);
	}
}
