package itx.erp.webmail.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Password reset request, row of webmail__reset_password. The mailed token is
 * "<reset_password_id>.<security_string>"; it may be used once, within 24 hours of created.
 */
public class ResetPassword implements BaseStringMapObject {
	/** How long a token stays usable after it was created. */
	protected static final long VALID_MILLIS = 24L * 60 * 60 * 1000;

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getResetPasswordId() {
		return bsm.getPropertyInt("reset_password_id");
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}

	public String getUsername() {
		return bsm.getProperty("username");
	}

	public void setUsername(String n) {
		bsm.setProperty("username", n);
	}

	public String getSecurityString() {
		return bsm.getProperty("security_string");
	}

	public void setSecurityString(String s) {
		bsm.setProperty("security_string", s);
	}

	public String getRequestIp() {
		return bsm.getProperty("request_ip");
	}

	public void setRequestIp(String ip) {
		bsm.setProperty("request_ip", ip);
	}

	/**
	 * "<reset_password_id>.<security_string>", e.g. "42.abc"; the format
	 * UserService.readPasswordResetBySec splits.
	 */
	public String getSecurityToken() {
		return getResetPasswordId() + "." + getSecurityString();
	}

	/**
	 * Null when the token may still be used. Otherwise the reason: already used (used is set),
	 * or expired (created is missing or more than 24 hours ago).
	 */
	public String getTokenError() {
		String used = bsm.getProperty("used");
		if (used != null && used.trim().length() > 0) {
			return "Security token already used";
		}
		Date created = bsm.getPropertyDateTime("created");
		if (created == null || System.currentTimeMillis() - created.getTime() > VALID_MILLIS) {
			return "Security token expired";
		}
		return null;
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
