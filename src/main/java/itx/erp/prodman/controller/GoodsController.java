/*
 * Serves goods (article) data as JSON actions: filtered listing, a five-row table search, a detail
 * view with a recipe count, deletion that is refused while recipes use the goods, create-or-update
 * saving behind validation, and a projection of new inventory quantities per requested line. Goods
 * reads and writes go through RecipeService, and only the inventory projection also asks
 * BookingService for booked quantities. Both services arrive through setters and are used without
 * null checks, so they must be set before an action runs. Each action answers by rendering a map
 * or response object as JSON.
 */
package itx.erp.prodman.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.TableSelectorResponse;
import itx.erp.prodman.model.BookingQuantity;
import itx.erp.prodman.model.Goods;
import itx.erp.prodman.model.GoodsInventory;
import itx.erp.prodman.model.Recipe;
import itx.erp.prodman.service.BookingService;
import itx.erp.prodman.service.RecipeService;
import itx.erp.prodman.validator.GoodsValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidArgument;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.ArrayUtil;

public class GoodsController extends BaseController {

	protected RecipeService recipeService;
	protected BookingService bookingService;

	public GoodsController() {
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

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	public void indexAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		List<Goods> goods = null;

		String typeGoods = req.getParameter("typeGoods");
		// Without a typeGoods parameter every goods record is listed; otherwise only those of that
		// type.
		if (typeGoods == null) {
			goods = recipeService.listGoods();
		} else {
			goods = recipeService.listGoodsByType(typeGoods);
		}

		Integer categoryId = req.getParamInt("categoryId");
		// The category filter runs in memory after the fetch, so it narrows either list; goods
		// with a null category never match, since categoryId.equals(null) is false.
		if (categoryId != null) {
			goods = ArrayUtil.filter(goods, g -> categoryId.equals(g.getCategoryId()));
		}

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("goods", goods);

		req.renderJson(r);
	}

	public void tableSearchAction(WebRequest req)
			throws SQLException, StreamWriteException, DatabindException, IOException, JTBException {

		Map<String, Object> opts = new HashMap<String, Object>();
		// Always the first page of five rows; the request's "value" parameter is passed on as
		// selectedGoodsId.
		opts.put("start", 0);
		opts.put("pageSize", 5);
		opts.put("q", req.getParameter("q"));
		opts.put("selectedGoodsId", req.getParameter("value"));

		QueryResult<Goods> qrs = recipeService.searchGoods(opts);

		TableSelectorResponse r = new TableSelectorResponse();
		r.addHeader("articleCode", "Artikelcode");
		r.addHeader("name", "Naam");
		r.addRecords(qrs.getObjects());

		req.renderJson(r);
	}

	public void viewAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		Integer id = req.getParamInt("goodsId");
		Goods g = recipeService.readGoods(id);

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("goods", g);

		// Only the number of recipes referencing these goods is sent, not the recipes themselves.
		List<Recipe> recipes = recipeService.listRecipeByGoods(g.getGoodsId());
		r.put("recipeCount", recipes.size());

		req.renderJson(r);
	}

	public void deleteAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		Integer id = req.getParamInt("goodsId");

		// Check if goods are in use...
		List<Recipe> recipes = recipeService.listRecipeByGoods(id);
		// Deletion is refused while any recipe references the goods: the blocking recipes go back
		// in the response and deleteGoods is never reached.
		if (recipes.size() > 0) {
			Map<String, Object> r = new HashMap<String, Object>();
			r.put("error", true);
			r.put("success", false);
			r.put("recipes", recipes);
			r.put("message", "Raw material in use");

			req.renderJson(r);
			return;
		}

		recipeService.deleteGoods(id, req.getUserId());

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		req.renderJson(r);
	}

	public void saveAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		KeyValueList kvl = req.getKvl().getObject("goods");
		Integer id = kvl.getValueInt("goodsId");
		Goods g;

		// Existing goods are loaded and then overwritten field by field, so stored fields not set
		// here keep their values; without an id a new object is built.
		if (id != null) {
			g = recipeService.readGoods(id);
		} else {
			g = new Goods();
		}

		// Name and article code are trimmed, typeGood is taken as sent.
		g.setName(kvl.getValueTrim("name"));
		g.setTypeGood(kvl.getValue("typeGood"));
		g.setSpecGravity(kvl.getValueDouble("specGravity"));
		g.setArticleCode(kvl.getValueTrim("articleCode"));
		g.setCategoryId(kvl.getValueInt("categoryId"));

		GoodsValidator v = new GoodsValidator();
		// Nothing is saved unless the validator accepts the goods.
		if (v.validate(g)) {
			recipeService.save(g, req.getUserId());

			// refresh
			g = recipeService.readGoods(g.getGoodsId());

			Map<String, Object> r = new HashMap<String, Object>();
			r.put("success", true);
			r.put("goodsId", g.getGoodsId());
			r.put("goods", g);

			req.renderJson(r);
		} else {
			// The failure response carries the validator's errors and no success flag.
			Map<String, Object> r = new HashMap<String, Object>();
			r.put("error", true);
			r.put("message", "Validation error(s)");
			r.put("errors", v.getErrors());

			req.renderJson(r);
		}
	}

	public void inventoryGoodsAction(WebRequest req)
			throws InvalidArgument, SQLException, StreamWriteException, DatabindException, IOException {

		KeyValueList kvl = req.getKvl();
		List<KeyValueList> kvlGoods = kvl.getList("goods");
		String bookingType = kvl.getValue("bookingType");
		// A literal "null" string from the client counts as no booking type.
		if ("null".equals(bookingType)) {
			bookingType = null;
		}
		Integer exBookingId = kvl.getValueInt("excludeBookingId");

		// Single-element exclusion list for the booking quantity lookup; it holds null when no
		// excludeBookingId was sent.
		List<Integer> exBookingIds = new ArrayList<Integer>();
		exBookingIds.add(exBookingId);

		List<GoodsInventory> items = new ArrayList<GoodsInventory>();
		for (KeyValueList kvlGood : kvlGoods) {

			GoodsInventory gi = new GoodsInventory();
			gi.description = kvlGood.getValue("description");
			gi.goodsId = kvlGood.getValueInt("goodsId");
			gi.goodsName = kvlGood.getValue("goodsName");
			gi.lineType = kvlGood.getValue("lineType");
			gi.quantityRequest = kvlGood.getValueDouble("quantity");
			gi.quantityActualRequest = kvlGood.getValueDouble("quantityActual");
			gi.recipeId = kvlGood.getValueInt("recipeId");
			gi.recipeLineId = kvlGood.getValueInt("recipeLineId");

			// Lines without a goodsId are returned as sent, with no quantities filled in.
			if (gi.goodsId != null) {
				BookingQuantity bq = bookingService.getQuantity(gi.goodsId, exBookingIds);

				// With no booking quantity found, actual, ordered and new inventory stay unset.
				if (bq != null) {
					gi.quantityActual = bq.getQuantityActual();
					gi.quantityOrdered = bq.getQuantityOrdered();

					Double s = null;
					// Outgoing bookings (no type, sale, correction, or a po line whose lineType
					// starts with "default-") subtract the request: actual 100, request 30,
					// ordered 20 gives 100 - 30 + 20 = 90. For "po" the line's lineType must be
					// present, since its prefix picks the branch.
					if (bookingType == null || ("po".equals(bookingType) && gi.lineType.startsWith("default-")) || "sale".equals(bookingType) || "correction".equals(bookingType)) {
						// quantityActual - quantityRequest
						if (gi.quantityRequest != null && gi.quantityActual != null) {
							s = gi.quantityActual - gi.quantityRequest;
						}
						// + quantityOrdered
						if (s != null && gi.quantityOrdered != null) {
							s += gi.quantityOrdered;
						}
					} else if (("po".equals(bookingType) && gi.lineType.startsWith("produced-")) || "purchase".equals(bookingType)) {
						// quantityActual + quantityRequest
						if (gi.quantityRequest != null && gi.quantityActual != null) {
							s = gi.quantityActual + gi.quantityRequest;
						}
						// + quantityOrdered
						if (s != null && gi.quantityOrdered != null) {
							s += gi.quantityOrdered;
						}
					} else {
						// Any other combination leaves s null, so the line's newInventoryQuantity
						// is null.
						System.err.println("Uknown combination calculating inventory...");
					}

					gi.newInventoryQuantity = s;
				}
			}

			// Every input line is returned in its original order, computed or not.
			items.add(gi);
		}

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("goods", items);
		r.put("success", true);

		req.renderJson(r);
	}
}
