package belnorix.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * Map of property name to value, every value held as text. Booleans are kept as "1" and "0",
 * dates as {@link DateUtil#datetime2string(Date)} text.
 */
public class BaseStringMap {

	protected Map<String, String> map = new LinkedHashMap<>();

	public String getProperty(String key) {
		return map.get(key);
	}

	public Integer getPropertyInt(String key) {
		return NumberUtil.tryParseInt(map.get(key));
	}

	public Double getPropertyDouble(String key) {
		return NumberUtil.tryParseDouble(map.get(key));
	}

	public boolean getPropertyBool(String key) {
		String v = map.get(key);
		return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()));
	}

	/** Reads the date part of a date or date-time text. */
	public Date getPropertyDate(String key) {
		String v = map.get(key);
		if (v == null || v.isEmpty()) {
			return null;
		}
		return DateUtil.string2date(v);
	}

	/** Reads a date-time text; a text with only a date reads as that date. */
	public Date getPropertyDateTime(String key) {
		return toDateTime(map.get(key));
	}

	/** Reads a date-time text; a text with only a date reads as that date. Null or "" give null. */
	public static Date toDateTime(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		Date d = DateUtil.string2datetime(text);
		return d != null ? d : DateUtil.string2date(text);
	}

	public void setProperty(String key, Object value) {
		map.put(key, toText(value));
	}

	public boolean hasProperty(String key) {
		return map.containsKey(key);
	}

	public void unsetProperty(String key) {
		map.remove(key);
	}

	@JsonValue
	public Map<String, String> getMap() {
		return map;
	}

	/** The text form a value is stored in. */
	public static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return DateUtil.datetime2string((Date) value);
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		if (value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
