/*
 * Hosts the CTS servlet, saves a customer action and finds it through a search on its subject
 * among open actions, then checks that the servlet's polling thread ends within 5 seconds of
 * stopping Jetty.
 */
package itx.erp.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.TestProgram;

import org.junit.jupiter.api.Test;

public class HostedCtsTest {

	@Test
	void customerActionJobAndStopEndsTracker() throws Exception {
		HostedServer h = new HostedServer(CtsServlet.class, "/cts", "CTS", "127.0.0.1");
		String subject = "Hosted " + System.nanoTime();
		JsonNode r = h.call("CustomerActionController", "save", "customerAction", TestProgram.obj("subject", subject, "status", "open"));
		assertTrue(r.get("success").asBoolean(), r.toString());
		assertTrue(h.call("CustomerActionController", "search", "q", subject, "statusOpen", true).toString().contains(subject));

		// The poller is read from the servlet instance that the holder created.
		Thread poller = ((CtsServlet) h.holder.getServlet()).startCts.threadPollWebservice;
		assertTrue(poller.isAlive());
		h.server.stop();
		poller.join(5000);
		assertFalse(poller.isAlive());
	}
}
