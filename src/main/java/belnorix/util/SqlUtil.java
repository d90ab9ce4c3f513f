package belnorix.util;

import java.util.Collections;
import java.util.List;

public class SqlUtil {

	/**
	 * One "?" per list item, for an IN (...) clause: 3 items give "?, ?, ?". An empty list gives "".
	 */
	public static String listMarks(List<?> list) {
		return String.join(", ", Collections.nCopies(list.size(), "?"));
	}
}
