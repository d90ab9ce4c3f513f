/*
 * Serves the booking screens as request actions that read request parameters, call the booking and
 * recipe services and answer with a JSON map, except the Excel export, which answers with a file.
 * The three injected fields are shared by all actions and must be set before any action runs.
 * buildQuery turns the filter checkboxes into search options for both the paged list and the
 * export, so both apply the same filters. Saving rebuilds a booking's lines from the submitted
 * data and validates before storing. Creating from a recipe checks the submitted lines against the
 * stored recipe.
 */
package itx.erp.prodman.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.util.LangUtil;
import itx.erp.helper.ErpConfig;
import itx.erp.prodman.model.Booking;
import itx.erp.prodman.model.BookingFile;
import itx.erp.prodman.model.BookingLine;
import itx.erp.prodman.model.Goods;
import itx.erp.prodman.model.Recipe;
import itx.erp.prodman.model.RecipeLine;
import itx.erp.prodman.service.BookingService;
import itx.erp.prodman.service.RecipeService;
import itx.erp.prodman.validator.BookingValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.db.export.ExcelExporter;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;
import belnorix.util.ProcUtil;

/**
 * BookingController
 */
public class BookingController extends BaseController {

	/**
	 * Supplies the page size used by indexAction.
	 */
	protected ErpConfig appConfig;
	/**
	 * Used to read goods and recipes when lines are built, and for the goods list in viewAction.
	 */
	protected RecipeService recipeService;
	protected BookingService bookingService;

	public ErpConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	public RecipeService getRecipeService() {
		return recipeService;
	}
	public void setRecipeService(RecipeService recipeService) {
		this.recipeService = recipeService;
	}
	public BookingService getBookingService() {
		return bookingService;
	}
	public void setBookingService(BookingService bookingService) {
		this.bookingService = bookingService;
	}
	
	/**
	 * Every request goes through the base class's executeAction; this controller adds no checks of
	 * its own.
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {

		// execute the method
		super.executeAction(webRequest);
	}
	
	/**
	 * Builds the search options shared by indexAction and exportAction. Only filters whose flag is
	 * set are added, and the status and type lists are always put in the map, even when empty. For
	 * example, st_open and st_done set gives booking_status ["open","done"].
	 */
	protected Map<String,Object> buildQuery(WebRequest req) {
		
		Map<String,Object> opts = new HashMap<String,Object>();
		opts.put("q", req.getParameter("q"));
		// customer_id takes precedence over cid, and cid is read only when customer_id is absent.
		if (req.getParamInt("customer_id")!=null) {
			opts.put("customerId", req.getParamInt("customer_id"));
		} else if (req.getParamInt("cid")!=null) {
			opts.put("customerId", req.getParamInt("cid"));
		}
		List<String> booking_status = new ArrayList<String>();
		if (req.getParamBool("st_open")) booking_status.add("open");
		if (req.getParamBool("st_inprogress")) booking_status.add("inprogress");
		if (req.getParamBool("st_cancelled")) booking_status.add("cancelled");
		if (req.getParamBool("st_done")) booking_status.add("done");
		opts.put("booking_status", booking_status);
		List<String> booking_types = new ArrayList<String>();
		if (req.getParamBool("type_po")) booking_types.add("po");
		if (req.getParamBool("type_purchase")) booking_types.add("purchase");
		if (req.getParamBool("type_sale")) booking_types.add("sale");
		if (req.getParamBool("type_correction")) booking_types.add("correction");
		opts.put("booking_types", booking_types);
		
		return opts;
	}
	
	/**
	 * List bookings
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void indexAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		
		// The page number defaults to 0. The first row is pageNo times the configured limit, so
		// pageNo 2 with a limit of 50 starts at row 100.
		Integer pageNo = req.getParamInt("pageNo", 0);
		Integer pageSize = appConfig.getLimit();

		Map<String,Object> opts = this.buildQuery(req);
		opts.put("start", pageNo*pageSize);
		opts.put("pageSize", pageSize);
		
		// A customerId parameter replaces any customerId that buildQuery set from customer_id or
		// cid.
		if (req.hasParameter("customerId")) {
			opts.put("customerId", req.getParamInt("customerId"));
		}

		
		// find booking-id
		Integer q_bookingId = req.getParamInt("q");		
		// The or_bookingId option is added only when the trimmed q is numeric and also parses as
		// an integer. The text in q is still passed as the search term.
		if (NumberUtil.isNumeric(req.getParameterTrim("q")) && q_bookingId!=null) {
			opts.put("or_bookingId", q_bookingId);
		}
		
		QueryResult<Booking> qrs = bookingService.searchBooking(opts);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("bookings", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		
		req.renderJson(result);
	}
	
	/**
	 * View a booking
	 * 
	 * @param req
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws SQLException
	 * @throws JTBException
	 */
	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		
		Integer id = req.getParamInt("bookingId");
		Booking booking = bookingService.readBooking(id);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		
		// fetch goods if required
		if (req.getParamBool("fetchGoods")) {
			result.put("goods", recipeService.listGoods());
		}

		result.put("booking", booking);
		
		req.renderJson(result);
	}

	/**
	 * Creates the booking when bookingId is null or 0, and otherwise loads it and overwrites its
	 * header fields. Its lines are replaced by the lines in the request, so any stored line left
	 * out of the request is not in the saved booking. Nothing is saved unless BookingValidator
	 * accepts the result.
	 */
	public void saveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		
		KeyValueList kvlBooking = req.getKvl().getObject("booking");
		Integer id = kvlBooking.getValueInt("bookingId");
		
		Booking bk;
		if (id == null || id == 0) {
			bk = new Booking();
		} else {
			bk = bookingService.readBooking(id);
		}
		
		bk.setType(kvlBooking.getValueTrim("type"));
		bk.setStatus(kvlBooking.getValueTrim("status"));
		bk.setCustomerId(kvlBooking.getValueInt("customerId"));
		bk.setRef1(kvlBooking.getValueTrim("ref1"));
		bk.setOrderDate(kvlBooking.getValueDate("orderDate"));
		bk.setDescription(kvlBooking.getValueTrim("description"));
		bk.setNote(kvlBooking.getValue("note"));
		// Starts an empty line list so that only the lines submitted in this request end up on the
		// booking.
		bk.setLines(new ArrayList<BookingLine>());
		
		List<KeyValueList> bookingLines = kvlBooking.getList("lines");
		for (int x=0; x<bookingLines.size(); x++) {
			
			KeyValueList kvl_line = bookingLines.get(x);
			BookingLine bl = new BookingLine();
			
			
			Integer bookingLineId = kvl_line.getValueInt("bookingLineId");
			// A line with an id is loaded so its stored goods, description and type are available
			// for the comparison below. A line without an id starts blank.
			if (bookingLineId!=null) {
				bl = bookingService.readBookingLine(bookingLineId);
			}
			
			bl.setLineType(kvl_line.getValue("lineType"));
			bl.setQuantity(kvl_line.getValueDouble("quantity"));
			// Lines whose type starts with "produced-" are dropped unless the booking type is
			// "po". Such lines are not added to the booking at all.
			if ("po".equals(bk.getType()) || !bl.getLineType().startsWith("produced-")) {
				
				// Only purchase bookings take a separately entered actual quantity. Every other
				// type copies the ordered quantity, so a sale line of 5 gets quantityActual 5.
				if ("purchase".equals(bk.getType())) {
					bl.setQuantityActual(kvl_line.getValueDouble("quantityActual"));
				} else {
					bl.setQuantityActual(bl.getQuantity());
				}
				Integer oldGoodsId = bl.getGoodsId();
				bl.setGoodsId(kvl_line.getValueInt("goodsId"));
				// Goods name and type are looked up only when the line lacks one of them or its goods
				// change. A line read back with both set and the same goods keeps its stored values.
				if (bl.getGoodsId()!=null && (!bl.getGoodsId().equals(oldGoodsId)||bl.getDescription()==null||bl.getTypeGood()==null)) {
					Goods g = recipeService.readGoods(bl.getGoodsId());
					bl.setDescription(g.getName());
					bl.setTypeGood(g.getTypeGood());
				} 
				// A line without goods is free text, so it keeps the description typed in the
				// request.
				if (bl.getGoodsId()==null) {
					bl.setDescription(kvl_line.getValue("description"));
				}
				bk.getLines().add(bl);
			}
		}
		
		BookingValidator bv = new BookingValidator();
		// On failure the validator's errors are returned and nothing is saved.
		if (bv.validate(bk)) {
			
			// save the booking
			bookingService.save(bk, req.getUserId());
			
			Map<String,Object> r = new HashMap<String,Object>();
			r.put("success", true);
			// The id is read from the booking after the save.
			r.put("bookingId", bk.getBookingId());
			req.renderJson(r);
	
		} else {
			Map<String,Object> r = new HashMap<String,Object>();
			r.put("error", true);
			r.put("errors", bv.getErrors());
			req.renderJson(r);
		}

	}
	
	/**
	 * Delete a booking
	 * 
	 * @param req
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws SQLException
	 * @throws JTBException
	 */
	public void deleteAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		
		Integer id = req.getParamInt("bookingId");
		// The booking is loaded first, and its own id is the one passed to the delete.
		Booking booking = bookingService.readBooking(id);
		
		bookingService.deleteBooking(booking.getBookingId(), req.getUserId());
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * List recent bookings for gadget
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void recentAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		// Ignores all request filters and asks for the first 25 rows with the recentRequest flag.
		Map<String,Object> opts = new HashMap<String,Object>();
		opts.put("start", 0);
		opts.put("pageSize", 25);
		opts.put("recentRequest", "1");
		
		QueryResult<Booking> qrs = bookingService.searchBooking(opts);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("bookings", qrs.getObjects());

		req.renderJson(result);
	}
	
	/**
	 * Create booking from recipe
	 * 
	 * @param req
	 * @throws Exception
	 */
	public void createFromRecipeAction(WebRequest req) throws Exception {

		// Builds a new purchase-order booking from a stored recipe. Only the quantities come from
		// the request; goods, line types and descriptions come from the recipe.
		KeyValueList kvlRecipe = req.getKvl().getObject("recipe");
		if (kvlRecipe == null) {
			throw new InvalidStateException("recipe-object not set");
		}
		
		Integer recipeId = kvlRecipe.getValueInt("recipeId");
		List<KeyValueList> lines = kvlRecipe.getList("lines");
		
		// fetch recipe from database
		Recipe r = recipeService.readRecipe(recipeId);
	
		Booking b = new Booking();
		b.setType("po"); // purchase order
		b.setDescription(r.getName());
		b.setOrderDate(new Date());
		b.setRecipeId(r.getRecipeId());
		
		// sanity check - recipe may have been changed
		if (r.getLines().size() !=  lines.size()) {
			throw new InvalidStateException("Recipe changed, reload page");
		}
		// more checks
		for (int x=0; x<lines.size(); x++) {
			RecipeLine rl1 = r.getLines().get(x);
			KeyValueList rl2 = lines.get(x);
			if (!rl1.getRecipeLineId().equals(rl2.getValueInt("recipeLineId"))) {
				throw new InvalidStateException("Recipe changed, reload page");
			}
			BookingLine bl = new BookingLine();
			// Goods type and id are set only for recipe lines that have goods, so text lines stay
			// without goods.
			if (rl1.getGoodsId()!=null) {
				Goods g = recipeService.readGoods(rl1.getGoodsId());
				bl.setTypeGood(g.getTypeGood());
				bl.setGoodsId(rl1.getGoodsId());
			}
			bl.setQuantity(rl2.getValueDouble("quantity"));
			// Maps recipe line types to booking line types: "material" becomes "default-good",
			// "text" becomes "default-text", and any other type is copied unchanged.
			if ("material".equals(rl1.getLineType())) {
				bl.setLineType("default-good");
			} else if ("text".equals(rl1.getLineType())) {
				bl.setLineType("default-text");
			} else {
				bl.setLineType(rl1.getLineType());
			}
			// Text lines carry the recipe's own description, and all other lines use the goods
			// name.
			if ("text".equals(rl1.getLineType())) {
				bl.setDescription(rl1.getDescription());
			} else {
				bl.setDescription(rl1.getGoodsName());
			}
			b.getLines().add(bl);
		}
		
		bookingService.save(b, req.getUserId());
		
		Map<String,Object> resp = new HashMap<String,Object>();
		resp.put("success", true);
		resp.put("bookingId", b.getBookingId());
		
		req.renderJson(resp);
	}
	
	/**
	 * Fetch files for booking
	 * 
	 * @param req
	 */
	public void filesAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		List<BookingFile> files = bookingService.readFiles(req.getParamInt("bookingId"));
		
		Map<String,Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("files", files);
		req.renderJson(r);
	}
	
	/**
	 * Link document to booking
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void linkFileAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
	
		Integer bookingId = req.getParamInt("bookingId");
		Integer dbFileId = req.getParamInt("dbFileId");

		bookingService.linkFile(bookingId, dbFileId);

		Map<String,Object> resp = new HashMap<String,Object>();
		resp.put("success", true);
		req.renderJson(resp);
	}
	
	/**
	 * Unlink document from booking
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void unlinkFileAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
	
		Integer bookingId = req.getParamInt("bookingId");
		Integer dbFileId = req.getParamInt("dbFileId");

		bookingService.unlinkFile(bookingId, dbFileId);

		Map<String,Object> resp = new HashMap<String,Object>();
		resp.put("success", true);
		req.renderJson(resp);
	}
	
	/**
	 * Update sorting of booking-files
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void updateFileSortAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
	
		Integer bookingId = req.getParamInt("bookingId");
		// The ids arrive as one comma-separated parameter, for example "7,3,9" becomes [7,3,9],
		// and are handed to the service in that order.
		List<Integer> bookingFileIds = NumberUtil.csl2int(req.getParameter("bookingFileIds"));
		bookingService.updateFileSort(bookingId, bookingFileIds);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * Export bookings to excel
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 */
	public void exportAction(WebRequest req) throws SQLException, JTBException, IOException {
		
		// Uses the same filters as the list but always starts at row 0, with a page size of 100000
		// as the upper bound on exported rows.
		Map<String,Object> opts = this.buildQuery(req);
		opts.put("start", 0);
		opts.put("pageSize", 100000);
		QueryResult<Booking> qrs = bookingService.searchBooking(opts);
		
		// The current date is part of the temp file name.
		String tempfile = ErpObjectContainer.getInstance().getTempFile("opdrachten-"+DateUtil.date2string(new Date())+".xlsx");
		
		LangUtil lu = LangUtil.getInstance();
		ExcelExporter e = new ExcelExporter(tempfile);
		// The header order must match the order in which cells are added to each row below.
		e.writeHeader(new String[] { "#", "Type","Relatie","Kenmerk","Omschrijving","Status","Order datum"});
		
		List<Booking> bookings = qrs.getObjects();
		for (int x=0; x<bookings.size(); x++) {
			Booking b = bookings.get(x);
			List<Object> row = new ArrayList<Object>();
			row.add(b.getBookingId());
			// Type and status are written as translated labels looked up by the keys
			// "btype-short." and "bstatus." plus the stored value.
			row.add(lu.t("btype-short."+b.getType()));
			row.add(b.getCustomerName());
			row.add(b.getRef1());			
			row.add(b.getDescription());
			row.add(lu.t("bstatus."+b.getStatus()));
			row.add(b.getOrderDate());
			
			e.writeRow(row);
		}
		
		// The file is closed before it is opened or sent.
		e.closeFile();
		
		// For an embedded request the file is opened in a browser on this machine. Otherwise it is
		// streamed back as the response.
		if (req.isEmbeddedRequest()) {
			ProcUtil.openUrlInBrowser(tempfile);
		} else {
			req.outputFile(tempfile);
		}
	}
}
