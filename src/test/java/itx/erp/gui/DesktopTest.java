/*
 * Runs the desktop programs end to end. launch starts a program through WindowRun in a fresh JVM
 * with its own home and settings, and the tests read the child's output and exit code and probe
 * its port. The print test instead starts ProdMan in this JVM through TestProgram, waits for
 * desktop mode and the browserStage bean, then calls PrintController and watches for a newer PDF
 * through lastPdf and awaitPdf. A helper thread finds the Swing print dialog by walking its
 * components with buttons and presses Print.
 */
package itx.erp.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpObjectContainer;
import itx.erp.StartProdMan;
import itx.erp.TestProgram;

import java.awt.Window;
import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The desktop window and printing, on Xvfb with CUPS and its PDF printer as the default printer.
 */
public class DesktopTest {

	/** Starts a program with WindowRun in a new JVM on a new home. */
	static Process launch(String mainClass, String dataDirName, int port, boolean close, String... env) throws Exception {
		// Each launch gets its own temporary home, which the child sees through -Duser.home, so
		// data directories and settings never mix between launches.
		File home = Files.createTempDirectory("erp-home").toFile();
		File dataDir = new File(home, "Documents/" + dataDirName);
		dataDir.mkdirs();
		// Fixing serverPort lets the test match the shown URL and later probe that same port.
		Files.writeString(new File(dataDir, "settings.ini").toPath(), "[main]\nserverPort=" + port + "\n[cts]\ntrackerUrl=http://127.0.0.1:1/\n");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-DcloseWindow=" + close, "-cp", System.getProperty("java.class.path"), WindowRun.class.getName(), mainClass);
		// env holds name, value pairs; an odd count makes env[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < env.length; i += 2) {
			pb.environment().put(env[i], env[i + 1]);
		}
		// Merging stderr into stdout gives one stream holding both the shown line and any stack
		// trace.
		return pb.redirectErrorStream(true).start();
	}

	@Test
	void eachProgramShowsItsIndexPageAndEndsWhenTheWindowCloses() throws Exception {
		// Each entry is a main class and the data directory name that program reads its settings
		// from.
		for (String[] program : List.of(new String[] { "itx.contracts.StartContracts", "Contractbeheer" },
				new String[] { "itx.erp.StartProdMan", "ProdMan" }, new String[] { "itx.erp.StartCts", "CTS" })) {
			int port = TestProgram.freePort();
			Process p = launch(program[0], program[1], port, true);
			// The child ends only if closing the window ends the program; waitFor returns false
			// after 90 seconds and the assertion fails.
			assertTrue(p.waitFor(90, TimeUnit.SECONDS), program[0]);
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(0, p.exitValue(), out);
			assertTrue(out.contains("shown http://127.0.0.1:" + port + "/"), out);
			// Once the child has exited, nothing may still accept connections on its port.
			assertFalse(portOpen(port), program[0]);
		}
	}

	/**
	 * Any connection failure counts as closed.
	 */
	static boolean portOpen(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** When the CUPS PDF printer last wrote a file for this (root) user. */
	static long lastPdf() {
		// Stays 0 when the directory is missing or holds no PDF, because listFiles then gives null
		// or an empty array.
		long last = 0;
		File[] f = new File(System.getenv("HOME"), "PDF").listFiles((d, n) -> n.endsWith(".pdf"));
		for (int i = 0; f != null && i < f.length; i++) {
			last = Math.max(last, f[i].lastModified());
		}
		return last;
	}

	static void awaitPdf(long before) throws Exception {
		// Polls every 100 ms for up to 300 tries, about 30 seconds, until some PDF is newer than
		// before.
		for (int i = 0; i < 300 && lastPdf() <= before; i++) {
			Thread.sleep(100);
		}
		assertTrue(lastPdf() > before, "no PDF printed");
	}

	@Test
	void printersPrintAndPrintDialogRememberingThePrinter() throws Exception {
		TestProgram p = new TestProgram("ProdMan", StartProdMan::main);
		// This wait does not fail on timeout; the browserStage wait below does.
		for (int i = 0; i < 300 && !ErpObjectContainer.getInstance().getAppConfig().isDesktopMode(); i++) {
			Thread.sleep(100);
		}
		Object stage = null;
		// getBean throws until the window has registered the bean, so each failure just waits 100
		// ms, for up to 600 tries.
		for (int i = 0; i < 600 && stage == null; i++) {
			try {
				stage = ErpObjectContainer.getInstance().getBean("browserStage");
			} catch (Exception ex) {
				Thread.sleep(100);
			}
		}
		assertNotNull(stage, "the window did not open");
		// print takes the number the controller gives the printer, not its name, so the PDF
		// printer's number is looked up first.
		JsonNode printers = p.call("PrintController", "listPrinters").get("printers");
		int no = -1;
		for (JsonNode printer : printers) {
			if ("PDF".equals(printer.get("name").asText())) {
				no = printer.get("no").asInt();
			}
		}
		assertTrue(no >= 0, printers.toString());

		long before = lastPdf();
		assertTrue(p.call("PrintController", "print", "printerNo", no).get("success").asBoolean());
		awaitPdf(before);

		// Presses Print in the print dialog once it shows.
		Thread user = new Thread(() -> {
			// Looks for a showing JDialog for about 30 seconds and clicks its Print button through
			// invokeLater, so the click runs on the Swing event thread.
			for (int i = 0; i < 300; i++) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						for (AbstractButton b : buttons(w)) {
							if ("Print".equals(b.getText())) {
								SwingUtilities.invokeLater(b::doClick);
								return;
							}
						}
					}
				}
				try { Thread.sleep(100); } catch (InterruptedException ex) { return; }
			}
		});
		user.start();
		// before is read again so that only the dialog's print counts.
		before = lastPdf();
		assertTrue(p.call("PrintController", "printDialog").get("success").asBoolean());
		awaitPdf(before);
		assertEquals("PDF", ErpObjectContainer.getInstance().getAppConfig().getLastSelectedPrinter());

		// With the property at 0 the controller refuses listPrinters; it is then set to 1 for
		// later tests in this JVM.
		System.setProperty("jtoolbox.desktopMode", "0");
		assertEquals("Not in desktop mode", p.call("PrintController", "listPrinters").get("message").asText());
		System.setProperty("jtoolbox.desktopMode", "1");
	}

	/**
	 * Depth-first walk that also collects buttons nested inside panels.
	 */
	static List<AbstractButton> buttons(java.awt.Container c) {
		List<AbstractButton> l = new java.util.ArrayList<>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof AbstractButton) {
				l.add((AbstractButton) child);
			}
			if (child instanceof java.awt.Container) {
				l.addAll(buttons((java.awt.Container) child));
			}
		}
		return l;
	}

	@Test
	void withoutPrinterPrintingIsRefused() throws Exception {
		int port = TestProgram.freePort();
		// CUPS_SERVER points the child away from any printer server, which the assertion expects
		// to yield No printer found; close is false, so the child keeps running until destroyed.
		Process p = launch("itx.erp.StartProdMan", "ProdMan", port, false, "CUPS_SERVER", "127.0.0.1:1");
		try {
			HttpRequest print = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/service/PrintController"))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"a\":\"print\"}")).build();
			String answer = null;
			// Connect errors while the child starts are swallowed, with retries for about 60
			// seconds.
			for (int i = 0; i < 600 && answer == null; i++) {
				try {
					answer = HttpClient.newHttpClient().send(print, HttpResponse.BodyHandlers.ofString()).body();
				} catch (Exception ex) {
					Thread.sleep(100);
				}
			}
			assertTrue(answer.contains("No printer found"), answer);
		} finally {
			// destroy runs in finally, so the child ends even when the assertion fails.
			p.destroy();
		}
	}
}
