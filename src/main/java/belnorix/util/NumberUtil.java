package belnorix.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Lenient number parsing: the tryParse methods return null instead of throwing. Input is trimmed
 * and read as decimal, so "08" gives 8.
 */
public class NumberUtil {

	public static Integer tryParseInt(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * An Integer is returned as is, any other value is parsed from its text. Null or a value that
	 * does not parse gives the default.
	 */
	public static Integer tryParseInt(Object o, Integer defaultValue) {
		if (o instanceof Integer) {
			return (Integer) o;
		}
		Integer i = o == null ? null : tryParseInt(o.toString());
		return i != null ? i : defaultValue;
	}

	public static Long tryParseLong(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Plain decimal text with a dot ("1.5"). NaN and infinity give null.
	 */
	public static Double tryParseDouble(String s) {
		if (s == null) {
			return null;
		}
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Reads an amount such as "€ 1.234,56", "1,234.56", "12,5" or "12.50". Currency signs and
	 * spaces are dropped. When both "," and "." occur, the last one is the decimal separator; a
	 * separator that occurs more than once is a thousands separator. Null when no number remains.
	 */
	public static Double tryCurrencyToDouble(String s) {
		if (s == null) {
			return null;
		}
		String v = s.replaceAll("[^0-9,.\\-]", "");
		int comma = v.lastIndexOf(',');
		int dot = v.lastIndexOf('.');
		if (comma != -1 && dot != -1) {
			if (comma > dot) {
				v = v.replace(".", "").replace(',', '.');
			} else {
				v = v.replace(",", "");
			}
		} else if (comma != -1) {
			v = v.indexOf(',') != comma ? v.replace(",", "") : v.replace(',', '.');
		} else if (dot != -1 && v.indexOf('.') != dot) {
			v = v.replace(".", "");
		}
		return tryParseDouble(v);
	}

	/**
	 * True for an optional minus sign, digits and an optional decimal part with a dot.
	 */
	public static boolean isNumeric(String s) {
		return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * Rounds to 2 decimals, halves away from zero. Null gives null.
	 */
	public static Double roundPrice(Double d) {
		if (d == null) {
			return null;
		}
		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Comma-separated list to integers in the given order: "3, 1,2" gives [3, 1, 2]. Entries that
	 * are not whole numbers are skipped; null gives an empty list.
	 */
	public static List<Integer> csl2int(String s) {
		List<Integer> result = new ArrayList<>();
		if (s == null) {
			return result;
		}
		for (String part : s.split(",")) {
			Integer i = tryParseInt(part);
			if (i != null) {
				result.add(i);
			}
		}
		return result;
	}
}
