package itx.contracts;

import itx.erp.ErpObjectContainer;
import itx.erp.StartApp;
import itx.erp.contracts.hooks.EmailTemplateHook;
import itx.erp.contracts.hooks.HtmlHook;
import itx.erp.contracts.hooks.TableHook;

import java.awt.SplashScreen;

import javax.swing.JOptionPane;

import belnorix.exception.ContainerException;

import org.eclipse.jetty.server.Server;

public class StartContracts {
	protected Server server;
	protected ContractsObjectContainer oc;
	
	
	public void startServer() throws Exception {
		oc = ContractsObjectContainer.getInstance();
		server = StartApp.startServer(oc);
	}

	public void startBrowser() {
		StartApp.startBrowser(server);
	}

	/**
	 * The hosted start: the hooks and the container, with no server or window of its own.
	 */
	public void startContracts() {
		ErpObjectContainer.RTOB_ENABLED = false;
		ErpObjectContainer.CONTRACTS_ENABLED = true;
		// TableHook and HtmlHook are registered before the container is first built;
		// EmailTemplateHook is registered only after.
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
			StartContracts app = new StartContracts();
			app.startContracts();
			ContractsObjectContainer oc = ContractsObjectContainer.getInstance();
			StartApp.setDesktopMode(oc.getAppConfig());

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
