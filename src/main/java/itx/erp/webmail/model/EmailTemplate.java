package itx.erp.webmail.model;

import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Mail template, row of webmail__email_template. Subject and content may hold [[name]] tokens
 * that buildmessage fills in.
 */
public class EmailTemplate implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getEmailTemplateId() {
		return bsm.getPropertyInt("email_template_id");
	}

	public String getTemplateCode() {
		return bsm.getProperty("template_code");
	}

	public void setTemplateCode(String c) {
		bsm.setProperty("template_code", c);
	}

	public String getName() {
		return bsm.getProperty("name");
	}

	public void setName(String n) {
		bsm.setProperty("name", n);
	}

	public String getFromName() {
		return bsm.getProperty("from_name");
	}

	public void setFromName(String n) {
		bsm.setProperty("from_name", n);
	}

	public String getFromEmail() {
		return bsm.getProperty("from_email");
	}

	public void setFromEmail(String e) {
		bsm.setProperty("from_email", e);
	}

	public String getSubject() {
		return bsm.getProperty("subject");
	}

	public void setSubject(String s) {
		bsm.setProperty("subject", s);
	}

	public String getContent() {
		return bsm.getProperty("content");
	}

	public void setContent(String c) {
		bsm.setProperty("content", c);
	}

	/**
	 * Stored as "1" or "0"; missing reads as false.
	 */
	public boolean isActive() {
		return bsm.getPropertyBool("active");
	}

	public void setActive(boolean active) {
		bsm.setProperty("active", active);
	}

	/**
	 * A new message with the sender of this template and its subject and content, where each
	 * "[[name]]" is replaced by vars' value for name (null as ""). Tokens without a var, e.g.
	 * [[call_link]], stay as they are. The message has no recipients yet.
	 */
	public EmailMessage buildmessage(Map<String, String> vars) {
		EmailMessage m = new EmailMessage();
		m.setFromName(getFromName());
		m.setFromEmail(getFromEmail());
		m.setSubject(fillVars(getSubject(), vars));
		m.setTextContent(fillVars(getContent(), vars));
		return m;
	}

	protected static String fillVars(String text, Map<String, String> vars) {
		if (text == null || vars == null) {
			return text;
		}
		for (Map.Entry<String, String> e : vars.entrySet()) {
			String value = e.getValue() != null ? e.getValue() : "";
			text = text.replace("[[" + e.getKey() + "]]", value);
		}
		return text;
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
