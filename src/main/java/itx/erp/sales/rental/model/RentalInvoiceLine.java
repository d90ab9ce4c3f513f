/*
 * Links a rental contract line to the order and invoice lines made from it. Every value lives in
 * one BaseStringMap under a snake_case key rather than in its own field. Getters read that map and
 * setters write it, so replacing the map through setBaseStringMap swaps all five ids at once.
 */
package itx.erp.sales.rental.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class RentalInvoiceLine implements BaseStringMapObject {
	
	/**
	 * Single store for all properties. getBaseStringMap hands out this same map, so changes made
	 * through it show up in the getters.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getRentalInvoiceLineId() { return bsm.getPropertyInt("rental_invoice_line_id"); }
	public void setRentalInvoiceLineId(Integer p) { bsm.setProperty("rental_invoice_line_id", p); }
	
	public Integer getRentalContractId() { return bsm.getPropertyInt("rental_contract_id"); }
	public void setRentalContractId(Integer p) { bsm.setProperty("rental_contract_id", p); }
	
	public Integer getRentalContractLineId() { return bsm.getPropertyInt("rental_contract_line_id"); }
	public void setRentalContractLineId(Integer p) { bsm.setProperty("rental_contract_line_id", p); }

	public Integer getOrderLineId() { return bsm.getPropertyInt("order_line_id"); }
	public void setOrderLineId(Integer p) { bsm.setProperty("order_line_id", p); }
	
	public Integer getInvoiceLineId() { return bsm.getPropertyInt("invoice_line_id"); }
	public void setInvoiceLineId(Integer p) { bsm.setProperty("invoice_line_id", p); }

	@Override
	public BaseStringMap getBaseStringMap() { return bsm; }
	@Override
	public void setBaseStringMap(BaseStringMap p) { bsm = p; }
	
}
