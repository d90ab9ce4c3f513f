/*
 * Holds one rental contract's fields, tying a customer and an article to a rental arrangement id,
 * in a BaseStringMap with typed accessors. Keys such as start, end, article_id, recurrent and
 * termination_date match the column names that RentalService.listOccupation filters on in
 * sales__rental_contract.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class RentalContract implements BaseStringMapObject {

	/**
	 * All accessors read and write this single map, and setBaseStringMap replaces it by reference.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	/*
	 * rentalContractId
	 */
	public Integer getRentalContractId() {
		return bsm.getPropertyInt("rental_contract_id");
	}
	public void setRentalContractId(Integer value) {
		bsm.setProperty("rental_contract_id", value);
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
	 * rentalArrangementId
	 */
	public Integer getRentalArrangementId() {
		return bsm.getPropertyInt("rental_arrangement_id");
	}
	public void setRentalArrangementId(Integer value) {
		bsm.setProperty("rental_arrangement_id", value);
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
	 * articleId
	 */
	public Integer getArticleId() {
		return bsm.getPropertyInt("article_id");
	}
	public void setArticleId(Integer value) {
		bsm.setProperty("article_id", value);
	}

	/*
	 * rentalAmount
	 */
	public Double getRentalAmount() {
		return bsm.getPropertyDouble("rental_amount");
	}
	public void setRentalAmount(Double value) {
		bsm.setProperty("rental_amount", value);
	}

	/*
	 * recurrent
	 */
	public Boolean getRecurrent() {
		// listOccupation counts a recurrent contract with no termination_date as occupying every
		// period that ends on or after its start, whatever its end value.
		return bsm.getPropertyBool("recurrent");
	}
	public void setRecurrent(Boolean value) {
		bsm.setProperty("recurrent", value);
	}

	/*
	 * renewalPeriod
	 */
	public Integer getRenewalPeriod() {
		// Renewal period and unit are stored independently; nothing here checks that they are set
		// together or which unit values are allowed.
		return bsm.getPropertyInt("renewal_period");
	}
	public void setRenewalPeriod(Integer period) {
		bsm.setProperty("renewal_period", period);
	}

	/*
	 * renewalUnit
	 */
	public String getRenewalUnit() {
		return bsm.getProperty("renewal_unit");
	}
	public void setRenewalUnit(String unit) {
		bsm.setProperty("renewal_unit", unit);
	}

	/*
	 * terminationDate
	 */
	public Date getTerminationDate() {
		return bsm.getPropertyDateTime("termination_date");
	}
	/**
	 * Termination date is stored as a string from DateUtil.datetime2string and read as a
	 * date-time, unlike start and end, which keep Date values and are read as plain dates.
	 */
	public void setTerminationDate(Date date) {
		bsm.setProperty("termination_date", DateUtil.datetime2string(date));
	}

	/*
	 * note
	 */
	public String getNote() {
		return bsm.getProperty("note");
	}
	public void setNote(String note) {
		bsm.setProperty("note", note);
	}

	/*
	 * edited
	 */
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}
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
