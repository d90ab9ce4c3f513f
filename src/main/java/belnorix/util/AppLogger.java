package belnorix.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Minimal application log: one timestamped line per message on standard output.
 */
public class AppLogger {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static void log(String message) {
		System.out.println("[" + LocalDateTime.now().format(FORMAT) + "] " + message);
	}
}
