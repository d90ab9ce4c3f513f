package belnorix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtil {

	/**
	 * Returns a new list in reverse order; the input is not changed. Null gives null.
	 */
	public static <T> List<T> reverse(List<T> list) {
		if (list == null) {
			return null;
		}
		List<T> result = new ArrayList<>(list);
		Collections.reverse(result);
		return result;
	}
}
