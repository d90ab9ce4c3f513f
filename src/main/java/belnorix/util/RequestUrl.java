package belnorix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Small HTTP client on HttpURLConnection. Set parameters (and files), call {@link #get()} or
 * {@link #postMultipart()}, then read {@link #getResponseData()}. The body of an error response
 * (status 400 and up) is read as the response data too; only I/O failures throw.
 */
public class RequestUrl {

	private static final int CONNECT_TIMEOUT_MS = 30_000;
	private static final int READ_TIMEOUT_MS = 120_000;

	protected String url;
	protected Map<String, String> requestParams = new LinkedHashMap<>();
	protected Map<String, File> requestFiles = new LinkedHashMap<>();
	protected String responseData;

	public RequestUrl(String url) {
		this.url = url;
	}

	public void setRequestParam(String name, String value) {
		requestParams.put(name, value);
	}

	/** Adds a file part, sent by {@link #postMultipart()} under the given part name. */
	public void setRequestFile(String name, File file) {
		requestFiles.put(name, file);
	}

	/**
	 * GET request; parameters set before are appended to the URL as an encoded query string.
	 */
	public void get() throws IOException {
		StringBuilder u = new StringBuilder(url);
		for (Map.Entry<String, String> e : requestParams.entrySet()) {
			u.append(u.indexOf("?") == -1 ? '?' : '&');
			u.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
			u.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
		}
		HttpURLConnection con = open(u.toString());
		con.setRequestMethod("GET");
		readResponse(con);
	}

	/**
	 * POST as multipart/form-data: every parameter as a text part (UTF-8), every file as a file
	 * part with its file name.
	 */
	public void postMultipart() throws IOException {
		String boundary = "----belnorix" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection con = open(url);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream os = con.getOutputStream()) {
			for (Map.Entry<String, String> e : requestParams.entrySet()) {
				write(os, "--" + boundary + "\r\n");
				write(os, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n");
				write(os, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
				write(os, e.getValue() == null ? "" : e.getValue());
				write(os, "\r\n");
			}
			for (Map.Entry<String, File> e : requestFiles.entrySet()) {
				File f = e.getValue();
				write(os, "--" + boundary + "\r\n");
				write(os, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + f.getName() + "\"\r\n");
				write(os, "Content-Type: " + WebUtil.contentTypeByFilename(f.getName()) + "\r\n\r\n");
				Files.copy(f.toPath(), os);
				write(os, "\r\n");
			}
			write(os, "--" + boundary + "--\r\n");
		}
		readResponse(con);
	}

	/** The body of the last response as UTF-8 text; null before a request was made. */
	public String getResponseData() {
		return responseData;
	}

	protected HttpURLConnection open(String u) throws IOException {
		HttpURLConnection con = (HttpURLConnection) URI.create(u).toURL().openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT_MS);
		con.setReadTimeout(READ_TIMEOUT_MS);
		return con;
	}

	protected void readResponse(HttpURLConnection con) throws IOException {
		try {
			int status = con.getResponseCode();
			InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (is != null) {
				try (is) {
					is.transferTo(bos);
				}
			}
			responseData = bos.toString(StandardCharsets.UTF_8);
		} finally {
			con.disconnect();
		}
	}

	private static void write(OutputStream os, String s) throws IOException {
		os.write(s.getBytes(StandardCharsets.UTF_8));
	}
}
