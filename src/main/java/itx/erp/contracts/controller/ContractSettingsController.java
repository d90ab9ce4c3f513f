/*
 * Exposes the contract alert settings over JSON. One shared ContractSettings object holds the
 * global daily-alert weekdays and the weekly-summary options: indexAction returns it, and
 * saveAction overwrites its fields. The per-user daily alert and weekly update flags are read and
 * written through contractService for a user named by the userId parameter.
 */
package itx.erp.contracts.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.contracts.model.ContractSettings;
import itx.erp.contracts.service.ContractService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.InvalidStateException;
import belnorix.model.KeyValueList;

public class ContractSettingsController extends BaseController {

	protected ContractSettings contractSettings;
	protected ContractService contractService;

	public ContractSettings getContractSettings() {
		return contractSettings;
	}

	public void setContractSettings(ContractSettings contractSettings) {
		this.contractSettings = contractSettings;
	}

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

	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {

		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		// Returns the injected settings instance itself, so it reflects whatever the last
		// saveAction assigned.
		r.put("settings", contractSettings);
		req.renderJson(r);
	}

	public void saveAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException {
		// The request payload must contain a "settings" object. Each flag and the summary day are
		// copied onto the shared instance, replacing the previous values.
		KeyValueList kvl = req.getKvl().getObject("settings");

		contractSettings.setDailyAlerts(kvl.getValueBool("dailyAlerts"));
		contractSettings.setDailyZeroUpdates(kvl.getValueBool("dailyZeroUpdates"));
		contractSettings.setDailyAlertsMo(kvl.getValueBool("dailyAlertsMo"));
		contractSettings.setDailyAlertsTu(kvl.getValueBool("dailyAlertsTu"));
		contractSettings.setDailyAlertsWe(kvl.getValueBool("dailyAlertsWe"));
		contractSettings.setDailyAlertsTh(kvl.getValueBool("dailyAlertsTh"));
		contractSettings.setDailyAlertsFr(kvl.getValueBool("dailyAlertsFr"));
		contractSettings.setDailyAlertsSa(kvl.getValueBool("dailyAlertsSa"));
		contractSettings.setDailyAlertsSu(kvl.getValueBool("dailyAlertsSu"));

		contractSettings.setWeeklySummary(kvl.getValueBool("weeklySummary"));
		contractSettings.setWeeklySummaryDay(kvl.getValueInt("weeklySummaryDay"));
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);

	}

	public void userSettingsAction(WebRequest req)
			throws SQLException, InvalidStateException, StreamWriteException, DatabindException, IOException {
		// The target user comes from the "userId" parameter rather than the session, and a missing
		// value raises InvalidStateException.
		Integer uid = req.getParamInt("userId");
		if (uid == null) {
			throw new InvalidStateException("userId not set");
		}

		Map<String, Object> settings = new HashMap<>();
		settings.put("dailyAlerts", contractService.hasDailyAlerts(uid));
		settings.put("weeklyUpdate", contractService.hasWeeklyUpdate(uid));
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("settings", settings);
		req.renderJson(r);
	}

	public void saveUserSettingsAction(WebRequest req)
			throws SQLException, InvalidStateException, StreamWriteException, DatabindException, IOException {
		Integer uid = req.getParamInt("userId");
		if (uid == null) {
			throw new InvalidStateException("userId not set");
		}
		// Both flags are written for the target user, with the current session user passed as the
		// third argument to each call.
		contractService.setDailyAlerts(uid, req.getParamBool("dailyAlerts"), req.getUserId());
		contractService.setWeeklyUpdate(uid, req.getParamBool("weeklyUpdate"), req.getUserId());
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}

}
