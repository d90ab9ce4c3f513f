package belnorix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for option maps (String key to Object value).
 */
public class MapUtil {

	/**
	 * True when the map holds the key with a non-null value.
	 */
	public static boolean hasProperty(Map<String, ?> map, String key) {
		return map != null && map.get(key) != null;
	}

	/**
	 * A Boolean value as is; other values through {@link BooleanUtil#isTrue(String)} on their text.
	 * Missing or null gives false.
	 */
	public static boolean boolValue(Map<String, ?> map, String key) {
		Object v = map == null ? null : map.get(key);
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return BooleanUtil.isTrue(v.toString());
	}

	/**
	 * The value as Integer; null when missing or not a whole number.
	 */
	public static Integer intValue(Map<String, ?> map, String key) {
		return intValue(map, key, null);
	}

	/**
	 * The value as Integer; the default when missing or not a whole number.
	 */
	public static Integer intValue(Map<String, ?> map, String key, Integer defaultValue) {
		Object v = map == null ? null : map.get(key);
		return NumberUtil.tryParseInt(v, defaultValue);
	}

	/**
	 * A new mutable map holding the single key and value.
	 */
	public static Map<String, Object> createStringObjectMap(String key, Object value) {
		Map<String, Object> map = new HashMap<>();
		map.put(key, value);
		return map;
	}
}
