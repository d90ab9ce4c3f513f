package belnorix.model;

import java.io.InputStream;

/**
 * Finds a resource by path; null when there is none.
 */
public interface ResourceLoader {

	InputStream getResource(String path);
}
