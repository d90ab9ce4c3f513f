package itx.erp.base.model;

/**
 * A script the index page loads, e.g. "/static/contracts.js". The template reads it as
 * {@code script.src}.
 */
public class ScriptTag {
	protected String src;

	public ScriptTag(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}
}
