/*
 * Routes each request by path prefix. Static resources are streamed from the config with no
 * session lookup. Every other request first gets its web session attached to the WebRequest, and
 * only then is handed to a controller bean, so handlers can read the session. Any exception is
 * printed and answered with a JSON error carrying its message.
 */
package itx.erp.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.WebSessionService;
import itx.erp.helper.ErpConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import belnorix.exception.ContainerException;
import belnorix.util.FileUtil;
import belnorix.util.WebUtil;

/**
 * Receives every path: /static/... streams a resource, /service/&lt;name&gt; hands the request to
 * the controller bean of that name, and any other path renders the index page.
 */
public class RouterController extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String SESSION_COOKIE = "erpsession";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WebRequest req = new WebRequest(request, response);
		try {
			ErpObjectContainer oc = ErpObjectContainer.getInstance();
			ErpConfig appConfig = oc.getAppConfig();
			String route = req.getRouteUrl();

			// Static files are served before the session is read, so they need no cookie; a
			// missing resource gives a 404.
			if (route.startsWith("/static/")) {
				InputStream is = appConfig.getInputStream(route);
				if (is == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				response.setContentType(WebUtil.contentTypeByFilename(route));
				// The stream is closed after copying, even when the copy throws.
				try (is) {
					FileUtil.copy(is, response.getOutputStream());
				}
				return;
			}

			req.setWebSession(readSession(req, oc, appConfig));

			BaseController controller;
			if (route.startsWith("/service/")) {
				// Only the first segment names the bean: /service/userController/list gives
				// userController, because the regex drops everything from the next slash on.
				String name = route.substring("/service/".length()).replaceAll("/.*$", "");
				Object bean = oc.getBean(name);
				// A null bean also fails this test, so an unknown name ends in the JSON error
				// below.
				if (!(bean instanceof BaseController)) {
					throw new ContainerException("No controller: " + name);
				}
				controller = (BaseController) bean;
			} else {
				controller = (BaseController) oc.getBean("AppIndexController");
			}
			req.setController(controller);
			controller.handleRequest(req);
		} catch (Exception ex) {
			ex.printStackTrace();
			req.renderJsonErrorMessage(ex.getMessage());
		}
	}

	/**
	 * The session of the request's cookie; where none is valid, in desktop mode the local admin
	 * session, whose cookie is set.
	 */
	protected WebSession readSession(WebRequest req, ErpObjectContainer oc, ErpConfig appConfig) throws Exception {
		WebSessionService wss = (WebSessionService) oc.getBean("webSessionService");
		WebSession ws = wss.readSession(req.getCookieValue(SESSION_COOKIE));
		// Outside desktop mode, a request without a valid cookie goes on with a null session.
		if (ws != null) {
			wss.updateTimestamp(ws);
		} else if (appConfig.isDesktopMode()) {
			ws = wss.getLocalAdminSession();
			// Setting the cookie lets later requests find this session through the normal cookie
			// lookup.
			req.setCookie(SESSION_COOKIE, ws.getCookieValue());
		}
		return ws;
	}
}
