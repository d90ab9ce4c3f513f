/*
 * Renders the application's index page as HTML. The HTML template is loaded from the config
 * resources and filled with FreeMarker variables: context paths, the current user's state and a
 * JSON copy of it, script and stylesheet lists that message-bus handlers can fill, title parts and
 * public app properties. The rendered page is written out as UTF-8. init() creates the shared
 * FreeMarker configuration the first time it is called, and handleRequest calls it on every
 * request.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.model.ScriptTag;
import itx.erp.base.model.User;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.event.LookupChain;
import belnorix.event.MessageBus;

public class AppIndexController extends BaseController {
	protected Configuration cfg = null;
	
	protected ErpConfig appConfig;
	protected UserService userService;
	
    public void setAppConfig(ErpConfig config) {
    	appConfig = config;
    }

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * The configuration is built only while cfg is still null, so later requests reuse the same
	 * instance.
	 */
	protected void init() throws IOException{
		if(cfg==null){
			cfg = new Configuration();
			cfg.setDefaultEncoding("UTF-8");
			cfg.setTemplateLoader(new StringTemplateLoader());
		}
	}

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		init();
		
		// The template text is reread and compiled into a new Template on every request.
		String strTpl = appConfig.getResourceAsString("/itx/erp/resources/static/index.html");
		Template tpl = new Template("mytpl",new StringReader(strTpl));
		        
		Map<String, Object> vars = new HashMap<>();
		vars.put("contextPath", req.getContextPath());
		vars.put("servicePath", req.getContextPath()+"/service");
		// Desktop mode is passed as the number 1 or 0, while the flags below are passed as the
		// strings "true" or "false".
		vars.put("desktopMode", appConfig.isDesktopMode()?1:0);
		
		// Anonymous requests get userId 0, but isAdmin on the next line receives the raw id, which
		// can be null.
		vars.put("userId", req.getUserId()!=null?req.getUserId():0);
		vars.put("strIsAdmin", userService.isAdmin(req.getUserId())?"true":"false");
		vars.put("r2bhosted", ErpObjectContainer.HOSTED?"true":"false");
		vars.put("embeddedRequest", req.isEmbeddedRequest()?"true":"false");
		
		//user data, also as json-object
		vars.put("json_username", "\"\"");
		vars.put("username", "");
		vars.put("json_user", "null");
		if(req.getUserId()!=null){
			User user = userService.readUser(req.getUserId());
			if(user!=null){
				vars.put("username", user.getUsername());
				
				Map<String, Object> r = new HashMap<String, Object>();
				r.put("username", user.getUsername());
				r.put("permissions", user.getPermissions());
				r.put("isAdmin", user.isAdmin());
				
				ObjectMapper om = new ObjectMapper();
				// json_user becomes a JSON object with three fields: username, permissions and
				// isAdmin.
				vars.put("json_user", om.writeValueAsString(r));
			}
		}
		
		List<ScriptTag> scripts = new ArrayList<>();
    	// The empty list is sent as the message payload so that handlers can add ScriptTag
    	// entries; if no handler adds any, the template gets an empty list.
    	MessageBus.getInstance().sendMessage("javascript-index-page", scripts);
		vars.put("scripts", scripts);
		
		List<String> cssSheets = new ArrayList<>();
    	MessageBus.getInstance().sendMessage("css-index-page", cssSheets);
		vars.put("cssSheets", cssSheets);
		
		String companyName = appConfig.getSetting("companyName");
		
		String titlePrefix = "";
		// For example, companyName "Acme" gives the prefix "Acme - ", while a null or
		// whitespace-only name gives "".
		if(companyName!=null&&companyName.trim().length()>0){
			titlePrefix = companyName+" - ";
		}
		vars.put("titlePrefix", titlePrefix);
		
		String titleSuffix = "";
    	// The lookup receives companyName as its argument. A non-empty result such as "Test"
    	// becomes " - Test"; a null or empty result becomes "".
    	titleSuffix = LookupChain.lookupString("titlebar-title-suffix", companyName);
		vars.put("titleSuffix", (titleSuffix!=null&&titleSuffix.length()>0) ? " - "+titleSuffix : "");
		
		String publicAppName = ErpObjectContainer.getInstance().getProperty("publicAppName");
		vars.put("publicAppName", publicAppName);
		String publicVersion = ErpObjectContainer.getInstance().getProperty("publicVersion");
		vars.put("publicVersion", publicVersion);
		        
		// The page is rendered into memory first, so the content type can be set before the whole
		// page is written as one UTF-8 byte array.
		StringWriter w = new StringWriter();
		tpl.process(vars, w);
		w.close();
		
		req.getResponse().setContentType("text/html; charset=UTF-8");		
		req.getResponse().getOutputStream().write(w.toString().getBytes(StandardCharsets.UTF_8));
	}
}
