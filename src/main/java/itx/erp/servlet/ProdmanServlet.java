/*
 * Initialises the production-management module inside a servlet. It flags the ERP container as
 * hosted, records the context path, starts the module, then stores the web app's real root
 * directory in the container's config.
 */
package itx.erp.servlet;

import itx.erp.ErpObjectContainer;
import itx.erp.StartProdMan;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import belnorix.exception.ContainerException;

public class ProdmanServlet extends BaseServlet {

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		System.out.println("init servlet..");
		ErpObjectContainer.HOSTED = true;
		ErpObjectContainer.CONTEXT_PATH = config.getServletContext().getContextPath();
		StartProdMan sp = new StartProdMan();
		try {
			sp.startProdman();
		} catch (Exception e) {
			e.printStackTrace();
			// Throwing ServletException makes the servlet's init fail instead of running on with
			// the module unstarted.
			throw new ServletException(e);
		}
		objectContainer = ErpObjectContainer.getInstance();
		String r = config.getServletContext().getRealPath(".");
		try {
			objectContainer.getAppConfig().setServletRoot(r);
		} catch (ContainerException e) {
			e.printStackTrace();
		}
	}
	
}
