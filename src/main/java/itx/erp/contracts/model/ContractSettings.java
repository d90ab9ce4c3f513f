/*
 * Typed view over string settings held in the application config, covering the daily alert switch,
 * the zero-update switch, the per-weekday alert switches and the weekly summary with its day. Each
 * flag is stored as "1" or "0", and only "1" reads as true. setAppConfig must be called before any
 * getter or setter.
 */
package itx.erp.contracts.model;

import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.util.NumberUtil;

public class ContractSettings {

	/**
	 * Null until setAppConfig; every accessor goes through it.
	 */
	protected ErpConfig appConfig;
	
	public ContractSettings() {
	}
	
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	
	public void setDailyAlerts(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_alerts", (enabled ? "1" : "0"));
	}
	
	public boolean getDailyAlerts() throws SQLException {
		// Off unless the stored value is exactly "1"; an unset key defaults to "0".
		String value = appConfig.getSetting("contracts_daily_alerts", "0");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}
	
	public void setDailyZeroUpdates(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_zero_updates", (enabled ? "1" : "0"));
	}
	
	public boolean getDailyZeroUpdates() throws SQLException {
		String value = appConfig.getSetting("contracts_daily_zero_updates", "0");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}
	
	public void setDailyAlertsMo(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_alerts_mo", (enabled ? "1" : "0"));
	}

	public void setDailyAlertsTu(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_alerts_tu", (enabled ? "1" : "0"));
	}
	
	public void setDailyAlertsWe(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_alerts_we", (enabled ? "1" : "0"));
	}

	public void setDailyAlertsTh(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_alerts_th", (enabled ? "1" : "0"));
	}
	
	public void setDailyAlertsFr(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_alerts_fr", (enabled ? "1" : "0"));
	}

	public void setDailyAlertsSa(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_alerts_sa", (enabled ? "1" : "0"));
	}
	
	public void setDailyAlertsSu(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_daily_alerts_su", (enabled ? "1" : "0"));
	}
	
	public boolean getDailyAlertsMo() throws SQLException {
		// When unset, Monday to Friday default to "1" (enabled), while Saturday and Sunday default
		// to "0".
		String value = appConfig.getSetting("contracts_daily_alerts_mo", "1");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}

	public boolean getDailyAlertsTu() throws SQLException {
		String value = appConfig.getSetting("contracts_daily_alerts_tu", "1");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}
	
	public boolean getDailyAlertsWe() throws SQLException {
		String value = appConfig.getSetting("contracts_daily_alerts_we", "1");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}

	public boolean getDailyAlertsTh() throws SQLException {
		String value = appConfig.getSetting("contracts_daily_alerts_th", "1");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}
	
	public boolean getDailyAlertsFr() throws SQLException {
		String value = appConfig.getSetting("contracts_daily_alerts_fr", "1");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}

	public boolean getDailyAlertsSa() throws SQLException {
		String value = appConfig.getSetting("contracts_daily_alerts_sa", "0");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}
	
	public boolean getDailyAlertsSu() throws SQLException {
		String value = appConfig.getSetting("contracts_daily_alerts_su", "0");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Maps 0 to Monday through 6 to Sunday; any other number returns false. For example, dayno 5
	 * reads the Saturday setting, which is false unless "1" was stored.
	 */
	public boolean dailyAlertEnabled(int dayno) throws SQLException {
		if (dayno == 0) {
			return this.getDailyAlertsMo();
		} else if (dayno == 1) {
			return this.getDailyAlertsTu();
		} else if (dayno == 2) {
			return this.getDailyAlertsWe();
		} else if (dayno == 3) {
			return this.getDailyAlertsTh();
		} else if (dayno == 4) {
			return this.getDailyAlertsFr();
		} else if (dayno == 5) {
			return this.getDailyAlertsSa();
		} else if (dayno == 6) {
			return this.getDailyAlertsSu();
		}
		return false;
	}
	
	public void setWeeklySummary(boolean enabled) throws SQLException, IOException {
		appConfig.setSetting("contracts_weekly_summary", (enabled ? "1" : "0"));
	}
	
	public boolean getWeeklySummary() throws SQLException {
		String value = appConfig.getSetting("contracts_weekly_summary", "0");
		if ("1".equals(value)) {
			return true;
		}
		return false;
	}
	
	public void setWeeklySummaryDay(Integer day) throws SQLException, IOException {
		// A null or out-of-range day is stored as 1 instead; for example, 7 is saved as "1".
		if (day == null || day < 0 || day > 6) {
			day = 1;
		}
		appConfig.setSetting("contracts_weekly_summary_day", day.toString());
	}

	public int getWeeklySummaryDay() throws SQLException {
		String value = appConfig.getSetting("contracts_weekly_summary_day", "1");
		// An unparsable or out-of-range stored value reads as 1, so the result is always within 0
		// to 6.
		Integer day = NumberUtil.tryParseInt(value);
		if (day == null || day < 0 || day > 6) {
			day = 1;
		}
		return day;
	}
	
}
