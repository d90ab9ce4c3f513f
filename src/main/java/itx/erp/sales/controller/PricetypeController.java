/*
 * Serves JSON endpoints for slot-plan price types: listing, viewing, saving, deleting and
 * reordering. Each action hands the data work to the injected SlotService and writes a map back
 * through WebRequest.renderJson. Responses carry "success" true, except a save that fails
 * validation, which carries "error" and the validator's errors instead. setSlotService must be
 * called before any action runs, because every action dereferences the field.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.sales.model.SlotplanPricetype;
import itx.erp.sales.service.SlotService;
import itx.erp.sales.validator.SlotplanPricetypeValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.util.NumberUtil;

public class PricetypeController extends BaseController {
	protected SlotService slotService;


	public SlotService getSlotService() {
		return slotService;
	}


	public void setSlotService(SlotService slotService) {
		this.slotService = slotService;
	}


	/**
	 * Hands every request to executeAction from BaseController; no handling happens in this method
	 * itself.
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {

		executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		List<SlotplanPricetype> pricetypes = slotService.readPricetypes();
		Map<String, Object> result = new HashMap<>();
		result.put("pricetypes", pricetypes);
		result.put("success", true);
		req.renderJson(result);
	}

	/**
	 * Reports success once deletePricetype returns; any exception it throws propagates out before
	 * a response is rendered.
	 */
	public void deleteAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer id = req.getParamInt("slotplanPricetypeId");
		Map<String, Object> result = new HashMap<>();

		slotService.deletePricetype(id);

		result.put("success", true);
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer id = req.getParamInt("slotplanPricetypeId");
		SlotplanPricetype pricetype = slotService.readPricetype(id);

		Map<String, Object> result = new HashMap<>();
		result.put("pricetype", pricetype);
		result.put("success", true);
		req.renderJson(result);
	}

	/**
	 * With a slotplanPricetypeId the stored price type is loaded and edited in place; without one
	 * a new object is built, so this one action both creates and updates.
	 */
	public void saveAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		Integer id = req.getParamInt("slotplanPricetypeId");
		SlotplanPricetype pricetype;
		if (id != null) {
			pricetype = slotService.readPricetype(id);
		} else {
			pricetype = new SlotplanPricetype();
		}
		// Name and active come from the request on every save and overwrite whatever the loaded
		// record held.
		pricetype.setName(req.getParameter("name"));
		pricetype.setActive(req.getParamBool("active"));

		Map<String, Object> result = new HashMap<>();
		SlotplanPricetypeValidator validator = new SlotplanPricetypeValidator();

		// Nothing is saved when validation fails; on success id is replaced by the value
		// savePricetype returns, so a newly created record reports its id to the client.
		if (validator.validate(pricetype)) {
			id = slotService.savePricetype(pricetype);
			result.put("success", true);
			result.put("slotplanPricetypeId", id);
		} else {
			result.put("error", true);
			result.put("errors", validator.getErrors());
		}

		req.renderJson(result);
	}

	public void updateSortAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// The parsed ids are passed on in the order they were parsed, and success is returned
		// without any check on the list.
		List<Integer> ids = NumberUtil.csl2int(req.getParameter("ids"));

		slotService.updatePricetypeSort(ids);

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
}
