/*
 * Represents one follow-up task for a customer. Every column value is kept in a string map, which
 * the database layer reads and fills through the map accessors. Date setters convert to text with
 * datetime2string, and the getters parse it back. An optional Customer object can be attached
 * beside the map.
 */
package itx.erp.cts.model;

import itx.erp.customer.model.Customer;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class CustomerAction implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();
	/**
	 * Kept outside the map. readAction fills it so that getCustomerName can fall back on it.
	 */
	protected Customer customer;

	public CustomerAction() {
		// An empty message rather than null lets TrackerService call length() on the message of a
		// new action when it prepends contact details.
		this.setMessage("");
		this.setDeleted(null);
	}

	public Integer getCustomerActionId() {
		return this.bsm.getPropertyInt("customer_action_id");
	}
	
	public void setCustomerActionId(Integer customerActionId) {
		this.bsm.setProperty("customer_action_id", customerActionId);
	}
	
	public Integer getRefId() {
		return this.bsm.getPropertyInt("ref_id");
	}
	
	public void setRefId(Integer refId) {
		this.bsm.setProperty("ref_id", refId);
	}
	
	public Integer getCustomerId() {
		return this.bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer customerId) {
		this.bsm.setProperty("customer_id", customerId);
	}

	public String getSubject() {
		return this.bsm.getProperty("subject");
	}

	public void setSubject(String subject) {
		this.bsm.setProperty("subject", subject);
	}

	public String getMessage() {
		return this.bsm.getProperty("message");
	}

	public void setMessage(String message) {
		this.bsm.setProperty("message", message);
	}

	public Date getStartTime() {
		return this.bsm.getPropertyDateTime("start_time");
	}

	public void setStartTime(Date startTime) {
		this.bsm.setProperty("start_time", DateUtil.datetime2string( startTime) );
	}

	public String getStatus() {
		return this.bsm.getProperty("status");
	}

	public void setStatus(String status) {
		this.bsm.setProperty("status", status);
	}

	public Date getDeleted() {
		return this.bsm.getPropertyDateTime("deleted");
	}

	public void setDeleted(Date deleted) {
		this.bsm.setProperty("deleted", DateUtil.datetime2string(deleted) );
	}
	
	public Date getEdited() {
		return this.bsm.getPropertyDateTime("edited");
	}

	public void setEdited(Date edited) {
		this.bsm.setProperty("edited", DateUtil.datetime2string(edited) );
	}

	public Date getCreated() {
		return this.bsm.getPropertyDateTime("created");
	}

	public void setCreated(Date created) {
		this.bsm.setProperty("created", DateUtil.datetime2string(created) );
	}

	/**
	 * Prefers the customer_name column that the search query joins in, then the attached customer.
	 * This way a search row and a single read both yield a name. Returns null when neither is
	 * present.
	 */
	public String getCustomerName() {
		String customerName = this.bsm.getProperty("customer_name");
		if( customerName != null ) { return customerName; }
		if( this.customer != null ) { return this.customer.getCustomerName(); }
		return null;
	}
	
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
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
