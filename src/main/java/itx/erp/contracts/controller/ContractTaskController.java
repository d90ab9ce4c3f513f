/*
 * Handles the web actions for contract tasks: listing the tasks of one contract, a paged search,
 * saving, viewing and deleting a task, changing a task event's status, exporting search results to
 * an Excel file, and sending a user's weekly or daily alert mail. handleRequest passes every
 * request to the inherited executeAction. Actions on an existing task or contract first ask
 * ContractService whether the requesting user may read or write that contract, and throw
 * AuthorizationException if not. Each action then renders a JSON map, except the export, which
 * produces a file. The services and config are set through setters and must be in place before any
 * action runs.
 */
package itx.erp.contracts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;
import itx.erp.base.service.UserService;
import itx.erp.base.util.LangUtil;
import itx.erp.contracts.model.Contract;
import itx.erp.contracts.model.ContractTask;
import itx.erp.contracts.model.ContractTaskEvent;
import itx.erp.contracts.service.ContractService;
import itx.erp.contracts.task.ContractAlertMail;
import itx.erp.contracts.validator.ContractTaskValidator;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import belnorix.db.common.QueryResult;
import belnorix.db.export.ExcelExporter;
import belnorix.exception.AuthorizationException;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.exception.RemoteApiException;
import belnorix.model.BaseStringMap;
import belnorix.util.DateUtil;
import belnorix.util.ListUtil;
import belnorix.util.ProcUtil;

import org.apache.commons.validator.EmailValidator;

public class ContractTaskController extends BaseController {
	/**
	 * Supplies the default page size (getLimit) used by searchTasksAction when the request has no
	 * pageSize.
	 */
	protected ErpConfig appConfig;
	protected ContractService contractService;
	protected ContractAlertMail contractAlertMail;
	protected UserService userService;

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public ContractService getContractService() {
		return contractService;
	}

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	public ContractAlertMail getContractAlertMail() {
		return contractAlertMail;
	}

	public void setContractAlertMail(ContractAlertMail contractAlertMail) {
		this.contractAlertMail = contractAlertMail;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// Every request goes through the inherited dispatcher, so each public ...Action method is
		// reached from there.
		executeAction(webRequest);
	}

	/**
	 * List tasks for a contract (ajax) 
	 */
	public void listContractAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer id = req.getParamInt("contractId");
		// Read permission is checked before any task data is loaded, so a refused user gets no
		// partial result.
		if (!contractService.hasPermission(req.getUserId(), id))
			throw new AuthorizationException("No permission to contract");
		
		List<ContractTask> tasks = contractService.readTasks(id);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("tasks", tasks);
		req.renderJson(result);
	}
	
	/**
	 * Search tasks
	 */
	public void searchTasksAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Map<String, Object> opts =
				new HashMap<String, Object>();
		Integer pageNo = req.getParamInt("pageNo", 0);
		Integer pageSize = req.getParamInt("pageSize", appConfig.getLimit());
		// The zero-based page number becomes a row offset; for example, pageNo 2 with pageSize 25
		// gives start 50.
		Integer start = pageSize * pageNo;
		opts.put("start", start);
		opts.put("pageSize", pageSize);
		
		opts.put("status_open", req.getParamBool("status_open"));
		opts.put("status_inprogress", req.getParamBool("status_inprogress"));
		opts.put("status_done", req.getParamBool("status_done"));
		opts.put("q", req.getParameter("q"));
		opts.put("upcoming", req.getParamBool("upcoming"));
		opts.put("dashboardRequest", req.getParamBool("dashboardRequest"));

		Integer userId = req.getUserId();
		// The search gets the requesting user's id as allowedUserId, and this action makes no
		// other permission check.
		opts.put("allowedUserId", userId);
		
		QueryResult<ContractTask> tasks = contractService.searchTasks(opts);

		List<Map> recs =
				new ArrayList<Map>();
		// Each task is turned into its property map, with the derived next alert date and next
		// status added, so the JSON rows carry values that are not stored fields.
		for(int x = 0; x < tasks.getObjects().size(); x++) {
			ContractTask ct = tasks.getObjects().get(x);
			BaseStringMap b = ct.getBaseStringMap();
			b.setProperty("next_alert_date", ct.getNextAlertDate());
			b.setProperty("next_status", ct.getNextStatus());
			recs.add(b.getMap());
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("tasks", recs);
		result.put("start", tasks.getStart());
		result.put("pageSize", tasks.getPageSize());
		result.put("rowCount", tasks.getRowCount());
		req.renderJson(result);
	}
	
	/**
	 * Save task (ajax)
	 */
	public void saveAction(WebRequest req)
			throws SQLException, JTBException, IOException {
		Integer id = req.getParamInt("contractTaskId");
		ContractTask ct;
		// An existing task is loaded and write permission is checked on the contract it belongs to
		// now, before any field is overwritten.
		if (id != null) {
			ct = contractService.readTask(id);
			if (!contractService.hasWritePermission(req.getUserId(), ct.getContractId()))
				throw new AuthorizationException("Access denied");
		} else {
			ct = new ContractTask();
		}
		// The contract id comes from the request, so a save can move a task to another contract.
		ct.setContractId(req.getParamInt("contractId"));
		ct.setDescription(req.getParameter("description"));
		ct.setActive(req.getParamBool("active"));
		ct.setNoticeMoment(req.getParameter("noticeMoment"));
		ct.setTaskDate(req.getParamDate("taskDate"));
		ct.setTimeNotice(req.getParamInt("timeNotice"));
		ct.setTimeNoticeUnit(req.getParameter("timeNoticeUnit"));
		ct.setNote(req.getParameter("note"));
		// Clears the stored notice status so that the checkbox flags below rebuild it from this
		// request alone.
		ct.setNoticeStatus("");

		if (req.getParamBool("csOpen"))
			ct.addNoticeStatus("open");
		if (req.getParamBool("csNegotiation"))
			ct.addNoticeStatus("negotiation");
		if (req.getParamBool("csReviewal"))
			ct.addNoticeStatus("reviewal");
		if (req.getParamBool("csAccepted"))
			ct.addNoticeStatus("accepted");
		if (req.getParamBool("csActive"))
			ct.addNoticeStatus("active");
		if (req.getParamBool("csExpiring"))
			ct.addNoticeStatus("expiring");
		if (req.getParamBool("csTerminated"))
			ct.addNoticeStatus("terminated");
		
		// Checked again after the fields are set, this time against the contract named in the
		// request, which covers new tasks and tasks moved to another contract.
		if (!contractService.hasWritePermission(req.getUserId(), ct.getContractId()))
			throw new AuthorizationException("No permission to contract");
		
		Map<String, Object> result =
				new HashMap<String, Object>();
		ContractTaskValidator v =
				new ContractTaskValidator();
		// On a validation failure nothing is saved and the validator's errors go back to the
		// client under "errors".
		if (v.validate(ct)) {
			contractService.saveTask(ct, req.getUserId());
			result.put("success", true);
		} else {
			result.put("error", true);
			result.put("errors", v.getErrors());
		}
		req.renderJson(result);
	}
	
	/**
	 * View task with all events
	 */
	public void viewAction(WebRequest req)
			throws SQLException, JTBException, IOException {
		Integer id = req.getParamInt("contractTaskId");
		ContractTask ct = contractService.readTask(id);
		if (!contractService.hasPermission(req.getUserId(), ct.getContractId()))
			throw new AuthorizationException("No permission to contract");

		// Tells the client whether the write actions would pass their permission check for this
		// contract.
		boolean writable = contractService.hasWritePermission(req.getUserId(), ct.getContractId());
		Contract contract = contractService.readContract(ct.getContractId());
		List<ContractTaskEvent> events = ct.getEvents();
		// The event list is reversed before rendering, so the JSON lists events in the opposite
		// order to the one readTask returned.
		ct.setEvents(ListUtil.reverse(events));

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("writable", writable);
		result.put("contractTask", ct);
		result.put("contract", contract);
		req.renderJson(result);
	}
	
	/**
	 * Delete a task
	 * Security: check if user has write permissions on the contract
	 * Requires contractTaskId
	 */
	public void deleteTaskAction(WebRequest req)
			throws SQLException, JTBException, IOException {
		Integer tid = req.getParamInt("contractTaskId");
		// The task is read first only to learn its contract id for the write check.
		ContractTask ct = contractService.readTask(tid);
		if (!contractService.hasWritePermission(req.getUserId(), ct.getContractId()))
			throw new AuthorizationException("No permission to contract");

		contractService.deleteTask(tid, req.getUserId());
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * Update task event status
	 */
	public void updateTaskEventAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer eventid = req.getParamInt("contractTaskEventId");
		String note = req.getParameter("note");
		String status = req.getParameter("status");

		// Permission comes from the event's own contract id, so no task lookup is needed.
		ContractTaskEvent cte = contractService.readTaskEvent(eventid);
		if (!contractService.hasWritePermission(req.getUserId(), cte.getContractId()))
			throw new AuthorizationException("No permission to contract");
		
		contractService.updateTaskEventStatus(eventid, status, note);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * Export tasks to excel file
	 * Retrieves all tasks matching the search in batches of 100 and writes them to the file
	 */
	public void exportAction(WebRequest req)
			throws SQLException, IOException, JTBException {
		// The temp file name carries the current date, so exports from the same day share a name.
		String tempfile = ErpObjectContainer.getInstance().getTempFile("contracttasks-export-" + DateUtil.date2string(new Date()) + ".xlsx");
		Map<String, Object> opts =
				new HashMap<String, Object>();
		Integer start = 0;
		// The export pages in fixed batches of 100, independent of the configured limit.
		Integer pageSize = 100;

		opts.put("start", start);
		opts.put("pageSize", pageSize);
		opts.put("status_open", req.getParamBool("status_open"));
		opts.put("status_inprogress", req.getParamBool("status_inprogress"));
		opts.put("status_done", req.getParamBool("status_done"));
		opts.put("q", req.getParameter("q"));
		opts.put("upcoming", req.getParamBool("upcoming"));
		// Unlike the search action, the export always sends dashboardRequest as false.
		opts.put("dashboardRequest", false);

		Integer userId = req.getUserId();
		opts.put("allowedUserId", userId);

		LangUtil lu = LangUtil.getInstance();
		QueryResult<ContractTask> qr = contractService.searchTasks(opts);

		ExcelExporter e =
				new ExcelExporter(tempfile);
		e.writeHeader(new String[] {
			"#",
			"Contract",
			"Relatie",
			"Taak omschrijving",
			"Alert datum",
			"Status"
		});
		
		int counter = 0;
		// Batches are fetched until the offset passes the row count. With rowCount 250 it reads at
		// 0, 100 and 200, then start becomes 300 and the loop stops. The counter caps the loop at
		// about 100000 rounds.
		do {
			System.out.println("loopie");
			List<ContractTask> ctasks = qr.getObjects();
			for(int x = 0; x < ctasks.size(); x++) {
				ContractTask ct = ctasks.get(x);
				List<Object> row = new ArrayList();
				row.add(ct.getContractId());
				row.add(ct.getBaseStringMap().getProperty("contract_name"));
				row.add(ct.getBaseStringMap().getProperty("customer_name"));
				row.add(ct.getDescription());
				row.add(ct.getNextAlertDate());
				// The next status is passed through LangUtil, so the sheet shows the translated
				// text.
				row.add(lu.t(ct.getNextStatus()));
				e.writeRow(row);
			}
			
			// get next batch of tasks
			start += pageSize;
			opts.put("start", start);
			if (start > qr.getRowCount())
				break;
			qr = contractService.searchTasks(opts);
		} while(counter++ <= 100000);
		// The workbook is closed before the file is opened or sent.
		e.closeFile();
		
		// An embedded request opens the file in a local browser, and any other request streams it
		// back in the response.
		if (req.isEmbeddedRequest()) {
			ProcUtil.openUrlInBrowser(tempfile);
		} else {
			req.outputFile(tempfile);
		}
	}
	
	/**
	 * Send message with weekly tasks
	 */
	public void sendWeeklyUpdateAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException, MessagingException, RemoteApiException {
		Integer userId = req.getParamInt("userId");
		User user = userService.readUser(userId);
		// The user's stored address is checked before any mail is built, and an invalid or unset
		// address aborts with InvalidStateException.
		if (!EmailValidator.getInstance().isValid(user.getEmail()))
			throw new InvalidStateException("No valid e-mailaddress set");
		contractAlertMail.sendWeekly(userId);
		Map<String, Object> r = new HashMap();
		r.put("success", true);
		req.renderJson(r);
	}

	public void sendDailyAlertsAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException, MessagingException, RemoteApiException {
		Integer userId = req.getParamInt("userId");
		User user = userService.readUser(userId);
		if (!EmailValidator.getInstance().isValid(user.getEmail()))
			throw new InvalidStateException("No valid e-mailaddress set");
		// Follows the same check as the weekly action, then sends the daily alerts with the two
		// fixed flags true and false.
		contractAlertMail.sendDaily(userId, true, false);
		Map<String, Object> r = new HashMap();
		r.put("success", true);
		req.renderJson(r);
	}
}
