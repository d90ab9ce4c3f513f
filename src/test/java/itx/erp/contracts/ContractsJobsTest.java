/*
 * Tests the jobs of the Contracts program against its running server. One program and one
 * GreenMail SMTP server start for the whole class; the app config is pointed at that server, and
 * two extra users are made: one with an address and a session cookie, one without an address. Most
 * calls go as the sessionless admin through TestProgram, while asPiet sends the same JSON body
 * with the cookie to check what a non-admin may do. Every test shares the database, so each uses
 * its own names and filters by them. Helpers read ids from JSON lists, columns from exported xlsx
 * files and matching mails from the server, and waitFor polls for work done on other threads.
 */
package itx.erp.contracts;

import static itx.erp.TestProgram.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import itx.contracts.ContractsObjectContainer;
import itx.contracts.StartContracts;
import itx.erp.ErpObjectContainer;
import itx.erp.TestProgram;
import itx.erp.base.model.User;
import itx.erp.base.service.UserPermissionService;
import itx.erp.base.service.WebSessionService;
import itx.erp.contracts.model.ContractTask;
import itx.erp.contracts.task.ContractTaskExecuter;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.SqlConnection;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Contracts program, through its running server in desktop mode (requests without
 * a session run as the local admin, user 1), on contracts, types and tasks made here.
 */
public class ContractsJobsTest {

	/**
	 * These are set in start and shared by all tests; the two ints are the ids of the two extra
	 * users, and the cookie belongs to the first.
	 */
	static TestProgram p;
	static GreenMail mail;
	static SqlConnection db;
	static int piet;
	static int klaas;
	static String pietCookie;

	@BeforeAll
	static void start() throws Exception {
		mail = new GreenMail(new ServerSetup(TestProgram.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The mail server is started before the program, so it is listening when the program's
		// first background pass sends mail.
		mail.start();
		p = new TestProgram("Contractbeheer", StartContracts::main);
		ErpObjectContainer oc = ErpObjectContainer.getInstance();
		oc.getAppConfig().setSetting("email_smtp_host", "127.0.0.1");
		oc.getAppConfig().setSetting("email_smtp_port", String.valueOf(mail.getSmtp().getPort()));
		db = oc.getSqlConnection();
		// The admin gets an address, so the daily and weekly mails of the background test can
		// reach it and be counted.
		db.query("update base__user set email = ? where user_id = 1", "admin@example.com");
		piet = newUser("piet", "piet@example.com");
		// This user has no address, which sendDailyAlerts later refuses.
		klaas = newUser("klaas", null);
		User u = oc.getUserService().readUser(piet);
		// The session is created directly in the service, so requests with this cookie act as this
		// non-admin user.
		pietCookie = ((WebSessionService) oc.getBean("webSessionService")).createSession(u, null).getCookieValue();
	}

	@AfterAll
	static void stop() {
		mail.stop();
	}

	static int newUser(String name, String email) throws Exception {
		User u = new User();
		u.setUsername(name);
		u.setEmail(email);
		ErpObjectContainer.getInstance().getUserService().saveUser(u, 1);
		// saveUser fills the new id into u, which is read back here.
		return u.getUserId();
	}

	static int save(Object... kv) throws Exception {
		JsonNode r = p.call("ContractEditController", "save", kv);
		assertTrue(r.path("success").asBoolean(), r.toString());
		// Every save through this helper must succeed; the id of the new or updated contract comes
		// from contractId in the response.
		return r.get("contractId").asInt();
	}

	/** The request as user piet, a non-admin, through his own session cookie. */
	static JsonNode asPiet(String controller, String action, Object... kv) throws Exception {
		Map<String, Object> body = obj(kv);
		// The action is put after the pairs, so it wins over any "a" key in kv.
		body.put("a", action);
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + p.port + "/service/" + controller))
				.header("Content-Type", "application/json").header("Cookie", "erpsession=" + pietCookie)
				.POST(HttpRequest.BodyPublishers.ofString(TestProgram.JSON.writeValueAsString(body))).build();
		// A new client without a cookie manager is used, so only the cookie from the header is
		// sent.
		return TestProgram.JSON.readTree(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
	}

	static List<Integer> ids(JsonNode list, String field) {
		List<Integer> l = new ArrayList<>();
		list.forEach(n -> l.add(n.get(field).asInt()));
		return l;
	}

	/** The texts of one column of the first sheet of an .xlsx file (fails if it is no valid xlsx). */
	static List<String> xlsxColumn(byte[] file, int col) throws Exception {
		List<String> l = new ArrayList<>();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file))) {
			for (Row r : wb.getSheetAt(0)) {
				// A missing cell gives null and becomes "", so each row still adds exactly one
				// entry.
				l.add(r.getCell(col) == null ? "" : r.getCell(col).toString());
			}
		}
		return l;
	}

	static String endDate(int contractId) throws Exception {
		// Returns end_date as text; callers test its start, because the column can carry a time
		// part.
		return db.queryValue("select end_date from contract__contract where contract_id = ?", String.class, contractId);
	}

	static long mails(String to, String subject) throws Exception {
		long n = 0;
		for (MimeMessage m : mail.getReceivedMessages()) {
			// Only the first TO recipient is looked at. Subject and address are matched by
			// substring, so "piet@" counts the mails to that address.
			if (m.getSubject().contains(subject) && m.getRecipients(Message.RecipientType.TO)[0].toString().contains(to)) {
				n++;
			}
		}
		return n;
	}

	interface Check {
		boolean done() throws Exception;
	}

	/** Waits up to 30 s until the check holds. */
	static void waitFor(Check c) throws Exception {
		// 300 tries of 100 ms make the 30 s. c.done() is checked once more after the loop, so the
		// assertion reports the final state.
		for (int i = 0; i < 300 && !c.done(); i++) {
			Thread.sleep(100);
		}
		assertTrue(c.done(), "timed out");
	}

	@Test
	void contractTypesListViewSaveSortDelete() throws Exception {
		JsonNode r = p.call("ContractTypeController", "index");
		// A type named Standaard exists from the start and comes first in the index.
		assertEquals("Standaard", r.at("/contractTypes/0/name").asText(), r.toString());
		assertEquals("verplicht", p.call("ContractTypeController", "save", "name", "  ").at("/errors/name").asText());
		// The name was sent with spaces around it and is saved trimmed.
		int id = p.call("ContractTypeController", "save", "name", " Huur ").at("/contractType/contractTypeId").asInt();
		assertEquals("Huur", p.call("ContractTypeController", "view", "id", id).at("/contractType/name").asText());
		// updateSort takes comma-separated ids in the wanted order, here the new type before type
		// 1.
		p.call("ContractTypeController", "updateSort", "ids", id + ",1");
		assertEquals(List.of(id, 1), ids(p.call("ContractTypeController", "listTypes").get("contractTypes"), "contractTypeId"));
		assertTrue(p.call("ContractTypeController", "delete", "contractTypeId", id).path("success").asBoolean());
		assertEquals(List.of(1), ids(p.call("ContractTypeController", "listTypes").get("contractTypes"), "contractTypeId"));
	}

	@Test
	void contractDefaultsSaveViewRecentDelete() throws Exception {
		JsonNode d = p.call("ContractEditController", "defaultSettings");
		// The defaults for a new contract give write access to the current user, 1, the admin.
		assertEquals(1, d.at("/permissions/0/userId").asInt(), d.toString());
		assertEquals("write", d.at("/permissions/0/accessMethod").asText());
		int id = save("name", "Schoonmaak", "status", "open", "contractTypeId", 1, "note", "kantoor");
		JsonNode v = p.call("ContractEditController", "view", "contractId", id);
		assertEquals("kantoor", v.at("/contract/note").asText(), v.toString());
		// A saved permission names its holder as user- followed by the id.
		assertEquals("user-1", v.at("/contract/permissions/0/refUserGroupId").asText());
		assertTrue(v.get("writable").asBoolean());
		assertTrue(ids(p.call("ContractListController", "recent").get("contracts"), "contractId").contains(id));
		assertTrue(p.call("ContractEditController", "delete", "contractId", id).path("success").asBoolean());
		assertEquals(0, db.queryInteger("select count(*) from contract__contract where contract_id = ?", id));
	}

	@Test
	void contractValidatorRules() throws Exception {
		assertEquals("verplicht", p.call("ContractEditController", "save", "name", " ").at("/errors/name").asText());
		// autoRenew without an end date or a renew period is refused, and a negative notice time
		// is a wrong value.
		JsonNode e = p.call("ContractEditController", "save", "name", "X", "autoRenew", true, "timeNotice", -1).get("errors");
		assertEquals("verplicht (automatisch verlengen actief)", e.path("endDate").asText(), e.toString());
		assertEquals("verplicht", e.path("renewPeriod").asText());
		assertEquals("onjuiste waarde", e.path("timeNotice").asText());
		// A renewPeriod of 0 is refused even without autoRenew.
		e = p.call("ContractEditController", "save", "name", "X", "renewPeriod", 0).get("errors");
		assertEquals("onjuiste waarde", e.path("renewPeriod").asText(), e.toString());
	}

	@Test
	void listSearchStatusQueryCustomerPaging() throws Exception {
		db.query("insert into customer__customer (customer_name) values (?)", "Bakkerij Jansen");
		int cust = db.queryInteger("select max(customer_id) from customer__customer");
		save("name", "Zoek Alfa", "status", "negotiation", "customerId", cust);
		save("name", "Zoek Beta", "status", "terminated");
		save("name", "Zoek Gamma", "status", "terminated");
		String c = "ContractListController";
		assertEquals(3, p.call(c, "index", "q", "Zoek").get("rowCount").asInt());
		// The st_<status> flags narrow the list: terminated alone gives 2, and adding negotiation
		// brings back all 3.
		assertEquals(2, p.call(c, "index", "q", "Zoek", "st_terminated", true).get("rowCount").asInt());
		assertEquals(3, p.call(c, "index", "q", "Zoek", "st_terminated", true, "st_negotiation", true).get("rowCount").asInt());
		// q also matches the customer's name and returns the contract linked to that customer.
		assertEquals("Zoek Alfa", p.call(c, "index", "q", "Jansen").at("/contracts/0/name").asText());
		// customer- plus an id in q selects by customer id, as the cid parameter does below.
		assertEquals(1, p.call(c, "index", "q", "customer-" + cust).get("rowCount").asInt());
		assertEquals(1, p.call(c, "index", "q", "Zoek", "cid", cust).get("rowCount").asInt());
		// pageNo counts from 0: page 1 of size 2 over 3 rows holds one row, and rowCount stays 3.
		JsonNode page = p.call(c, "index", "q", "Zoek", "pageSize", 2, "pageNo", 1);
		assertEquals(3, page.get("rowCount").asInt(), page.toString());
		assertEquals(1, page.get("contracts").size());
		assertEquals("Zoek Gamma", page.at("/contracts/0/name").asText());
	}

	@Test
	void exportContractsXlsx() throws Exception {
		save("name", "Export Delta", "status", "active");
		// export answers with file bytes instead of JSON, so the raw post is used; column 1 holds
		// the contract names under the heading Contract.
		HttpResponse<byte[]> r = p.post("ContractListController", "{\"a\":\"export\"}");
		List<String> names = xlsxColumn(r.body(), 1);
		assertEquals("Contract", names.get(0));
		assertTrue(names.contains("Export Delta"), names.toString());
	}

	@Test
	void viewRefusedWithoutPermissionAllowedWithRead() throws Exception {
		int id = save("name", "Geheim", "status", "open");
		JsonNode r = asPiet("ContractEditController", "view", "contractId", id);
		// With no permission row for this user, view is refused and the list hides the contract.
		assertEquals("No permission to contract", r.path("message").asText(), r.toString());
		assertEquals(0, asPiet("ContractListController", "index", "q", "Geheim").get("rowCount").asInt());
		// Each index N pairs perm_ug_N, the holder, with perm_access_N, its access; the admin's
		// write is sent along with the new read entry.
		save("contractId", id, "name", "Geheim", "status", "open", "perm_ug_0", "user-1", "perm_access_0", "write",
				"perm_ug_1", "user-" + piet, "perm_access_1", "read");
		r = asPiet("ContractEditController", "view", "contractId", id);
		assertEquals("Geheim", r.at("/contract/name").asText(), r.toString());
		// Read access shows the contract but not as writable; deleting it and adding a task need
		// more and are refused.
		assertFalse(r.get("writable").asBoolean());
		assertEquals(1, asPiet("ContractListController", "index", "q", "Geheim").get("rowCount").asInt());
		assertTrue(asPiet("ContractEditController", "delete", "contractId", id).path("error").asBoolean());
		r = asPiet("ContractTaskController", "save", "contractId", id, "description", "Bel Geheim", "active", true,
				"noticeMoment", "on_date", "taskDate", LocalDate.now().toString());
		assertEquals("No permission to contract", r.path("message").asText(), r.toString());
	}

	@Test
	void documentsLinkListReorderUnlink() throws Exception {
		int[] f = new int[2];
		for (int i = 0; i < 2; i++) {
			// The two file rows are inserted directly; only their ids are used.
			db.query("insert into base__db_file (path, original_filename) values (?, ?)", "/x/doc" + i, "doc" + i + ".pdf");
			f[i] = db.queryInteger("select max(db_file_id) from base__db_file");
		}
		int id = save("name", "Met documenten", "status", "open");
		String c = "ContractEditController";
		p.call(c, "linkFile", "contractId", id, "dbFileId", f[0]);
		p.call(c, "linkFile", "contractId", id, "dbFileId", f[1]);
		p.call(c, "linkFile", "contractId", id, "dbFileId", f[0]);
		// Linking the same file again adds no second link, and the file keeps its first position.
		assertEquals(List.of(f[0], f[1]), ids(p.call(c, "listFiles", "contractId", id).get("files"), "dbFileId"));
		// updateFileSort sets the order from the comma-separated list.
		p.call(c, "updateFileSort", "contractId", id, "dbFileIds", f[1] + "," + f[0]);
		assertEquals(List.of(f[1], f[0]), ids(p.call(c, "listFiles", "contractId", id).get("files"), "dbFileId"));
		// dbFileId filters the contract list to the contracts linked to that file.
		assertEquals(List.of(id), ids(p.call("ContractListController", "index", "dbFileId", f[0]).get("contracts"), "contractId"));
		p.call(c, "unlinkFile", "contractId", id, "dbFileId", f[0]);
		assertEquals(List.of(f[1]), ids(p.call(c, "listFiles", "contractId", id).get("files"), "dbFileId"));

		// a file in two contracts, with read on the first and write on the second, is writable
		for (String access : List.of("read", "write")) {
			int shared = save("name", "Gedeeld " + access, "status", "open", "perm_ug_0", "user-" + piet, "perm_access_0", access);
			p.call(c, "linkFile", "contractId", shared, "dbFileId", f[1]);
		}
		User u = ErpObjectContainer.getInstance().getUserService().readUser(piet);
		// A file's access follows the contracts it is linked to; with read through one and write
		// through the other, the result is write.
		assertEquals("write", ((UserPermissionService) ErpObjectContainer.getInstance().getBean("userPermissionService")).getAccessMode(u, "file", f[1]));
	}

	@Test
	void relatedContractLinkUnlink() throws Exception {
		int a = save("name", "Hoofdcontract", "status", "open");
		int b = save("name", "Bijcontract", "status", "open");
		String c = "ContractEditController";
		assertTrue(p.call(c, "linkRelatedContract", "contractId", a, "refContractId", b).path("success").asBoolean());
		assertEquals(List.of(b), ids(p.call(c, "view", "contractId", a).at("/contract/relatedContracts"), "contractId"));
		// excludeContractId leaves the main contract out of the list, and relatedContractId
		// returns the ids already linked to it in linkedContractIds.
		JsonNode l = p.call("ContractListController", "index", "excludeContractId", a, "relatedContractId", a);
		assertEquals(b, l.at("/linkedContractIds/0").asInt(), l.toString());
		assertEquals(List.of(b), ids(l.get("contracts"), "contractId"));
		p.call(c, "unlinkRelatedContract", "contractId", a, "refContractId", b);
		assertEquals(0, p.call(c, "view", "contractId", a).at("/contract/relatedContracts").size());
	}

	@Test
	void settingsGlobalAndPerUser() throws Exception {
		String c = "ContractSettingsController";
		// Global settings go nested under settings. The out-of-range day 9 comes back as 1, as the
		// index shows.
		p.call(c, "save", "settings", obj("dailyAlerts", true, "dailyAlertsMo", false, "dailyAlertsSa", true,
				"weeklySummary", true, "weeklySummaryDay", 9));
		JsonNode s = p.call(c, "index").get("settings");
		assertTrue(s.get("dailyAlerts").asBoolean() && s.get("dailyAlertsSa").asBoolean() && s.get("weeklySummary").asBoolean(), s.toString());
		assertFalse(s.get("dailyAlertsMo").asBoolean());
		assertEquals(1, s.get("weeklySummaryDay").asInt());
		// Per-user settings are sent flat in the body and keyed by userId.
		p.call(c, "saveUserSettings", "userId", klaas, "dailyAlerts", false, "weeklyUpdate", true);
		s = p.call(c, "userSettings", "userId", klaas).get("settings");
		assertFalse(s.get("dailyAlerts").asBoolean(), s.toString());
		assertTrue(s.get("weeklyUpdate").asBoolean());
		// Without a userId the action fails with this message.
		assertEquals("userId not set", p.call(c, "userSettings").path("message").asText());
	}

	@Test
	void tasksSaveListSearchViewEventExportDelete() throws Exception {
		// The end date is six months ahead; before_end tasks count back from it.
		int id = save("name", "Taken", "status", "active", "endDate", LocalDate.now().plusMonths(6).toString());
		String c = "ContractTaskController";
		// A task without a contract, a description or a date gets one error on each of these
		// fields.
		JsonNode e = p.call(c, "save", "noticeMoment", "on_date").get("errors");
		assertEquals("contractId not set", e.path("contractId").asText(), e.toString());
		assertEquals("verplicht", e.path("description").asText());
		assertEquals("verplicht", e.path("taskDate").asText());
		// A before_end task needs a unit for its notice time.
		e = p.call(c, "save", "contractId", id, "description", "x", "noticeMoment", "before_end").get("errors");
		assertEquals("verplicht", e.path("timeNoticeUnit").asText(), e.toString());
		p.call(c, "save", "contractId", id, "description", "Bel Taken", "active", true, "noticeMoment", "on_date",
				"taskDate", LocalDate.now().minusDays(2).toString());
		p.call(c, "save", "contractId", id, "description", "Opzeggen Taken", "active", true, "noticeMoment", "before_end",
				"timeNotice", 1, "timeNoticeUnit", "month");
		JsonNode tasks = p.call(c, "listContract", "contractId", id).get("tasks");
		assertEquals(2, tasks.size(), tasks.toString());
		assertEquals("Bel Taken", tasks.at("/0/description").asText());
		int taskId = tasks.at("/0/contractTaskId").asInt();
		int endTaskId = tasks.at("/1/contractTaskId").asInt();
		// A before_end task with one month of notice gets its event at the end date minus one
		// month, that is now plus six months minus one.
		assertEquals(LocalDate.now().plusMonths(6).minusMonths(1).toString(), db.queryValue(
				"select date(task_date) from contract__contract_task_event where contract_task_id = ?", String.class, endTaskId));
		// searchTasks rows use snake_case id keys, unlike the camelCase of listContract.
		assertEquals(List.of(endTaskId), ids(p.call(c, "searchTasks", "q", "Opzeggen Taken", "upcoming", true).get("tasks"), "contract_task_id"));
		JsonNode page = p.call(c, "searchTasks", "q", "Taken", "upcoming", true, "pageSize", 1, "pageNo", 1);
		// Page 1 of size 1 starts at row 1, counting from 0, and holds one task.
		assertEquals(List.of(1, 1), List.of(page.get("start").asInt(), page.get("tasks").size()), page.toString());
		JsonNode dash = p.call(c, "searchTasks", "dashboardRequest", true).get("tasks");
		// The dashboard holds the on-date task, dated two days back, and leaves out the end task,
		// whose event is about five months ahead.
		assertTrue(ids(dash, "contract_task_id").contains(taskId), dash.toString());
		assertFalse(ids(dash, "contract_task_id").contains(endTaskId));
		// a new notice moment drops the task's open events (the contract has no start date, so none follow)
		assertTrue(p.call(c, "save", "contractTaskId", endTaskId, "contractId", id, "description", "Opzeggen Taken", "active", true,
				"noticeMoment", "after_start", "timeNotice", 1, "timeNoticeUnit", "month").path("success").asBoolean());
		assertEquals(0, db.queryInteger("select count(*) from contract__contract_task_event where contract_task_id = ?", endTaskId));

		// The on-date task's event is the first in its view.
		int eventId = p.call(c, "view", "contractTaskId", taskId).at("/contractTask/events/0/contractTaskEventId").asInt();
		assertTrue(p.call(c, "updateTaskEvent", "contractTaskEventId", eventId, "status", "inprogress", "note", "gebeld").path("success").asBoolean());
		JsonNode ev = p.call(c, "view", "contractTaskId", taskId).at("/contractTask/events/0");
		assertEquals("inprogress", ev.get("status").asText(), ev.toString());
		assertEquals("gebeld", ev.get("note").asText());
		// the service's search with only one status flag in its options
		List<ContractTask> inprogress = ((ContractsObjectContainer) ErpObjectContainer.getInstance()).getContractService()
				.searchTasks(new HashMap<>(Map.of("status_inprogress", true, "q", "Taken"))).getObjects();
		// With status_inprogress as the only status flag, only the task whose event was just set
		// to inprogress matches.
		assertEquals(List.of(taskId), inprogress.stream().map(ContractTask::getContractTaskId).toList());
		// An unknown status is refused, and the message names it.
		assertEquals("Invalid status: weg", p.call(c, "updateTaskEvent", "contractTaskEventId", eventId, "status", "weg").path("message").asText());

		// The export filters by the same status flags as the search; column 3 holds the task
		// descriptions.
		List<String> col = xlsxColumn(p.post(c, "{\"a\":\"export\",\"status_open\":true,\"status_inprogress\":true}").body(), 3);
		assertEquals("Taak omschrijving", col.get(0));
		assertTrue(col.contains("Bel Taken"), col.toString());

		assertTrue(p.call(c, "deleteTask", "contractTaskId", taskId).path("success").asBoolean());
		assertEquals(1, p.call(c, "listContract", "contractId", id).get("tasks").size());
		// Deleting a task removes its events too.
		assertEquals(0, db.queryInteger("select count(*) from contract__contract_task_event where contract_task_id = ?", taskId));
	}

	@Test
	void sendDailyAlertsAndWeeklyUpdateNow() throws Exception {
		String c = "ContractTaskController";
		// The counts are taken before the calls, because other tests may already have mailed this
		// address.
		long daily = mails("piet@", "dagelijkse alerts"), weekly = mails("piet@", "wekelijkse update");
		assertTrue(p.call(c, "sendDailyAlerts", "userId", piet).path("success").asBoolean());
		assertTrue(p.call(c, "sendWeeklyUpdate", "userId", piet).path("success").asBoolean());
		// The mails arrive after the calls return, so they are awaited.
		waitFor(() -> mails("piet@", "dagelijkse alerts") == daily + 1 && mails("piet@", "wekelijkse update") == weekly + 1);
		// The user without an address is refused.
		assertEquals("No valid e-mailaddress set", p.call(c, "sendDailyAlerts", "userId", klaas).path("message").asText());
	}

	@Test
	void autoRenewOnSave() throws Exception {
		LocalDate end = LocalDate.now().minusMonths(1);
		Object[] c = {"name", "Lease", "status", "active", "endDate", end.toString(), "autoRenew", true, "renewPeriod", 1,
				"renewUnit", "year", "timeNotice", 1, "timeNoticeUnit", "month"};
		// The contract is active with autoRenew and an end date a month past, so the save moves
		// the end date on by one renew period, one year.
		assertTrue(endDate(save(c)).startsWith(end.plusYears(1).toString()));
		c[3] = "open";
		// The same data with status open keeps the end date, so this renewal needs status active.
		assertTrue(endDate(save(c)).startsWith(end.toString()));
	}

	/** stop() ends the thread that runs a pass every 5 minutes. */
	@Test
	void executerStopEndsItsThread() throws Exception {
		// run is overridden to do nothing, so init only starts the thread; thread() exposes the
		// executer's executor field.
		var ex = new ContractTaskExecuter() {
			@Override
			public void run() {
				// no pass: only the thread is looked at
			}

			Thread thread() {
				return executor;
			}
		};
		ex.init();
		ex.stop();
		// join waits up to 5 s, and the thread must have ended by then.
		ex.thread().join(5000);
		assertFalse(ex.thread().isAlive());
	}

	/**
	 * The background pass (the one ContractTaskExecuter runs at start and every 5 minutes) renews,
	 * makes task events and sends the daily and weekly mails; then ContractRenewalTask.main, in a
	 * process of its own, renews once more.
	 */
	@Test
	void backgroundPassAndRenewalTaskMain() throws Exception {
		ErpObjectContainer oc = ErpObjectContainer.getInstance();
		int today = LocalDate.now().getDayOfWeek().getValue();
		String[] days = {"mo", "tu", "we", "th", "fr", "sa", "su"};
		// Daily alerts are switched on only for today. getDayOfWeek gives 1 for Monday up to 7 for
		// Sunday, so today's entry in days is at today - 1.
		for (int i = 0; i < 7; i++) {
			oc.getAppConfig().setSetting("contracts_daily_alerts_" + days[i], i == today - 1 ? "1" : "0");
		}
		oc.getAppConfig().setSetting("contracts_daily_alerts", "1");
		oc.getAppConfig().setSetting("contracts_weekly_summary", "1");
		// today % 7 turns Sunday's 7 into 0 and keeps 1 to 6, so the summary day is today in a
		// numbering where Sunday is 0.
		oc.getAppConfig().setSetting("contracts_weekly_summary_day", String.valueOf(today % 7));
		LocalDate end = LocalDate.now().minusMonths(1);
		// The end date is eleven months ahead, so the save itself does not renew. The lines below
		// then set it a month back in SQL and remove the task's events, so only the background
		// pass can renew and make events.
		int id = save("name", "Achtergrond", "status", "active", "endDate", end.plusYears(1).toString(), "autoRenew", true,
				"renewPeriod", 1, "renewUnit", "year");
		p.call("ContractTaskController", "save", "contractId", id, "description", "Bel Achtergrond", "active", true,
				"noticeMoment", "on_date", "taskDate", LocalDate.now().minusDays(1).toString());
		db.query("update contract__contract set end_date = ? where contract_id = ?", end + " 12:00:00", id);
		db.query("delete from contract__contract_task_event where contract_id = ?", id);

		((ContractsObjectContainer) oc).getContractTaskExecuter().checkRun();
		// The pass renews by one year and makes one event for the overdue on-date task.
		waitFor(() -> endDate(id).startsWith(end.plusYears(1).toString())
				&& db.queryInteger("select count(*) from contract__contract_task_event where contract_id = ?", id) == 1);
		int hour = LocalTime.now().getHour();
		// The mail check runs only between hours 8 and 20 of the local clock.
		if (hour >= 8 && hour <= 20) {
			waitFor(() -> mails("admin@", "dagelijkse alerts") == 1 && mails("admin@", "wekelijkse update") == 1);
		}

		// The end date is set back again, so the separate process has a contract to renew.
		db.query("update contract__contract set end_date = ? where contract_id = ?", end + " 12:00:00", id);
		// The process uses the same java and classpath, and the test's home so it opens the same
		// data dir; it runs headless.
		Process proc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + p.home, "-Djava.awt.headless=true",
				"itx.erp.contracts.task.ContractRenewalTask").redirectErrorStream(true).start();
		StringBuffer out = new StringBuffer();
		// Output is read on a daemon thread into a StringBuffer, which is synchronized, while
		// waitFor reads it from the test thread.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(proc.getInputStream())).lines()
				.forEach(l -> out.append(l).append('\n')));
		reader.setDaemon(true);
		reader.start();
		// Splitting with limit -1 gives one more part than the number of matches, so 3 parts means
		// the line appeared twice.
		try {
			// the container's own start pass and then main's pass each check the contract
			waitFor(() -> out.toString().split("Checking out contract #" + id + ",", -1).length == 3
					&& endDate(id).startsWith(end.plusYears(1).toString()));
		} finally {
			// The process is killed whatever the outcome, so it does not outlive the test.
			proc.destroyForcibly();
		}
	}
}
