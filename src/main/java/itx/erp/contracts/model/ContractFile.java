/*
 * Row linking a contract to a stored file, with a main-file flag and a sort order, kept in a
 * string map keyed by column name. The map has no initial value, so setBaseStringMap must be
 * called before any accessor. The accessors are protected, so only the package and subclasses can
 * reach them.
 */
package itx.erp.contracts.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ContractFile implements BaseStringMapObject {

	/**
	 * Null until setBaseStringMap is called; every accessor dereferences it.
	 */
	protected BaseStringMap bsm;
	
	protected Integer getContractFileId() {
		return bsm.getPropertyInt("contract_file_id");
	}
	
	protected void setContractFileId(Integer contractFileId) {
		bsm.setProperty("contract_file_id", contractFileId);
	}
	
	protected Integer getContractId() {
		return bsm.getPropertyInt("contract_id");
	}
	
	protected void setContractId(Integer contractId) {
		bsm.setProperty("contract_id", contractId);
	}
	
	protected Integer getDbFileId() {
		return bsm.getPropertyInt("db_file_id");
	}
	
	protected void setDbFileId(Integer dbFileId) {
		bsm.setProperty("db_file_id", dbFileId);
	}

	protected Boolean isMainFile() {
		return bsm.getPropertyBool("main_file");
	}

	protected void setMainFile(Boolean mainFile) {
		// Stored as "1" or "0"; null and false both store "0".
		bsm.setProperty("main_file", (mainFile != null && mainFile == true ? "1" : "0"));
	}

	protected Integer getSort() {
		return bsm.getPropertyInt("sort");
	}

	protected void setSort(Integer sort) {
		bsm.setProperty("sort", sort);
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
