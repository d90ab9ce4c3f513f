/*
 * Holds per-user data for a contract task, keyed by user id and task id, and records when a daily
 * alert was last sent.
 */
package itx.erp.contracts.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ContractTaskUserMeta implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	
	
	public Integer getContractTaskUserMetaId() {
		return bsm.getPropertyInt("contract_task_user_meta_id");
	}

	public void setContractTaskUserMetaId(Integer i) {
		bsm.setProperty("contract_task_user_meta_id", i);
	}

	public Integer getContractTaskId() {
		return bsm.getPropertyInt("contract_task_id");
	}

	public void setContractTaskId(Integer i) {
		bsm.setProperty("contract_task_id", i);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer i) {
		bsm.setProperty("user_id", i);
	}

	public Date getDailyAlertSent() {
		// Read with getPropertyDateTime, unlike the task dates in the other models that use
		// getPropertyDate.
		return bsm.getPropertyDateTime("daily_alert_sent");
	}

	public void setDailyAlertSent(Date d) {
		bsm.setProperty("daily_alert_sent", d);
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
