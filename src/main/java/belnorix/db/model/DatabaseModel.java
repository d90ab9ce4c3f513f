package belnorix.db.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import belnorix.model.ResourceLoader;
import belnorix.util.NumberUtil;

/**
 * Table definitions read from a dbmodel.xml:
 * <pre>
 * &lt;database&gt;
 * 	&lt;table name="base__user"&gt;
 * 		&lt;column name="user_id" type="int" primaryKey="true" autoIncrement="true"/&gt;
 * 		&lt;column name="username" type="varchar" length="255"/&gt;
 * 	&lt;/table&gt;
 * &lt;/database&gt;
 * </pre>
 * The file is found through the resource loader, or on the classpath when no loader is set.
 */
public class DatabaseModel {

	protected ResourceLoader resourceLoader;

	protected String path;

	protected Map<String, TableModel> tables = new LinkedHashMap<>();

	protected boolean loaded = false;

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * True once {@link #loadModel()} has read the file.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The tables by name, in file order. Empty until the model is loaded.
	 */
	public Map<String, TableModel> getTables() {
		return tables;
	}

	/**
	 * Reads the file at path. A missing file or invalid XML gives an IOException.
	 */
	public void loadModel() throws IOException {
		InputStream is;
		if (resourceLoader != null) {
			is = resourceLoader.getResource(path);
		} else {
			is = DatabaseModel.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		}
		if (is == null) {
			throw new IOException("Database model not found: " + path);
		}
		Document doc;
		try (InputStream in = is) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid database model " + path + ": " + e.getMessage(), e);
		}

		Map<String, TableModel> result = new LinkedHashMap<>();
		NodeList tableNodes = doc.getElementsByTagName("table");
		for (int i = 0; i < tableNodes.getLength(); i++) {
			Element te = (Element) tableNodes.item(i);
			TableModel tm = new TableModel(te.getAttribute("name"));
			NodeList columnNodes = te.getElementsByTagName("column");
			for (int j = 0; j < columnNodes.getLength(); j++) {
				Element ce = (Element) columnNodes.item(j);
				tm.addColumn(new TableModel.Column(
						ce.getAttribute("name"),
						ce.hasAttribute("type") ? ce.getAttribute("type") : "varchar",
						NumberUtil.tryParseInt(ce.getAttribute("length")),
						isTrue(ce.getAttribute("primaryKey")),
						isTrue(ce.getAttribute("autoIncrement"))));
			}
			result.put(tm.getName(), tm);
		}
		tables = result;
		loaded = true;
	}

	private static boolean isTrue(String s) {
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}
}
