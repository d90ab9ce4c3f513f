package belnorix.db.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a live database with its columns in table order.
 */
public class SqlTable {

	protected String name;

	protected List<SqlColumn> columns = new ArrayList<>();

	public SqlTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<SqlColumn> getColumns() {
		return columns;
	}

	/**
	 * The column with this name, compared case-insensitively; null when there is none.
	 */
	public SqlColumn getColumn(String columnName) {
		for (SqlColumn c : columns) {
			if (c.name.equalsIgnoreCase(columnName)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The first primary key column; null for a table without a primary key.
	 */
	public SqlColumn firstPrimaryKey() {
		for (SqlColumn c : columns) {
			if (c.primaryKey) {
				return c;
			}
		}
		return null;
	}
}
