/*
 * Row linking a contract to another, referenced contract, with a sort order, kept in a string map
 * keyed by column name. The map is created at construction, so accessors work on a new instance
 * before any map is set.
 */
package itx.erp.contracts.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ContractRelated implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	
	public Integer getContractRelatedId() {
		return bsm.getPropertyInt("contract_related_id");
	}
	
	public void setContractRelatedId(Integer contractRelatedId) {
		bsm.setProperty("contract_related_id", contractRelatedId);
	}
	
	public Integer getContractId() {
		return bsm.getPropertyInt("contract_id");
	}
	
	public void setContractId(Integer contractId) {
		bsm.setProperty("contract_id", contractId);
	}
	
	public Integer getRefContractId() {
		return bsm.getPropertyInt("ref_contract_id");
	}
	
	public void setRefContractId(Integer refContractId) {
		bsm.setProperty("ref_contract_id", refContractId);
	}
	
	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}
	
	public void setSort(Integer sort) {
		bsm.setProperty("sort", sort);
	}
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return this.bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
