package itx.erp.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import belnorix.model.ResourceLoader;

/**
 * Implementation of a belnorix ResourceLoader, which allows to load resources from the filesystem outside the JAR archive.
 * 
 */
public class MyResourceLoader implements ResourceLoader {

	@Override
	public InputStream getResource(String path) {

		// Paths starting with "/" are first tried relative to the working directory, e.g.
		// "/static/a.css" as "./static/a.css".
		if(path.startsWith("/")) {
			File file = new File("."+path);
			if(file.exists() && file.isFile()) {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Fall back to the classpath
		InputStream is = MyResourceLoader.class.getResourceAsStream( path );
		// A classpath miss is retried under "/src" for development layouts. The result is null if
		// the resource is still missing.
		if(is == null) {
			if(path.startsWith("/"))
				is = MyResourceLoader.class.getResourceAsStream( "/src" + path );
			else
				is = MyResourceLoader.class.getResourceAsStream( "/src/" + path );
		}
		return is;
	}
}
