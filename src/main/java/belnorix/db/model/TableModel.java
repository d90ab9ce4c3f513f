package belnorix.db.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of one table: its name and columns, at most one of them the primary key.
 */
public class TableModel {

	protected String name;

	protected List<Column> columns = new ArrayList<>();

	public TableModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void addColumn(Column column) {
		columns.add(column);
	}

	/**
	 * The primary key column; null when the table has none.
	 */
	public Column getPrimaryKey() {
		for (Column c : columns) {
			if (c.isPrimaryKey()) {
				return c;
			}
		}
		return null;
	}

	/**
	 * A column definition. Types: int, double, varchar (length, default 255), text, date, datetime.
	 */
	public static class Column {

		protected String name;
		protected String type;
		protected Integer length;
		protected boolean primaryKey;
		protected boolean autoIncrement;

		public Column(String name, String type, Integer length, boolean primaryKey, boolean autoIncrement) {
			this.name = name;
			this.type = type;
			this.length = length;
			this.primaryKey = primaryKey;
			this.autoIncrement = autoIncrement;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public Integer getLength() {
			return length;
		}

		public boolean isPrimaryKey() {
			return primaryKey;
		}

		public boolean isAutoIncrement() {
			return autoIncrement;
		}
	}
}
