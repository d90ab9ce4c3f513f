package itx.erp.base.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Activity log entry of base__activity with its field values. The values are a plain list outside
 * the map, so setBaseStringMap leaves them untouched.
 */
public class Activity implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();
	protected List<ActivityValue> values = new ArrayList<>();

	public Activity() {
	}

	public Integer getActivityId() {
		return bsm.getPropertyInt("activity_id");
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer id) {
		bsm.setProperty("customer_id", id);
	}

	public String getRefObject() {
		return bsm.getProperty("ref_object");
	}

	public void setRefObject(String o) {
		bsm.setProperty("ref_object", o);
	}

	public Integer getRefId() {
		return bsm.getPropertyInt("ref_id");
	}

	public void setRefId(Integer id) {
		bsm.setProperty("ref_id", id);
	}

	public String getSubRefObject() {
		return bsm.getProperty("sub_ref_object");
	}

	public void setSubRefObject(String o) {
		bsm.setProperty("sub_ref_object", o);
	}

	public Integer getSubRefId() {
		return bsm.getPropertyInt("sub_ref_id");
	}

	public void setSubRefId(Integer id) {
		bsm.setProperty("sub_ref_id", id);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}

	public String getUsername() {
		return bsm.getProperty("username");
	}

	public void setUsername(String n) {
		bsm.setProperty("username", n);
	}

	public String getCode() {
		return bsm.getProperty("code");
	}

	public void setCode(String c) {
		bsm.setProperty("code", c);
	}

	public String getShortDescription() {
		return bsm.getProperty("short_description");
	}

	public void setShortDescription(String d) {
		bsm.setProperty("short_description", d);
	}

	public String getLongDescription() {
		return bsm.getProperty("long_description");
	}

	public void setLongDescription(String d) {
		bsm.setProperty("long_description", d);
	}

	/**
	 * The list itself; never null.
	 */
	public List<ActivityValue> getValues() {
		return values;
	}

	/**
	 * Adds a value with both sides as text (see {@link #toText(Object)}). Unchanged values are
	 * kept here too; saveActivity stores only the changed ones.
	 */
	public void addValue(String field, Object oldValue, Object newValue) {
		ActivityValue av = new ActivityValue();
		av.setRefField(field);
		av.setOldValue(toText(oldValue));
		av.setNewValue(toText(newValue));
		values.add(av);
	}

	/**
	 * The number of values whose old and new text differ.
	 */
	public int changeCount() {
		int n = 0;
		for (ActivityValue av : values) {
			if (av.isChanged()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Adds each field with no old value and its value on o as the new one.
	 */
	public void logNew(Object o, String[] fields) {
		for (String f : fields) {
			addValue(f, null, readProperty(o, f));
		}
	}

	/**
	 * Adds each field with its value on oldObject and on newObject.
	 */
	public void logChange(Object oldObject, Object newObject, String[] fields) {
		for (String f : fields) {
			addValue(f, readProperty(oldObject, f), readProperty(newObject, f));
		}
	}

	/**
	 * Adds each field with its value on o as the old one and no new value.
	 */
	public void logDelete(Object o, String[] fields) {
		for (String f : fields) {
			addValue(f, readProperty(o, f), null);
		}
	}

	/**
	 * Reads a bean property through its public getter ("getName" or "isName"). A dotted path
	 * reads on into the result; when the result is a collection, the rest of the path is read on
	 * each element and the non-empty texts are joined: "emails.emailAddress" gives
	 * "a@x.example, b@x.example". A null object, a null step or a missing getter gives null.
	 */
	protected static Object readProperty(Object o, String path) {
		if (o == null || path == null) {
			return null;
		}
		int dot = path.indexOf('.');
		String name = dot == -1 ? path : path.substring(0, dot);
		Object value = callGetter(o, name);
		if (dot == -1 || value == null) {
			return value;
		}
		String rest = path.substring(dot + 1);
		if (value instanceof Collection) {
			List<String> texts = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				String t = toText(readProperty(item, rest));
				if (t != null && t.length() > 0) {
					texts.add(t);
				}
			}
			return String.join(", ", texts);
		}
		return readProperty(value, rest);
	}

	protected static Object callGetter(Object o, String name) {
		if (name.isEmpty()) {
			return null;
		}
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method m = o.getClass().getMethod(prefix + cap);
				return m.invoke(o);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * The text a value is logged as: BaseStringMap.toText (dates as "yyyy-MM-dd HH:mm:ss",
	 * booleans as "1"/"0"), and a collection as its elements' texts joined with ", ".
	 */
	protected static String toText(Object value) {
		if (value instanceof Collection) {
			List<String> texts = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				String t = toText(item);
				texts.add(t != null ? t : "");
			}
			return String.join(", ", texts);
		}
		return BaseStringMap.toText(value);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
