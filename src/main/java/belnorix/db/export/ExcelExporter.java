package belnorix.db.export;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes rows to an .xlsx file: a header row, then one row per {@link #writeRow(List)}. The file is
 * written by {@link #closeFile()}.
 */
public class ExcelExporter {

	protected String filePath;
	protected XSSFWorkbook workbook = new XSSFWorkbook();
	protected Sheet sheet = workbook.createSheet();
	protected CellStyle dateStyle;
	protected CellStyle dateTimeStyle;
	protected int rowNo = 0;

	public ExcelExporter(String filePath) {
		this.filePath = filePath;
		short dateFormat = workbook.createDataFormat().getFormat("dd-mm-yyyy");
		short dateTimeFormat = workbook.createDataFormat().getFormat("dd-mm-yyyy hh:mm");
		dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(dateFormat);
		dateTimeStyle = workbook.createCellStyle();
		dateTimeStyle.setDataFormat(dateTimeFormat);
	}

	/** Writes the header row in bold. */
	public void writeHeader(String[] titles) {
		CellStyle bold = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setBold(true);
		bold.setFont(font);
		Row row = sheet.createRow(rowNo++);
		for (int i = 0; i < titles.length; i++) {
			Cell cell = row.createCell(i);
			cell.setCellValue(titles[i]);
			cell.setCellStyle(bold);
		}
	}

	/**
	 * Writes one row. Numbers become numeric cells, dates date cells (without time when the time
	 * is 00:00:00 or 12:00:00, the time date-only values carry), null an empty cell, anything else
	 * text.
	 */
	public void writeRow(List<Object> values) {
		Row row = sheet.createRow(rowNo++);
		for (int i = 0; i < values.size(); i++) {
			Object v = values.get(i);
			if (v == null) {
				continue;
			}
			Cell cell = row.createCell(i);
			if (v instanceof Number) {
				cell.setCellValue(((Number) v).doubleValue());
			} else if (v instanceof Date) {
				Date d = (Date) v;
				cell.setCellValue(d);
				cell.setCellStyle(isDateOnly(d) ? dateStyle : dateTimeStyle);
			} else {
				cell.setCellValue(v.toString());
			}
		}
	}

	/** Writes the workbook to the file and closes it. */
	public void closeFile() throws IOException {
		try (OutputStream os = new FileOutputStream(filePath)) {
			workbook.write(os);
		} finally {
			workbook.close();
		}
	}

	private static boolean isDateOnly(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int h = c.get(Calendar.HOUR_OF_DAY);
		return (h == 0 || h == 12) && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
	}
}
