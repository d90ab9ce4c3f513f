package belnorix.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds and runs a SELECT on a connection:
 * {@code select <fields> from <table> <joins> where <clauses> group by .. order by .. limit .. offset ..}.
 * <p>
 * Every where clause is put in parentheses; clauses are joined with AND, or with the operator set
 * by {@link #setWhereJoin(String)}. Fields, joins, group by and order by are used as written.
 */
public class QueryBuilder {

	protected SqlConnection connection;
	protected String table;
	protected List<String> selectFields = new ArrayList<>();
	protected List<String> joins = new ArrayList<>();
	protected WhereClause where = new WhereClause("AND");
	protected String groupBy;
	protected String rawOrderBy;
	protected Integer offset;
	protected Integer limit;

	public QueryBuilder(SqlConnection connection) {
		this.connection = connection;
	}

	/** The FROM table. */
	public void setTable(String table) {
		this.table = table;
	}

	/** Selects a column (or expression) as written. */
	public void addSelectField(String column) {
		selectFields.add(column);
	}

	/** Selects table.column; the row key is the column name. */
	public void addSelectField(String table, String column) {
		selectFields.add(table + "." + column);
	}

	/** Selects table.column under the alias. */
	public void addSelectField(String table, String column, String alias) {
		selectFields.add(table + "." + column + " as " + alias);
	}

	/** Selects an expression such as "count(*)" under the alias. */
	public void addFunctionField(String expression, String alias) {
		selectFields.add(expression + " as " + alias);
	}

	public void addLeftJoin(String table, String onCondition) {
		addLeftJoin(table, onCondition, null);
	}

	public void addLeftJoin(String table, String onCondition, String alias) {
		joins.add(" left join " + table + (alias != null ? " " + alias : "") + " on (" + onCondition + ")");
	}

	/** Inner join; alias may be null. */
	public void addJoin(String table, String onCondition, String alias) {
		joins.add(" inner join " + table + (alias != null ? " " + alias : "") + " on (" + onCondition + ")");
	}

	/** Adds a condition with its "?" parameters. */
	public void addWhere(String sql, Object... params) {
		where.addWhere(sql, params);
	}

	/**
	 * Adds a group of conditions as one condition. The group is read when the query is built, so
	 * conditions added to it later count too; an empty group adds nothing.
	 */
	public void addWhere(WhereClause clause) {
		where.items.add(clause);
	}

	/** column in (values); an empty list matches nothing. */
	@SuppressWarnings("rawtypes")
	public void addIn(String column, List values) {
		where.addIn(column, values);
	}

	/** column not in (values); null values are left out (NOT IN with a null matches nothing); no values add no condition. */
	public void addNotIn(String column, List<Integer> values) {
		List<Integer> l = new ArrayList<>(values != null ? values : Collections.emptyList());
		l.removeIf(v -> v == null);
		if (!l.isEmpty()) {
			where.addWhere(column + " not in (" + marks(l.size()) + ")", l.toArray());
		}
	}

	/** How the top-level where clauses are joined: "AND" (default) or "OR". */
	public void setWhereJoin(String whereJoin) {
		where.join = whereJoin != null ? whereJoin : "AND";
	}

	/** The GROUP BY list as written. */
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	/** The ORDER BY list as written, without the keyword. */
	public void setRawOrderBy(String rawOrderBy) {
		this.rawOrderBy = rawOrderBy;
	}

	/** The ORDER BY list; null when unset. */
	public String getRawOrderBy() {
		return rawOrderBy;
	}

	/** Rows to skip; null for none. */
	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	/** Maximum number of rows; null for no limit. */
	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	/**
	 * The number of matching rows (groups, with a GROUP BY), ignoring offset and limit.
	 */
	public Integer queryCount() throws SQLException {
		List<Object> params = new ArrayList<>();
		String sql;
		if (groupBy != null) {
			sql = "select count(*) from (select 1 as x" + fromWhere(params) + " group by " + groupBy + ") count_query";
		} else {
			sql = "select count(*)" + fromWhere(params);
		}
		Integer count = connection.queryValue(sql, Integer.class, params.toArray());
		return count != null ? count : 0;
	}

	/**
	 * Runs the query; the caller closes the result set.
	 */
	public ResultSet queryResultSet() throws SQLException {
		List<Object> params = new ArrayList<>();
		String sql = toSql(params);
		return connection.queryResultSet(sql, params.toArray());
	}

	/**
	 * Runs the query and turns each row into a model.
	 */
	public <T> List<T> toList(Class<T> type) throws SQLException {
		try (ResultSet rs = queryResultSet()) {
			QueryResult<T> qr = new QueryResult<>();
			qr.fill(type, rs);
			return qr.getObjects();
		}
	}

	/**
	 * The SELECT statement; its parameters are added to params.
	 */
	public String toSql(List<Object> params) {
		StringBuilder sql = new StringBuilder("select ");
		sql.append(selectFields.isEmpty() ? "*" : String.join(", ", selectFields));
		sql.append(fromWhere(params));
		if (groupBy != null) {
			sql.append(" group by ").append(groupBy);
		}
		if (rawOrderBy != null) {
			sql.append(" order by ").append(rawOrderBy);
		}
		if (limit != null || offset != null) {
			sql.append(" limit ").append(limit != null ? limit : Integer.MAX_VALUE);
			if (offset != null) {
				sql.append(" offset ").append(offset);
			}
		}
		return sql.toString();
	}

	protected String fromWhere(List<Object> params) {
		StringBuilder sql = new StringBuilder(" from ").append(table);
		for (String j : joins) {
			sql.append(j);
		}
		if (where.hasClauses()) {
			sql.append(" where ").append(where.toSql(params));
		}
		return sql.toString();
	}

	static String marks(int n) {
		return String.join(", ", Collections.nCopies(n, "?"));
	}

	/**
	 * A group of conditions, each in parentheses, joined with AND (or the given operator), added to a
	 * builder as one condition.
	 */
	public static class WhereClause {

		protected String join;
		/** Conditions: Object[] {sql, params} or nested WhereClause. */
		protected List<Object> items = new ArrayList<>();

		/**
		 * @param join "AND" or "OR"; null means AND.
		 */
		public WhereClause(String join) {
			this.join = join != null ? join : "AND";
		}

		/** Adds a condition with its "?" parameters; an Object[] as the only parameter is spread. */
		public void addWhere(String sql, Object... params) {
			if (params == null) {
				params = new Object[0];
			} else if (params.length == 1 && params[0] instanceof Object[]) {
				params = (Object[]) params[0];
			}
			items.add(new Object[] { sql, params });
		}

		/** column in (values); an empty or null list matches nothing. */
		@SuppressWarnings("rawtypes")
		public void addIn(String column, List values) {
			if (values == null || values.isEmpty()) {
				addWhere("1 = 0");
			} else {
				addWhere(column + " in (" + marks(values.size()) + ")", values.toArray());
			}
		}

		public boolean hasClauses() {
			for (Object item : items) {
				if (!(item instanceof WhereClause) || ((WhereClause) item).hasClauses()) {
					return true;
				}
			}
			return false;
		}

		/** The conditions, each in parentheses, joined by the operator; parameters go to params. */
		public String toSql(List<Object> params) {
			StringBuilder sb = new StringBuilder();
			for (Object item : items) {
				String sql;
				if (item instanceof WhereClause) {
					if (!((WhereClause) item).hasClauses()) {
						continue;
					}
					sql = ((WhereClause) item).toSql(params);
				} else {
					Object[] cond = (Object[]) item;
					sql = (String) cond[0];
					Collections.addAll(params, (Object[]) cond[1]);
				}
				if (sb.length() > 0) {
					sb.append(" ").append(join).append(" ");
				}
				sb.append("(").append(sql).append(")");
			}
			return sb.toString();
		}
	}
}
