/*
 * Builds a MySQL JDBC URL from the host, database name and auto-reconnect flag, then opens it
 * through DriverManager on connect(), keeping the result in the inherited con field. The setters
 * are read only when connect() runs, so they must be called first.
 */
package belnorix.db.mysql;

import java.sql.DriverManager;
import java.sql.SQLException;

import belnorix.db.common.SqlConnection;

/**
 * Connection to a MySQL/MariaDB database: {@code jdbc:mysql://host/databaseName}, UTF-8.
 */
public class MysqlConnection extends SqlConnection {

	protected String host = "localhost";
	protected String databaseName;
	protected String username;
	protected String password;
	protected boolean autoReconnect = false;

	/** Host name, optionally with ":port"; default localhost. */
	public void setHost(String host) {
		this.host = host;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	@Override
	protected boolean isMysql() {
		return true;
	}

	@Override
	public void connect() throws SQLException {
		String url = "jdbc:mysql://" + host + "/" + databaseName
				+ "?autoReconnect=" + autoReconnect
				+ "&characterEncoding=UTF-8";
		con = DriverManager.getConnection(url, username, password);
	}
}
