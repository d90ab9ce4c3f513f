package belnorix.db.sql;

/**
 * A column of a live database table, as the JDBC metadata describes it.
 */
public class SqlColumn {

	/** The column name. */
	public String name;

	/** The type name the database reports, e.g. "INT", "VARCHAR", "DATETIME". */
	public String type;

	/** True when the column is (part of) the primary key. */
	public boolean primaryKey;
}
