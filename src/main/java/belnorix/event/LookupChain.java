package belnorix.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application-wide registry of named lookups. Several providers may register under one key; a
 * lookup asks them in registration order and the first non-null answer wins.
 */
public class LookupChain {

	/**
	 * A provider: returns the value for the parameter, or null when it has none.
	 */
	@FunctionalInterface
	public interface Lookup {
		Object lookup(Object param);
	}

	private static final LookupChain instance = new LookupChain();

	private final Map<String, List<Lookup>> lookups = new ConcurrentHashMap<>();

	public static LookupChain getInstance() {
		return instance;
	}

	public void addLookup(String key, Lookup lookup) {
		lookups.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(lookup);
	}

	/**
	 * The first non-null provider result for key; null when no provider answers or none is
	 * registered.
	 */
	public Object lookup(String key, Object param) {
		List<Lookup> list = lookups.get(key);
		if (list == null) {
			return null;
		}
		for (Lookup l : list) {
			Object r = l.lookup(param);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/**
	 * {@link #lookup(String, Object)} on the shared instance, as text (toString); null when nothing
	 * answers.
	 */
	public static String lookupString(String key, String param) {
		Object r = getInstance().lookup(key, param);
		return r == null ? null : r.toString();
	}
}
