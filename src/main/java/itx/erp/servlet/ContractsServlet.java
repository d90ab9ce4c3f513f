/*
 * Starts the contracts module when the servlet is initialised and stops it on destroy. Before
 * starting, it marks the ERP container as hosted and records the context path. Afterwards it takes
 * the container instance and stores the web app's real root directory in its config.
 */
package itx.erp.servlet;

import itx.contracts.StartContracts;
import itx.erp.ErpObjectContainer;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import belnorix.exception.ContainerException;

public class ContractsServlet extends BaseServlet {
	
	private static final long serialVersionUID = 1L;
	
	protected StartContracts startContracts = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		System.out.println("init servlet cts..");
		ErpObjectContainer.HOSTED = true;
		ErpObjectContainer.CONTEXT_PATH = config.getServletContext().getContextPath();
		startContracts = new StartContracts();
		startContracts.startContracts();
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
		if (startContracts != null) {
			startContracts.stopContracts();
		}
	}
}
