/*
 * Reads, searches, saves and deletes bookings stored in pm__booking, with their ordered lines in
 * pm__booking_line and linked files in pm__booking_file, and derives stock and usage figures from
 * them. save and deleteBooking read the stored booking first, write through connection, then
 * record an Activity built from bookingLogFields. searchGoodsUsage and getQuantity sum line
 * quantities in SQL, negating default-good lines on po and sale bookings. generateInventoryReport
 * applies a per-row rule of its own in Java. generateInventoryReport needs recipeService and
 * readFiles needs fileService, both set through their setters before use.
 */
package itx.erp.prodman.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.DbFile;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.base.service.FileService;
import itx.erp.prodman.model.Booking;
import itx.erp.prodman.model.BookingFile;
import itx.erp.prodman.model.BookingLine;
import itx.erp.prodman.model.BookingQuantity;
import itx.erp.prodman.model.Goods;
import itx.erp.prodman.model.InventoryReport;
import itx.erp.prodman.model.UsageReport;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;
import belnorix.exception.InvalidArgument;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;
import belnorix.util.SqlUtil;
import belnorix.util.StringUtil;

public class BookingService extends ErpServiceBase {
	
	
	/**
	 * Field names handed to the Activity log calls in save and deleteBooking to record or compare.
	 */
	final String[] bookingLogFields = new String[] {
			"customerName",
			"description",
			"type",
			"ref1",
			"orderDate",
			"status",
			"note",
			"defaultWeights.typeGood",
			"defaultWeights.description",
			"defaultWeights.quantity",
			"defaultPieces.typeGood",
			"defaultPieces.description",
			"defaultPieces.quantity",
			"producedWeights.typeGood",
			"producedWeights.description",
			"producedWeights.quantity",
			"producedPieces.typeGood",
			"producedPieces.description",
			"producedPieces.quantity", 
	};
	
	protected RecipeService recipeService;
	
	public RecipeService getRecipeService() {
		return recipeService;
	}
	public void setRecipeService(RecipeService recipeService) {
		this.recipeService = recipeService;
	}
	
	protected FileService fileService;
	public FileService getFileService() {
		return fileService;
	}
	public void setFileService(FileService fileService) {
		this.fileService = fileService;
	}

	public BookingService() {
		
	}
	
	

	/**
	 * Loads the header row, then attaches its lines ordered by sort, the list index save gives
	 * each line, so lines come back in the order they were saved.
	 */
	public Booking readBooking(Integer bookingId) throws SQLException, JTBException {
		Booking b = queryToObject(Booking.class,"select * from pm__booking where booking_id = ?",bookingId);
		List<BookingLine> lines = queryToList(BookingLine.class,"select * from pm__booking_line where booking_id = ? order by sort", bookingId);
		b.setLines(lines);
		return b;
	}
	
	public BookingLine readBookingLine(Integer bookingLineId) throws SQLException, JTBException {
		return queryToObject(BookingLine.class,"select * from pm__booking_line where booking_line_id = ?",bookingLineId);
	}
	
	/**
	 * Builds a paged booking search with the customer name joined in; opts also goes to
	 * QueryResult.fill along with the result set.
	 */
	public QueryResult<Booking> searchBooking(Map<String, Object> opts) throws SQLException, JTBException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("pm__booking");
		b.addSelectField("pm__booking", "booking_id");
		b.addSelectField("pm__booking", "type");
		b.addSelectField("pm__booking", "status");
		b.addSelectField("pm__booking", "ref1");
		b.addSelectField("pm__booking", "description");
		b.addSelectField("pm__booking", "order_date");
		b.addSelectField("pm__booking", "edited");
		b.addSelectField("customer__customer", "customer_name");
		b.addLeftJoin("customer__customer", "pm__booking.customer_id = customer__customer.customer_id");
		
		// Filters are gathered in one clause object and added to the builder as a single where
		// entry, so the OR set below joins that group with the or_bookingId test.
		QueryBuilder.WhereClause wc_search = new QueryBuilder.WhereClause(null);
		if (MapUtil.hasProperty(opts, "q")) {
			String q = opts.get("q").toString().trim();
			// Example: q 'ab' becomes the pattern '%ab%', matched anywhere in customer name, ref1
			// and description joined by spaces; ifnull turns a missing value into ''.
			wc_search.addWhere(" concat_ws( ' ', ifnull(customer__customer.customer_name,''), ifnull(pm__booking.ref1,''), ifnull(pm__booking.description,'')) like ? ","%"+q+"%");
		}
		
		// Status and type filters apply only when the option is a List; any other value is
		// ignored.
		if (opts.get("booking_status") instanceof List) {
			wc_search.addIn("pm__booking.status", (List)opts.get("booking_status"));
		}
		
		if (opts.get("booking_types") instanceof List) {
			wc_search.addIn("pm__booking.type", (List)opts.get("booking_types"));			
		}
		
		Integer customerId = MapUtil.intValue(opts, "customerId");
		if (customerId != null) {
			wc_search.addWhere("pm__booking.customer_id = ?", customerId);			
		}

		
		b.addWhere(wc_search);
		
		b.setWhereJoin("OR"); //when booking id is in opts
		String orderByPrefix = ""; //this is used when booking id must be first in result
		// Because the top-level entries are joined by OR, the booking with this id is returned
		// even when it fails the search filters.
		if (opts.get("or_bookingId") != null) {
			b.addWhere("pm__booking.booking_id = ?", opts.get("or_bookingId"));
			// only a numeric id is put into the order clause
			Integer orBookingId = NumberUtil.tryParseInt(opts.get("or_bookingId"), null);
			// Example: or_bookingId 42 gives 'pm__booking.booking_id = 42 desc, ', so the matching
			// row, whose comparison is 1, sorts before all others, whose comparison is 0.
			if (orBookingId != null) {
				orderByPrefix = "pm__booking.booking_id = "+orBookingId + " desc, ";
			}
		}
		
		// Only the String "1" selects ordering by last edit. Otherwise undated bookings come
		// first, then latest order date, then latest created.
		if ("1".equals( opts.get("recentRequest")) ) {			
			b.setRawOrderBy(orderByPrefix+"pm__booking.edited desc");
		} else {
			b.setRawOrderBy(orderByPrefix+"pm__booking.order_date is null desc, lower(pm__booking.order_date) desc, pm__booking.created desc");
		}
		
		// The result set closes when the block ends, so fill must read all the rows it needs
		// inside it.
		try (ResultSet rs = b.queryResultSet()) {
			QueryResult<Booking> qr = new QueryResult<>();		
			qr.fill(opts, Booking.class, rs);
			return qr;
		}
	}
	
	/**
	 * Returns one row per booking that has a line for the goods, with that goods' signed
	 * quantities summed. A missing or unparseable goodsId throws before any query.
	 */
	public QueryResult<BookingQuantity> searchGoodsUsage(Map<String, Object> opts) throws SQLException, JTBException  {
		Integer goodsId = NumberUtil.tryParseInt(opts.get("goodsId"), null);
		if (goodsId == null) {
			throw new InvalidStateException("No goodsId set");
		}
		
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("pm__booking");
		b.addSelectField("pm__booking", "booking_id");
		b.addSelectField("pm__booking", "type");
		b.addSelectField("pm__booking", "status");
		b.addSelectField("pm__booking", "ref1");
		b.addSelectField("pm__booking", "description");
		b.addSelectField("pm__booking", "order_date");
		// Example: a sale with a default-good line of 5 adds -5; a purchase line of 5, or a
		// produced-good line on a po, adds +5.
		b.addFunctionField(
				"sum(case when (pm__booking.type = 'po' or pm__booking.type = 'sale') and pm__booking_line.line_type = \"default-good\" then pm__booking_line.quantity*-1 else pm__booking_line.quantity end)",
				"quantity");
		b.addFunctionField(
				"sum(case when (pm__booking.type = 'po' or pm__booking.type = 'sale') and pm__booking_line.line_type = \"default-good\" then pm__booking_line.quantity_actual*-1 else pm__booking_line.quantity_actual end)",
				"quantity_actual");
		b.addLeftJoin("pm__booking_line", "pm__booking.booking_id = pm__booking_line.booking_id");
		b.setGroupBy("pm__booking.booking_id");
		// Filtering on a line column drops bookings with no line for this goods, so the left join
		// behaves like an inner join.
		b.addWhere("pm__booking_line.goods_id = ?",goodsId);
		b.setRawOrderBy("lower(order_date) desc, created desc");
		try (ResultSet rs = b.queryResultSet()) {
			QueryResult<BookingQuantity> qr = new QueryResult<>();		
			qr.fill(opts, BookingQuantity.class, rs);
			return qr;
		}
	}
	
	/**
	 * Nets the same signed sums over all bookings of one goods, leaving out excludingBookingIds.
	 * It returns null when no line matches. The single goods_id in the where plus grouping by
	 * goods_id yields at most one row, so only the first is read.
	 */
	public BookingQuantity getQuantity(Integer goodsId, List<Integer> excludingBookingIds) throws InvalidArgument, SQLException  {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("pm__booking");
		b.addSelectField("pm__booking_line", "goods_id");
		b.addFunctionField(
				"sum(case when (pm__booking.type = 'po' or pm__booking.type = 'sale') and pm__booking_line.line_type = \"default-good\" then pm__booking_line.quantity*-1 else pm__booking_line.quantity end)",
				"quantity");
		b.addFunctionField(
				"sum(case when (pm__booking.type = 'po' or pm__booking.type = 'sale') and pm__booking_line.line_type = \"default-good\" then pm__booking_line.quantity_actual*-1 else pm__booking_line.quantity_actual end)",
				"quantity_actual");		
		b.addLeftJoin("pm__booking_line", "pm__booking.booking_id = pm__booking_line.booking_id");
		b.setGroupBy("pm__booking_line.goods_id");
		b.addWhere("pm__booking_line.goods_id = ?",goodsId);
		b.addNotIn("pm__booking_line.booking_id", excludingBookingIds);
		try (ResultSet rs = b.queryResultSet()) {			
			if (rs.next()) {
				// The row is copied into a string map while the cursor is still open.
				BaseStringMap bsm = SqlConnection.resultSet2StringMap(rs);
				BookingQuantity bq = new BookingQuantity();
				bq.setBaseStringMap(bsm);
				return bq;
			}
		}
		return null;
	}

	/**
	 * The stored booking is read before any write so logChange compares against the previous
	 * state; a null id means a new booking. The lines take b.getBookingId() after the header save,
	 * so for a new booking they rely on that save setting the generated id.
	 */
	public void save(Booking b, Integer reqUserId)
			throws IOException, SQLException, JTBException  {
		Booking old = null;
		if (b.getBookingId() != null) {
			old = readBooking(b.getBookingId());
		}
				
		
		connection.save("pm__booking", "booking_id", b);
		
		List<Integer> lineIds = new ArrayList<>();
		// Seeding with 0 keeps the NOT IN list non-empty, so a booking with no lines still yields
		// valid SQL that deletes all its lines.
		lineIds.add(0);
		
		List<BookingLine> lines = b.getLines();
		for (int x=0; x<lines.size(); x++) {
			BookingLine bl = lines.get(x);
			bl.setBookingId(b.getBookingId());
			// Sort is rewritten from list position on every save, so reordering the list reorders
			// the stored lines.
			bl.setSort(x);
			connection.save("pm__booking_line", "booking_line_id", bl);
			// Collected after the save so new lines add their generated ids and are not pruned
			// below.
			lineIds.add(bl.getBookingLineId());
		}
		
		// remove lines that are no longer part of the booking
		connection.query("delete from pm__booking_line where booking_id = ? and booking_line_id NOT IN ("+StringUtil.join(",", lineIds)+")", b.getBookingId());
		
		Activity a = new Activity();
		a.setUserId(reqUserId);
		
		// old is null only for a new booking, which is logged as created; otherwise the before and
		// after values of the log fields are compared.
		if (old == null) {
			a.setShortDescription("Booking created, " + b.getDescription());
			a.setCode("booking-created");
			a.logNew(b, bookingLogFields);
		} else {
			a.setShortDescription("Booking Changed, " + b.getDescription());
			a.setCode("booking-updated");
			a.logChange(old, b, bookingLogFields);
		}

		a.setRefObject(Booking.class.getName());
		a.setRefId( b.getBookingId() );		
		saveActivity(a);
	}

	/**
	 * The booking is read first so the activity can record its last values; its lines are deleted
	 * before the header row.
	 */
	public void deleteBooking(Integer bookingId, Integer reqUserId) throws SQLException, JTBException, IOException {
		Booking b = readBooking(bookingId);
		connection.query("delete from pm__booking_line where booking_id = ?",b.getBookingId());
		connection.query("delete from pm__booking where booking_id = ?", b.getBookingId());
		
		Activity a = new Activity();
		a.setUserId(reqUserId);
		a.setShortDescription("Booking deleted, " + b.getDescription());
		a.setCode("booking-deleted");
		a.logDelete(b, bookingLogFields);
		a.setRefObject(Booking.class.getName());
		a.setRefId( b.getBookingId() );			
		saveActivity(a);
		
		
	}

	
	/**
	 * Starts from every goods recipeService lists, then walks each stock line of each booking. It
	 * adjusts on-hand stock by actual quantities and the ordered figure by undelivered purchase
	 * quantities.
	 */
	public InventoryReport generateInventoryReport() throws SQLException, JTBException {

		List<Goods> goods = recipeService.listGoods();		
		
		InventoryReport r = new InventoryReport();	
		r.addGoods(goods);
		
		StringBuilder sql = new StringBuilder();
		sql.append("select b.type, b.status, bl.line_type, bl.goods_id, bl.quantity, bl.quantity_actual\n");
		sql.append("from pm__booking b\n");
		sql.append("left join pm__booking_line bl on (b.booking_id = bl.booking_id)\n");
		// Comparing line_type also drops bookings without lines, since their null line_type fails
		// both tests.
		sql.append("where line_type <> 'default-text' and line_type <> 'produced-text' ");
		
		try (ResultSet rs = connection.queryResultSet(sql.toString())) {
			
			while (rs.next()) {
				String bookingType = rs.getString("type");
				String status = rs.getString("status");
				String lineType = rs.getString("line_type");
				// getInt and getDouble return 0 for SQL NULL, so a missing quantity_actual counts
				// as zero.
				Integer goodsId = rs.getInt("goods_id");
				Double quantity = rs.getDouble("quantity");
				Double quantityActual = rs.getDouble("quantity_actual");
				
				// A po consumes its default goods and adds its produced goods. Purchase and
				// correction add default goods, and sale removes default goods. Any other booking
				// type or line type changes nothing.
				if ("po".equals(bookingType)) {
					if ("default-good".equals(lineType)) {
						r.adjustQuantity(goodsId, quantityActual * -1);
					} else if ("produced-good".equals(lineType)) {
						r.adjustQuantity(goodsId, quantityActual);
					}
				} else if ("purchase".equals(bookingType) || "correction".equals(bookingType) ) {					
					if ("default-good".equals(lineType)) {
						r.adjustQuantity(goodsId, quantityActual);
					}
					
					// Open and in-progress purchases also report what is still to arrive. Example:
					// quantity 10 with quantity_actual 7.5 adds 2.5 to ordered.
					if ("purchase".equals(bookingType) && ("open".equals(status) || "inprogress".equals(status)  ) ) {
						Double quantityWaitingDelivery = quantity - quantityActual;
						// Remainders smaller than about 0.005 round to 0 here, so floating-point
						// leftovers create no ordered entry.
						if(Math.round(quantityWaitingDelivery*100) != 0) {
							r.adjustOrdered(goodsId, quantityWaitingDelivery);
						}
					}
				} else if ("sale".equals(bookingType)) {					
					if ("default-good".equals(lineType)) {
						r.adjustQuantity(goodsId, quantityActual * -1);
					}
				}
				
			}		
			
		}
		
		return r;
	}
	
	/**
	 * Lists booking lines with their booking and customer and pages them in Java over the full
	 * result. pageNo is zero-based and pageSize defaults to 100000. Example: pageNo 2 with
	 * pageSize 50 skips 100 rows, returns rows 101 to 150 and counts all rows.
	 */
	public UsageReport generateUsageReport(Map<String,Object> opts) throws SQLException  {
		Integer pageNo = MapUtil.intValue(opts, "pageNo", 0);
		Integer pageSize = MapUtil.intValue(opts, "pageSize", 100000);
		
		List<Object> params = new ArrayList<>();
		List<String> where = new ArrayList<>();
		
		String sql = "select b.booking_id "+
		" , b.order_date "+
		" , b.type booking_type "+
		" , b.status booking_status "+
		" , c.customer_name "+
    	" , b.description booking_description "+
    	" , bl.goods_id "+
    	" , bl.line_type "+
    	" , bl.type_good "+
    	" , bl.description line_description "+
    	" , bl.quantity "+
    	" , bl.quantity_actual "+
		"from pm__booking_line bl "+                          
		"left join pm__booking b on (bl.booking_id = b.booking_id) " +
		"left join customer__customer c on (b.customer_id = c.customer_id) ";
		
		// With only a start date, undated bookings are kept; an end date excludes them.
		if (opts.get("startDate") instanceof Date) {
			where.add("(b.order_date >= ? or b.order_date is null)");
			params.add( DateUtil.date2string( (Date)opts.get("startDate") ) );
		}
			
		
		if (opts.get("endDate") instanceof Date) {
			where.add("(b.order_date <= ? and b.order_date is not null)");
			params.add( DateUtil.date2string( (Date)opts.get("endDate")) );
		}
		
		// An empty list adds no condition, so no empty IN () is written.
		if (opts.get("types") instanceof List) {
			List<String> types = (List<String>) opts.get("types");			
			if (types.size() > 0) {
				where.add("b.type IN ("+SqlUtil.listMarks(types)+")");
				params.addAll(types);
			}
		}
		
		if (opts.get("status") instanceof List) {
			List<String> status = (List<String>) opts.get("status");			
			if (status.size() > 0) {
				where.add("b.status IN ("+SqlUtil.listMarks(status)+")");
				params.addAll(status);
			}
		}
		
		Integer goodsId = MapUtil.intValue(opts, "goodsId");
		// Zero or negative ids mean no filter.
		if (goodsId != null && goodsId > 0) {
			where.add(" bl.goods_id = ? ");
			params.add(goodsId);
		}
		
		Integer customerId = MapUtil.intValue(opts, "customerId");
		if (customerId != null && customerId > 0) {
			where.add(" b.customer_id = ? ");
			params.add(customerId);
		}
		
		if (where.size() > 0) {
			// Each condition gets its own parentheses so the OR inside the start-date test stays
			// grouped. Example: two conditions give ' WHERE ( c1) AND (c2) '.
			sql += " WHERE ( "+StringUtil.join(") AND (", where)+") ";
		}
		
		// Undated bookings come first, then latest order date and highest booking id, with lines
		// in their saved order inside each booking.
		sql += "order by b.order_date  is null desc, b.order_date desc, b.booking_id desc, bl.sort ";
		
		
		UsageReport r = new UsageReport();		
		
		r.start = pageNo * pageSize ;
		r.pageSize = pageSize;
		
		try (ResultSet rs = connection.queryResultSet(sql,params.toArray())) {

			// Rows read. Past its last row a forward-only cursor has getRow 0, so it counts them.
			int rowCount = 0;
			// A forward-only cursor skips the rows before the page by reading and counting them; a
			// scrollable one jumps with absolute.
			if (r.start != null && r.start > 0) {
				if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
					for (int x=0; x<r.start && rs.next(); x++ ) { rowCount++; }
					
				} else {
					// This leaves the cursor on row start, so the next() in the page loop lands on
					// row start+1, the page's first row.
					rs.absolute(r.start);
				}
			}
			
			for(int x=0; x<pageSize && rs.next(); x++) {
				UsageReport.UsageLine l = new UsageReport.UsageLine(rs);
				r.objects.add(l);
				rowCount++;
			}

			// The total comes from reading the rest of a forward-only cursor, or from the last
			// row's number on a scrollable one, which is 0 when there are no rows.
			if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				while (rs.next()) { rowCount++; }
			} else {
				rs.last();				
				rowCount = rs.getRow();
			}
			
			r.rowCount = rowCount;
		}
		return r;
	}
	
	/**
	 * Returns the booking's file links in sort order, each with its DbFile attached. A link whose
	 * file fileService no longer finds is deleted as it is met, so this read also writes.
	 */
	public List<BookingFile> readFiles(Integer bookingId) throws SQLException, JTBException {
		String sql = "select * from pm__booking_file where booking_id = ? order by sort";
		List<BookingFile> bfs = queryToList(BookingFile.class,sql, bookingId);
		
		List<BookingFile> result = new ArrayList<>();
		for (int x=0; x<bfs.size(); x++) {
			BookingFile bf = bfs.get(x);
			
			DbFile df = fileService.readFile(bf.getDbFileId());
			
			
			if (df != null) {
				bf.setDbFile(df);
				result.add(bf);
			} else {
				// delete links to missing db files
				connection.query("delete from pm__booking_file where booking_file_id = ?", bf.getBookingFileId());
			}
			
		}
		return result;
	}
	
	/**
	 * Adds a link only when the pair isn't linked yet, so linking twice leaves one row.
	 */
	public void linkFile(Integer bookingId, Integer dbFileId) throws SQLException, IOException {
		Integer c = queryValue(Integer.class,"select count(*) from pm__booking_file where booking_id = ? and db_file_id = ?", bookingId, dbFileId);
		if (c > 0) {
			return;
		}
		
		BookingFile bf = new BookingFile();
		bf.setBookingId(bookingId);
		bf.setDbFileId(dbFileId);
		connection.save("pm__booking_file", "booking_file_Id", bf);
	}
	
	/**
	 * Removes every link between the pair; nothing happens if none exists.
	 */
	public void unlinkFile(Integer bookingId, Integer dbFileId) throws SQLException, IOException {
		connection.query("delete from pm__booking_file where booking_id = ? and db_file_id = ?", bookingId, dbFileId);
	}
	
	/**
	 * Each id's sort becomes its index in the list, so the first id gets 0.
	 */
	public void updateFileSort(Integer bookingId, List<Integer> bookingFileIds) throws SQLException, IOException {
		for (int x=0;x<bookingFileIds.size(); x++) {
			Integer bfi = bookingFileIds.get(x);
			connection.query("update pm__booking_file set sort = ? where booking_file_id = ?", x, bfi);			
		}
	}
	
	

}
