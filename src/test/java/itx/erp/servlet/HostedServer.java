/*
 * Writes a temporary home with a settings file naming the database and its host, points the
 * user.home system property at it, and starts Jetty on a free port with the servlet mounted under
 * the context path. call then posts JSON actions to that servlet and parses the answer. Init order
 * 1 makes the servlet initialise during server.start, so startup failures show up while the
 * constructor runs. user.home is set for the whole JVM, so the HostedServer made last decides
 * which settings any later reader finds.
 */
package itx.erp.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.Servlet;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import itx.erp.TestProgram;

/**
 * Hosts one of the servlets in Jetty under a context path, on the MariaDB test database
 * (erptest, user erp, password erp on 127.0.0.1, made by .ci/run).
 */
public class HostedServer {

	public final Server server;
	public final ServletHolder holder;
	public final int port;
	public final String contextPath;

	public HostedServer(Class<? extends Servlet> servlet, String contextPath, String dataDirName, String dbHost) throws Exception {
		File home = Files.createTempDirectory("erp-hosted").toFile();
		File dataDir = new File(home, "Documents/" + dataDirName);
		dataDir.mkdirs();
		Files.writeString(new File(dataDir, "settings.ini").toPath(),
				"[db]\nusername=erp\npassword=erp\nname=erptest\nhostname=" + dbHost + "\n"
				+ "[cts]\ntrackerUrl=http://127.0.0.1:1/\n");
		System.setProperty("user.home", home.getPath());
		port = TestProgram.freePort();
		this.contextPath = contextPath;
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath(contextPath);
		holder = new ServletHolder(servlet);
		holder.setInitOrder(1);
		context.addServlet(holder, "/*");
		server.setHandler(context);
		server.start();
	}

	/** POSTs {"a": action, key: value...} to the controller under the context path. */
	public JsonNode call(String controller, String action, Object... keyValues) throws Exception {
		// The action is put first and keyValues after it, so a key a among keyValues would replace
		// the action.
		Map<String, Object> params = TestProgram.obj("a", action);
		params.putAll(TestProgram.obj(keyValues));
		String body = new ObjectMapper().writeValueAsString(params);
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest
				.newBuilder(URI.create("http://127.0.0.1:" + port + contextPath + "/service/" + controller))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		return new ObjectMapper().readTree(r.body());
	}
}
