/*
 * Runs the same service checks against a new SQLite file and against a MariaDB database. Both are
 * loaded with the base data model, and each database test loops over both connections, so every
 * assertion must hold in both SQL dialects. Names and values carry System.nanoTime so they are
 * unique to one run, because the MariaDB rows are kept between runs. The remaining tests need no
 * database: they cover the defaults written to settings.ini, JSON date-time parsing with a numeric
 * offset, and FileUtil's path cleaning and stream copying.
 */
package belnorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import itx.erp.base.model.Activity;
import itx.erp.base.service.ActivityService;
import itx.erp.base.service.MetaService;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;
import belnorix.db.model.DatabaseModel;
import belnorix.db.mysql.MysqlConnection;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.model.BaseStringMap;
import belnorix.model.KeyValueList;
import belnorix.util.FileUtil;

/**
 * The database layer and the settings file under first-commit services, on SQLite and on MariaDB
 * (database erptest, user erp/erp on 127.0.0.1, as .ci/run makes it).
 */
public class DbLayerTest {

	/** Both databases, each with the tables of the base dbmodel.xml. */
	static List<SqlConnection> databases() throws Exception {
		SqlLiteConnection lite = new SqlLiteConnection();
		// Each call makes a new temp directory, so each test gets an empty SQLite file.
		lite.setPath(Files.createTempDirectory("erp-db") + "/data.db");
		lite.connect();
		MysqlConnection my = new MysqlConnection();
		my.setHost("127.0.0.1");
		my.setDatabaseName("erptest");
		my.setUsername("erp");
		my.setPassword("erp");
		my.connect();
		// The tables are created from the base model on both connections before the list is
		// returned.
		for (SqlConnection con : List.of(lite, my)) {
			DatabaseModel dm = new DatabaseModel();
			dm.setPath("/itx/erp/base/conf/dbmodel.xml");
			con.initModel(dm);
		}
		return List.of(lite, my);
	}

	@Test
	void metaServiceSetsReadsAndListsValues() throws Exception {
		for (SqlConnection con : databases()) {
			MetaService ms = new MetaService();
			ms.setConnection(con);
			// A name of this run only, as erptest outlives the test.
			String name = "obj" + System.nanoTime();
			ms.setMeta(name, 7, "colour", "red");
			// The second setMeta on the same object, id and key overwrites the first value instead
			// of adding a row; the count of one row below checks this.
			ms.setMeta(name, 7, "colour", "blue");
			assertEquals("blue", ms.getMetaByKey(name, 7, "colour"));
			// Id 8 has no value, so the four-argument form returns the default it is given.
			assertEquals("none", ms.getMetaByKey(name, 8, "colour", "none"));
			assertEquals(1, con.queryValue("select count(*) from base__object_meta where object_name = ?", Integer.class, name));

			ms.setMeta(name, "mode", "fast");
			assertEquals("fast", ms.getMetaNameKey(name, "mode"));

			// Unlike setMeta, addMeta keeps every value; listMetaValues returns both in the order
			// asserted.
			ms.addMeta("tag", 7, name, "a");
			ms.addMeta("tag", 7, name, "b");
			assertEquals(List.of("a", "b"), ms.listMetaValues("tag", 7, name));
		}
	}

	@Test
	void pagedSearchesGiveOnePageAndTheTotal() throws Exception {
		for (SqlConnection con : databases()) {
			String run = "p" + System.nanoTime();
			ActivityService as = new ActivityService();
			as.setConnection(con);
			UserService us = new UserService();
			us.setConnection(con);
			for (int i = 0; i < 3; i++) {
				as.createActivity(null, "test", run + "-" + i, "");
				BaseStringMap u = new BaseStringMap();
				u.setProperty("username", run + "-" + i);
				con.save("base__user", "user_id", u);
			}
			// Activities: newest first, the page cut in SQL, the total from a count.
			QueryResult<Activity> a = as.searchActivity(Map.of("shortDescription", run, "start", 1, "pageSize", 1));
			assertEquals(3, a.getRowCount());
			assertEquals(1, a.getObjects().size());
			// Newest first over -0, -1 and -2 gives -2, -1, -0; start 1 with page size 1 skips -2
			// and leaves -1.
			assertEquals(run + "-1", a.getObjects().get(0).getShortDescription());
			// Users: the page cut by QueryResult.fill while it counts every row.
			QueryResult<?> u = us.searchUsers(Map.of("q", run, "start", 2, "pageSize", 2));
			// Three users match; start 2 with page size 2 leaves only the third row, while the
			// total is still 3.
			assertEquals(3, u.getRowCount());
			assertEquals(1, u.getObjects().size());
		}
	}

	@Test
	void erpConfigWritesSettingsDefaultsToANewDataDir() throws Exception {
		Path home = Files.createTempDirectory("erp-home");
		// user.home is set before ErpConfig is built, so the data dir and its settings.ini are
		// created under the temp home.
		System.setProperty("user.home", home.toString());
		ErpConfig c = new ErpConfig();
		File ini = new File(itx.erp.ErpObjectContainer.getInstance().getDataDir(), "settings.ini");
		assertTrue(ini.getAbsolutePath().startsWith(home.toString()), ini.toString());
		List<String> lines = Files.readAllLines(ini.toPath());
		for (String l : List.of("[main]", "serverPort=49365", "localOnly=1", "desktopMode=1", "startBrowser=1")) {
			assertTrue(lines.contains(l), l + " in " + lines);
		}
		assertEquals(49365, c.getServerPort());
		assertTrue(c.isLocalOnly());
	}

	/** A start time as the CTS saveAction reads it from its JSON, with an offset like +0100. */
	@Test
	void jsonDateTimeWithOffsetReadsItsInstant() throws Exception {
		KeyValueList kvl = KeyValueList.fromJson("{\"startTime\": \"2022-01-01T12:31:20+0100\"}");
		// The offset is applied: 12:31:20 at +01:00 is 11:31:20 in UTC.
		assertEquals(Date.from(Instant.parse("2022-01-01T11:31:20Z")), kvl.getValueDateTime("startTime"));
	}

	@Test
	void fileUtilKeepsPathsInsideAndTextWhole() throws Exception {
		// The leading ../ is stripped, so the path cannot climb above its base.
		assertEquals("shared/report.pdf", FileUtil.normalizePath("../shared/report.pdf"));
		// 4097 bytes, the second byte of one character at index 4096.
		String text = "a" + "\u00e9".repeat(2048);
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			// copy returns a byte count, not a character count: 1 + 2048 × 2 = 4097. The unchanged
			// text afterwards shows that the character split across the 4096 boundary is decoded
			// intact.
			assertEquals(text.getBytes().length, FileUtil.copy(new ByteArrayInputStream(text.getBytes()), pw));
		}
		assertEquals(text, sw.toString());
	}
}
