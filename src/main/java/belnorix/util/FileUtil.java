package belnorix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;

public class FileUtil {

	/**
	 * Lower-cased text after the last dot: `a.tar.GZ` gives `gz`. No dot or a trailing dot gives
	 * null.
	 */
	public static String extension(String filename) {
		if (filename == null) {
			return null;
		}
		int l = filename.lastIndexOf('.');
		if (l == -1) {
			return null;
		}
		String p = filename.substring(l + 1).toLowerCase();
		if (p.length() == 0) {
			return null;
		}
		return p;
	}
	
	/**
	 * Order matters: backslashes become slashes first so the later steps see only `/`, and other
	 * characters go before the dots, so none can hide a `..`. A slash followed by dots is removed,
	 * so `a/../b` gives `a/b` and `dir/.cfg` gives `dircfg`, and so are leading dots with their
	 * slash, so `../b` gives `b`. Null gives an empty string.
	 */
	public static String normalizePath(String p) { // e.g. `bla\\\\\\abla///..//test//html` -> `bla/abla/test/html`, `ab\bl)d.fg` -> `ab/bld.fg`
		if (p == null) {
			return "";
		}
		p = p.replaceAll("\\\\", "/"); // escaped backslashes to unix slashes
		p = p.replaceAll("\\/+", "/"); // remove multiple slashes
		p = p.replaceAll("[^A-Za-z0-9\\/\\.\\-_ @]", ""); // only allow alphanum and / and . and - and _ and space and @
		p = p.replaceAll("(\\/\\.+)", "").replaceAll("^\\.+\\/?", ""); // remove directory naughty parts like / and .. double dots, also at the start
		return p;
	}
	
	/**
	 * Strips both separator kinds, so Windows and Unix paths both work. f must not be null.
	 */
	public static String basename(String f) {
		int p = f.lastIndexOf('/');
		if (p != -1) {
			f = f.substring(p + 1);
		}
		p = f.lastIndexOf('\\');
		if (p != -1) {
			f = f.substring(p + 1);
		}
		return f;
	}

	public static String normalizedBasename(String f) {
		return normalizePath(basename(f));
	}

	public static Integer inputStream2File(InputStream is, String f) throws IOException {
		return inputStream2File(is, new File(f));
	}
	
	/**
	 * Overwrites f, closes is as well as the file, and returns the number of bytes written.
	 */
	public static Integer inputStream2File(InputStream is, File f) throws IOException { 
		int r = 0;
		try (BufferedInputStream bis = new BufferedInputStream(is); // might be file also
				OutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
		    byte[] buf = new byte[4096];
		    int len;
		    while ((len = bis.read(buf)) != -1) {
		    	bos.write(buf, 0, len);
		    	r += len;
		    }
		}
		return r;
	}

	public static Integer file2outputstream(File f, OutputStream os) throws IOException {
		int r = 0;
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
		    OutputStream bos = new BufferedOutputStream(os);
		    byte[] buf = new byte[4096];
		    int len;
		    while ((len = bis.read(buf)) != -1) {
		    	bos.write(buf, 0, len);
		    	r += len;
		    }
		    bos.close();
		}
		return r;
	}
	
	/**
	 * Decodes with the platform default charset; string2file and char2file encode with it too.
	 */
	public static String file2string(File f) throws IOException {
		byte[] bytes;
		try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
			bytes = is.readAllBytes();
		}
		return new String(bytes);
	}

	public static String file2base64(File f) throws IOException {
		byte[] bytes;
		try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
			bytes = is.readAllBytes();
		}
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String file2base64(String f) throws IOException {
		return file2base64(new File(f));
	}
	
	public static String file2string(String path) throws IOException {
		return file2string(new File(path));
	}

	public static String file2string(String path, String defaultVal) {
		File f = new File(path);
		if (!f.exists()) {
			return defaultVal;
		}
		try {
			return file2string(f);
		} catch (IOException e) {
			return defaultVal;
		}
	}

	public static void string2file(String output, File f) throws IOException {
		try (OutputStreamWriter pw = new OutputStreamWriter(new FileOutputStream(f))) {
			pw.write(output);
		}
	}

	public static void string2file(String output, String file) throws IOException {
		File f = new File(file);
		try (OutputStreamWriter pw = new OutputStreamWriter(new FileOutputStream(f))) {
			pw.write(output);
		}
	}

	public static void byte2file(byte[] data, File f) throws IOException {
	    try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
	    	os.write(data);
	    }
	}

	public static void byte2file(byte[] data, String f) throws IOException {
		byte2file(data, new File(f));
	}
	
	public static void char2file(char[] data, File f) throws IOException {
		try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(f))) {
	    	os.write(data);
	    }
	}

	public static void char2file(char[] data, String f) throws IOException {
		char2file(data, new File(f));
	}
	
	/**
	 * Neither stream is closed here; the result counts bytes.
	 */
	public static Integer copy(InputStream is, OutputStream os) throws IOException { // don't forget to close os
		int r = 0;
		BufferedInputStream bis = new BufferedInputStream(is);
	    byte[] buf = new byte[4096];
	    int len;
	    while ((len = bis.read(buf)) != -1) {
	    	os.write(buf, 0, len);
	    	r += len;
	    }
		return r;
	}

	/**
	 * The result counts bytes read, not characters written. The text is decoded once, after the
	 * last byte, so no character is split between two reads.
	 */
	public static Integer copy(InputStream is, PrintWriter pw) throws IOException { // don't forget to close pw
		int r = 0;
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    byte[] buf = new byte[4096];
	    int len;
	    while ((len = bis.read(buf)) != -1) {
	    	bytes.write(buf, 0, len);
	    	r += len;
	    }
	    pw.write(bytes.toString());
		return r;
	}
	
	public static void main(String[] args) {
		try {
			System.out.println("Test: " + normalizePath("bl\\\\\\abla///..//test//html"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
