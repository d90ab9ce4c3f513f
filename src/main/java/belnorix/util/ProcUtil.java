package belnorix.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

public class ProcUtil {

	/**
	 * Opens a local file (or an http(s) URL) with the desktop's default application. Uses
	 * java.awt.Desktop when supported, else the OS opener ("rundll32" on Windows, "open" on macOS,
	 * "xdg-open" otherwise). Failures are logged, never thrown.
	 */
	public static void openUrlInBrowser(String pathOrUrl) {
		boolean isUrl = pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://");
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop d = Desktop.getDesktop();
				if (isUrl && d.isSupported(Desktop.Action.BROWSE)) {
					d.browse(new URI(pathOrUrl));
					return;
				}
				if (!isUrl && d.isSupported(Desktop.Action.OPEN)) {
					d.open(new File(pathOrUrl));
					return;
				}
			}
			String os = System.getProperty("os.name", "").toLowerCase();
			if (os.contains("win")) {
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", pathOrUrl).start();
			} else if (os.contains("mac")) {
				new ProcessBuilder("open", pathOrUrl).start();
			} else {
				new ProcessBuilder("xdg-open", pathOrUrl).start();
			}
		} catch (Exception e) {
			AppLogger.log("Unable to open " + pathOrUrl + ": " + e.getMessage());
		}
	}
}
