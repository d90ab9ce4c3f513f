package itx.erp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Starts a program's main in this JVM, in desktop mode, with a new home folder, and calls its
 * server the way the browser page does.
 */
public class TestProgram {

	public static final ObjectMapper JSON = new ObjectMapper();

	public final int port;
	public final Path home;
	public final File dataDir;
	protected final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * @param dataDirName the folder under Documents the program keeps its data in
	 * @param ini extra lines for settings.ini, such as "[cts]", "trackerUrl=..."
	 */
	public TestProgram(String dataDirName, Consumer<String[]> main, String... ini) throws Exception {
		port = freePort();
		home = Files.createTempDirectory("erp-home");
		dataDir = new File(home.toFile(), "Documents/" + dataDirName);
		dataDir.mkdirs();
		Files.writeString(new File(dataDir, "settings.ini").toPath(),
				"[main]\nserverPort=" + port + "\ndesktopMode=1\n" + String.join("\n", ini) + "\n");
		System.setProperty("user.home", home.toString());
		Thread t = new Thread(() -> main.accept(new String[0]));
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 600; i++) {
			try {
				if (get("/").statusCode() == 200) {
					return;
				}
			} catch (Exception ex) {
				// not up yet
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("Program did not start");
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs a JSON body, with the action in "a", to /service/&lt;controller&gt;. */
	public JsonNode call(String controller, String action, Object... keyValues) throws Exception {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("a", action);
		for (int i = 0; i < keyValues.length; i += 2) {
			body.put((String) keyValues[i], keyValues[i + 1]);
		}
		return JSON.readTree(post(controller, JSON.writeValueAsString(body)).body());
	}

	public HttpResponse<byte[]> post(String controller, String json) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/service/" + controller))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/** A map for a nested JSON object, from key, value pairs. */
	public static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}
}
