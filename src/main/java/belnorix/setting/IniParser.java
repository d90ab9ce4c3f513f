package belnorix.setting;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;

/**
 * Reads and writes an ini file: "[section]" lines, then "key=value" lines. Keys and values are
 * trimmed; lines starting with ";" or "#" are comments; keys before the first section belong to
 * section "". The file is read as UTF-8.
 */
public class IniParser {

	protected File file;
	protected Map<String, Map<String, String>> sections = new LinkedHashMap<>();

	public IniParser(String filePath) {
		this.file = new File(filePath);
	}

	/**
	 * (Re)reads the file. A missing file gives no settings. A file that exists but cannot be read
	 * throws UncheckedIOException.
	 */
	public void load() {
		sections = new LinkedHashMap<>();
		if (!file.exists()) {
			return;
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read " + file, e);
		}
		String section = "";
		for (String line : lines) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith(";") || l.startsWith("#")) {
				continue;
			}
			if (l.startsWith("[") && l.endsWith("]")) {
				section = l.substring(1, l.length() - 1).trim();
				sections.computeIfAbsent(section, s -> new LinkedHashMap<>());
				continue;
			}
			int eq = l.indexOf('=');
			if (eq > 0) {
				sections.computeIfAbsent(section, s -> new LinkedHashMap<>())
						.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
			}
		}
	}

	/** Null when the key is not set. */
	public String get(String section, String key) {
		Map<String, String> s = sections.get(section);
		return s == null ? null : s.get(key);
	}

	/** The default when the key is not set. */
	public String get(String section, String key, String defaultValue) {
		String v = get(section, key);
		return v != null ? v : defaultValue;
	}

	/** The default when the key is not set or not a whole number. */
	public Integer getInt(String section, String key, int defaultValue) {
		Integer i = NumberUtil.tryParseInt(get(section, key));
		return i != null ? i : defaultValue;
	}

	/** The default when the key is not set; otherwise true for "1" or "true" (see BooleanUtil). */
	public boolean getBool(String section, String key, boolean defaultValue) {
		String v = get(section, key);
		return v == null ? defaultValue : BooleanUtil.isTrue(v);
	}

	/** Sets the value in memory; see {@link #saveIfNew()}. */
	public void set(String section, String key, int value) {
		sections.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(key, String.valueOf(value));
	}

	/**
	 * Writes all settings to the file when the file does not exist yet (creating its folder). An
	 * existing file is left untouched.
	 */
	public void saveIfNew() throws IOException {
		if (file.exists()) {
			return;
		}
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
			if (!s.getKey().isEmpty()) {
				sb.append('[').append(s.getKey()).append("]\n");
			}
			for (Map.Entry<String, String> e : s.getValue().entrySet()) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
			sb.append('\n');
		}
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
