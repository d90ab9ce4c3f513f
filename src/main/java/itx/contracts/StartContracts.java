package itx.contracts;

import itx.erp.ErpObjectContainer;
import itx.erp.contracts.hooks.EmailTemplateHook;
import itx.erp.contracts.hooks.HtmlHook;
import itx.erp.contracts.hooks.TableHook;
import itx.erp.controller.RouterController;
import itx.erp.gui.BrowserApplication;
import itx.erp.helper.ErpConfig;

import jakarta.servlet.MultipartConfigElement;

import java.awt.SplashScreen;
import java.net.InetSocketAddress;

import javax.swing.JOptionPane;

import belnorix.exception.ContainerException;
import belnorix.util.AppLogger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StartContracts {
	protected Server server;
	protected ContractsObjectContainer oc;
	
	
	public void startServer() throws Exception {
		oc = ContractsObjectContainer.getInstance();
		
		ErpConfig appConfig = oc.getAppConfig();
			
		Integer serverPort = appConfig.getServerPort();

		String bindAddress = appConfig.isLocalOnly() ? "localhost" : "0.0.0.0";
		System.setProperty("erp.weburl","http://127.0.0.1:"+serverPort+"/");

		AppLogger.log("Binding @ "+bindAddress+":"+ serverPort);

		server = new Server(new InetSocketAddress(bindAddress, serverPort));
		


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

	}

	public void startBrowser() {
		// Hiding the browser window stops the server.
		BrowserApplication.onhidden = (e) -> {
			try { server.stop(); } catch (Exception ex) 	{ ex.printStackTrace(); } 
		};
		BrowserApplication app = new BrowserApplication();
		app.start();
		

	}

	/**
	 * The hosted start: the hooks and the container, with no server or window of its own.
	 */
	public void startContracts() {
		ErpObjectContainer.RTOB_ENABLED = false;
		ErpObjectContainer.CONTRACTS_ENABLED = true;
		new TableHook().register();
		new HtmlHook().register();
		try {
			// An autostart failure is only printed; the configuration, which needs the database,
			// is made here so that a failure fails the start.
			ContractsObjectContainer.getInstance().getAppConfig();
		} catch (ContainerException ex) {
			throw new IllegalStateException(ex);
		}
		new EmailTemplateHook().register();
	}

	/**
	 * Ends the background task thread that the start began.
	 */
	public void stopContracts() {
		try {
			ContractsObjectContainer.getInstance().getContractTaskExecuter().stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		
		
		try {
			ErpObjectContainer.RTOB_ENABLED = false;
			ErpObjectContainer.CONTRACTS_ENABLED = true;
			

			// TableHook and HtmlHook are registered before the container is first built;
			// EmailTemplateHook is registered only after.
			new TableHook().register();
			new HtmlHook().register();
			
			ContractsObjectContainer oc = ContractsObjectContainer.getInstance();
			new EmailTemplateHook().register();
			
			// A service always runs with desktopMode 0. Otherwise it is set to 1 unless the ini
			// key main/desktopMode is "0", in which case the property is left unset.
			if (ErpConfig.runsAsWinService()) {
				System.setProperty("jtoolbox.desktopMode","0");
			} else {
				if (!"0".equals(oc.getAppConfig().getIniParser().get("main","desktopMode"))) {
					System.setProperty("jtoolbox.desktopMode","1");				
				}
			}

		
			StartContracts app = new StartContracts();
			app.startServer();
			if (oc.getAppConfig().startBrowser()) {
				app.startBrowser();
			} else {
				// Without a browser, block until the server stops, then close any splash screen.
				app.server.join();
				if (SplashScreen.getSplashScreen() != null) {
                	SplashScreen.getSplashScreen().close();
            	}
			}
			System.exit(0);
		} catch (Exception ex) {
			// Walks to the innermost cause so the dialog shows the underlying message instead of
			// wrapper text; the exit code stays 0 either way.
			Throwable rootCause = ex;
			while (rootCause.getCause() != null) {
				rootCause = rootCause.getCause();
			}
			JOptionPane.showMessageDialog(null, "Error: " +rootCause.getMessage());
			ex.printStackTrace();
			System.exit(0);
		}
	}

}
