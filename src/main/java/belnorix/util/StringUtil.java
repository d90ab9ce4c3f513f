package belnorix.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Objects;

public class StringUtil {

	/**
	 * True for null, "" and whitespace-only text.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * The items' text joined with the separator; null or an empty collection gives "".
	 */
	public static String join(String separator, Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		if (items == null) {
			return "";
		}
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				sb.append(separator);
			}
			sb.append(item);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * True when the array holds the value (null matches a null entry). A null array gives false.
	 */
	public static boolean inArray(String value, String[] array) {
		if (array == null) {
			return false;
		}
		for (String s : array) {
			if (Objects.equals(value, s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the rest of the stream as UTF-8 text. The stream is not closed.
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Escapes &amp;, &lt;, &gt;, " and ' for HTML text and attributes. Null stays null.
	 */
	public static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Collapses repeated slashes after the scheme: "http://host//a///b" gives "http://host/a/b".
	 * The "//" after "scheme:" is kept. Null gives null.
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		int p = url.indexOf("://");
		String prefix = p == -1 ? "" : url.substring(0, p + 3);
		String rest = p == -1 ? url : url.substring(p + 3);
		return prefix + rest.replaceAll("/{2,}", "/");
	}
}
