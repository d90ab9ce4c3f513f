package belnorix.util;

import java.security.SecureRandom;

public class PasswordUtil {

	/** Letters and digits without the look-alikes 0/O, 1/l/I. */
	private static final String CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A random 12-character password from a SecureRandom.
	 */
	public static String generatePassword() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
