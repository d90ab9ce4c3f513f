/*
 * Starts the prodman servlet against a database host where no database answers, and checks that
 * the start fails with the connection failure on stderr.
 */
package itx.erp.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class HostedDbDownTest {

	@Test
	void unreachableDatabaseFailsTheStartWithTheReason() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// stderr is captured for the start and restored in finally; either the constructor throws
		// and its trace lands in the capture, or the holder ends up unavailable.
		System.setErr(new PrintStream(log, true));
		HostedServer h;
		try {
			h = new HostedServer(ProdmanServlet.class, "/prodman", "ProdMan", "127.0.0.1:1");
		} catch (Exception ex) {
			ex.printStackTrace();
			h = null;
		} finally {
			System.setErr(err);
		}
		assertTrue(h == null || !h.holder.isAvailable());
		assertTrue(log.toString().contains("Communications link failure"), log.toString());
		if (h != null) {
			assertFalse(h.holder.isAvailable());
			h.server.stop();
		}
	}
}
