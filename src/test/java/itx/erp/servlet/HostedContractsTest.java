/*
 * Hosts the contracts servlet through HostedServer, saves a contract type and finds it in the type
 * list. It then reads the task executer's private executor thread by reflection and checks that
 * stopping Jetty ends it within 5 seconds.
 */
package itx.erp.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.contracts.ContractsObjectContainer;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

public class HostedContractsTest {

	@Test
	void contractTypeJobAndStopEndsTaskThread() throws Exception {
		HostedServer h = new HostedServer(ContractsServlet.class, "/contracts", "Contractbeheer", "127.0.0.1");
		// nanoTime keeps the name unique in the shared database across runs.
		String name = "Hosted " + System.nanoTime();
		JsonNode r = h.call("ContractTypeController", "save", "name", name);
		assertTrue(r.get("success").asBoolean(), r.toString());
		assertTrue(h.call("ContractTypeController", "listTypes").toString().contains(name));

		Field f = ContractsObjectContainer.getInstance().getContractTaskExecuter().getClass().getDeclaredField("executor");
		f.setAccessible(true);
		Thread executor = (Thread) f.get(ContractsObjectContainer.getInstance().getContractTaskExecuter());
		assertTrue(executor.isAlive());
		h.server.stop();
		executor.join(5000);
		assertFalse(executor.isAlive());
	}
}
