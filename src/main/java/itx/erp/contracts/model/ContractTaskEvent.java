/*
 * Holds one event of a contract task, with every field in a BaseStringMap. Each event links back
 * to its task and contract by id, and edited and created can only be read here.
 */
package itx.erp.contracts.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ContractTaskEvent implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	
	public Integer getContractTaskEventId() {
		return bsm.getPropertyInt("contract_task_event_id");
	}
	
	public void setContractTaskEventId(Integer p) {
		bsm.setProperty("contract_task_event_id", p);
	}
	
	public Integer getContractTaskId() {
		return bsm.getPropertyInt("contract_task_id");
	}
	
	public void setContractTaskId(Integer p) {
		bsm.setProperty("contract_task_id", p);
	}
	
	public Integer getContractId() {
		return bsm.getPropertyInt("contract_id");
	}
	
	public void setContractId(Integer p) {
		bsm.setProperty("contract_id", p);
	}
	
	public String getNote() {
		return bsm.getProperty("note");
	}
	
	public void setNote(String p) {
		bsm.setProperty("note", p);
	}
	
	public Date getTaskDate() {
		return bsm.getPropertyDate("task_date");
	}
	
	public void setTaskDate(Date p) {
		bsm.setProperty("task_date", p);
	}
	
	public String getStatus() {
		// An unset status reads as "open". The default is not stored, so the map can still hold no
		// status key.
		String s = bsm.getProperty("status");
		if(s == null) {
			s = "open";
		}
		return s;
	}
	
	public void setStatus(String p) {
		bsm.setProperty("status", p);
	}
	
	public Date getEdited() {
		return bsm.getPropertyDate("edited");
	}

	public Date getCreated() {
		return bsm.getPropertyDate("created");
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
