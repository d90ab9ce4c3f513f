/*
 * Serves the JSON endpoints for reading and changing a single contract, together with its access
 * permissions, linked files and related contracts. handleRequest hands each request to the
 * inherited executeAction, which routes it to one of the *Action methods. Almost every action
 * first checks the current user's read or write permission on the contract through contractService
 * and throws AuthorizationException before doing any work. Only defaultSettingsAction and the
 * creation path of saveAction skip that check. The action then delegates to contractService and
 * renders a result map with req.renderJson. Both services are injected through the setters and
 * must be set before the first request.
 */
package itx.erp.contracts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.UserService;
import itx.erp.contracts.model.Contract;
import itx.erp.contracts.service.ContractService;
import itx.erp.contracts.validator.ContractValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.AuthorizationException;
import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

public class ContractEditController extends BaseController {

	protected ContractService contractService;
	protected UserService userService;

	public ContractService getContractService() {
		return contractService;
	}

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	/**
	 * Needs only read permission. The "writable" flag in the response tells the client whether
	 * hasWritePermission also holds for this user.
	 */
	public void viewAction(WebRequest req) throws Exception {
		Integer id = req.getParamInt("contractId");
		if (!contractService.hasPermission(req.getUserId(), id)) {
			throw new AuthorizationException("No permission to contract");
		}
		Contract c = contractService.readContract(id);

		// Admins skip this loop, so each related contract's allowView stays as readContract set
		// it. For any other user, each related contract is checked on its own, so the user can see
		// a link to a contract they are not allowed to open.
		if (!userService.isAdmin(req.getUserId())) {
			for (Contract rc : c.getRelatedContracts()) {
				rc.setAllowView(contractService.hasPermission(req.getUserId(), rc.getContractId()));
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("contract", c);
		result.put("writable", contractService.hasWritePermission(req.getUserId(), id));
		req.renderJson(result);
	}

	/**
	 * Builds a proposed permission list for a new contract without saving anything: write access
	 * for the current user plus write access for each of that user's groups. The base string map
	 * carries display names ("username", "group_name") for the client.
	 */
	public void defaultSettingsAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		User user = userService.readUser(req.getUserId());

		List<UserPermission> permissions = new ArrayList<>();

		// user permission
		UserPermission up_user = new UserPermission();
		up_user.setUserId(req.getUserId());
		up_user.setAccessMethod("write");
		up_user.getBaseStringMap().setProperty("username", user.getUsername());
		permissions.add(up_user);

		for (UserGroup ug : user.getGroup()) {
			UserPermission up_group = new UserPermission();
			up_group.setGroupId(ug.getUserGroupId());
			up_group.setAccessMethod("write");
			up_group.getBaseStringMap().setProperty("group_name", ug.getGroupName());

			permissions.add(up_group);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("permissions", permissions);
		req.renderJson(result);
	}

	/**
	 * A null contractId means a new contract, and no permission check applies. An existing
	 * contract needs write permission. Fields are overwritten from the request parameters before
	 * validation, so an absent parameter replaces the stored value with whatever the getter
	 * returns for it.
	 */
	public void saveAction(WebRequest req) throws Exception {
		Integer contractId = req.getParamInt("contractId");
		if (contractId != null && !contractService.hasWritePermission(req.getUserId(), contractId)) {
			throw new AuthorizationException("No permission to contract");
		}

		Contract c;
		if (contractId != null) {
			c = contractService.readContract(contractId);
		} else {
			c = new Contract();
		}
		c.setStatus(req.getParameter("status"));
		c.setName(req.getParameter("name"));
		c.setAmountDescription(req.getParameter("amountDescription"));
		c.setContractTypeId(req.getParamInt("contractTypeId"));
		c.setCustomerId(req.getParamInt("customerId"));

		c.setStartDate(req.getParamDate("startDate"));
		c.setEndDate(req.getParamDate("endDate"));
		c.setTimeNotice(req.getParamInt("timeNotice"));
		c.setTimeNoticeUnit(req.getParameter("timeNoticeUnit"));
		c.setRenewPeriod(req.getParamInt("renewPeriod"));
		c.setRenewUnit(req.getParameter("renewUnit"));
		c.setAutoRenew(req.getParamBool("autoRenew"));
		c.setNote(req.getParameter("note"));

		// permissions. loop over parameters
		int recno = 0;
		// Rows arrive as pairs perm_ug_<n> = "user-<id>" or "group-<id>" and perm_access_<n> =
		// access method. For example, perm_ug_3 = "group-12" with perm_access_3 = "read" yields a
		// permission with groupId 12 and access "read". Rows with a blank reference are skipped.
		for (String key : req.getParameterNames()) {

			if (!key.startsWith("perm_ug_")) {
				continue;
			}
			Integer no = NumberUtil.tryParseInt(key.replace("perm_ug_", ""));
			String refObjectId = req.getParameter("perm_ug_" + no);
			String access = req.getParameter("perm_access_" + no);
			if (refObjectId == null || refObjectId.trim().length() == 0) {
				continue;
			}

			// permission to user or usergroup? determine, lookup or create permission and set objectid + access
			UserPermission p;
			// Existing permission objects are reused by position, and recno only advances when a
			// row is accepted. A rejected row therefore leaves its slot with user and group
			// cleared, and the next valid row reuses that slot.
			if (recno < c.getPermissions().size()) {
				p = c.getPermissions().get(recno);
			} else {
				p = new UserPermission();
				c.getPermissions().add(p);
			}
			p.setUserId(null);
			p.setGroupId(null);
			// The limit of 2 keeps everything after the first dash in the id part. "user-5" gives
			// ["user", "5"], and "user-5-6" gives id text "5-6", which then fails the null check
			// on the parsed id.
			String[] typeId = refObjectId.split("-", 2);
			if (typeId.length != 2) {
				continue;
			}
			String permType = typeId[0];
			String strObjectId = typeId[1];
			Integer objectId = NumberUtil.tryParseInt(strObjectId);
			if (objectId == null) {
				continue;
			}
			if ("user".equals(permType)) {
				p.setUserId(objectId);
			} else if ("group".equals(permType)) {
				p.setGroupId(objectId);
			} else {
				continue;
			}
			p.setAccessMethod(access);
			recno++;
		}
		// remove unused permissions
		if (c.getPermissions().size() > recno) {
			List<UserPermission> ups = c.getPermissions().subList(0, recno);
			c.setPermissions(ups);
		}

		// A new contract without permissions gets write access for the user who saves it.
		if (c.getContractId() == null && c.getPermissions().size() == 0) {
			UserPermission cp = new UserPermission();
			cp.setUserId(req.getUserId());
			cp.setAccessMethod("write");
			c.addPermission(cp);
		}

		Map<String, Object> result = new HashMap<String, Object>();
		ContractValidator v = new ContractValidator();
		// saveContract and renewContract run only after validation passes, and the id saveContract
		// returns is the one sent back. On failure nothing is saved, and the validator's errors
		// are returned instead.
		if (v.validate(c)) {
			contractId = contractService.saveContract(c, req.getUserId());
			contractService.renewContract(c);
			result.put("success", true);
			result.put("contractId", contractId);

		} else {
			result.put("error", true);
			result.put("errors", v.getErrors());
		}
		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws Exception {
		Integer contractId = req.getParamInt("contractId");
		if (!contractService.hasWritePermission(req.getUserId(), contractId)) {
			throw new AuthorizationException("No permission to contract");
		}

		contractService.deleteContract(contractId, req.getUserId());

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void updateFileSortAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException, AuthorizationException {
		Integer contractId = req.getParamInt("contractId");
		if (!contractService.hasWritePermission(req.getUserId(), contractId)) {
			throw new AuthorizationException("No permission to contract");
		}

		// The dbFileIds parameter is turned by NumberUtil.csl2int into the list of file ids passed
		// to updateFileSort.
		List<Integer> dbFileIds = NumberUtil.csl2int(req.getParameter("dbFileIds"));
		contractService.updateFileSort(contractId, dbFileIds);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void linkFileAction(WebRequest req) throws SQLException, IOException, JTBException {
		Integer contractId = req.getParamInt("contractId");
		Integer dbFileId = req.getParamInt("dbFileId");
		// Write permission is checked on contractId only; the file id is passed straight to the
		// service together with the acting user.
		if (!contractService.hasWritePermission(req.getUserId(), contractId)) {
			throw new AuthorizationException("No permission to contract");
		}
		contractService.linkFile(contractId, dbFileId, req.getUserId());

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void unlinkFileAction(WebRequest req) throws SQLException, IOException, JTBException {
		Integer contractId = req.getParamInt("contractId");
		Integer dbFileId = req.getParamInt("dbFileId");
		if (!contractService.hasWritePermission(req.getUserId(), contractId)) {
			throw new AuthorizationException("No permission to contract");
		}
		contractService.unlinkFile(contractId, dbFileId, req.getUserId());

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void linkRelatedContractAction(WebRequest req) throws SQLException, IOException, JTBException {
		Integer contractId = req.getParamInt("contractId");
		Integer refContractId = req.getParamInt("refContractId");

		// As with files, only the permission on contractId is checked before the link is created
		// for the acting user.
		if (!contractService.hasWritePermission(req.getUserId(), contractId)) {
			throw new AuthorizationException("No permission to contract");
		}
		contractService.linkContract(contractId, refContractId, req.getUserId());

		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}

	public void unlinkRelatedContractAction(WebRequest req) throws SQLException, IOException, JTBException {
		Integer contractId = req.getParamInt("contractId");
		Integer refContractId = req.getParamInt("refContractId");

		if (!contractService.hasWritePermission(req.getUserId(), contractId)) {
			throw new AuthorizationException("No permission to contract");
		}
		contractService.unlinkContract(contractId, refContractId, req.getUserId());

		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}

	public void listFilesAction(WebRequest req) throws SQLException, JTBException, StreamWriteException,
			DatabindException, IOException {
		Integer contractId = req.getParamInt("contractId");
		// Listing files needs only read permission, the same check viewAction uses.
		if (!contractService.hasPermission(req.getUserId(), contractId)) {
			throw new AuthorizationException("No permission to contract");
		}
		List<DbFile> files = contractService.listFiles(contractId);

		Map<String, Object> result = new HashMap<>();
		result.put("files", files);
		result.put("success", true);
		req.renderJson(result);
	}

}
