package itx.erp.servlet;

import itx.erp.ErpObjectContainer;
import itx.erp.controller.RouterController;

/**
 * The servlet that hosts a module in a servlet container; it answers requests as
 * {@link RouterController} does, under the context path.
 */
public class BaseServlet extends RouterController {

	private static final long serialVersionUID = 1L;

	protected ErpObjectContainer objectContainer;
}
