/*
 * Fetches a URL with a plain GET and returns the body decoded as UTF-8, with lines rejoined by
 * single newlines. Line endings are therefore normalized and a trailing newline is dropped.
 */
package com.syritix.snaptqr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET that answers the response body, or "" when the request fails.
 */
public class EasyHttpClient {

	public String get(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// The separator goes only between lines, so a one-line body comes back unchanged
				// and an empty body returns "" just as a failure does.
				if (body.length() > 0) {
					body.append('\n');
				}
				body.append(line);
			}
			reader.close();
			return body.toString();
		} catch (IOException e) {
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
