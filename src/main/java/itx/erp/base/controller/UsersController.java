/*
 * Provides JSON endpoints for user administration. These cover listing, viewing, saving and
 * deleting users, listing groups, user and group lookups for a table selector, and sending
 * password-reset mail. handleRequest lets any caller run listUserGroups, listUsers and view, and
 * requires admin rights for every other action. saveAction builds a User from request parameters,
 * replaces its groups and permissions, validates it, and saves it only when validation passes. The
 * two list actions run SQL directly on userService's connection. They reshape each row into a
 * record with a typed id, such as "user-5", which viewAction also accepts.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.TableSelectorResponse;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.base.model.validator.UserValidator;
import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserService;
import itx.erp.base.util.LangUtil;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.AuthorizationException;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.util.NumberUtil;

public class UsersController extends BaseController {
	
	protected ErpConfig appConfig;
	protected UserService userService;
	protected GroupService groupService;
	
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

	public GroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}	

	@Override
	public void handleRequest(WebRequest req) throws Exception {
		// The action name comes from parameter "a". For example, a=save from a non-admin throws an
		// AuthorizationException, while a=view passes without the admin check.
		if(!"listUserGroups".equals(req.getParameter("a")) && 
			!"listUsers".equals(req.getParameter("a")) &&
			!"view".equals(req.getParameter("a")) &&
			!userService.isAdmin(req.getUserId()))
			throw new AuthorizationException("Only admin allowed");
		super.executeAction(req);
	}
	
	public void indexAction(WebRequest req) throws Exception {
		QueryResult<User> r = userService.searchUsers(null);
		req.renderJson(r);
	}
	
	public void groupsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		List<UserGroup> groups = groupService.readAll();
		req.renderJson(groups);
	}

	//requires param userId
	public void viewAction(WebRequest req) throws Exception {
		String strUserId = req.getParameter("userId");
		if(strUserId==null)
			throw new InvalidStateException("userId not set");
		
		Integer userId = null;
		
		// Both the "user-<id>" form produced by the selector lists and a plain number are
		// accepted, so "user-12" and "12" both give 12.
		if(strUserId.startsWith("user-")){
			userId = NumberUtil.tryParseInt(strUserId.substring(5));
		} else {
			userId = NumberUtil.tryParseInt(strUserId);
		}
		User user = userService.readUser(userId);
		if(user==null)
			throw new ObjectNotFoundException("User not found");
		
		// The response also includes all groups, so the client can show the group choices next to
		// the user.
		Map response = new HashMap<String, Object>();
		response.put("success", true);
		response.put("user", user);
		
		List<UserGroup> groups = groupService.readAll();
		response.put("groups",groups);
		
		req.renderJson(response);
	}

	public void saveAction(WebRequest req) throws Exception {
		// Without user_id a new User is filled in; otherwise the stored user is loaded and the
		// submitted fields are written over it.
		Integer userId = req.getParamInt("user_id");
		User u = new User();
		if(userId!=null){
			u = userService.readUser(userId);
		}
		UserValidator v = new UserValidator();	
		
		// The user with id 1 is always kept activated with user type "admin", and its username is
		// not taken from the request. Every other user gets activated, userType and username from
		// the parameters.
		if(u.getUserId()!=null && u.getUserId()==1){
			u.setActivated(true);
			u.setUserType("admin");
		} else {
			u.setActivated(req.getParamBool("activated"));
			u.setUserType(req.getParameter("userType"));
			u.setUsername(req.getParameterTrim("username"));
		}
		
		// The password is replaced only when a non-empty value is submitted; an absent or empty
		// password leaves the current one in place.
		if(req.hasParameter("password")&&req.getParameter("password").length()>0)
			u.setPasswordHashed(req.getParameter("password"));
		
		u.setEmail(req.getParameterTrim("email"));
		
		
		u.setFirstname(req.getParameterTrim("firstname"));
		u.setLastname(req.getParameterTrim("lastname"));
		
		// Group membership is fully replaced by the submitted group_id values, and any value that
		// does not parse as an integer is skipped.
		u.clearGroups();
		List<String> groupIds = req.getKvl().getArrayList("group_id");
		for(String strgid : groupIds){
			Integer gid = NumberUtil.tryParseInt(strgid);
			if(gid==null) continue;
			u.enableGroup(gid);
		}
		
		// Each parameter whose key starts with "up." becomes a permission. The full key is the ref
		// object and the value is the access method. These replace the permissions the user
		// held.
		u.getPermissions().clear();
		Map<String,String> params = req.getKvl().getKeyValueMap();		
		for(String k : params.keySet()){
			if(k==null) continue;
			if(k.startsWith("up.")){
				UserPermission up = new UserPermission();
				up.setRefObject(k);
				up.setAccessMethod(params.get(k));
				u.getPermissions().add(up);
			}
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		// The user is saved only when validation passes, and the requester's id goes to saveUser.
		// On failure the validator's errors are returned and nothing is saved.
		if(v.validate(u)){
			userService.saveUser(u, req.getUserId());
			result.put("success", true);
			result.put("user",u);
		} else {
			result.put("errors",v.getErrors());
			result.put("error",true);
		}
		req.renderJson(result);
	}
	
	public void deleteAction(WebRequest req) throws Exception {
		Integer userId = req.getParamInt("userId");
		User u = userService.readUser(userId);
		
		userService.deleteUser(u, req.getUserId());
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);		
		req.renderJson(result);
	}
	
	public void listUserGroupsAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException{
		// The query combines users and groups into one list with a type column and sorts it
		// case-insensitively by name. Both placeholders must be replaced below before the query
		// runs.
		String sql = "select * from ( " + 
				"	select 'user' type, u.user_id id, u.username name, u.email, u.firstname, u.lastname " + 
				"	from base__user u  {{where_user}} " + 
				
				"	UNION " + 
				
				"	select 'group' type, ug.user_group_id id, ug.group_name name, '', '', '' " + 
				"	from base__user_group ug  {{where_group}} ) a order by lower(a.name) ";
		
		List<Object> params = new ArrayList<Object>();
		String q = req.getParameter("q");
		// A non-blank q becomes a prefix match on both sides. For example, q "jo" binds "jo%"
		// twice, once for each placeholder, in order. A blank q removes both where clauses.
		if(q!=null&&q.trim().length()>0){
			sql = sql.replace("{{where_user}}","where u.username like ? ");
			sql = sql.replace("{{where_group}}","where ug.group_name like ? ");
			params.add(q+"%");
			params.add(q+"%");
		} else {
			sql = sql.replace("{{where_user}}","");
			sql = sql.replace("{{where_group}}","");
		}
		
		LangUtil lu = LangUtil.getInstance();
		
		List<BaseStringMap> recs = userService.getConnection().queryBsmList(sql, params.toArray());
		List<Map> records = new ArrayList<Map>();
		for(int x=0;x<recs.size();x++){
			BaseStringMap rec = recs.get(x);
			// Each id gets its type as a prefix, for example "user-5" or "group-5", so a user and
			// a group with the same number stay distinct. The selector also gets defaultText and a
			// translated typeText.
			rec.setProperty("id", rec.getProperty("type")+"-"+rec.getProperty("id"));
			rec.setProperty("defaultText", rec.getProperty("name"));
			rec.setProperty("typeText", lu.t(rec.getProperty("type")));
			records.add(rec.getMap());
		}
		
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", 0);
		opts.put("pageSize", 5);
		opts.put("q", req.getParameter("q"));
		
		TableSelectorResponse r = new TableSelectorResponse();		
		r.addHeader("typeText", "Type");
		r.addHeader("name", "Naam");
		r.addRecords(records);
		req.renderJson(r);
	}
	
	public void listUsersAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException{
		// This query lists only users; the id is built from the user_id column, for example
		// "user-5".
		String sql = "select 'user' type, u.user_id, u.username, u.email, u.firstname, u.lastname " + 
				"	from base__user u  {{where_user}} order by lower(u.username) ";
		
		List<Object> params = new ArrayList<Object>();
		String q = req.getParameter("q");
		// A non-blank q filters usernames by prefix; otherwise the placeholder is replaced by
		// nothing and all users are returned.
		if(q!=null&&q.trim().length()>0){
			sql = sql.replace("{{where_user}}","where u.username like ? ");
			params.add(q+"%");
		} else
			sql = sql.replace("{{where_user}}","");
		
		
		LangUtil lu = LangUtil.getInstance();
		
		List<BaseStringMap> recs = userService.getConnection().queryBsmList(sql, params.toArray());
		List<Map> records = new ArrayList<Map>();
		for(int x=0;x<recs.size();x++){
			BaseStringMap rec = recs.get(x);
			rec.setProperty("id", rec.getProperty("type")+"-"+rec.getProperty("user_id"));
			rec.setProperty("defaultText", rec.getProperty("username"));
			rec.setProperty("typeText", lu.t(rec.getProperty("type")));
			records.add(rec.getMap());
		}
		
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", 0);
		opts.put("pageSize", 5);
		opts.put("q", req.getParameter("q"));
		
		TableSelectorResponse r = new TableSelectorResponse();		
		r.addHeader("typeText", "Type");
		r.addHeader("defaultText", "Naam");
		r.addRecords(records);
		req.renderJson(r);
	}
	
	public void resetPasswordMailAction(WebRequest req) throws StreamWriteException, DatabindException, IOException{
		Integer userId = req.getParamInt("userId");
		
		Map<String, Object> r = new HashMap<String, Object>();
		// Any exception from reading the user or sending the mail is caught and returned as
		// success false with its message, instead of propagating to the caller.
		try {
			User user = userService.readUser(userId);
			userService.resetPasswordMail(user, req.getRemoteIp());
			r.put("success", true);
		} catch(Exception ex){
			r.put("success", false);
			r.put("error", true);
			r.put("message", ex.getMessage());
		}
		
		req.renderJson(r);
	}
}
