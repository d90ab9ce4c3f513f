package belnorix.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;

/**
 * Base of the services: holds the connection and maps query rows to models. Models are created
 * with their no-arg constructor and filled through setBaseStringMap.
 */
public class ServiceBase {

	protected SqlConnection connection;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	/**
	 * All rows as models.
	 */
	public <T> List<T> queryToList(Class<T> type, String sql, Object... params) throws SQLException {
		try (ResultSet rs = connection.queryResultSet(sql, params)) {
			QueryResult<T> qr = new QueryResult<>();
			qr.fill(type, rs);
			return qr.getObjects();
		}
	}

	/**
	 * The first row as a model; null when there is no row.
	 */
	public <T> T queryToObject(Class<T> type, String sql, Object... params) throws SQLException {
		try (ResultSet rs = connection.queryResultSet(sql, params)) {
			return rs.next() ? QueryResult.toObject(type, rs) : null;
		}
	}

	/**
	 * The first column of the first row, see {@link SqlConnection#queryValue(String, Class, Object...)}.
	 */
	public <T> T queryValue(Class<T> type, String sql, Object... params) throws SQLException {
		return connection.queryValue(sql, type, params);
	}

	/**
	 * Skips start rows, so the next rs.next() reads row start + 1. Null or 0 skips nothing.
	 */
	public void moveTo(ResultSet rs, Integer start) throws SQLException {
		if (start == null || start <= 0) {
			return;
		}
		if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
			rs.absolute(start);
		} else {
			for (int x = 0; x < start && rs.next(); x++) {
			}
		}
	}

	/**
	 * The number of rows of the whole result set, read from the current position on; the cursor
	 * ends after the last row.
	 */
	public Integer rowCount(ResultSet rs) throws SQLException {
		if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
			return rs.last() ? rs.getRow() : 0;
		}
		// A forward-only SQLite cursor keeps the number of the last row read after the end.
		int n = rs.getRow();
		while (rs.next()) {
			n = rs.getRow();
		}
		return n;
	}
}
