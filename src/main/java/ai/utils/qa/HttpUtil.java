package ai.utils.qa;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HttpUtil
 * <p>
 * POST of a JSON body to an outside server; the reply body is returned as text (UTF-8).
 * </p>
 */
public class HttpUtil {

	/** Connect and read timeout (ms) of httpPost(url, header, data). */
	private static final int DEFAULT_TIMEOUT = 60000;

	private static Gson gson = new Gson();

	/**
	 * Posts data as a JSON object with the given headers.
	 * @return the reply body
	 * @throws IOException when the server cannot be reached or answers with a status other than 2xx
	 */
	public static String httpPost(String url, Map<String, String> header, Map<String, Object> data) throws IOException {
		return post(url, header, gson.toJson(data), DEFAULT_TIMEOUT);
	}

	/**
	 * Posts a JSON text with the given headers.
	 * @param timeout connect and read timeout in ms; 0 or less waits without limit
	 * @return the reply body, null when the call failed (the failure is printed)
	 */
	public static String httpPost(String url, Map<String, String> header, String json, int timeout) {
		try {
			return post(url, header, json, timeout > 0 ? timeout : 0);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String post(String url, Map<String, String> header, String json, int timeout) throws IOException {
		if (url == null) {
			throw new IOException("No address configured for this server");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (header != null) {
				for (Map.Entry<String, String> e : header.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				String error = read(conn.getErrorStream());
				throw new IOException("HTTP " + code + " from " + url + ": " + error);
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = is.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
