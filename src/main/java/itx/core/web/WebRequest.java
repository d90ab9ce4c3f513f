/*
 * Wraps one servlet request and its response for the controllers. The constructor classifies the
 * request by HTTP method and Content-Type, and for JSON or multipart bodies it reads the body at
 * once. getParameter and every typed getParam helper then read from the JSON list, the multipart
 * map or the servlet parameters, depending on that type. The class also derives the route path,
 * reads and sets cookies, and writes JSON or file responses.
 */
package itx.core.web;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.WebSession;
import itx.erp.base.util.LangUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import belnorix.exception.FileException;
import belnorix.model.KeyValueList;
import belnorix.util.BooleanUtil;
import belnorix.util.DateUtil;
import belnorix.util.FileUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;
import belnorix.util.WebUtil;

public class WebRequest {
	public enum RequestType {
		GET, POST, JSON, MULTIPART, OTHER
	}


	/**
	 * Read once when the class loads; if the configuration cannot be obtained the error is printed
	 * and the value stays false.
	 */
	protected static Boolean desktopMode = false;
	static {
		try {
			desktopMode = ErpObjectContainer.getInstance().getAppConfig().isDesktopMode();
		} catch (Exception ex) { ex.printStackTrace(); } 
	} 

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	



	
	public HttpServletRequest getRequest() { return request; }
	public HttpServletResponse getResponse() { return response; }
	

	protected KeyValueList json = null;
	protected Map<String, String> multiparts = null;

	protected BaseController controller = null;
	protected WebSession webSession;

	protected String routeUrl = null;


	
	public RequestType requestType;
	public WebRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.request = request;
		this.response = response;
		
		// A missing header becomes an empty string and is lower-cased, so the startsWith checks
		// below cannot fail on null and match any casing.
		String contentType = request.getHeader("Content-Type");
		if (contentType==null) { contentType = ""; }
		
		contentType = contentType.toLowerCase();

		// The order matters: GET wins whatever the content type, JSON and multipart are checked
		// before POST, so a POST with application/json becomes JSON, and a PUT with
		// multipart/form-data becomes MULTIPART.
		if ("GET".equals(request.getMethod())) {
			this.requestType = RequestType.GET;
		} else if (contentType.startsWith("application/json")){
			this.requestType = RequestType.JSON;
		} else if (contentType.startsWith("multipart/form-data")){
			this.requestType = RequestType.MULTIPART;
		} else if ("POST".equals(request.getMethod())) {
			this.requestType = RequestType.POST;
		} else {
			this.requestType = RequestType.OTHER;
		}

		// The body stream is consumed here, which is why getParameter reads JSON and multipart
		// values from these fields instead of from the servlet.
		if (requestType==RequestType.JSON) {
			this.json = KeyValueList.fromJson(request.getInputStream());
		}
		if (requestType==RequestType.MULTIPART) {
			this.initMultiparts();
		}

	}

	
	public BaseController getController() { return this.controller; }
	public void setController(BaseController controller) { this.controller = controller; }
	
	public WebSession getWebSession() { return this.webSession; }
	public void setWebSession(WebSession webSession) { this.webSession = webSession; }

	public String getRouteUrl() {
		// Computed on the first call and cached. With context path "/app" and URI
		// "/app/contracts/list" the route is "/contracts/list". With relay header "/r/abc" and URI
		// "/r/abc/contracts" the first six characters are cut, giving "/contracts".
		if (this.routeUrl==null) {
			String relayPath = request.getHeader("Return2Base-Relay-Path");
			this.routeUrl = request.getRequestURI();

			if (relayPath!=null && this.routeUrl.indexOf(relayPath)!=-1 ) {
				this.routeUrl = this.routeUrl.substring(relayPath.length());
			} else {
				int contextPathLen = request.getContextPath().length();
				if (contextPathLen>0) { 
					this.routeUrl = this.routeUrl.substring(contextPathLen);
				}
			}
		}
		return this.routeUrl;
	}	
	
	public String getRemoteIp() {
		String ip = request.getHeader("X-Forwarded-For");
		// The forwarded header, when present, is returned as sent instead of the socket address.
		if (ip==null) { ip = request.getRemoteAddr(); }
		return ip;
	}


	public boolean isRelayRequest() {
		// A remote port of 0 is what marks a request as relayed.
		if (request.getRemotePort()==0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * De gebruiker gebruikt de ingebouwde JavaFX browser.
	 */
	public boolean isEmbeddedRequest() {
		// Only in desktop mode, and only when the User-Agent contains "JavaFX".
		if (desktopMode) {
			String ua = request.getHeader("User-Agent");
			if (ua!=null && ua.indexOf("JavaFX")!=-1) {
				return true;
			}
		}
		return false;
	}
	
	
	public KeyValueList getKvl() { return this.json; }
	
	
	/**
	 * Only parts of at most 1000 bytes are kept as strings; a 1001-byte part, such as an uploaded
	 * file, is skipped and getParameter returns null for it. Read errors are thrown as IOException.
	 */
	public void initMultiparts() throws IOException {
		try {
			Collection<Part> parts = request.getParts();
			// The map is made before the loop, so a request with no parts leaves an empty map
			// rather than null.
			this.multiparts = new HashMap<>();
			for(Part p : parts) {
				if (p.getSize()>1000) {
					continue;
				}
				try (InputStream is = p.getInputStream()) {
					String v = StringUtil.inputStream2String(is);
					this.multiparts.put(p.getName(),v);
				}
			}
		} catch (ServletException ex) {
			throw new IOException(ex);
		}
	}

	public String getContextPath() { return this.request.getContextPath(); }
	
	public void setStatus(Integer statusCode) {
		this.response.setStatus(statusCode);
	}
	
	public Integer getUserId() {
		if (webSession!=null && webSession.getUserId()!=null) {
			return webSession.getUserId();
		}
		return null;
	}

	
	
	public Set<String> getParameterNames() {
		// For multipart requests the names come from the servlet parameter map, not from the
		// multiparts map that getParameter reads.
		if (requestType==RequestType.JSON) {
			return json.getKeyValueMap().keySet();
		}
		
		
		return request.getParameterMap().keySet();
	}

	public boolean notEmpty(String name) {
		String v = this.getParameter(name);
		// A value of only spaces counts as absent; hasParameter applies the same test.
		if (v!=null && v.trim().length()>0) {
			return true;
		}
		return false;
	}

	public boolean hasParameter(String name) {
		String v = this.getParameter(name);
		if (v!=null && v.trim().length()>0) {
			return true;
		}
		return false;
	}

	
	public String getParameter(String name)  {
		if (requestType==RequestType.JSON) {
			return json.getValue(name);
		}
		if (requestType==RequestType.MULTIPART) {
			return multiparts.get(name);
		}
		return request.getParameter(name);
	}

	public String getParameterTrim(String name)  {
		String n = this.getParameter(name);
		// Null becomes "", so callers can trim and compare without a null check.
		if (n==null) { return ""; }
		return n.trim();
	}
	
	public Date getParamDate(String paramName) {
		String d=getParameter(paramName);
		return DateUtil.string2date(d);
	}

	/**
	 * Wanneer er enkel een datum is, wordt het uur op 0 gezet.
	 */
	public Date getParamDateTime(String paramName) {
		String d=getParameter(paramName);
		// Only date-only strings in yyyy-mm-dd or dd-mm-yyyy form take this path; anything else,
		// including null, is passed to string2datetime.
		if (d!=null && (d.matches("^\\d{4}-\\d{2}-\\d{2}$") || d.matches("^\\d{2}-\\d{2}-\\d{4}$"))) {
			Date d2 = DateUtil.string2date(d);
			d2.setHours(0);
			return d2;
		}
		return DateUtil.string2datetime(d);
	}

	public Boolean getParamBool(String paramName) {
		String s = getParameter(paramName);
		// Never returns null: a missing or unrecognised value gives false.
		if (BooleanUtil.isTrue(s)) { return true; }
		return false;
	}
	
	public Integer getParamInt(String paramName) {
		return getParamInt(paramName, null);
	}
	/**
	 * An absent or unparseable value, such as "abc", gives defaultValue.
	 */
	public Integer getParamInt(String paramName, Integer defaultValue) {
		String p = getParameter(paramName);
		if (p!=null) {
			Integer i = NumberUtil.tryParseInt(p);
			if (i!=null) { return i; }
		}
		return defaultValue;
	}

	public Integer getParamIntStripPrefix(String paramName) {
		String s=getParameter(paramName);
		if (s==null) { return null; }
		// Leading letters and hyphens are removed, so "item-42" becomes "42" and yields 42.
		s = s.replaceAll("^[a-zA-Z-]+","");
		return NumberUtil.tryParseInt(s);
	}

	public Double getParamDouble(String paramName) {
		String p = getParameter(paramName);
		return NumberUtil.tryParseDouble(p);
	}
	
	
	/**
	 * 
	 * Zet een bedragnotatie om naar een double.
	 */
	public Double getParamCurrencyAsDouble(String paramName) {
		String p = getParameter(paramName);
		return NumberUtil.tryCurrencyToDouble(p);
	}

	public void renderJson(Object obj) throws StreamWriteException, DatabindException, IOException {
		// The content type is set before the output stream is obtained; a new mapper is made on
		// each call and writes pretty-printed JSON.
		response.setContentType("application/json; charset=UTF-8");
		OutputStream os=response.getOutputStream();
		ObjectMapper om = new ObjectMapper();
		
		om.writerWithDefaultPrettyPrinter().writeValue(os, obj);
		os.flush();
	}
	public void renderJsonErrorMessage(String message) throws StreamWriteException, DatabindException, IOException {
		Map<String,Object> r = new HashMap<>();
		r.put("error",true);
		r.put("message",message);
		// The same message is also sent translated through LangUtil under message_nl.
		r.put("message_nl",LangUtil.getInstance().t(message));
		renderJson(r);
	}
	
	public Cookie getCookie(String name) {
		Cookie[] cookies = getRequest().getCookies(); 
		if (cookies==null) { return null; } // no cookies available in this request 
		for (int x=0; x<cookies.length; x++) { 
			if (name.equals(cookies[x].getName())) {
				return cookies[x];
			}
		} 
		return null;
	}
	
	public String getCookieValue(String name) { 
		Cookie c = getCookie(name);
		if (c!=null) { return c.getValue(); }
		return null;
	}
	

	public void setCookie(String name, String val) { 
		setCookie(name,val,-1);
	}
	/**
	 * Set cookie; maxAge=-1 gives a session cookie.
	 * 
	 * @param name
	 * @param val
	 * @param maxAge
	 */
	public void setCookie(String name, String val, int maxAge) { 
		Cookie old = getCookie(name);
		// Compares only with the cookie the request carried, so setting value "a" when the request
		// already has "a" sends nothing.
		if (old!=null && (val==null ? old.getValue()==null : val.equals(old.getValue()))) { return; } // same value as before
		Cookie c = new Cookie(name, val); 
		// With context path "/app" the path becomes "/app/", and with the root context it is "/".
		c.setPath(this.request.getContextPath()+"/"); 
		c.setMaxAge(maxAge); 
		this.response.addCookie(c);
	}

	public void outputFile(String path) throws FileException, FileNotFoundException, IOException {
		File f = new File(path);
		// Existence is checked before any header is set, so a missing file leaves the response
		// untouched.
		if (!f.exists()){ throw new FileException("File not found: "+path); }
		
		this.getResponse().setHeader("Content-Type", WebUtil.contentTypeByFilename(path) );
	    // The attachment disposition makes the browser download the file under its own name.
	    this.getResponse().setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"" );
	    
	    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
	    	FileUtil.copy(bis,this.getResponse().getOutputStream());
	    }
	}

	
	
	
	public void printRequestHeaders() {
		// Each header is printed to standard output, not to the application log.
		Enumeration<String> hnames = request.getHeaderNames();
		while (hnames.hasMoreElements()) {
			String hname = hnames.nextElement();
			System.out.println("Header: "+hname+"\t"+request.getHeader(hname));
		}
	}
	
	
}
