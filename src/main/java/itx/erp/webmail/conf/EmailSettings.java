package itx.erp.webmail.conf;

import itx.erp.helper.ErpConfig;

import java.sql.SQLException;

import belnorix.util.NumberUtil;

/**
 * Mail sending settings kept in ErpConfig. setAppConfig must be called before any getter.
 * Nothing in the tree writes these settings; they are read as stored in base__setting.
 */
public class EmailSettings {

	protected ErpConfig appConfig;

	public EmailSettings() {
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	/**
	 * "smtp" (the default) or "r2bmailserver".
	 */
	public String getSendMethod() throws SQLException {
		return settingOr("email_send_method", "smtp");
	}

	/**
	 * Defaults to "localhost"; never null, because it goes into the mail Properties.
	 */
	public String getSmtpHost() throws SQLException {
		return settingOr("email_smtp_host", "localhost");
	}

	/** The trimmed setting; the default when it is unset or blank. */
	protected String settingOr(String code, String defaultValue) throws SQLException {
		String value = appConfig.getSetting(code);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	/**
	 * Null when unset or not a number; the caller then uses port 25.
	 */
	public Integer getSmtpPort() throws SQLException {
		String value = appConfig.getSetting("email_smtp_port");
		if (value == null) {
			return null;
		}
		return NumberUtil.tryParseInt(value.trim());
	}

	public String getSmtpUsername() throws SQLException {
		return appConfig.getSetting("email_smtp_username");
	}

	public String getSmtpPassword() throws SQLException {
		return appConfig.getSetting("email_smtp_password");
	}

	/**
	 * True when a username is set; the login then uses username and password.
	 */
	public boolean hasAuthentication() throws SQLException {
		String u = getSmtpUsername();
		return u != null && u.trim().length() > 0;
	}

	/**
	 * STARTTLS, stored as "1" or "0"; off until set.
	 */
	public boolean getSmtpTls() throws SQLException {
		return "1".equals(appConfig.getSetting("email_smtp_tls", "0"));
	}
}
