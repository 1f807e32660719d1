/*
 * Wraps an HTTP connection's input, so reads pass straight through while the connection stays
 * reachable for headers and for disconnecting.
 */
package com.dalvevio.keepingquran.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The body of an HTTP download together with its connection.
 */
public class DownloadStream extends FilterInputStream {
	private final HttpURLConnection connection;

	DownloadStream(HttpURLConnection connection) throws IOException {
		super(connection.getInputStream());
		this.connection = connection;
	}

	/**
	 * The content length the server announced, -1 when unknown.
	 */
	@Override
	public int available() {
		// This is the total announced length, not the bytes left, so it stays the same as reading
		// goes on.
		return connection.getContentLength();
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public void release() {
		// close only closes the stream; this also disconnects.
		connection.disconnect();
	}
}
