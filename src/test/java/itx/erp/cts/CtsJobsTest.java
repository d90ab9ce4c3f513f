/*
 * Runs the CTS program's customer-action controller, outgoing mail and tracker job end to end
 * against a real started program. Setup starts a separate Java process serving the tracker HTTP
 * paths on a free port and waits until it accepts connections. It then starts an in-process SMTP
 * server, launches the program pointed at both, and gives the admin user a mail address. All tests
 * share the static program, SQL connection, SMTP server and HTTP client, and the order annotations
 * fix their sequence. Helpers wrap controller calls and assert success, so each test reads as a
 * plain sequence of steps.
 */
package itx.erp.cts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import itx.erp.ErpObjectContainer;
import itx.erp.StartCts;
import itx.erp.TestProgram;
import itx.erp.cts.service.TrackerService;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belnorix.db.common.SqlConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The CTS jobs on a started StartCts, with the tracker stand-in (stubs/tracker) as a subprocess
 * and GreenMail as the SMTP server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CtsJobsTest {

	/**
	 * Set once in start and shared by every test, which is why they are static like the BeforeAll
	 * and AfterAll methods.
	 */
	static TestProgram p;
	static Process stub;
	/**
	 * Used both to launch the subprocess and to build the trackerUrl and the request URLs in
	 * atStub.
	 */
	static int stubPort;
	static GreenMail mail;
	static SqlConnection sql;
	static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// The port is chosen before the process starts so it can be passed as the subprocess's
		// only argument.
		stubPort = TestProgram.freePort();
		// Uses the launcher of the running JVM, which can run a single .java source file directly;
		// the relative path resolves against the test's working directory.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Output is merged and discarded, so the child never blocks writing to a pipe nobody
		// reads.
		stub = new ProcessBuilder(java, "stubs/tracker/TrackerStub.java", String.valueOf(stubPort))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Retries a TCP connect every 100 ms; once the attempt with i above 300 fails, after about
		// 30 seconds, the last connect error is rethrown.
		for (int i = 0; ; i++) {
			// The socket only probes readiness and is closed at once by try-with-resources.
			try (Socket s = new Socket("127.0.0.1", stubPort)) {
				break;
			} catch (Exception ex) {
				if (i > 300) throw ex;
				Thread.sleep(100);
			}
		}
		mail = new GreenMail(new ServerSetup(TestProgram.freePort(), "127.0.0.1", "smtp"));
		mail.start();
		p = new TestProgram("CTS", StartCts::main, "[cts]", "trackerUrl=http://127.0.0.1:" + stubPort + "/");
		ErpObjectContainer oc = ErpObjectContainer.getInstance();
		// These settings go on the shared container's config after startup and must be in place
		// before any test sends mail.
		oc.getAppConfig().setSetting("email_smtp_host", "127.0.0.1");
		oc.getAppConfig().setSetting("email_smtp_port", mail.getSmtp().getPort());
		sql = oc.getSqlConnection();
		// Gives user 1 a recipient address, which resetPasswordMail needs.
		sql.query("update base__user set email = ? where user_id = 1", "admin@example.com");
	}

	@AfterAll
	static void stop() {
		// The null checks cover a setup that failed before the process or server was created.
		if (stub != null) stub.destroy();
		if (mail != null) mail.stop();
	}

	/**
	 * Takes the highest id as the new row, which holds only while nothing else inserts customers
	 * at the same time.
	 */
	static Integer newCustomer(String name) throws Exception {
		sql.query("insert into customer__customer (customer_name) values (?)", name);
		return sql.queryValue("select max(customer_id) from customer__customer", Integer.class);
	}

	/**
	 * A null id creates an action and an existing id updates it; the message is always sent as
	 * "note", and a result without success fails the test.
	 */
	static int saveAction(Integer id, Integer customerId, String status, String start, String subject) throws Exception {
		JsonNode r = p.call("CustomerActionController", "save", "customerAction", TestProgram.obj("customerActionId", id,
				"customerId", customerId, "status", status, "startTime", start, "subject", subject, "message", "note"));
		assertTrue(r.path("success").asBoolean(), r.toString());
		return r.get("customerActionId").asInt();
	}

	/**
	 * kv holds alternating key and value pairs passed on to the search call.
	 */
	static JsonNode search(Object... kv) throws Exception {
		JsonNode r = p.call("CustomerActionController", "search", kv);
		assertTrue(r.path("success").asBoolean(), r.toString());
		return r;
	}

	/**
	 * Keeps the order of objects in the result; path gives empty text when a subject is missing.
	 */
	static List<String> subjects(JsonNode r) {
		List<String> l = new ArrayList<>();
		r.get("objects").forEach(o -> l.add(o.path("subject").asText()));
		return l;
	}

	/** Puts a [[call_link]] into the text of the RESET_PASSWORD template (ErpConfig.init makes it without one). */
	static void templateWithCallLink() throws Exception {
		String content = sql.queryValue("select content from webmail__email_template where template_code = ?", String.class, "RESET_PASSWORD");
		// The check keeps the link from being appended again when several tests call this.
		if (!content.contains("[[call_link]]")) {
			sql.query("update webmail__email_template set content = ? where template_code = ?", content + "<p>[[call_link]]</p>", "RESET_PASSWORD");
		}
	}

	/** Sends the admin's password-reset mail through the server and returns the HTML that arrived. */
	static String sendResetMail() throws Exception {
		// The count taken before sending lets the new message be found by index even with mail
		// left over from earlier tests.
		int before = mail.getReceivedMessages().length;
		JsonNode r = p.call("UsersController", "resetPasswordMail", "userId", 1);
		assertTrue(r.path("success").asBoolean(), r.toString());
		// Waits up to 10 seconds for the received total to reach before + 1.
		assertTrue(mail.waitForIncomingEmail(10000, before + 1));
		MimeMessage m = mail.getReceivedMessages()[before];
		// Expects a multipart body whose first part holds the HTML.
		return ((Multipart) m.getContent()).getBodyPart(0).getContent().toString();
	}

	/**
	 * Returns the first capture group of the first match, and fails the test with the pattern and
	 * text when there is none.
	 */
	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " not in " + text);
		return m.group(1);
	}

	/** Sends the path of a tracker.example URL to the stand-in. */
	static HttpResponse<String> atStub(String url, String form) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stubPort + URI.create(url).getPath()));
		// A null form sends a GET; otherwise the form goes as a URL-encoded POST.
		if (form != null) {
			b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test with the URL as its message.
		assertEquals(200, r.statusCode(), url);
		return r;
	}

	@Test
	@Order(1)
	void actionSaveViewDelete() throws Exception {
		int id = saveAction(null, null, "open", "2024-05-01 10:00:00", "Terugbellen Pieters");
		JsonNode v = p.call("CustomerActionController", "view", "customerActionId", id);
		assertEquals("Terugbellen Pieters", v.at("/action/subject").asText(), v.toString());
		// The same id coming back shows the save updated the row rather than inserting one.
		assertEquals(id, saveAction(id, null, "done", "2024-05-02 11:00:00", "Teruggebeld Pieters"));
		v = p.call("CustomerActionController", "view", "customerActionId", id);
		assertEquals("done", v.at("/action/status").asText(), v.toString());
		assertEquals("Teruggebeld Pieters", v.at("/action/subject").asText(), v.toString());

		assertTrue(p.call("CustomerActionController", "delete", "customerActionId", id).path("success").asBoolean());
		// All three status flags are set, so a zero count means the deleted action is gone from
		// search in every status.
		assertEquals(0, search("q", "Pieters", "statusOpen", true, "statusInprogress", true, "statusDone", true).get("rowCount").asInt());

		// An id assumed to be absent checks the not-found replies of view and delete.
		JsonNode nf = p.call("CustomerActionController", "view", "customerActionId", 987654);
		assertEquals("Action not found", nf.path("message").asText(), nf.toString());
		nf = p.call("CustomerActionController", "delete", "customerActionId", 987654);
		assertTrue(nf.path("error").asBoolean(), nf.toString());
		assertEquals("Action not found", nf.path("message").asText(), nf.toString());
	}

	@Test
	@Order(2)
	void actionSearchFilters() throws Exception {
		// Fresh customers let the customerId filters see only this test's rows.
		Integer zon = newCustomer("Bakkerij Zon"), maan = newCustomer("Garage Maan"), ster = newCustomer("Ster BV");
		saveAction(null, zon, "open", "2024-01-01 09:00:00", "Offerte oven");
		saveAction(null, maan, "inprogress", "2024-01-02 09:00:00", "Offerte banden");
		saveAction(null, maan, "done", "2024-01-03 09:00:00", "Factuur april");
		Object[] all = {"statusOpen", true, "statusInprogress", true, "statusDone", true};

		// text matches the customer name or the subject
		assertEquals(List.of("Offerte oven"), subjects(search(with(all, "q", "Zon"))));
		// Results come latest start time first, so the action starting a day later is listed
		// before the other.
		assertEquals(List.of("Offerte banden", "Offerte oven"), subjects(search(with(all, "q", "Offerte"))));
		JsonNode r = search(with(all, "customerId", maan));
		assertEquals(List.of("Factuur april", "Offerte banden"), subjects(r));
		assertEquals("Garage Maan", r.at("/objects/0/customerName").asText(), r.toString());
		// status flags
		assertEquals(List.of("Factuur april"), subjects(search("customerId", maan, "statusDone", true)));
		assertEquals(List.of("Offerte banden"), subjects(search("customerId", maan, "statusInprogress", true)));
		// With no status flag set the search returns no rows.
		assertEquals(0, search("customerId", maan).get("rowCount").asInt());

		// paging: 15 a page, newest start time first
		for (int i = 1; i <= 17; i++) {
			// Start times one day apart make the subject number rise with the start time.
			saveAction(null, ster, "open", String.format("2024-02-%02d 08:00:00", i), "Bezoek " + i);
		}
		r = search("customerId", ster, "statusOpen", true);
		assertEquals(17, r.get("rowCount").asInt());
		assertEquals(15, r.get("objects").size());
		// Page 0 holds the 15 latest, numbers 17 down to 3; pageNo 1 holds the remaining 2 and 1,
		// and start is 1 × 15 = 15.
		assertEquals("Bezoek 17", subjects(r).get(0));
		r = search("customerId", ster, "statusOpen", true, "pageNo", 1);
		assertEquals(List.of("Bezoek 2", "Bezoek 1"), subjects(r));
		assertEquals(15, r.get("start").asInt());
	}

	/**
	 * Concatenates two key and value arrays, base first.
	 */
	static Object[] with(Object[] base, Object... more) {
		Object[] a = new Object[base.length + more.length];
		System.arraycopy(base, 0, a, 0, base.length);
		System.arraycopy(more, 0, a, base.length, more.length);
		return a;
	}

	@Test
	@Order(3)
	void sentMailCarriesPixelAndCallLink() throws Exception {
		String uid = ErpObjectContainer.getInstance().getAppConfig().getAppUid();
		String html = sendResetMail();
		// Without the call link the mail still carries the pixel but no contact link; the dot
		// after the uid separates it from the message id.
		assertTrue(html.contains("/cts/pixel-" + uid + "."), html);
		assertFalse(html.contains("/cts/contact-"), html);

		templateWithCallLink();
		html = sendResetMail();
		// The highest message id is taken as the mail just sent, whose id ends both tracking URLs.
		Integer id = sql.queryValue("select max(email_message_id) from webmail__email_message", Integer.class);
		assertTrue(html.contains("<img src=\"https://www.tracker.example/cts/pixel-" + uid + "." + id + ".png\" />"), html);
		assertTrue(html.contains("<a href=\"https://www.tracker.example/cts/contact-" + uid + "." + id + "\">Belafspraak inplannen</a>"), html);
		assertFalse(html.contains("[[call_link]]"), html);
		// Splitting with limit -1 keeps trailing empties, so the piece count minus one equals the
		// number of pixel URLs, here exactly one.
		assertEquals(1, html.split("cts/pixel-", -1).length - 1, html);
	}

	@Test
	@Order(4)
	void trackerRoundStoresEventsOnce() throws Exception {
		templateWithCallLink();
		String html = sendResetMail();
		String pixel = find("<img src=\"([^\"]+)\"", html), contact = find("<a href=\"([^\"]*/cts/contact-[^\"]+)\"", html);
		// The mail id is the digits after the last dot, e.g. a URL ending in contact-U.42 gives
		// 42.
		int mailId = Integer.parseInt(find("\\.(\\d+)$", contact));
		// One pixel load, one GET of the contact page and one form POST; the test expects two call
		// rows from the two contact requests.
		atStub(pixel, null);
		atStub(contact, null);
		atStub(contact, "name=Jan+Smit&phone=0612345678&message=Graag+morgen");

		TrackerService ts = (TrackerService) ErpObjectContainer.getInstance().getBean("trackerService");
		// Running the job twice and checking the same counts after each round shows events fetched
		// again are not stored twice.
		for (int round = 0; round < 2; round++) {
			ts.updateTracker();
			assertEquals(1, count("select count(*) from cts__tracker where pixel_id = ? and track_type = 'pixel'", mailId));
			assertEquals(2, count("select count(*) from cts__tracker where pixel_id = ? and track_type = 'call'", mailId));
			assertEquals(1, count("select count(*) from cts__tracker where pixel_id = ? and name = 'Jan Smit' and phonenr = '0612345678'", mailId));
			assertEquals(1, count("select pixel_loaded from webmail__email_message where email_message_id = ?", mailId));
			assertEquals(1, count("select count(*) from cts__customer_action where ref_id = ?", mailId));
		}
		Integer actionId = sql.queryValue("select customer_action_id from cts__customer_action where ref_id = ?", Integer.class, mailId);
		JsonNode v = p.call("CustomerActionController", "view", "customerActionId", actionId);
		assertEquals("Actie: belaanvraag", v.at("/action/subject").asText(), v.toString());
		assertEquals("open", v.at("/action/status").asText(), v.toString());
		// One "Label: value" line per posted field, each ending in a newline.
		String details = "Name: Jan Smit\nPhonenr: 0612345678\nMessage: Graag morgen\n";
		assertEquals(details, v.at("/action/message").asText(), v.toString());

		// a new call request on a handled action reopens it, newest details on top
		saveAction(actionId, null, "done", "2024-06-01 09:00:00", "Actie: belaanvraag");
		// saveAction just replaced the message with "note", so the first details are written back
		// before the next request.
		sql.query("update cts__customer_action set message = ? where customer_action_id = ?", details, actionId);
		atStub(contact, "name=Piet&phone=0201234567");
		ts.updateTracker();
		v = p.call("CustomerActionController", "view", "customerActionId", actionId);
		assertEquals("open", v.at("/action/status").asText(), v.toString());
		// The new details come first, then a blank line, the separator line and the old text; no
		// Message line appears when that field was not posted.
		assertEquals("Name: Piet\nPhonenr: 0201234567\n\n==================\n" + details, v.at("/action/message").asText());
		// Still one action for the mail: the existing one is reused, not duplicated.
		assertEquals(1, count("select count(*) from cts__customer_action where ref_id = ?", mailId));

		// a new call request on a deleted action brings it back into the search
		assertTrue(p.call("CustomerActionController", "delete", "customerActionId", actionId).path("success").asBoolean());
		atStub(contact, "name=Kees");
		ts.updateTracker();
		// The deleted action shows up again in an open-status search after the next request.
		assertEquals(List.of("Actie: belaanvraag"), subjects(search("q", "belaanvraag", "statusOpen", true)));
	}

	static int count(String q, Object... params) throws Exception {
		return sql.queryValue(q, Integer.class, params);
	}

	/** Runs last: a second startCts subscribes the mail listeners again. */
	@Test
	@Order(5)
	void stopCtsEndsPoller() throws Exception {
		// A second instance started directly, so its poller thread can be checked on its own.
		StartCts c = new StartCts();
		c.startCts();
		assertTrue(c.threadPollWebservice.isAlive());
		c.stopCts();
		// Waits at most 10 seconds, so the check shows stopCts ended the thread within that time.
		c.threadPollWebservice.join(10000);
		assertFalse(c.threadPollWebservice.isAlive());
	}
}
