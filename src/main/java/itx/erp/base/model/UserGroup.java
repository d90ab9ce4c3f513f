package itx.erp.base.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * User group row of base__user_group.
 */
public class UserGroup implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getUserGroupId() {
		return bsm.getPropertyInt("user_group_id");
	}

	public void setUserGroupId(Integer id) {
		bsm.setProperty("user_group_id", id);
	}

	public String getGroupName() {
		return bsm.getProperty("group_name");
	}

	public void setGroupName(String n) {
		bsm.setProperty("group_name", n);
	}

	/**
	 * Whether new users get this group preselected. Stored as "1" or "0"; missing reads as false.
	 */
	public boolean getDefaultSelected() {
		return bsm.getPropertyBool("default_selected");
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
