/*
 * Maps a file name to a Content-Type in up to three steps: the fixed extension table, then
 * URLConnection's guess from the name, then "application/octet-stream". RequestUrl.postMultipart
 * uses it to label each file part.
 */
package belnorix.util;

import java.net.URLConnection;
import java.util.Map;

public class WebUtil {

	private static final Map<String, String> TYPES = Map.ofEntries(
			Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
			Map.entry("xls", "application/vnd.ms-excel"),
			Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
			Map.entry("doc", "application/msword"),
			Map.entry("pdf", "application/pdf"),
			Map.entry("csv", "text/csv"),
			Map.entry("txt", "text/plain"),
			Map.entry("html", "text/html"),
			Map.entry("htm", "text/html"),
			Map.entry("css", "text/css"),
			Map.entry("js", "application/javascript"),
			Map.entry("json", "application/json"),
			Map.entry("xml", "application/xml"),
			Map.entry("png", "image/png"),
			Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"),
			Map.entry("gif", "image/gif"),
			Map.entry("svg", "image/svg+xml"),
			Map.entry("zip", "application/zip"),
			Map.entry("eml", "message/rfc822"));

	/**
	 * Content-Type for a file name by its extension; "application/octet-stream" when unknown.
	 */
	public static String contentTypeByFilename(String filename) {
		String ext = FileUtil.extension(filename);
		// With no extension, the table lookup is skipped.
		String type = ext == null ? null : TYPES.get(ext);
		// The platform guess runs only after the table misses, so a table entry always wins; for
		// example, "report.xlsx" takes its type straight from the table.
		if (type == null && filename != null) {
			type = URLConnection.guessContentTypeFromName(filename);
		}
		// A null file name reaches this fallback.
		return type != null ? type : "application/octet-stream";
	}
}
