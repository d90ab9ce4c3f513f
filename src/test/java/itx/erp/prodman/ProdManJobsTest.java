/*
 * Tests the prodman controllers against one ProdMan started once for the class. Each test makes
 * its own categories, goods, recipes and bookings through save actions, then checks the JSON
 * answers, direct SQL on the program's database and exported workbooks. The helpers chain: ok
 * wraps p.call and asserts success, while category, goods, recipe and booking post a save and
 * return the new id. line builds a line map, and xlsx posts an export action and opens its first
 * sheet with Apache POI. p and db are static, so every test's rows stay in the same database, and
 * assertions pick rows by id, name or search term.
 */
package itx.erp.prodman;

import static itx.erp.TestProgram.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.StartProdMan;
import itx.erp.TestProgram;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belnorix.db.common.SqlConnection;

/**
 * The prodman jobs (categories, goods, recipes, bookings, reports) on a started StartProdMan, on
 * data each test makes itself.
 */
public class ProdManJobsTest {

	/**
	 * Set once in start and shared by all tests.
	 */
	static TestProgram p;
	static SqlConnection db;

	@BeforeAll
	static void start() throws Exception {
		// db comes from the container of the started program, so direct queries see the rows its
		// controllers write.
		p = new TestProgram("ProdMan", StartProdMan::main);
		db = ErpObjectContainer.getInstance().getSqlConnection();
	}

	/** Calls an action and fails unless it answers success. */
	static JsonNode ok(String controller, String action, Object... kv) throws Exception {
		// path gives a missing node whose asBoolean is false, so an answer without success fails
		// the assertion instead of throwing.
		JsonNode r = p.call(controller, action, kv);
		assertTrue(r.path("success").asBoolean(), action + ": " + r);
		return r;
	}

	static int acts(String code) throws Exception {
		// Counts activity rows with that code. The data is shared across tests, so an expected 1
		// means exactly one such deletion has happened in the run so far.
		return db.queryInteger("select count(*) from base__activity where code = ?", code);
	}

	/** The values of one field of the rows of a JSON list. */
	static List<String> col(JsonNode list, String field) {
		List<String> l = new ArrayList<>();
		// Keeps the rows in answer order, which the tests use to check sorting.
		list.forEach(n -> l.add(n.path(field).asText()));
		return l;
	}

	static int category(String name) throws Exception {
		return ok("CategoryController", "save", "category", obj("name", name)).get("categoryId").asInt();
	}

	static int goods(String name, String type, Integer categoryId) throws Exception {
		// The article code is derived from the name, for example Zout gives A-Zout, which the
		// goods test finds through tableSearch.
		return ok("GoodsController", "save", "goods", obj("name", name, "typeGood", type, "articleCode", "A-" + name,
				"categoryId", categoryId)).get("goodsId").asInt();
	}

	static int recipe(String name, Object... lines) throws Exception {
		// recipeId 0 is sent for a new recipe; with no lines, List.of() sends an empty list.
		return ok("RecipeController", "save", "recipe", obj("recipeId", 0, "name", name, "lines", List.of(lines))).get("recipeId").asInt();
	}

	static Object line(String type, int goodsId, double qty) {
		return obj("lineType", type, "goodsId", goodsId, "quantity", qty);
	}

	/**
	 * bookingId 0 is sent for a new booking; ref1 is derived from the description, for example
	 * Telling gives R-Telling.
	 */
	static int booking(String type, String status, String description, String orderDate, Object... lines) throws Exception {
		return ok("BookingController", "save", "booking", obj("bookingId", 0, "type", type, "status", status, "description", description,
				"ref1", "R-" + description, "orderDate", orderDate, "lines", List.of(lines))).get("bookingId").asInt();
	}

	/** Posts an export and opens the answer as a workbook. */
	static Sheet xlsx(String controller, Object... kv) throws Exception {
		// Puts a and export in front of the given pairs, so q, bloem becomes a, export, q, bloem
		// and obj turns that into the request map.
		Object[] all = new Object[kv.length + 2];
		all[0] = "a";
		all[1] = "export";
		System.arraycopy(kv, 0, all, 2, kv.length);
		// The answer body is read as raw bytes, which WorkbookFactory must be able to open as a
		// workbook.
		byte[] body = p.post(controller, TestProgram.JSON.writeValueAsString(obj(all))).body();
		return WorkbookFactory.create(new ByteArrayInputStream(body)).getSheetAt(0);
	}

	@Test
	void categories() throws Exception {
		int id = category("Meel");
		// A name of spaces only counts as empty and gets the per-field error verplicht.
		JsonNode err = p.call("CategoryController", "save", "category", obj("name", "  "));
		assertEquals("verplicht", err.at("/errors/name").asText(), err.toString());

		// Saving with an existing categoryId renames the category in place.
		ok("CategoryController", "save", "category", obj("categoryId", id, "name", "Meelsoorten", "note", "n"));
		assertTrue(col(ok("CategoryController", "index").get("categories"), "name").contains("Meelsoorten"));
		assertEquals("n", ok("CategoryController", "view", "categoryId", id).at("/category/note").asText());
		JsonNode pick = p.call("CategoryController", "listCategories", "q", "Meel");
		// The picker answer carries the name as defaultText.
		assertEquals(List.of("Meelsoorten"), col(pick.get("records"), "defaultText"), pick.toString());

		ok("CategoryController", "delete", "categoryId", id);
		// After delete, view answers with error, and saving the old id fails with Category not
		// found instead of recreating the category.
		assertTrue(p.call("CategoryController", "view", "categoryId", id).path("error").asBoolean());
		JsonNode gone = p.call("CategoryController", "save", "category", obj("categoryId", id, "name", "Meel"));
		assertEquals("Category not found", gone.path("message").asText(), gone.toString());
		assertEquals(1, acts("category-deleted"));
	}

	@Test
	void goods() throws Exception {
		int cat = category("Zuivel");
		int melk = goods("Melk", "weight", cat);
		int fles = goods("Fles", "pieces", cat);
		int zout = goods("Zout", "weight", null);

		// The uniqueness check ignores case and trailing spaces: melk with a space collides with
		// Melk.
		JsonNode dup = p.call("GoodsController", "save", "goods", obj("name", "melk ", "typeGood", "weight"));
		assertEquals("in use", dup.at("/errors/name").asText(), dup.toString());
		// Saving Melk under its own id passes, so the check leaves out the row itself.
		ok("GoodsController", "save", "goods", obj("goodsId", melk, "name", "Melk", "typeGood", "weight", "categoryId", cat));

		// typeGoods and categoryId narrow the list; without typeGoods both goods of the category
		// come back, Fles before Melk.
		assertEquals(List.of("Melk"), col(ok("GoodsController", "index", "typeGoods", "weight", "categoryId", cat).get("goods"), "name"));
		assertEquals(List.of("Fles", "Melk"), col(ok("GoodsController", "index", "categoryId", cat).get("goods"), "name"));
		// tableSearch matches part of a name, so zou finds Zout.
		assertEquals(List.of("A-Zout"), col(p.call("GoodsController", "tableSearch", "q", "zou").get("records"), "articleCode"));

		// Using Melk as a recipe material blocks its deletion; the refusal lists the recipes that
		// use it.
		recipe("Kaas", line("material", melk, 2));
		assertEquals(1, ok("GoodsController", "view", "goodsId", melk).get("recipeCount").asInt());
		JsonNode refused = p.call("GoodsController", "delete", "goodsId", melk);
		assertEquals("Raw material in use", refused.path("message").asText(), refused.toString());
		assertEquals(List.of("Kaas"), col(refused.get("recipes"), "name"));

		ok("GoodsController", "delete", "goodsId", fles);
		List<String> all = col(ok("GoodsController", "index").get("goods"), "name");
		assertTrue(all.contains("Zout") && !all.contains("Fles"), all.toString());
		assertEquals(1, acts("goods-deleted"));
		// The first search hit for Zout is the goods made above.
		assertEquals(zout, p.call("GoodsController", "tableSearch", "q", "Zout").at("/records/0/goodsId").asInt());
	}

	@Test
	void recipes() throws Exception {
		int suiker = goods("Suiker", "weight", null);
		goods("Doos", "pieces", null);
		// defaults lists only weight goods for recipe lines: Suiker is included and the pieces
		// good Doos is not.
		List<String> weight = col(ok("RecipeController", "defaults").get("goods"), "name");
		assertTrue(weight.contains("Suiker") && !weight.contains("Doos"), weight.toString());

		// A text line carries a description and no goods.
		int id = ok("RecipeController", "save", "recipe", obj("recipeId", 0, "name", "Taart", "note", "x", "lines", List.of(
				line("material", suiker, 1.5), obj("lineType", "text", "description", "Bakken")))).get("recipeId").asInt();
		// fetchGoods 1 adds a goods list with the same size as the defaults list.
		JsonNode v = ok("RecipeController", "view", "recipeId", id, "fetchGoods", 1);
		assertEquals("Suiker", v.at("/recipe/lines/0/goodsName").asText(), v.toString());
		assertEquals("Bakken", v.at("/recipe/lines/1/description").asText());
		assertEquals(weight.size(), v.get("goods").size());

		// Recipe names are unique regardless of case: taart collides with Taart.
		JsonNode err = p.call("RecipeController", "save", "recipe", obj("name", "taart", "lines", List.of()));
		assertEquals("in use", err.at("/errors/name").asText(), err.toString());
		assertEquals("verplicht", p.call("RecipeController", "save", "recipe", obj("name", "", "lines", List.of())).at("/errors/name").asText());

		// keeps the first line, drops the text line
		int lineId = v.at("/recipe/lines/0/recipeLineId").asInt();
		ok("RecipeController", "save", "recipe", obj("recipeId", id, "name", "Taart", "lines",
				List.of(obj("recipeLineId", lineId, "lineType", "material", "goodsId", suiker, "quantity", 3))));
		assertEquals(1, db.queryInteger("select count(*) from pm__recipe_line where recipe_id = ?", id));
		// Backdating Taart's edited time makes Cake, saved next, the newer recipe for the recent
		// list.
		db.query("update pm__recipe set edited = '2020-01-01 00:00:00' where recipe_id = ?", id);
		recipe("Cake");

		assertEquals(List.of("Taart"), col(ok("RecipeController", "index", "q", "aar").get("recipes"), "name"));
		// Filters by goods with pageNo 0; rowCount is the number of matching recipes.
		JsonNode byGoods = ok("RecipeController", "index", "goodsId", suiker, "pageNo", 0);
		assertEquals(List.of("Taart"), col(byGoods.get("recipes"), "name"));
		assertEquals(1, byGoods.get("rowCount").asInt());
		List<String> recent = col(ok("RecipeController", "recent").get("recipes"), "name");
		// Cake, edited later, must come before Taart.
		assertTrue(recent.indexOf("Cake") >= 0 && recent.indexOf("Cake") < recent.indexOf("Taart"), recent.toString());

		// Delete also removes the lines and logs recipe-deleted; after that, both view and delete
		// of the id answer Recipe not found.
		ok("RecipeController", "delete", "recipeId", id);
		assertEquals(0, db.queryInteger("select count(*) from pm__recipe_line where recipe_id = ?", id));
		assertFalse(col(ok("RecipeController", "index").get("recipes"), "name").contains("Taart"));
		assertEquals(1, acts("recipe-deleted"));
		for (String action : List.of("view", "delete")) {
			JsonNode gone = p.call("RecipeController", action, "recipeId", id);
			assertEquals("Recipe not found", gone.path("message").asText(), gone.toString());
		}
	}

	@Test
	void bookings() throws Exception {
		int bloem = goods("Bloem", "weight", null);
		// A description of one space counts as empty.
		assertEquals("verplicht", p.call("BookingController", "save", "booking", obj("type", "sale", "status", "open", "description", " ", "lines", List.of()))
				.at("/errors/description").asText());
		// The purchase sends a good line with 6 of 10 received plus a produced-good line; the view
		// shows a single line named after the goods, so the produced-good line does not come back
		// for a purchase.
		int in = booking("purchase", "open", "Inkoop bloem", "2026-01-05",
				obj("lineType", "default-good", "goodsId", bloem, "quantity", 10, "quantityActual", 6),
				obj("lineType", "produced-good", "goodsId", bloem, "quantity", 1));
		// The sale sends no quantityActual, and the view shows it equal to the quantity, 2.0.
		int out = booking("sale", "done", "Verkoop bloem", "2026-01-06", line("default-good", bloem, 2),
				obj("lineType", "default-text", "description", "Let op"));

		JsonNode v = ok("BookingController", "view", "bookingId", in, "fetchGoods", 1);
		assertEquals(List.of("Bloem"), col(v.at("/booking/lines"), "description"), v.toString());
		assertEquals(6, v.at("/booking/lines/0/quantityActual").asDouble());
		assertTrue(col(v.get("goods"), "name").contains("Bloem"));
		v = ok("BookingController", "view", "bookingId", out);
		assertEquals(2.0, v.at("/booking/lines/0/quantityActual").asDouble(), v.toString());
		assertEquals("Let op", v.at("/booking/lines/1/description").asText());

		// an update keeps the lines it sends and drops the others; a line given other goods takes their name and type
		int gist = goods("Gist", "pieces", null);
		// Only the first line's id is sent, so the text line is dropped and the quantity sum is
		// just 3.
		ok("BookingController", "save", "booking", obj("bookingId", out, "type", "sale", "status", "done", "description", "Verkoop bloem",
				"lines", List.of(obj("bookingLineId", v.at("/booking/lines/0/bookingLineId").asInt(), "lineType", "default-good", "goodsId", gist, "quantity", 3))));
		assertEquals(3.0, db.queryValue("select sum(quantity) from pm__booking_line where booking_id = ?", Double.class, out));
		JsonNode line = ok("BookingController", "view", "bookingId", out).at("/booking/lines/0");
		assertEquals(List.of("Gist", "pieces"), List.of(line.path("description").asText(), line.path("typeGood").asText()), line.toString());

		// Each st_ and type_ flag lets that status or type in, and leaving one out excludes it:
		// without st_done only the open purchase remains, and without type_purchase only the sale.
		JsonNode all = ok("BookingController", "index", "q", "bloem", "st_open", 1, "st_done", 1, "type_purchase", 1, "type_sale", 1);
		assertEquals(List.of("" + out, "" + in), col(all.get("bookings"), "bookingId"), all.toString());
		assertEquals(List.of("" + in), col(ok("BookingController", "index", "q", "bloem", "st_open", 1, "type_purchase", 1, "type_sale", 1)
				.get("bookings"), "bookingId"));
		assertEquals(List.of("" + out), col(ok("BookingController", "index", "q", "bloem", "st_open", 1, "st_done", 1, "type_sale", 1)
				.get("bookings"), "bookingId"));
		// A numeric q finds the booking by its id.
		assertEquals("" + in, ok("BookingController", "index", "q", "" + in).at("/bookings/0/bookingId").asText());
		assertTrue(col(ok("BookingController", "recent").get("bookings"), "bookingId").containsAll(List.of("" + in, "" + out)));

		// The export takes the same filters as index; the sheet holds a header and one row, with
		// type and status as Dutch labels.
		Sheet sh = xlsx("BookingController", "q", "bloem", "st_open", 1, "type_purchase", 1);
		assertEquals("Omschrijving", sh.getRow(0).getCell(4).getStringCellValue());
		assertEquals("Inkoop bloem", sh.getRow(1).getCell(4).getStringCellValue());
		assertEquals(List.of("Inkoop", "Open"), List.of(sh.getRow(1).getCell(1).getStringCellValue(), sh.getRow(1).getCell(5).getStringCellValue()));
		assertEquals(2, sh.getPhysicalNumberOfRows());

		ok("BookingController", "delete", "bookingId", out);
		// Deleting the booking also removes its lines.
		assertEquals(0, db.queryInteger("select count(*) from pm__booking_line where booking_id = ?", out));
		assertTrue(p.call("BookingController", "view", "bookingId", out).path("error").asBoolean());
		assertEquals(1, acts("booking-deleted"));
	}

	@Test
	void bookingDocuments() throws Exception {
		int b = booking("correction", "open", "Telling", "2026-01-07");
		int[] f = new int[2];
		for (int i = 0; i < 2; i++) {
			// The row just inserted is taken to be the one with the highest id.
			db.query("insert into base__db_file (path, original_filename) values (?, ?)", "x/" + i, "doc" + i + ".pdf");
			f[i] = db.queryInteger("select max(db_file_id) from base__db_file");
			ok("BookingController", "linkFile", "bookingId", b, "dbFileId", f[i]);
		}
		// Linking f[0] again or the unknown id 9999 still answers success but adds no row: the
		// count stays 2.
		ok("BookingController", "linkFile", "bookingId", b, "dbFileId", f[0]);
		ok("BookingController", "linkFile", "bookingId", b, "dbFileId", 9999);
		JsonNode files = ok("BookingController", "files", "bookingId", b).get("files");
		assertEquals(List.of("doc0.pdf", "doc1.pdf"), names(files), files.toString());
		assertEquals(2, db.queryInteger("select count(*) from pm__booking_file where booking_id = ?", b));

		// bookingFileIds lists booking file ids comma-separated in the new order; here the two are
		// swapped.
		ok("BookingController", "updateFileSort", "bookingId", b, "bookingFileIds",
				files.at("/1/bookingFileId").asText() + "," + files.at("/0/bookingFileId").asText());
		assertEquals(List.of("doc1.pdf", "doc0.pdf"), names(ok("BookingController", "files", "bookingId", b).get("files")));
		// unlinkFile takes the db file id, not the booking file id.
		ok("BookingController", "unlinkFile", "bookingId", b, "dbFileId", f[1]);
		assertEquals(List.of("doc0.pdf"), names(ok("BookingController", "files", "bookingId", b).get("files")));
	}

	static List<String> names(JsonNode files) {
		List<String> l = new ArrayList<>();
		// The JSON pointer reaches into the nested dbFile object.
		files.forEach(n -> l.add(n.at("/dbFile/originalFilename").asText()));
		return l;
	}

	@Test
	void createFromRecipe() throws Exception {
		int boter = goods("Boter", "weight", null);
		int r = recipe("Koek", line("material", boter, 1), obj("lineType", "text", "description", "Kneden"));
		JsonNode lines = ok("RecipeController", "view", "recipeId", r).at("/recipe/lines");
		// Only recipe line ids are sent, plus an overriding quantity for the material line: 4
		// replaces the recipe's 1.
		Object l1 = obj("recipeLineId", lines.at("/0/recipeLineId").asInt(), "quantity", 4);
		Object l2 = obj("recipeLineId", lines.at("/1/recipeLineId").asInt());

		// The booking gets type po, the recipe name as description and the recipe id; the material
		// line becomes default-good and the text line default-text.
		int b = ok("BookingController", "createFromRecipe", "recipe", obj("recipeId", r, "lines", List.of(l1, l2))).get("bookingId").asInt();
		JsonNode bk = ok("BookingController", "view", "bookingId", b).get("booking");
		assertEquals(List.of("po", "Koek", "" + r), List.of(bk.get("type").asText(), bk.get("description").asText(), bk.get("recipeId").asText()));
		assertEquals(List.of("default-good", "default-text"), col(bk.get("lines"), "lineType"));
		assertEquals(List.of("Boter", "Kneden"), col(bk.get("lines"), "description"));
		assertEquals(4.0, bk.at("/lines/0/quantity").asDouble());

		// The sent lines must match the recipe's lines in number and order, so dropping one or
		// swapping them is refused.
		for (List<Object> changed : List.of(List.of(l1), List.of(l2, l1))) {
			JsonNode err = p.call("BookingController", "createFromRecipe", "recipe", obj("recipeId", r, "lines", changed));
			assertEquals("Recipe changed, reload page", err.path("message").asText(), err.toString());
		}
		// Without a recipe field the action answers with this message.
		assertEquals("recipe-object not set", p.call("BookingController", "createFromRecipe").path("message").asText());
	}

	/** Stock from bookings: the report, its export, the preview for booking lines, the usage per goods and period. */
	@Test
	void stockAndReports() throws Exception {
		// Bookings of four types on four dates, traced in the stock checks below.
		int olie = goods("Olie", "weight", category("Vet"));
		int pot = goods("Pot", "pieces", null);
		int in = booking("purchase", "open", "Olie in", "2026-01-10",
				obj("lineType", "default-good", "goodsId", olie, "quantity", 10, "quantityActual", 6));
		booking("correction", "done", "Olie telling", "2026-02-01", line("default-good", olie, 1));
		booking("sale", "done", "Olie uit", "2026-02-15", line("default-good", olie, 2));
		booking("po", "done", "Potten", "2026-03-01", line("default-good", olie, 3), line("produced-good", pot, 5));

		// Olie stock 2.0 = 6 received on the open purchase + 1 correction - 2 sold - 3 used by the
		// po; ordered 4.0 is the 10 - 6 still awaited; Pot 5.0 comes from the produced-good line.
		List<String> stock = new ArrayList<>();
		for (JsonNode e : ok("InventoryReportController", "index").at("/report/goodsList")) {
			int id = e.at("/goods/goodsId").asInt();
			if (id == olie || id == pot) stock.add(e.at("/goods/name").asText() + " " + e.get("quantity") + " " + e.get("ordered"));
		}
		assertEquals(List.of("Olie 2.0 4.0", "Pot 5.0 0.0"), stock);
		// The inventory export has one row per goods and is matched to Olie by the name in column
		// 3; column 5 holds the awaited quantity.
		Sheet sh = xlsx("InventoryReportController");
		assertEquals("Afwachting levering", sh.getRow(0).getCell(5).getStringCellValue());
		boolean seen = false;
		for (int i = 1; i <= sh.getLastRowNum(); i++) {
			if ("Olie".equals(sh.getRow(i).getCell(3).getStringCellValue())) {
				assertEquals("Gewicht", sh.getRow(i).getCell(0).getStringCellValue());
				assertEquals("Vet", sh.getRow(i).getCell(1).getStringCellValue());
				assertEquals(2.0, sh.getRow(i).getCell(4).getNumericCellValue());
				assertEquals(4.0, sh.getRow(i).getCell(5).getNumericCellValue());
				seen = true;
			}
		}
		assertTrue(seen);

		// preview: stock 2 + ordered 4, minus (outgoing) or plus (incoming) the requested 1
		Object req = List.of(obj("goodsId", olie, "lineType", "default-good", "quantity", 1), obj("lineType", "default-text"));
		// For a sale the preview is 2 + 4 - 1 = 5; for a purchase it is 2 + 4 + 1 = 7; the text
		// line gets null.
		JsonNode pv = ok("GoodsController", "inventoryGoods", "bookingType", "sale", "goods", req).get("goods");
		assertEquals(List.of(2.0, 4.0, 5.0), List.of(pv.at("/0/quantityActual").asDouble(), pv.at("/0/quantityOrdered").asDouble(),
				pv.at("/0/newInventoryQuantity").asDouble()), pv.toString());
		assertTrue(pv.at("/1/newInventoryQuantity").isNull());
		assertEquals(7.0, ok("GoodsController", "inventoryGoods", "bookingType", "purchase", "goods", req).at("/goods/0/newInventoryQuantity").asDouble());
		// excludeBookingId leaves out the open purchase: stock 1 - 2 - 3 = -4, nothing ordered,
		// minus 1 sold gives -5.
		assertEquals(-5.0, ok("GoodsController", "inventoryGoods", "bookingType", "sale", "excludeBookingId", in, "goods", req)
				.at("/goods/0/newInventoryQuantity").asDouble());

		// One row per booking line with a signed quantity: -3 po, -2 sale, 1 correction, and 10
		// for the purchase, its ordered rather than received amount.
		JsonNode use = ok("InventoryReportController", "searchGoods", "goodsId", olie);
		assertEquals("Olie", use.at("/goods/name").asText());
		assertEquals(4, use.get("rowCount").asInt());
		assertEquals(List.of("-3.0", "-2.0", "1.0", "10.0"), col(use.get("bookings"), "quantity"));
		assertEquals("No goodsId set", p.call("InventoryReportController", "searchGoods").path("message").asText());

		// sd and ed bound the order date; February holds the correction and the sale, with the
		// sale listed first.
		Object[] period = {"sd", "2026-02-01", "ed", "2026-02-28", "goodsId", olie};
		JsonNode u = ok("UsageReportController", "index", period).get("response");
		assertEquals(List.of("Olie uit", "Olie telling"), col(u.get("objects"), "bookingDescription"), u.toString());
		assertEquals(List.of("-2.0", "1.0"), col(u.get("objects"), "stockImpact"));
		// The sale flag limits the rows to sale bookings, here only Olie uit.
		assertEquals(1, ok("UsageReportController", "index", "goodsId", olie, "sale", 1).at("/response/rowCount").asInt());
		// The same period exported gives a header plus two rows; column 11 holds the stock impact.
		sh = xlsx("UsageReportController", period);
		assertEquals(3, sh.getPhysicalNumberOfRows());
		assertEquals("Olie uit", sh.getRow(1).getCell(3).getStringCellValue());
		assertEquals(List.of("Verkoop", "Voltooid"), List.of(sh.getRow(1).getCell(1).getStringCellValue(), sh.getRow(1).getCell(4).getStringCellValue()));
		assertEquals(-2.0, sh.getRow(1).getCell(11).getNumericCellValue());
	}
}
