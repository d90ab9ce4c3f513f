/*
 * Holds one contract type, with a name, note and sort order kept in a BaseStringMap.
 */
package itx.erp.contracts.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ContractType implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public ContractType() {
		// Makes a new instance read as active before any map is loaded; setBaseStringMap later
		// replaces this value.
		setActive(true);
	}
	
	public Integer getContractTypeId() {
		return bsm.getPropertyInt("contract_type_id");
	}

	public void setContractTypeId(Integer i) {
		bsm.setProperty("contract_type_id", i);
	}

	public String getName() {
		return bsm.getProperty("name");
	}

	public void setName(String name) {
		bsm.setProperty("name", name);
	}

	public String getNote() {
		return bsm.getProperty("note");
	}

	public void setNote(String note) {
		bsm.setProperty("note", note);
	}

	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}

	public void setSort(Integer i) {
		bsm.setProperty("sort", i);
	}

	public boolean isActive() {
		return bsm.getPropertyBool("active");
	}

	public void setActive(Boolean b) {
		// Stores "1" or "0", so a null argument is stored as "0", the inactive value.
		bsm.setProperty("active", (b != null && b) ? "1" : "0");
	}
	
	public Date getEdited() {
		// Edited and created are read with getPropertyDateTime, while ContractTask reads its
		// edited and created with getPropertyDate.
		return bsm.getPropertyDateTime("edited");
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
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
