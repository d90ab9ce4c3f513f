package belnorix.util;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.filter.ObjectFilter;

public class ArrayUtil {

	/**
	 * Returns a new list with the items the filter allows, in their original order. The input list
	 * is not changed.
	 */
	public static <T> List<T> filter(List<T> list, ObjectFilter<T> filter) {
		List<T> result = new ArrayList<>();
		for (T item : list) {
			if (filter.allow(item)) {
				result.add(item);
			}
		}
		return result;
	}
}
