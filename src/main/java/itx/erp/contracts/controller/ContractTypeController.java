/*
 * Handles the web actions for contract types: list, view, save, delete, and reorder. Each action
 * calls ContractService and renders its result as JSON. handleRequest passes every request to the
 * inherited executeAction. The service is set through its setter before any action runs.
 */
package itx.erp.contracts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.contracts.model.ContractType;
import itx.erp.contracts.service.ContractService;
import itx.erp.contracts.validator.ContractTypeValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;

public class ContractTypeController extends BaseController {
	protected ContractService contractService;

	public ContractService getContractService() {
		return contractService;
	}

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	/**
	 * Index action: list all contract types
	 */
	public void indexAction(WebRequest r)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		List<ContractType> cts = contractService.readAllContractTypes();
		
		Map<String, Object> m =
				new HashMap<String, Object>();
		// Unlike listTypesAction, this map has no success key and holds only the type list.
		m.put("contractTypes", cts);
		r.renderJson(m);
	}

	/**
	 * View a single contract type
	 * requires param id
	 */
	public void viewAction(WebRequest r)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer id = r.getParamInt("id");
		ContractType ct = contractService.readContractType(id);
		
		Map<String, Object> m =
				new HashMap<String, Object>();
		m.put("contractType", ct);
		r.renderJson(m);
	}
	
	/**
	 * Save contract type
	 */
	public void saveAction(WebRequest r)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
			Integer id = r.getParamInt("contractTypeId");
			ContractType ct;
			// A present id edits the stored type, and a missing id creates a new one.
			if (id != null) {
				ct = contractService.readContractType(id);
			} else {
				ct = new ContractType();
			}
			// The name is trimmed before validation, so surrounding spaces do not count toward
			// what the validator sees.
			ct.setName(r.getParameterTrim("name"));

			Map<String, Object> result =
					new HashMap<String, Object>();
			ContractTypeValidator v =
					new ContractTypeValidator();
			if (v.validate(ct)) {
				// The returned id is assigned but not used further, and the response carries the
				// saved object itself.
				id = contractService.saveContractType(ct, r.getUserId());
				result.put("success", true);
				result.put("contractType", ct);
			} else {
				result.put("error", true);
				result.put("errors", v.getErrors());
			}
			
			r.renderJson(result);
	}
	
	/**
	 * Delete a contract type (ajax)
	 */
	public void deleteAction(WebRequest r)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer contractTypeId = r.getParamInt("contractTypeId");
		contractService.deleteContractType(contractTypeId, r.getUserId());
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		r.renderJson(result);
	}
	
	/**
	 * Update sort for contract types (ajax)
	 * Input param is ids, separated by comma
	 */
	public void updateSortAction(WebRequest r)
			throws SQLException, StreamWriteException, DatabindException, IOException {
		String strIds = r.getParameter("ids");
		// The ids string is split on commas, so "3,1,2" becomes ["3","1","2"], and the service
		// receives them as strings in that order.
		String[] arrids = strIds.split(",");
		
		contractService.updateSortContractType(arrids);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		r.renderJson(result);
	}
	
	/**
	 * List all contract types as json (ajax)
	 */
	public void listTypesAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		List<ContractType> ctypes = contractService.readAllContractTypes();
		
		Map<String, Object> result =
				new HashMap<String, Object>();
		result.put("success", true);
		result.put("contractTypes", ctypes);
		
		req.renderJson(result);
	}

}
