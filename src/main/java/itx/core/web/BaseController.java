package itx.core.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import belnorix.exception.InvalidStateException;

/**
 * A JSON controller. {@link #executeAction(WebRequest)} runs the method
 * <code>&lt;a&gt;Action(WebRequest)</code> named by request parameter "a", or indexAction when
 * "a" is absent.
 */
public abstract class BaseController {

	public abstract void handleRequest(WebRequest req) throws Exception;

	public void executeAction(WebRequest req) throws Exception {
		String a = req.getParameter("a");
		if (a == null || a.isEmpty()) {
			a = "index";
		}
		Method m;
		try {
			m = getClass().getMethod(a + "Action", WebRequest.class);
		} catch (NoSuchMethodException ex) {
			throw new InvalidStateException("Unknown action: " + a);
		}
		try {
			m.invoke(this, req);
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof Exception) {
				throw (Exception) ex.getCause();
			}
			throw ex;
		}
	}
}
