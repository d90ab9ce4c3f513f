/*
 * Hosts the prodman servlet under /prodman on the test database, saves a category through the
 * controller and lists it. It then reads the row back with SQL through the container's connection
 * to confirm the write.
 */
package itx.erp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.TestProgram;

import org.junit.jupiter.api.Test;

public class HostedProdmanTest {

	@Test
	void categoryJobUnderContextPathOnMariaDb() throws Exception {
		HostedServer h = new HostedServer(ProdmanServlet.class, "/prodman", "ProdMan", "127.0.0.1");
		// nanoTime keeps the name unique in the shared database across runs.
		String name = "Hosted " + System.nanoTime();
		JsonNode r = h.call("CategoryController", "save", "category", TestProgram.obj("name", name));
		assertTrue(r.get("success").asBoolean(), r.toString());
		assertTrue(h.call("CategoryController", "index").get("categories").toString().contains(name));
		assertEquals(name, ErpObjectContainer.getInstance().getSqlConnection().queryValue(
				"select name from pm__category where category_id = ?", String.class, r.get("categoryId").asInt()));
		h.server.stop();
	}
}
