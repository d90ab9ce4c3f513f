package belnorix.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import belnorix.util.BooleanUtil;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * A parsed JSON object. Scalars are read as text ({@link #getValue(String)}) and converted from
 * there; a JSON null reads as a missing value.
 */
public class KeyValueList {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	protected ObjectNode node;

	protected KeyValueList(ObjectNode node) {
		this.node = node;
	}

	/**
	 * Parses a JSON object. An empty body gives an empty list; JSON that is not an object throws
	 * IOException. The stream is read to its end but not closed.
	 */
	public static KeyValueList fromJson(InputStream is) throws IOException {
		return of(MAPPER.readTree(is));
	}

	/** Like {@link #fromJson(InputStream)}, from text. */
	public static KeyValueList fromJson(String json) throws IOException {
		return of(json == null ? null : MAPPER.readTree(json));
	}

	private static KeyValueList of(JsonNode n) throws IOException {
		if (n == null || n.isMissingNode()) {
			return new KeyValueList(JsonNodeFactory.instance.objectNode());
		}
		if (!n.isObject()) {
			throw new IOException("JSON object expected");
		}
		return new KeyValueList((ObjectNode) n);
	}

	/**
	 * A scalar as text (numbers and booleans too: 12 gives "12", true gives "true"). Missing, null,
	 * object and array values give null.
	 */
	public String getValue(String key) {
		JsonNode n = node.get(key);
		if (n == null || n.isNull() || n.isContainerNode()) {
			return null;
		}
		return n.asText();
	}

	/** {@link #getValue(String)} trimmed; null stays null. */
	public String getValueTrim(String key) {
		String v = getValue(key);
		return v == null ? null : v.trim();
	}

	/** Null when missing or not a whole number. */
	public Integer getValueInt(String key) {
		return NumberUtil.tryParseInt(getValue(key));
	}

	/** Null when missing or not a number. */
	public Double getValueDouble(String key) {
		return NumberUtil.tryParseDouble(getValue(key));
	}

	/** True for true, "true" and "1" (see {@link BooleanUtil#isTrue(String)}); missing gives false. */
	public boolean getValueBool(String key) {
		return BooleanUtil.isTrue(getValue(key));
	}

	/** Parsed with {@link DateUtil#string2date(String)}; null when missing or empty. */
	public Date getValueDate(String key) {
		String v = getValueTrim(key);
		if (v == null || v.isEmpty()) {
			return null;
		}
		return DateUtil.string2date(v);
	}

	/**
	 * Parsed with {@link DateUtil#string2datetime(String)}; a text with only a date reads as that
	 * date. Null when missing or empty.
	 */
	public Date getValueDateTime(String key) {
		return BaseStringMap.toDateTime(getValueTrim(key));
	}

	/** A nested object; null when missing or not an object. */
	public KeyValueList getObject(String key) {
		JsonNode n = node.get(key);
		return n != null && n.isObject() ? new KeyValueList((ObjectNode) n) : null;
	}

	/** The objects of an array, in order; other elements are skipped. Missing gives an empty list. */
	public List<KeyValueList> getList(String key) {
		List<KeyValueList> result = new ArrayList<>();
		JsonNode n = node.get(key);
		if (n != null && n.isArray()) {
			for (JsonNode e : n) {
				if (e.isObject()) {
					result.add(new KeyValueList((ObjectNode) e));
				}
			}
		}
		return result;
	}

	/**
	 * The scalars of an array as text, in order; nulls and nested values are skipped. A single
	 * scalar gives a one-element list. Missing gives an empty list.
	 */
	public List<String> getArrayList(String key) {
		List<String> result = new ArrayList<>();
		JsonNode n = node.get(key);
		if (n == null) {
			return result;
		}
		if (n.isArray()) {
			for (JsonNode e : n) {
				if (e.isValueNode() && !e.isNull()) {
					result.add(e.asText());
				}
			}
		} else if (n.isValueNode() && !n.isNull()) {
			result.add(n.asText());
		}
		return result;
	}

	/**
	 * The top-level scalar keys with their text (JSON null gives a null value), in document order.
	 * Object and array values are left out.
	 */
	public Map<String, String> getKeyValueMap() {
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, JsonNode> e : node.properties()) {
			JsonNode v = e.getValue();
			if (v.isValueNode()) {
				result.put(e.getKey(), v.isNull() ? null : v.asText());
			}
		}
		return result;
	}
}
