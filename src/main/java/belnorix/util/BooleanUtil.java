package belnorix.util;

public class BooleanUtil {

	/**
	 * True for "1", "true", "yes" and "on" (case-insensitive, trimmed). Null and anything else give
	 * false.
	 */
	public static boolean isTrue(String s) {
		if (s == null) {
			return false;
		}
		String v = s.trim().toLowerCase();
		return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
	}
}
