package belnorix.util;

import java.awt.Desktop;
import java.io.File;

public class ProcUtil {

	/**
	 * Opens a local file with the desktop's default application, through java.awt.Desktop when
	 * it can, else xdg-open. Failures are logged, never thrown.
	 */
	public static void openUrlInBrowser(String path) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(new File(path));
			} else {
				new ProcessBuilder("xdg-open", path).start();
			}
		} catch (Exception e) {
			AppLogger.log("Unable to open " + path + ": " + e.getMessage());
		}
	}
}
