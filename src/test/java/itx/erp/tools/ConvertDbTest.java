package itx.erp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import itx.erp.ErpObjectContainer;
import itx.erp.StartProdMan;
import itx.erp.TestProgram;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import belnorix.db.common.SqlConnection;
import belnorix.db.mysql.MysqlConnection;

import org.junit.jupiter.api.Test;

public class ConvertDbTest {

	static final List<String> TABLES = List.of("pm__category", "pm__goods", "pm__recipe", "pm__recipe_line",
			"pm__booking", "pm__booking_line", "base__user", "base__activity");

	@Test
	void copiesProdManDatabaseToMariaDbAndWarnsOfSqliteOnlyTables() throws Exception {
		TestProgram p = new TestProgram("ProdMan", StartProdMan::main);
		Integer cat = p.call("CategoryController", "save", "category", TestProgram.obj("name", "Vet")).get("categoryId").asInt();
		Integer goods = p.call("GoodsController", "save", "goods", TestProgram.obj("name", "Olie", "typeGood", "weight",
				"categoryId", cat)).get("goodsId").asInt();
		p.call("RecipeController", "save", "recipe", TestProgram.obj("recipeId", 0, "name", "Saus", "lines",
				List.of(TestProgram.obj("lineType", "material", "goodsId", goods, "quantity", 2))));
		p.call("BookingController", "save", "booking", TestProgram.obj("bookingId", 0, "type", "purchase", "status", "open",
				"description", "Inkoop", "lines", List.of(TestProgram.obj("lineType", "default-good", "goodsId", goods, "quantity", 5))));
		SqlConnection sqlite = ErpObjectContainer.getInstance().getSqlConnection();
		sqlite.query("create table extra__notes (id integer)");

		System.setProperty("convertdb.source", new File(p.dataDir, "data.db").getPath());
		System.setProperty("convertdb.username", "erp");
		System.setProperty("convertdb.password", "erp");
		System.setProperty("convertdb.database", "erpconvert");
		MysqlConnection maria = new MysqlConnection();
		maria.setUsername("erp");
		maria.setPassword("erp");
		maria.setDatabaseName("erpconvert");
		maria.connect();

		for (int run = 0; run < 2; run++) {
			PrintStream err = System.err;
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			System.setErr(new PrintStream(log, true));
			try {
				new ConvertDb().run();
			} finally {
				System.setErr(err);
			}
			assertTrue(log.toString().contains("Warning, not migrated: extra__notes"), log.toString());
			for (String t : TABLES) {
				Integer rows = sqlite.queryValue("select count(*) from " + t, Integer.class);
				assertTrue(rows > 0, t);
				assertEquals(rows, maria.queryValue("select count(*) from " + t, Integer.class), t);
			}
		}
		assertEquals("Olie", maria.queryValue("select name from pm__goods where goods_id = ?", String.class, goods));
	}
}
