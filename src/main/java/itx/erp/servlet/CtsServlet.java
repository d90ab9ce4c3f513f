/*
 * Starts the CTS module when the servlet is initialised and stops it on destroy. Before starting,
 * it marks the ERP container as hosted and records the context path. The container's config then
 * gets the web app's real root directory.
 */
package itx.erp.servlet;

import itx.erp.ErpObjectContainer;
import itx.erp.StartCts;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import belnorix.exception.ContainerException;

public class CtsServlet extends BaseServlet {
	
	private static final long serialVersionUID = 1L;
	
	protected StartCts startCts = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		System.out.println("init servlet cts..");
		ErpObjectContainer.HOSTED = true;
		ErpObjectContainer.CONTEXT_PATH = config.getServletContext().getContextPath();
		startCts = new StartCts();
		startCts.startCts();
		objectContainer = ErpObjectContainer.getInstance();
		String r = config.getServletContext().getRealPath(".");
		try {
			objectContainer.getAppConfig().setServletRoot(r);
		} catch (ContainerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// startCts is still null if init failed before creating it, so destroy then skips the
		// stop.
		if (startCts != null) {
			startCts.stopCts();
		}
	}
}
