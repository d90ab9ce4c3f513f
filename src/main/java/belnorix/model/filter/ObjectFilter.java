package belnorix.model.filter;

/**
 * Filter indicating if object should be allowed or dissallowed.
 * 
 * Intended to be used when accessing some elements in collection.
 *
 * @param <T> Generic object type.
 */
public interface ObjectFilter<T> {
	
	/**
	 * Checks is given value is allowed (passing the filter).
	 * 
	 * @param value Value to check.
	 * @return <code>true</code> if is allowed, <code>false</code> otherwise.
	 */
	boolean allow(T value);
}
