package itx.erp.base.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * One field of an activity: the bean property name with its old and new value as text.
 * Row of base__activity_value.
 */
public class ActivityValue implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public void setActivityId(Integer id) {
		bsm.setProperty("activity_id", id);
	}

	public String getRefField() {
		return bsm.getProperty("ref_field");
	}

	public void setRefField(String f) {
		bsm.setProperty("ref_field", f);
	}

	public String getOldValue() {
		return bsm.getProperty("old_value");
	}

	public void setOldValue(String v) {
		bsm.setProperty("old_value", v);
	}

	public String getNewValue() {
		return bsm.getProperty("new_value");
	}

	public void setNewValue(String v) {
		bsm.setProperty("new_value", v);
	}

	/**
	 * True when the old and new text differ. Null and "" count as the same value.
	 */
	public boolean isChanged() {
		String o = getOldValue() != null ? getOldValue() : "";
		String n = getNewValue() != null ? getNewValue() : "";
		return !o.equals(n);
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
