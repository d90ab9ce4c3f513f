package itx.erp;

import itx.erp.controller.RouterController;
import itx.erp.gui.BrowserApplication;
import itx.erp.helper.ErpConfig;

import jakarta.servlet.MultipartConfigElement;

import java.net.InetSocketAddress;

import javax.swing.JOptionPane;

import belnorix.util.AppLogger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The shared start of the ERP programs, run once their module is set up: the tables, the
 * autostart beans, the server, and in desktop mode the browser window.
 */
public class StartApp {

	public static void startApp(String[] args) {
		try {
			ErpObjectContainer oc = ErpObjectContainer.getInstance();
			// Making the config bean makes the tables, after the module's beans were read.
			ErpConfig appConfig = oc.getAppConfig();
			oc.doAutostart();
			setDesktopMode(appConfig);

			Server server = startServer(oc);
			if (appConfig.startBrowser()) {
				startBrowser(server);
			} else {
				server.join();
			}
			System.exit(0);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage());
			ex.printStackTrace();
			System.exit(0);
		}
	}

	public static void setDesktopMode(ErpConfig appConfig) {
		// A service always runs with desktopMode 0. Otherwise it is set to 1 unless the ini
		// key main/desktopMode is "0", in which case the property is left unset.
		if (ErpConfig.runsAsWinService()) {
			System.setProperty("jtoolbox.desktopMode","0");
		} else {
			if (!"0".equals(appConfig.getIniParser().get("main","desktopMode"))) {
				System.setProperty("jtoolbox.desktopMode","1");
			}
		}
	}

	/**
	 * Jetty on serverPort, bound as localOnly says, with RouterController on every path.
	 */
	public static Server startServer(ErpObjectContainer oc) throws Exception {
		ErpConfig appConfig = oc.getAppConfig();
			
		Integer serverPort = appConfig.getServerPort();

		String bindAddress = appConfig.isLocalOnly() ? "localhost" : "0.0.0.0";
		System.setProperty("erp.weburl","http://127.0.0.1:"+serverPort+"/");

		AppLogger.log("Binding @ "+bindAddress+":"+ serverPort);

		Server server = new Server(new InetSocketAddress(bindAddress, serverPort));

		ServletHandler handlerDefault = new ServletHandler();

		// RouterController receives every path; multipart bodies are buffered in the container's
		// temp dir, which request.getParts needs.
		ServletHolder holder = handlerDefault
				.addServletWithMapping(RouterController.class.getName(), "/*");
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(oc.getTempDir()));

		ServletContextHandler contextHandler = new ServletContextHandler();
		contextHandler.setContextPath("/");

		contextHandler.setHandler(handlerDefault);

		ContextHandlerCollection handlers = new ContextHandlerCollection();
		handlers.addHandler(contextHandler);

		server.setHandler(handlers);

		server.start();
		return server;
	}

	/**
	 * Opens the browser window; returns when it is closed.
	 */
	public static void startBrowser(Server server) {
		// Hiding the browser window stops the server.
		BrowserApplication.onhidden = (e) -> {
			try { server.stop(); } catch (Exception ex) 	{ ex.printStackTrace(); } 
		};
		BrowserApplication app = new BrowserApplication();
		app.start();
	}
}
