package itx.erp;

import itx.erp.controller.RouterController;
import itx.erp.gui.BrowserApplication;
import itx.erp.helper.ErpConfig;

import jakarta.servlet.MultipartConfigElement;

import java.net.InetSocketAddress;

import javax.swing.JOptionPane;

import belnorix.util.AppLogger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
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

			if (ErpConfig.runsAsWinService()) {
				System.setProperty("jtoolbox.desktopMode", "0");
			} else if (!"0".equals(appConfig.getIniParser().get("main", "desktopMode"))) {
				System.setProperty("jtoolbox.desktopMode", "1");
			}

			Integer serverPort = appConfig.getServerPort();
			String bindAddress = appConfig.isLocalOnly() ? "localhost" : "0.0.0.0";
			System.setProperty("erp.weburl", "http://127.0.0.1:" + serverPort + "/");
			AppLogger.log("Binding @ " + bindAddress + ":" + serverPort);

			Server server = new Server(new InetSocketAddress(bindAddress, serverPort));
			ServletContextHandler context = new ServletContextHandler();
			context.setContextPath("/");
			ServletHolder holder = context.addServlet(RouterController.class, "/*");
			holder.getRegistration().setMultipartConfig(new MultipartConfigElement(oc.getTempDir()));
			server.setHandler(context);
			server.start();

			if (appConfig.startBrowser()) {
				// Hiding the browser window stops the server.
				BrowserApplication.onhidden = (e) -> {
					try { server.stop(); } catch (Exception ex) { ex.printStackTrace(); }
				};
				new BrowserApplication().start();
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
}
