/*
 * Holds one recipient row as a string map. Each getter and setter reads or writes one column key
 * in bsm, so these keys must match the table's columns. setBaseStringMap swaps in a whole new map
 * at once.
 */
package itx.erp.webmail.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Recipient of a message, row of webmail__email_to.
 */
public class EmailTo implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getEmailToId() {
		return bsm.getPropertyInt("email_to_id");
	}

	public void setEmailToId(Integer id) {
		bsm.setProperty("email_to_id", id);
	}

	/**
	 * There is only a setter here; it links the recipient to its message, but no getter for the
	 * message id is declared.
	 */
	public void setEmailMessageId(Integer id) {
		bsm.setProperty("email_message_id", id);
	}

	public String getToName() {
		return bsm.getProperty("to_name");
	}

	public void setToName(String n) {
		bsm.setProperty("to_name", n);
	}

	public String getToEmail() {
		return bsm.getProperty("to_email");
	}

	public void setToEmail(String e) {
		bsm.setProperty("to_email", e);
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
