package belnorix.db.sqlite;

import java.sql.DriverManager;
import java.sql.SQLException;

import belnorix.db.common.SqlConnection;

/**
 * Connection to an SQLite database file (created when it does not exist).
 */
public class SqlLiteConnection extends SqlConnection {

	protected String path;

	/** The database file. */
	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public void connect() throws SQLException {
		// Dates are stored as text; getDate and getTimestamp read that text back.
		con = DriverManager.getConnection("jdbc:sqlite:" + path + "?date_string_format=yyyy-MM-dd HH:mm:ss");
	}
}
