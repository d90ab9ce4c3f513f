/*
 * Tests the base module of a running ProdMan program from outside and inside. HTTP calls go
 * through TestProgram. The shared ErpObjectContainer and its SQL connection are used directly to
 * add users, groups and notes and to check the rows afterwards. The program starts once for the
 * whole class, so all tests share one database; where another test could add the same rows, a
 * baseline count or a unique name is used. Non-admin behaviour is checked with a real session
 * cookie, since requests without a session act as admin. The reset-mail test runs its own
 * GreenMail SMTP server.
 */
package itx.erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import itx.erp.ErpObjectContainer;
import itx.erp.StartProdMan;
import itx.erp.TestProgram;
import itx.erp.base.model.Note;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.service.NoteService;
import itx.erp.base.service.UserPermissionService;
import itx.erp.base.service.WebSessionService;

import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belnorix.db.common.SqlConnection;
import belnorix.event.MessageBus;

/**
 * The base jobs on a started program in desktop mode, where requests without a session run as the
 * local admin; every call sends its parameters as a JSON body.
 */
public class BaseJobsTest {

	/**
	 * These are set once in start and shared by all tests. The container is the singleton of the
	 * program started in this JVM.
	 */
	static TestProgram p;
	static ErpObjectContainer oc;
	static SqlConnection db;

	@BeforeAll
	static void start() throws Exception {
		// The constructor returns only after the index page answers 200, so the server is up
		// before the container is read.
		p = new TestProgram("ProdMan", StartProdMan::main);
		oc = ErpObjectContainer.getInstance();
		db = oc.getSqlConnection();
	}

	/** A saved user; admin when type is "admin". */
	static User user(String username, String email, String type) throws Exception {
		User u = new User();
		u.setUsername(username);
		u.setEmail(email);
		u.setUserType(type);
		u.setActivated(true);
		u.setPasswordHashed("geheim");
		// The user is saved with actor 1, the local admin; saveUser fills the new id into u, which
		// callers read back.
		oc.getUserService().saveUser(u, 1);
		return u;
	}

	/** Calls an action with the session cookie of a new non-admin user. */
	static JsonNode callAsNonAdmin(String controller, String json) throws Exception {
		// Each call uses a fresh username, so repeated calls never clash with the check for a
		// username already in use.
		User u = user("medewerker" + System.nanoTime(), null, "user");
		WebSessionService wss = (WebSessionService) oc.getBean("webSessionService");
		// The session is created directly in the service, without a login; the cookie is sent
		// under the name erpsession.
		String cookie = "erpsession=" + wss.createSession(u, null).getCookieValue();
		// This is a separate client without a cookie manager, so the cookie goes only with this
		// request and TestProgram's client keeps no session.
		HttpResponse<String> r = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + p.port + "/service/" + controller))
						.header("Content-Type", "application/json").header("Cookie", cookie)
						.POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString());
		return TestProgram.JSON.readTree(r.body());
	}

	static int count(String sql, Object... params) throws Exception {
		// Returns the single value of the query as an Integer; here it is used for count(*)
		// queries.
		return db.queryValue(sql, Integer.class, params);
	}

	@Test
	@SuppressWarnings("unchecked")
	void indexPageHasBusScriptsAndStyles() throws Exception {
		// The subscriber adds a stylesheet to the list the page publishes as css-index-page. The
		// extra.css check below passes only if the page builds its css list through the bus while
		// it renders.
		MessageBus.getInstance().subscribe(msg -> {
			if ("css-index-page".equals(msg.getMessage())) {
				((List<String>) msg.getProp("value")).add("/static/css/extra.css");
			}
		});
		String html = p.get("/").body();
		assertTrue(html.contains("/static/app/widget/prodman/init.js"), html);
		assertTrue(html.contains("/static/css/extra.css"), html);
	}

	@Test
	void appSettingsSaveViewLogAndRefuseNonAdmin() throws Exception {
		// Saves two settings as the admin, since the request carries no session.
		assertTrue(p.call("AppSettingsController", "save", "companyName", "Bakkerij", "adminUrl", "http://erp.example").get("success").asBoolean());
		JsonNode r = p.call("AppSettingsController", "index");
		assertEquals("Bakkerij", r.at("/settings/companyName").asText(), r.toString());
		assertEquals("http://erp.example", r.at("/settings/adminUrl").asText(), r.toString());
		// One activity per changed value; saving the same values again logs nothing.
		String log = "select count(*) from base__activity where code = ?";
		assertEquals(2, count(log, "appsetting-changed"));
		p.call("AppSettingsController", "save", "companyName", "Bakkerij", "adminUrl", "http://erp.example");
		assertEquals(2, count(log, "appsetting-changed"));
		// The description holds the old and the new value; the old company name was empty, so two
		// spaces stand before the arrow.
		assertEquals(1, count("select count(*) from base__activity where short_description = ?", "Company name:  => Bakkerij"));

		r = callAsNonAdmin("AppSettingsController", "{\"a\":\"save\",\"companyName\":\"Overname\"}");
		assertEquals("Only admin allowed", r.path("message").asText(), r.toString());
		// The refused save must leave the stored setting unchanged, and this is read straight from
		// the app config.
		assertEquals("Bakkerij", oc.getAppConfig().getSetting("companyName"));
	}

	@Test
	void usersSaveValidateListViewDelete() throws Exception {
		UserGroup g = new UserGroup();
		g.setGroupName("Inkoop");
		oc.getGroupService().saveGroup(g, 1);
		// This is a baseline, because other tests add users to the same database.
		int users = count("select count(*) from base__user");

		// UserValidator: a missing username and a bad address come back as errors, nothing is saved.
		JsonNode r = p.call("UsersController", "save", "username", " ", "email", "geen-adres", "password", "x", "group_id", List.of());
		// Validation errors come back per field under errors, next to error set to true.
		assertTrue(r.path("error").asBoolean(), r.toString());
		assertEquals("verplicht", r.at("/errors/username").asText(), r.toString());
		assertEquals("ongeldig adres", r.at("/errors/email").asText(), r.toString());
		assertEquals(users, count("select count(*) from base__user"));

		// A valid user, with its groups (a JSON array) and a permission ("up." key) from the body.
		r = p.call("UsersController", "save", "username", " inge ", "password", "geheim", "email", "inge@example.com",
				"firstname", "Inge", "activated", "1", "userType", "user", "group_id", List.of(String.valueOf(g.getUserGroupId())), "up.reports", "read");
		assertTrue(r.path("success").asBoolean(), r.toString());
		int id = r.at("/user/userId").asInt();
		// The padded username was sent as " inge " and comes back trimmed, so it is trimmed before
		// saving.
		assertEquals("inge", db.queryValue("select username from base__user where user_id = ?", String.class, id));
		assertEquals(1, count("select count(*) from base__user_group_link where user_id = ? and user_group_id = ?", id, g.getUserGroupId()));
		// The up.reports key from the body is stored with its full name as ref_object, and its
		// value as the access method.
		assertEquals("read", db.queryValue("select access_method from base__user_permission where user_id = ? and ref_object = ?", String.class, id, "up.reports"));
		r = p.call("UsersController", "save", "username", "inge", "password", "x", "group_id", List.of());
		// A second save with a username already in use is refused on the username field.
		assertEquals("gebruikersnaam reeds in gebruik (1)", r.at("/errors/username").asText(), r.toString());

		assertTrue(p.call("UsersController", "index").toString().contains("inge@example.com"));
		assertTrue(p.call("UsersController", "groups").toString().contains("Inkoop"));
		// view takes the prefixed form user-<id>.
		r = p.call("UsersController", "view", "userId", "user-" + id);
		assertEquals("inge", r.at("/user/username").asText(), r.toString());
		assertTrue(r.path("groups").toString().contains("Inkoop"), r.toString());

		// Saving again replaces the general permissions: a dropped one is revoked, none duplicates,
		// and a record-specific row with the same ref_object stays as it was.
		((UserPermissionService) oc.getBean("userPermissionService")).addUserPermission(id, "up.export", 7, "read");
		r = p.call("UsersController", "save", "user_id", id, "username", "inge", "group_id", List.of(String.valueOf(g.getUserGroupId())),
				"up.export", "write");
		// After this save the response lists one permission.
		assertEquals(1, r.at("/user/permissions").size(), r.toString());
		String general = "select count(*) from base__user_permission where user_id = ? and ref_object = ? and ref_id is null";
		assertEquals(0, count(general, id, "up.reports"));
		assertEquals(1, count(general, id, "up.export"));
		// The record-specific row with ref id 7 keeps read access, although the general up.export
		// became write.
		assertEquals("read", db.queryValue("select access_method from base__user_permission where user_id = ? and ref_id = ?", String.class, id, 7));

		// User 1, the local admin, is refused with a message.
		r = p.call("UsersController", "delete", "userId", 1);
		assertEquals("Unable to delete admin", r.path("message").asText(), r.toString());
		assertTrue(p.call("UsersController", "delete", "userId", id).path("success").asBoolean());
		assertEquals(0, count("select count(*) from base__user where user_id = ?", id));
		// Deleting the user removes its group links too.
		assertEquals(0, count("select count(*) from base__user_group_link where user_id = ?", id));
		// the signed-in admin is the actor of the deletion
		assertEquals("admin", db.queryValue("select username from base__activity where code = ? and ref_id = ? and user_id = ?",
				String.class, "user-deleted", id, 1));
	}

	@Test
	void noteSaveAndDeleteLogOnTheNotedObject() throws Exception {
		NoteService notes = (NoteService) oc.getBean("noteService");
		Note n = new Note();
		// ref_object names the class of the noted object and ref_id its id; the activity rows
		// below are filed under this ref_id, with the note id as sub_ref_id.
		n.getBaseStringMap().setProperty("ref_object", "itx.erp.customer.model.Customer");
		n.getBaseStringMap().setProperty("ref_id", 42);
		n.getBaseStringMap().setProperty("short_note", "Bellen");
		Integer noteId = notes.save(n, 1);
		// Saved and deleted by user 1; both actions must leave an activity.
		notes.deleteNote(noteId, 1);
		String logged = "select count(*) from base__activity where code = ? and ref_id = ? and sub_ref_id = ?";
		assertEquals(1, count(logged, "note-new", 42, noteId));
		assertEquals(1, count(logged, "note-deleted", 42, noteId));
	}

	@Test
	void pickersMatchOnPrefix() throws Exception {
		User u = user("karel", null, "user");
		UserGroup g = new UserGroup();
		g.setGroupName("Kantine");
		oc.getGroupService().saveGroup(g, 1);

		// listUserGroups mixes users and groups, with ids prefixed user- and group-. "ka" matches
		// both by name prefix, and it must not match the admin.
		String both = p.call("UsersController", "listUserGroups", "q", "ka").path("records").toString();
		assertTrue(both.contains("\"user-" + u.getUserId() + "\"") && both.contains("\"group-" + g.getUserGroupId() + "\""), both);
		assertFalse(both.contains("\"user-1\""), both);
		// A prefix, not a substring: "ar" finds neither.
		assertEquals(0, p.call("UsersController", "listUserGroups", "q", "ar").path("records").size());

		// listUsers returns users only; "kar" finds exactly one, with its username as defaultText.
		JsonNode r = p.call("UsersController", "listUsers", "q", "kar");
		assertEquals(1, r.path("records").size(), r.toString());
		assertEquals("user-" + u.getUserId(), r.at("/records/0/id").asText());
		assertEquals("karel", r.at("/records/0/defaultText").asText());
	}

	@Test
	void nonAdminGetsOnlyTheOpenUserActions() throws Exception {
		// index and delete are admin-only. view is open to a signed-in non-admin, even for another
		// user's record, here the admin's.
		JsonNode r = callAsNonAdmin("UsersController", "{\"a\":\"index\"}");
		assertEquals("Only admin allowed", r.path("message").asText(), r.toString());
		r = callAsNonAdmin("UsersController", "{\"a\":\"delete\",\"userId\":\"1\"}");
		assertEquals("Only admin allowed", r.path("message").asText(), r.toString());
		r = callAsNonAdmin("UsersController", "{\"a\":\"view\",\"userId\":\"1\"}");
		assertEquals("admin", r.at("/user/username").asText(), r.toString());
	}

	@Test
	void resetPasswordMailGoesOutBySmtp() throws Exception {
		// GreenMail listens on a free local port as the SMTP server; the settings below point the
		// program at it. It is stopped in finally, so the port is freed even when an assertion
		// fails.
		GreenMail mail = new GreenMail(new ServerSetup(TestProgram.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			oc.getAppConfig().setSetting("email_smtp_host", "127.0.0.1");
			oc.getAppConfig().setSetting("email_smtp_port", mail.getSmtp().getPort());
			User u = user("greet", "greet@example.com", "user");
			JsonNode r = p.call("UsersController", "resetPasswordMail", "userId", u.getUserId());
			assertTrue(r.path("success").asBoolean(), r.toString());
			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(1, got.length);
			assertTrue(got[0].getAllRecipients()[0].toString().contains("<greet@example.com>"));
			// The mailed token is the reset_password_id, a dot, then the security string, so the
			// stored id followed by a dot must appear in the link; the security part is not
			// checked.
			String token = db.queryValue("select reset_password_id from webmail__reset_password where user_id = ?", String.class, u.getUserId());
			assertTrue(GreenMailUtil.getBody(got[0]).contains("/resetpassword/?sec=" + token + "."), GreenMailUtil.getBody(got[0]));

			// A user without an address is refused before sending, so the received count stays at
			// one.
			User none = user("geenmail", null, "user");
			r = p.call("UsersController", "resetPasswordMail", "userId", none.getUserId());
			assertFalse(r.path("success").asBoolean());
			assertEquals("Invalid e-mailadres", r.path("message").asText());
			assertEquals(1, mail.getReceivedMessages().length);
		} finally {
			mail.stop();
		}
	}
}
