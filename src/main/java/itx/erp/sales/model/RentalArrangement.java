/*
 * Holds one rental arrangement's fields in a BaseStringMap under snake_case keys, with typed
 * getters and setters that read and write that map.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class RentalArrangement implements BaseStringMapObject {

	/**
	 * Every accessor goes through this map, so replacing it via setBaseStringMap changes what all
	 * getters return.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	/*
	 * rentalArrangementId
	 */
	public Integer getRentalArrangementId() {
		return bsm.getPropertyInt("rental_arrangement_id");
	}
	public void setRentalArrangementId(Integer value) {
		bsm.setProperty("rental_arrangement_id", value);
	}

	/*
	 * arrangementNo
	 */
	public Integer getArrangementNo() {
		return bsm.getPropertyInt("arrangement_no");
	}
	public void setArrangementNo(Integer value) {
		bsm.setProperty("arrangement_no", value);
	}

	/*
	 * customerId
	 */
	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}
	public void setCustomerId(Integer value) {
		bsm.setProperty("customer_id", value);
	}

	/*
	 * start
	 */
	public Date getStart() {
		return bsm.getPropertyDate("start");
	}
	public void setStart(Date date) {
		bsm.setProperty("start", date);
	}

	/*
	 * end
	 */
	public Date getEnd() {
		return bsm.getPropertyDate("end");
	}
	public void setEnd(Date date) {
		bsm.setProperty("end", date);
	}

	/*
	 * edited
	 */
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}
	/**
	 * Edited and created are stored as strings formatted by DateUtil.datetime2string and read back
	 * with getPropertyDateTime, whereas start and end are stored as Date objects and read with
	 * getPropertyDate.
	 */
	public void setEdited(Date date) {
		bsm.setProperty("edited", DateUtil.datetime2string(date));
	}

	/*
	 * created
	 */
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date date) {
		bsm.setProperty("created", DateUtil.datetime2string(date));
	}

	/*
	 * BaseStringMap interface functions
	 */
	@Override
	public BaseStringMap getBaseStringMap() {
		return this.bsm;
	}
	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
