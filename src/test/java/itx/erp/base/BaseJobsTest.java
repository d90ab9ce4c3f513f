package itx.erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.StartProdMan;
import itx.erp.TestProgram;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The base jobs on a started program in desktop mode, where requests run as the local admin.
 */
public class BaseJobsTest {

	static TestProgram p;

	@BeforeAll
	static void start() throws Exception {
		p = new TestProgram("ProdMan", StartProdMan::main);
	}

	@Test
	void indexPageHasModuleScripts() throws Exception {
		String html = p.get("/").body();
		assertTrue(html.contains("/static/app/widget/prodman/init.js"), html);
	}

	@Test
	void appSettingsSaveAndView() throws Exception {
		assertTrue(p.call("AppSettingsController", "save", "companyName", "Bakkerij", "adminUrl", "http://erp.example").get("success").asBoolean());
		JsonNode r = p.call("AppSettingsController", "index");
		assertEquals("Bakkerij", r.at("/settings/companyName").asText(), r.toString());
	}
}
