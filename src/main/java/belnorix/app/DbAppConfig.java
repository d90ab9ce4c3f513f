package belnorix.app;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.container.BeanEventListener;
import belnorix.db.common.SqlConnection;
import belnorix.db.model.TableModel;
import belnorix.util.CryptUtil;
import belnorix.util.NumberUtil;

/**
 * Application config kept in the database table base__setting (setting_id, setting_code,
 * text_value). The subclass reads and writes the settings and implements init().
 */
public abstract class DbAppConfig implements BeanEventListener {

	protected SqlConnection connection;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	public abstract String getAppName();

	/** The version, as YYYYMMDD. */
	public abstract Integer getAppVersion();

	/** A setting value; null when unset. */
	public abstract String getSetting(String settingCode) throws SQLException;

	public abstract void setSetting(String settingCode, String val) throws SQLException, IOException;

	/**
	 * Creates base__setting when missing and stores the settings appUid (random hex id) and
	 * appInitTime (epoch millis) when they are unset.
	 */
	public void initTables() throws SQLException, IOException {
		TableModel tm = new TableModel("base__setting");
		tm.addColumn(new TableModel.Column("setting_id", "int", null, true, true));
		tm.addColumn(new TableModel.Column("setting_code", "varchar", 255, false, false));
		tm.addColumn(new TableModel.Column("text_value", "text", null, false, false));
		connection.updateTable(tm);

		if (getSetting("appUid") == null) {
			setSetting("appUid", CryptUtil.randomHash());
		}
		if (getSetting("appInitTime") == null) {
			setSetting("appInitTime", String.valueOf(System.currentTimeMillis()));
		}
	}

	/** The id of this installation, set by initTables. */
	public String getAppUid() throws SQLException {
		return getSetting("appUid");
	}

	/** The license code; null when none is set. */
	public String getLicenseCode() throws SQLException {
		return getSetting("licenseCode");
	}

	/** When the tables were first initialised, in epoch millis; null when unknown. */
	public Long getAppInitTime() throws SQLException {
		return NumberUtil.tryParseLong(getSetting("appInitTime"));
	}

	/** The printer picked last; null when none. */
	public String getLastSelectedPrinter() throws SQLException {
		return getSetting("lastSelectedPrinter");
	}

	public void setLastSelectedPrinter(String printer) throws SQLException, IOException {
		setSetting("lastSelectedPrinter", printer);
	}
}
