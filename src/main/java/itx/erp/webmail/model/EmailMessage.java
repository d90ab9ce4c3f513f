package itx.erp.webmail.model;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import com.fasterxml.jackson.annotation.JsonIgnore;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

import org.apache.commons.validator.EmailValidator;

/**
 * Outgoing or incoming mail, row of webmail__email_message. Recipients and attachments are plain
 * lists outside the map (never null), so setBaseStringMap leaves them untouched. A new message
 * has status "draft".
 */
public class EmailMessage implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();
	protected List<EmailTo> tos = new ArrayList<>();
	protected List<EmailFile> files = new ArrayList<>();

	public EmailMessage() {
		bsm.setProperty("status", "draft");
	}

	public Integer getEmailMessageId() {
		return bsm.getPropertyInt("email_message_id");
	}

	public void setEmailMessageId(Integer id) {
		bsm.setProperty("email_message_id", id);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	/**
	 * Display only; customer_name is no column of the message table.
	 */
	public String getCustomerName() {
		return bsm.getProperty("customer_name");
	}

	public void setCustomerName(String n) {
		bsm.setProperty("customer_name", n);
	}

	public String getSubject() {
		return bsm.getProperty("subject");
	}

	public void setSubject(String s) {
		bsm.setProperty("subject", s);
	}

	/**
	 * The HTML body.
	 */
	public String getTextContent() {
		return bsm.getProperty("text_content");
	}

	public void setTextContent(String c) {
		bsm.setProperty("text_content", c);
	}

	public String getFromEmail() {
		return bsm.getProperty("from_email");
	}

	public void setFromEmail(String e) {
		bsm.setProperty("from_email", e);
	}

	public String getFromName() {
		return bsm.getProperty("from_name");
	}

	public void setFromName(String n) {
		bsm.setProperty("from_name", n);
	}

	/**
	 * Stored as "1" or "0".
	 */
	public void setIncoming(boolean incoming) {
		bsm.setProperty("incoming", incoming);
	}

	public void addTo(String email, String name) {
		EmailTo et = new EmailTo();
		et.setToEmail(email);
		et.setToName(name);
		tos.add(et);
	}

	/**
	 * True when at least one recipient has a valid address.
	 */
	public boolean hasValidTo() {
		for (EmailTo et : tos) {
			if (isValidAddress(et.getToEmail())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The recipients with a valid address, with their name as personal part. Recipients with an
	 * invalid or missing address are left out.
	 */
	@JsonIgnore
	public InternetAddress[] getToAddresses() {
		List<InternetAddress> list = new ArrayList<>();
		for (EmailTo et : tos) {
			String email = et.getToEmail();
			if (!isValidAddress(email)) {
				continue;
			}
			InternetAddress a = new InternetAddress();
			a.setAddress(email.trim());
			String name = et.getToName();
			if (name != null && name.trim().length() > 0) {
				try {
					a.setPersonal(name.trim(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported; the address is sent without a name otherwise.
				}
			}
			list.add(a);
		}
		return list.toArray(new InternetAddress[0]);
	}

	protected static boolean isValidAddress(String email) {
		return email != null && EmailValidator.getInstance().isValid(email.trim());
	}

	public List<EmailTo> getTos() {
		return tos;
	}

	/**
	 * Null gives an empty list.
	 */
	public void setTos(List<EmailTo> tos) {
		this.tos = tos != null ? tos : new ArrayList<>();
	}

	public List<EmailFile> getFiles() {
		return files;
	}

	/**
	 * Null gives an empty list.
	 */
	public void setFiles(List<EmailFile> files) {
		this.files = files != null ? files : new ArrayList<>();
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
