package belnorix.db.common;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMapObject;

/**
 * One page of rows as models, with the paging info: start (rows skipped), pageSize (rows kept) and
 * rowCount (all rows of the result).
 *
 * @param <T> The model type, a {@link BaseStringMapObject} with a no-arg constructor.
 */
public class QueryResult<T> {

	protected List<T> objects = new ArrayList<>();
	protected Integer start;
	protected Integer pageSize;
	protected Integer rowCount;

	/**
	 * A result filled from the result set with the paging of opts. The caller closes the result set.
	 */
	public static <T> QueryResult<T> build(Class<T> type, Map<String, Object> opts, ResultSet rs) throws SQLException {
		QueryResult<T> qr = new QueryResult<>();
		qr.fill(opts, type, rs);
		return qr;
	}

	/**
	 * Reads the result set: skips start rows, keeps up to pageSize rows as models (all when pageSize
	 * is null) and sets rowCount to the number of rows of the whole result set.
	 */
	public void fill(Class<T> type, ResultSet rs) throws SQLException {
		int skip = start != null ? start : 0;
		objects = new ArrayList<>();
		int count = 0;
		while (rs.next()) {
			if (count >= skip && (pageSize == null || objects.size() < pageSize)) {
				objects.add(toObject(type, rs));
			}
			count++;
		}
		rowCount = count;
	}

	/**
	 * As {@link #fill(Class, ResultSet)}, with start and pageSize taken from opts when present
	 * (Integer values; "limit" serves as pageSize when there is no "pageSize").
	 */
	public void fill(Class<T> type, ResultSet rs, Map<String, Object> opts) throws SQLException {
		fill(opts, type, rs);
	}

	/**
	 * As {@link #fill(Class, ResultSet, Map)}.
	 */
	public void fill(Map<String, Object> opts, Class<T> type, ResultSet rs) throws SQLException {
		if (opts != null) {
			if (opts.get("start") != null) {
				start = (Integer) opts.get("start");
			}
			if (opts.get("pageSize") != null) {
				pageSize = (Integer) opts.get("pageSize");
			} else if (opts.get("limit") != null) {
				pageSize = (Integer) opts.get("limit");
			}
		}
		fill(type, rs);
	}

	/**
	 * A model made with its no-arg constructor from the current row.
	 */
	public static <T> T toObject(Class<T> type, ResultSet rs) throws SQLException {
		try {
			T o = type.getDeclaredConstructor().newInstance();
			((BaseStringMapObject) o).setBaseStringMap(SqlConnection.resultSet2StringMap(rs));
			return o;
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new SQLException("Cannot create " + type.getName() + ": " + e, e);
		}
	}

	public List<T> getObjects() {
		return objects;
	}

	public void setObjects(List<T> objects) {
		this.objects = objects;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}
}
