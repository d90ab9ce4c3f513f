package belnorix.db.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a live database.
 */
public class SqlDatabase {

	protected List<SqlTable> tables = new ArrayList<>();

	public List<SqlTable> getTables() {
		return tables;
	}
}
