package com.ralmerel.pdqute;

import com.ralmerel.pdqute.models.Reply;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's back end over HTTP.
 */
public class PDQuteApi {
	private static final int TIMEOUT_MS = 15000;
	private final String baseUrl;

	public PDQuteApi(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Asks the back end to mail the receipt to the address.
	 */
	public Reply email_receipt(String email, JSONObject receipt) throws IOException, JSONException {
		byte[] form = ("email=" + URLEncoder.encode(email, "UTF-8")
				+ "&receipt=" + URLEncoder.encode(receipt.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = open(baseUrl + "email_receipt");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form);
		}
		return new Reply(new String(read(connection), StandardCharsets.UTF_8));
	}

	public byte[] get_binary(String url) throws IOException {
		return read(open(url));
	}

	public String getImageUrl(String uid) throws IOException {
		return baseUrl + "image/" + URLEncoder.encode(uid, "UTF-8");
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private static byte[] read(HttpURLConnection connection) throws IOException {
		try {
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Unexpected HTTP response: " + connection.getResponseCode());
			}
			return Utils.readFully(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}
}
