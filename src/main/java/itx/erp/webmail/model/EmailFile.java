package itx.erp.webmail.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Attachment of a message, row of webmail__email_file. The path is relative to the data dir.
 */
public class EmailFile implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getEmailFileId() {
		return bsm.getPropertyInt("email_file_id");
	}

	public void setEmailFileId(Integer id) {
		bsm.setProperty("email_file_id", id);
	}

	public void setEmailMessageId(Integer id) {
		bsm.setProperty("email_message_id", id);
	}

	public String getPath() {
		return bsm.getProperty("path");
	}

	/**
	 * The name the attachment is sent under.
	 */
	public String getFilename() {
		return bsm.getProperty("filename");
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
