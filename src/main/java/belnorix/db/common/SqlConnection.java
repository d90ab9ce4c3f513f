package belnorix.db.common;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import belnorix.db.model.DatabaseModel;
import belnorix.db.model.TableModel;
import belnorix.db.sql.SqlColumn;
import belnorix.db.sql.SqlDatabase;
import belnorix.db.sql.SqlTable;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.NumberUtil;

/**
 * A JDBC connection with helpers for queries, saving rows and creating tables.
 * <p>
 * Parameters are bound in order. A Date binds as "yyyy-MM-dd HH:mm:ss" text and a Boolean as "1"/"0"
 * (see {@link BaseStringMap#toText(Object)}); an Object[] passed as the only parameter is spread.
 * Values read into a {@link BaseStringMap} are text: DATETIME as "yyyy-MM-dd HH:mm:ss", DATE as
 * "yyyy-MM-dd", whole numbers without ".0".
 * <p>
 * Subclasses open the connection in {@link #connect()}. The generated SQL (save, DDL) runs on SQLite
 * and MySQL/MariaDB; SQL passed in by callers is executed as given.
 */
public abstract class SqlConnection {

	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** The open JDBC connection. */
	protected Connection con;

	/** Columns of the tables used by save/insert, by lower-case table name. */
	protected final Map<String, SqlTable> tableCache = new ConcurrentHashMap<>();

	/**
	 * Opens the connection.
	 */
	public abstract void connect() throws SQLException;

	/**
	 * Closes the connection.
	 */
	public void close() throws SQLException {
		if (con != null) {
			con.close();
			con = null;
		}
	}

	/**
	 * True for MySQL/MariaDB, which gets its own DDL and scrollable result sets.
	 */
	protected boolean isMysql() {
		return false;
	}

	/* ---------- queries ---------- */

	/**
	 * Executes a statement; a result is discarded.
	 */
	public void query(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			ps.execute();
		}
	}

	/**
	 * Runs a query. The caller closes the result set, which also closes its statement.
	 * On MySQL the result set is scrollable, on SQLite it is forward-only.
	 */
	public ResultSet queryResultSet(String sql, Object... params) throws SQLException {
		PreparedStatement ps = isMysql()
				? con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				: con.prepareStatement(sql);
		try {
			bind(ps, params);
			ResultSet rs = ps.executeQuery();
			ps.closeOnCompletion();
			return rs;
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
	}

	/**
	 * All rows as maps.
	 */
	public List<BaseStringMap> queryBsmList(String sql, Object... params) throws SQLException {
		List<BaseStringMap> list = new ArrayList<>();
		try (ResultSet rs = queryResultSet(sql, params)) {
			while (rs.next()) {
				list.add(resultSet2StringMap(rs));
			}
		}
		return list;
	}

	/**
	 * Same as {@link #queryBsmList(String, Object...)}.
	 */
	public List<BaseStringMap> queryList(String sql, Object... params) throws SQLException {
		return queryBsmList(sql, params);
	}

	/**
	 * The first row as a map; null when there is no row.
	 */
	public BaseStringMap queryBsm(String sql, Object... params) throws SQLException {
		try (ResultSet rs = queryResultSet(sql, params)) {
			return rs.next() ? resultSet2StringMap(rs) : null;
		}
	}

	/**
	 * The first column of the first row converted to type (Integer, Long, Double, String or Date);
	 * null when there is no row or the value is null or does not convert.
	 */
	public <T> T queryValue(String sql, Class<T> type, Object... params) throws SQLException {
		try (ResultSet rs = queryResultSet(sql, params)) {
			if (!rs.next()) {
				return null;
			}
			return convert(rs.getObject(1), type);
		}
	}

	/**
	 * The first column of the first row as Integer, e.g. for "select count(*) ...".
	 */
	public Integer queryInteger(String sql, Object... params) throws SQLException {
		return queryValue(sql, Integer.class, params);
	}

	/**
	 * The current row of the result set as a map; keys are the column labels.
	 */
	public static BaseStringMap resultSet2StringMap(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		BaseStringMap bsm = new BaseStringMap();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			bsm.setProperty(md.getColumnLabel(i), valueText(rs.getObject(i)));
		}
		return bsm;
	}

	/* ---------- saving ---------- */

	/**
	 * Saves the model's map, see {@link #save(String, String, BaseStringMap)}.
	 */
	public Integer save(String table, String pk, BaseStringMapObject obj) throws SQLException {
		return save(table, pk, obj.getBaseStringMap());
	}

	/**
	 * Inserts the row when the pk value is null or empty, else updates the row with that pk (and
	 * inserts it with that pk when no such row exists). The generated id is written back into the
	 * map. Keys that are not columns of the table are ignored; the pk column name is matched
	 * case-insensitively. When the table has them, "edited" is set to now and, on insert, an empty
	 * "created" too.
	 *
	 * @return The pk value of the row.
	 */
	public Integer save(String table, String pk, BaseStringMap bsm) throws SQLException {
		SqlTable t = tableInfo(table);
		SqlColumn pkCol = t.getColumn(pk);
		String pkName = pkCol != null ? pkCol.name : pk;
		String pkKey = mapKey(bsm, pkName);

		String id = bsm.getProperty(pkKey);
		boolean insert = id == null || id.trim().isEmpty();
		String now = LocalDateTime.now().format(DATETIME);
		if (t.getColumn("edited") != null) {
			bsm.setProperty(mapKey(bsm, "edited"), now);
		}
		if (insert) {
			stampCreated(t, bsm, now);
		}

		Map<String, String> values = columnValues(t, bsm);
		values.remove(pkName);
		if (!insert) {
			if (values.isEmpty()) {
				return NumberUtil.tryParseInt(id);
			}
			StringBuilder sql = new StringBuilder("update " + q(t.getName()) + " set ");
			int n = 0;
			for (String col : values.keySet()) {
				sql.append(n++ > 0 ? ", " : "").append(q(col)).append(" = ?");
			}
			sql.append(" where ").append(q(pkName)).append(" = ?");
			List<Object> params = new ArrayList<>(values.values());
			params.add(idParam(id));
			int updated;
			try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
				bind(ps, params.toArray());
				updated = ps.executeUpdate();
			}
			if (updated > 0) {
				return NumberUtil.tryParseInt(id);
			}
			// No row with this id: insert it with the id.
			stampCreated(t, bsm, now);
			values = columnValues(t, bsm);
			values.put(pkName, id.trim());
		}

		Integer generated = insertValues(t.getName(), values);
		if (insert && generated != null) {
			bsm.setProperty(pkKey, generated);
			return generated;
		}
		return NumberUtil.tryParseInt(id);
	}

	/** Sets "created" to now when the table has the column and the map has no value for it. */
	private static void stampCreated(SqlTable t, BaseStringMap bsm, String now) {
		if (t.getColumn("created") != null) {
			String createdKey = mapKey(bsm, "created");
			String created = bsm.getProperty(createdKey);
			if (created == null || created.trim().isEmpty()) {
				bsm.setProperty(createdKey, now);
			}
		}
	}

	/**
	 * Inserts the row as given: no pk handling, no edited/created stamps. Keys that are not columns
	 * of the table are ignored.
	 */
	public void insertRecord(String table, BaseStringMap row) throws SQLException {
		SqlTable t = tableInfo(table);
		insertValues(t.getName(), columnValues(t, row));
	}

	/**
	 * Saves the children of one parent: each child gets fkColumn = fkValue and (when the table has
	 * the column) sort = its list position, and is saved by the table's primary key. Rows of this
	 * parent that are not in the list are deleted. A null list leaves the children unchanged.
	 */
	public void saveOTM(String childTable, String fkColumn, Integer fkValue, List<? extends BaseStringMapObject> children) throws SQLException {
		if (children == null) {
			return;
		}
		SqlTable t = tableInfo(childTable);
		SqlColumn pkCol = t.firstPrimaryKey();
		String pk = pkCol != null ? pkCol.name : childTable.substring(childTable.indexOf("__") + 2) + "_id";
		SqlColumn fkCol = t.getColumn(fkColumn);
		String fk = fkCol != null ? fkCol.name : fkColumn;
		boolean hasSort = t.getColumn("sort") != null;

		List<Object> keep = new ArrayList<>();
		int pos = 0;
		for (BaseStringMapObject child : children) {
			BaseStringMap bsm = child.getBaseStringMap();
			bsm.setProperty(mapKey(bsm, fk), fkValue);
			if (hasSort) {
				bsm.setProperty(mapKey(bsm, "sort"), pos);
			}
			pos++;
			Integer id = save(t.getName(), pk, bsm);
			if (id != null) {
				keep.add(id);
			}
		}

		String sql = "delete from " + q(t.getName()) + " where " + q(fk) + " = ?";
		if (!keep.isEmpty()) {
			sql += " and " + q(pk) + " not in (" + String.join(", ", Collections.nCopies(keep.size(), "?")) + ")";
		}
		keep.add(0, fkValue);
		query(sql, keep.toArray());
	}

	/**
	 * Replaces the link rows of id1: deletes the rows with col1 = id1, then inserts one row
	 * (col1, col2) per item. An item is an Integer id or a model/map whose map holds col2.
	 * A null list leaves the links unchanged.
	 */
	public void saveMTM(String linkTable, String col1, Integer id1, String col2, List<?> items) throws SQLException {
		if (items == null) {
			return;
		}
		Set<Integer> ids = new LinkedHashSet<>();
		for (Object item : items) {
			Integer id = null;
			if (item instanceof Number) {
				id = ((Number) item).intValue();
			} else if (item instanceof BaseStringMapObject) {
				BaseStringMap bsm = ((BaseStringMapObject) item).getBaseStringMap();
				id = bsm != null ? bsm.getPropertyInt(mapKey(bsm, col2)) : null;
			} else if (item instanceof BaseStringMap) {
				id = ((BaseStringMap) item).getPropertyInt(mapKey((BaseStringMap) item, col2));
			} else if (item != null) {
				id = NumberUtil.tryParseInt(item.toString());
			}
			if (id != null) {
				ids.add(id);
			}
		}
		query("delete from " + q(linkTable) + " where " + q(col1) + " = ?", id1);
		for (Integer id : ids) {
			query("insert into " + q(linkTable) + " (" + q(col1) + ", " + q(col2) + ") values (?, ?)", id1, id);
		}
	}

	/* ---------- schema ---------- */

	/**
	 * Creates or updates all tables of the model; loads the model first when needed.
	 */
	public void initModel(DatabaseModel model) throws SQLException, IOException {
		if (!model.isLoaded()) {
			model.loadModel();
		}
		for (TableModel tm : model.getTables().values()) {
			updateTable(tm);
		}
	}

	/**
	 * Creates the table when it does not exist, else adds the columns it lacks. Existing columns are
	 * not changed.
	 */
	public void updateTable(TableModel tm) throws SQLException {
		SqlTable existing = readTable(tm.getName());
		if (existing == null) {
			StringBuilder sql = new StringBuilder("create table " + q(tm.getName()) + " (");
			int n = 0;
			for (TableModel.Column c : tm.getColumns()) {
				sql.append(n++ > 0 ? ", " : "").append(columnDefinition(c));
			}
			sql.append(")");
			if (isMysql()) {
				sql.append(" ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
			}
			query(sql.toString());
		} else {
			for (TableModel.Column c : tm.getColumns()) {
				if (existing.getColumn(c.getName()) == null) {
					query("alter table " + q(existing.getName()) + " add column " + q(c.getName()) + " " + columnType(c));
				}
			}
		}
		tableCache.remove(tm.getName().toLowerCase());
	}

	/**
	 * The tables of the live database with their columns and primary keys.
	 */
	public SqlDatabase getSqlDatabase() throws SQLException {
		SqlDatabase db = new SqlDatabase();
		List<String> names = new ArrayList<>();
		try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
		}
		for (String name : names) {
			SqlTable t = readTable(name);
			if (t != null) {
				db.getTables().add(t);
			}
		}
		return db;
	}

	/* ---------- internals ---------- */

	/**
	 * The column definition for CREATE TABLE.
	 */
	protected String columnDefinition(TableModel.Column c) {
		if (c.isPrimaryKey() && c.isAutoIncrement()) {
			return q(c.getName()) + (isMysql() ? " int not null auto_increment primary key" : " integer primary key autoincrement");
		}
		return q(c.getName()) + " " + columnType(c) + (c.isPrimaryKey() ? " not null primary key" : "");
	}

	/**
	 * The SQL type of a model column: int, double, varchar(n) (default 255), text (longtext on
	 * MySQL), date, datetime; any other type is used as written.
	 */
	protected String columnType(TableModel.Column c) {
		String type = c.getType() == null ? "varchar" : c.getType().trim().toLowerCase();
		switch (type) {
		case "int":
		case "integer":
			return "int";
		case "varchar":
			return "varchar(" + (c.getLength() != null ? c.getLength() : 255) + ")";
		case "text":
			return isMysql() ? "longtext" : "text";
		default:
			return c.getLength() != null ? type + "(" + c.getLength() + ")" : type;
		}
	}

	/**
	 * The table's columns, cached; an SQLException when the table does not exist.
	 */
	protected SqlTable tableInfo(String table) throws SQLException {
		SqlTable t = tableCache.get(table.toLowerCase());
		if (t == null) {
			t = readTable(table);
			if (t == null) {
				throw new SQLException("No such table: " + table);
			}
			tableCache.put(table.toLowerCase(), t);
		}
		return t;
	}

	/**
	 * Reads a table's columns and primary key from the metadata; null when it does not exist.
	 */
	protected SqlTable readTable(String table) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		String catalog = con.getCatalog();
		SqlTable t = null;
		try (ResultSet rs = md.getColumns(catalog, null, table, "%")) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (!table.equalsIgnoreCase(name)) {
					continue; // "_" in the pattern matches any character
				}
				if (t == null) {
					t = new SqlTable(name);
				}
				SqlColumn c = new SqlColumn();
				c.name = rs.getString("COLUMN_NAME");
				c.type = rs.getString("TYPE_NAME");
				t.getColumns().add(c);
			}
		}
		if (t == null) {
			return null;
		}
		try (ResultSet rs = md.getPrimaryKeys(catalog, null, t.getName())) {
			while (rs.next()) {
				SqlColumn c = t.getColumn(rs.getString("COLUMN_NAME"));
				if (c != null) {
					c.primaryKey = true;
				}
			}
		}
		return t;
	}

	/**
	 * The map values that belong to columns of the table, keyed by column name. An empty value of a
	 * non-text column becomes null, and a DATE value keeps only its "yyyy-MM-dd" part.
	 */
	protected Map<String, String> columnValues(SqlTable t, BaseStringMap bsm) {
		Map<String, String> values = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : bsm.getMap().entrySet()) {
			SqlColumn c = t.getColumn(e.getKey());
			if (c == null || values.containsKey(c.name)) {
				continue;
			}
			String v = e.getValue();
			String type = c.type == null ? "" : c.type.toUpperCase();
			boolean text = type.contains("CHAR") || type.contains("TEXT") || type.contains("CLOB");
			if (v != null && !text) {
				if (v.trim().isEmpty()) {
					v = null;
				} else if (type.equals("DATE") && v.length() > 10 && v.matches("^\\d{4}-\\d{2}-\\d{2}[ T].*")) {
					v = v.substring(0, 10);
				}
			}
			values.put(c.name, v);
		}
		return values;
	}

	/**
	 * Inserts the values; returns the generated key, or null when there is none.
	 */
	protected Integer insertValues(String table, Map<String, String> values) throws SQLException {
		String sql;
		if (values.isEmpty()) {
			sql = "insert into " + q(table) + (isMysql() ? " () values ()" : " default values");
		} else {
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (String col : values.keySet()) {
				cols.append(cols.length() > 0 ? ", " : "").append(q(col));
				marks.append(marks.length() > 0 ? ", " : "").append("?");
			}
			sql = "insert into " + q(table) + " (" + cols + ") values (" + marks + ")";
		}
		try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, values.values().toArray());
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				if (keys != null && keys.next()) {
					Object k = keys.getObject(1);
					return k instanceof Number ? ((Number) k).intValue() : NumberUtil.tryParseInt(String.valueOf(k));
				}
			}
		}
		return null;
	}

	/**
	 * The map key matching name case-insensitively; name itself when the map has none.
	 */
	protected static String mapKey(BaseStringMap bsm, String name) {
		if (bsm.hasProperty(name)) {
			return name;
		}
		for (String k : bsm.getMap().keySet()) {
			if (k.equalsIgnoreCase(name)) {
				return k;
			}
		}
		return name;
	}

	/** A pk value binds as a number when it is one. */
	private static Object idParam(String id) {
		Integer i = NumberUtil.tryParseInt(id);
		return i != null ? i : id;
	}

	/** Quotes an identifier; backticks work on MySQL and SQLite. */
	protected static String q(String identifier) {
		return "`" + identifier + "`";
	}

	/**
	 * Binds the parameters in order; an Object[] passed as the only parameter is spread.
	 */
	protected static void bind(PreparedStatement ps, Object... params) throws SQLException {
		if (params == null) {
			return;
		}
		if (params.length == 1 && params[0] instanceof Object[]) {
			params = (Object[]) params[0];
		}
		for (int i = 0; i < params.length; i++) {
			Object v = params[i];
			if (v == null) {
				ps.setNull(i + 1, Types.NULL);
			} else if (v instanceof Date || v instanceof Boolean) {
				ps.setString(i + 1, BaseStringMap.toText(v));
			} else if (v instanceof Number || v instanceof String) {
				ps.setObject(i + 1, v);
			} else {
				ps.setString(i + 1, v.toString());
			}
		}
	}

	/**
	 * The text form of a JDBC value.
	 */
	protected static String valueText(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Timestamp) {
			return ((Timestamp) o).toLocalDateTime().format(DATETIME);
		}
		if (o instanceof java.sql.Date) {
			return ((java.sql.Date) o).toLocalDate().toString();
		}
		if (o instanceof java.sql.Time) {
			return o.toString();
		}
		if (o instanceof Date) {
			return LocalDateTime.ofInstant(((Date) o).toInstant(), ZoneId.systemDefault()).format(DATETIME);
		}
		if (o instanceof LocalDateTime) {
			return ((LocalDateTime) o).format(DATETIME);
		}
		if (o instanceof LocalDate) {
			return o.toString();
		}
		if (o instanceof Double || o instanceof Float || o instanceof Boolean) {
			return BaseStringMap.toText(o);
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).stripTrailingZeros().toPlainString();
		}
		if (o instanceof byte[]) {
			return new String((byte[]) o, StandardCharsets.UTF_8);
		}
		return o.toString();
	}

	/**
	 * Converts a JDBC value to Integer, Long, Double, String or Date (dates through their text, as
	 * {@link BaseStringMap#getPropertyDateTime(String)} reads them).
	 */
	protected static <T> T convert(Object raw, Class<T> type) throws SQLException {
		if (raw == null) {
			return null;
		}
		String text = valueText(raw);
		Object r;
		if (type == String.class) {
			r = text;
		} else if (type == Integer.class) {
			r = raw instanceof Number ? (Object) ((Number) raw).intValue() : NumberUtil.tryParseInt(text);
		} else if (type == Long.class) {
			r = raw instanceof Number ? (Object) ((Number) raw).longValue() : NumberUtil.tryParseLong(text);
		} else if (type == Double.class) {
			r = raw instanceof Number ? (Object) ((Number) raw).doubleValue() : NumberUtil.tryParseDouble(text);
		} else if (type == Date.class) {
			r = BaseStringMap.toDateTime(text);
		} else if (type.isInstance(raw)) {
			r = raw;
		} else {
			throw new SQLException("Cannot convert " + raw.getClass().getName() + " to " + type.getName());
		}
		return type.cast(r);
	}
}
