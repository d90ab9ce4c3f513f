package itx.erp.base.model;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON answer for a table selector: the columns to show and the records.
 * Renders as {"headers":[{"field":"name","label":"Naam"}],"records":[...]}.
 */
public class TableSelectorResponse {
	protected List<Header> headers = new ArrayList<>();
	protected List<Object> records = new ArrayList<>();

	/**
	 * One column: the record field it shows and its label.
	 */
	public static class Header {
		protected String field;
		protected String label;

		public Header(String field, String label) {
			this.field = field;
			this.label = label;
		}

		public String getField() {
			return field;
		}

		public String getLabel() {
			return label;
		}
	}

	public void addHeader(String field, String label) {
		headers.add(new Header(field, label));
	}

	/**
	 * Appends the records (maps or models) in order. Null adds nothing.
	 */
	public void addRecords(List<?> recs) {
		if (recs != null) {
			records.addAll(recs);
		}
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public List<Object> getRecords() {
		return records;
	}
}
