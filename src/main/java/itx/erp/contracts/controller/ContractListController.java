/*
 * Answers contract list queries: a paged JSON search, an Excel export, and a short list of
 * recently edited contracts. Each of the three actions builds an options map for
 * contractService.searchContract and always includes allowedUserId set to the current user.
 * indexAction returns one page with its paging figures. exportAction walks every page in blocks of
 * 100 and writes the rows to a temporary .xlsx file before sending it out.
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
import itx.erp.contracts.service.ContractService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.db.export.ExcelExporter;
import belnorix.exception.FileException;
import belnorix.util.DateUtil;
import belnorix.util.ProcUtil;

public class ContractListController extends BaseController {

	protected ErpConfig appConfig;
	protected ContractService contractService;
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

	public void indexAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException {
		Integer excludeContractId = req.getParamInt("excludeContractId");

		// pageNo defaults to 0, and pageSize falls back to appConfig.getLimit(). The row offset is
		// pageNo * pageSize; for example, pageNo 2 with pageSize 25 gives start 50.
		Integer pageNo = req.getParamInt("pageNo", 0);
		Integer pageSize = req.getParamInt("pageSize");
		if (pageSize == null) {
			pageSize = appConfig.getLimit();
		}

		Map<String, Object> opts = new HashMap<>();
		opts.put("start", pageNo * pageSize);
		opts.put("pageSize", pageSize);
		opts.put("dbFileId", req.getParamInt("dbFileId"));
		opts.put("excludeContractId", req.getParamInt("excludeContractId"));
		opts.put("relatedContractId", req.getParamInt("relatedContractId"));

		// customerId is only added when "cid" is present, so an absent parameter leaves the key
		// out of the options rather than storing null.
		if (req.hasParameter("cid")) {
			opts.put("customerId", req.getParamInt("cid"));
		}
		opts.put("q", req.getParameter("q"));

		// Each st_* flag is passed through as a status filter option for searchContract.
		opts.put("st_open", req.getParamBool("st_open"));
		opts.put("st_negotiation", req.getParamBool("st_negotiation"));
		opts.put("st_reviewal", req.getParamBool("st_reviewal"));
		opts.put("st_accepted", req.getParamBool("st_accepted"));
		opts.put("st_active", req.getParamBool("st_active"));
		opts.put("st_expiring", req.getParamBool("st_expiring"));
		opts.put("st_terminated", req.getParamBool("st_terminated"));

		Integer userId = req.getUserId();
		opts.put("allowedUserId", userId);

		QueryResult<Contract> qr = contractService.searchContract(opts);
		Map<String, Object> result = new HashMap<>();
		result.put("contracts", qr.getObjects());
		result.put("start", qr.getStart());
		result.put("pageSize", qr.getPageSize());
		result.put("rowCount", qr.getRowCount());
		// When excludeContractId is given, the ids linked to that contract are returned alongside
		// the page.
		if (excludeContractId != null) {
			result.put("linkedContractIds", contractService.linkedContractIds(excludeContractId));
		}

		req.renderJson(result);
	}

	public void exportAction(WebRequest req) throws SQLException, FileException, IOException {
		User user = userService.readUser(req.getUserId());
		String tempfile = ErpObjectContainer.getInstance()
				.getTempFile("contract-export-" + DateUtil.date2string(new Date()) + ".xlsx");
		ExcelExporter e = new ExcelExporter(tempfile);

		e.writeHeader(new String[] { "#", "Contract", "Relatie", "Waarde", "Contract type", "Startdatum", "Einddatum",
				"Verlengdatum", "Verlengperiode", "Opzegtermijn", "Automatisch verlengen", "Status" });

		// Pages are fetched 100 rows at a time, and allowedUserId limits the export to the same
		// user scope as indexAction.
		int start = 0;
		int pageSize = 100;

		Map<String, Object> opts = new HashMap<>();
		opts.put("start", start);
		opts.put("pageSize", pageSize);
		opts.put("allowedUserId", user.getUserId());

		LangUtil lu = LangUtil.getInstance();

		QueryResult<Contract> qr = contractService.searchContract(opts);

		int counter = 0;
		do {
			List<Contract> contracts = qr.getObjects();
			for (int x = 0; x < contracts.size(); x++) {
				Contract c = contracts.get(x);
				List<Object> row = new ArrayList<>();

				row.add(c.getContractId());
				row.add(c.getName());
				row.add(c.getCustomerName());
				row.add(c.getAmountDescription());
				row.add(c.getContractTypeName());
				row.add(c.getStartDate());
				row.add(c.getEndDate());

				row.add(c.getRenewalDate());

				// The renewal period and notice period are left blank when null or zero. Otherwise
				// the number is joined with the unit translated by LangUtil, as in "3 " +
				// t(renewUnit).
				if (c.getRenewPeriod() == null || c.getRenewPeriod() == 0) {
					row.add("");
				} else {
					String renewalPeriod = c.getRenewPeriod() + " " + lu.t(c.getRenewUnit());
					row.add(renewalPeriod);
				}

				if (c.getTimeNotice() == null || c.getTimeNotice() == 0) {
					row.add("");
				} else {
					String timeNotice = c.getTimeNotice() + " " + lu.t(c.getTimeNoticeUnit());
					row.add(timeNotice);
				}

				row.add(c.getAutoRenew() ? "Ja" : "Nee");
				row.add(lu.t("contract_status." + c.getStatus()));

				e.writeRow(row);
			}

			// The loop stops once start passes rowCount. With 250 rows, pages start at 0, 100 and
			// 200, then start 300 ends the loop. With exactly 200 rows, one more page is fetched
			// at start 200 before 300 ends it. The counter caps the number of iterations.
			start += pageSize;
			opts.put("start", start);
			
			if (start > qr.getRowCount()) {
				break;
			}

			qr = contractService.searchContract(opts);
		} while (counter++ <= 100000);

		// The workbook is closed before the file is opened or streamed, so the output is complete.
		e.closeFile();

		// Embedded requests open the temp file locally through ProcUtil; all other requests
		// receive it as a download via outputFile.
		if (req.isEmbeddedRequest()) {
			ProcUtil.openUrlInBrowser(tempfile);
		} else {
			req.outputFile(tempfile);
		}
	}

	public void recentAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException {
		Map<String, Object> opts = new HashMap<>();
		opts.put("start", 0);
		opts.put("pageSize", 25);
		// The 25 most recently edited contracts, ordered by the "edited" column given as a raw
		// ordering fragment.
		opts.put("orderby", "contract__contract.edited desc");
		Integer userId = req.getUserId();
		opts.put("allowedUserId", userId);
		QueryResult<Contract> qr = contractService.searchContract(opts);
		Map<String, Object> result = new HashMap<>();
		result.put("contracts", qr.getObjects());
		req.renderJson(result);
	}
}
