package belnorix.util;

import java.security.SecureRandom;

public class CryptUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 32 random lowercase hex characters from a SecureRandom, safe in cookies and URLs.
	 */
	public static String randomHash() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
