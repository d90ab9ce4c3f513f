/*
 * Gives administrators JSON endpoints to read and change two application settings, companyName and
 * adminUrl. handleRequest checks that the caller is an admin before passing the request to the
 * base class's executeAction. indexAction returns both settings. saveAction compares each
 * submitted value with the stored one. For each value that differs, it records an activity and
 * then stores the new value.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.service.ActivityService;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.AuthorizationException;

public class AppSettingsController extends BaseController {
	
	protected ErpConfig appConfig;
	protected UserService userService;
	protected ActivityService activityService;
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public ActivityService getActivityService() {
		return activityService;
	}

	public void setActivityService(ActivityService activityService) {
		this.activityService = activityService;
	}
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {	
		// The admin check runs before any dispatch, so a non-admin caller gets an
		// AuthorizationException and no action runs.
		if(!userService.isAdmin(webRequest.getUserId())){
			throw new AuthorizationException("Only admin allowed");
		}
		super.executeAction(webRequest);
	}


	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		Map<String, String> settings = new HashMap<String, String>();
		
		// A setting that has never been stored is returned as a null value under its key.
		settings.put("companyName", appConfig.getSetting("companyName"));
		settings.put("adminUrl", appConfig.getSetting("adminUrl"));
		
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("settings", settings);
		
		req.renderJson(result);
	}
	
	public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {		
			
		// A stored null is treated as "", so an unset setting and an empty submitted value compare
		// as equal, and nothing is logged or written.
		String oldCompanyName = appConfig.getSetting("companyName");
		if(oldCompanyName==null)
			oldCompanyName = "";
		String companyName = req.getParameterTrim("companyName");
		// For example, an old value "Acme" and a submitted value "Acme BV" record the activity
		// "Company name: Acme => Acme BV" and then store "Acme BV". A value that is unchanged
		// causes neither step.
		if(!oldCompanyName.equals(companyName)){
			activityService.createActivity(req.getUserId(), "appsetting-changed", "Company name: "+oldCompanyName+" => "+companyName, "");
			appConfig.setSetting("companyName", companyName);
		}
		
		String oldAdminUrl = appConfig.getSetting("adminUrl");
		if(oldAdminUrl==null)
			oldAdminUrl = "";
		String adminUrl = req.getParameterTrim("adminUrl");
		// This follows the same rule as companyName: the activity is recorded and the value stored
		// only when the trimmed submitted URL differs from the stored one.
		if(!oldAdminUrl.equals(adminUrl)){
			activityService.createActivity(req.getUserId(), "appsetting-changed", "Admin url: "+oldAdminUrl+" => "+adminUrl, "");
			appConfig.setSetting("adminUrl", adminUrl);
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		
		req.renderJson(result);
	}
}
