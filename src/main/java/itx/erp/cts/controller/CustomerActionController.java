/*
 * Turns web requests on customer actions into calls on CustomerActionService and writes each
 * outcome as a JSON map. The controller needs appConfig, for the page size, and the service
 * injected through the setters before it handles a request. Save loads an existing action when an
 * id is given, or else starts a new one, and then overwrites its editable fields from the request.
 */
package itx.erp.cts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.cts.model.CustomerAction;
import itx.erp.cts.service.CustomerActionService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;

public class CustomerActionController extends BaseController {
	protected ErpConfig appConfig;
	protected CustomerActionService customerActionService;

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public CustomerActionService getCustomerActionService() {
		return customerActionService;
	}
	
	public void setCustomerActionService(CustomerActionService customerActionService) {
		this.customerActionService = customerActionService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	
	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException {
		// Pages are zero-based: pageNo 2 with a limit of 25 gives start 50 and pageSize 25.
		Integer pageNo = req.getParamInt("pageNo", 0);
		Map<String,Object> opts = new HashMap<String, Object>();
		opts.put("start", pageNo*appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		opts.put("q", req.getParameterTrim("q"));
		opts.put("customerId", req.getParameter("customerId"));
		opts.put("selectedCustomerId", req.getParameter("selectedCustomerId"));
		
		// Each ticked status flag adds its value. With none ticked, an empty list is still passed,
		// and the service adds its status filter whenever the value is a list.
		List<String> selectedStatus = new ArrayList<String>();
		if( req.getParamBool("statusOpen")) {
			selectedStatus.add("open");
		}
		if( req.getParamBool("statusInprogress")) {
			selectedStatus.add("inprogress");
		}
		if( req.getParamBool("statusDone")) {
			selectedStatus.add("done");
		}
		opts.put("selectedStatus", selectedStatus);

		QueryResult<CustomerAction> qrs = this.customerActionService.searchActions(opts);
		Map<String,Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("objects", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		CustomerAction ca = this.customerActionService.readAction(req.getParamInt("customerActionId"));
		Map<String,Object> r = new HashMap<String, Object>();
		// A missing action is reported as an error entry in the JSON, not as an exception.
		if( ca == null ) {
			r.put("error", true);
			r.put("message", "Action not found");
		}
		else {
			r.put("success", true);
			r.put("action", ca);
		}
		req.renderJson(r);
	}

	public void deleteAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer id = req.getParamInt("customerActionId");
		// The service throws ObjectNotFoundException for an unknown id. A matching row is only
		// marked deleted, not removed.
		this.customerActionService.deleteAction(id, req.getUserId());
		Map<String,Object> r = new HashMap<String, Object>();
		r.put("success", true);
		req.renderJson(r);
	}

	public void saveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		KeyValueList kvl = req.getKvl().getObject("customerAction");
		Integer id = kvl.getValueInt("customerActionId");
		CustomerAction ca = null;
		// A given id must resolve to a stored action, or the request fails. With no id, a fresh
		// action with an empty message is created.
		if( id != null ) {
			ca = this.customerActionService.readAction(id);
			if( ca == null ) { throw new ObjectNotFoundException("Action not found"); }
		}
		else {
			ca = new CustomerAction();
		}
		// All five fields are overwritten, so a field absent from the request is replaced by
		// whatever the key-value list returns for it.
		ca.setStatus( kvl.getValueTrim("status") );
		ca.setCustomerId(kvl.getValueInt("customerId"));
		ca.setStartTime(kvl.getValueDateTime("startTime"));
		ca.setSubject( kvl.getValueTrim("subject") );
		ca.setMessage( kvl.getValueTrim("message") );
		this.customerActionService.save(ca, req.getUserId());
		Map<String,Object> r = new HashMap<String, Object>();
		r.put("success", true);
		// The id is read after save, so any id the save stored on the object reaches the client.
		r.put("customerActionId", ca.getCustomerActionId() );
		r.put("customerAction", ca );
		req.renderJson(r);
	}
}
