/*
 * Serves recipes as JSON actions: paged search, a detail view that can also carry weight-type
 * goods, a defaults call listing those goods, saving that rebuilds a recipe's lines from the
 * request, deletion, and a list of recent recipes. All data access goes through RecipeService, and
 * the search page size comes from ErpConfig.getLimit. Both dependencies are injected through
 * setters.
 */
package itx.erp.prodman.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.erp.prodman.model.Goods;
import itx.erp.prodman.model.Recipe;
import itx.erp.prodman.model.RecipeLine;
import itx.erp.prodman.service.RecipeService;
import itx.erp.prodman.validator.RecipeValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;

public class RecipeController extends BaseController {

	protected ErpConfig appConfig;
	protected RecipeService recipeService;

	public RecipeController() {
	}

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

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	public void indexAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		// Pages are zero-based: with a limit of 25, pageNo 2 gives start 50; start, pageSize and
		// rowCount are echoed back so the client can page.
		Integer pageNo = req.getParamInt("pageNo", 0);

		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", pageNo * appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		opts.put("q", req.getParameter("q"));
		// goodsId is passed on as the raw string parameter.
		opts.put("goodsId", req.getParameter("goodsId"));

		QueryResult<Recipe> qrs = recipeService.searchRecipe(opts);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("recipes", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());

		req.renderJson(result);
	}

	public void viewAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {

		Integer id = req.getParamInt("recipeId");
		Recipe recipe = recipeService.readRecipe(id);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);

		Integer fetchGoods = req.getParamInt("fetchGoods", 0);
		// Only fetchGoods=1 adds the weight-type goods list; absent or any other value skips it.
		if (fetchGoods == 1) {
			List<Goods> goods = recipeService.listGoodsByType("weight");
			result.put("goods", goods);
		}

		result.put("recipe", recipe);

		req.renderJson(result);
	}

	public void defaultsAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {

		// Same goods list that viewAction adds when fetchGoods is 1.
		List<Goods> goods = recipeService.listGoodsByType("weight");

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("goods", goods);

		req.renderJson(result);
	}

	public void saveAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		KeyValueList kvlRecipe = req.getKvl().getObject("recipe");
		Integer id = kvlRecipe.getValueInt("recipeId");
		Recipe rec;
		// A recipeId of 0 counts as absent, so it creates a new recipe.
		if (id != null && id != 0) {
			rec = recipeService.readRecipe(id);
		} else {
			rec = new Recipe();
		}

		rec.setName(kvlRecipe.getValueTrim("name"));
		rec.setNote(kvlRecipe.getValueTrim("note"));
		// The recipe's lines become exactly the request's lines, in request order.
		rec.setLines(new ArrayList<RecipeLine>());

		// lines
		List<KeyValueList> recipeLines = kvlRecipe.getList("lines");
		for (int x = 0; x < recipeLines.size(); x++) {
			KeyValueList kvl_line = recipeLines.get(x);

			RecipeLine rl = new RecipeLine();
			Integer recipeLineId = kvl_line.getValueInt("recipeLineId");
			// A line with an id is loaded and its fields overwritten; otherwise the new RecipeLine
			// built above is kept.
			if (recipeLineId != null) {
				rl = recipeService.readRecipeLine(recipeLineId);
			}

			rl.setLineType(kvl_line.getValue("lineType"));

			rl.setQuantity(kvl_line.getValueDouble("quantity"));
			rl.setGoodsId(kvl_line.getValueInt("goodsId"));

			// Description is only set for "text" lines; any other loaded line keeps its stored
			// description.
			if ("text".equals(rl.getLineType())) {
				rl.setDescription(kvl_line.getValue("description"));
			}

			rec.getLines().add(rl);
		}

		// validate & save
		RecipeValidator rv = new RecipeValidator();
		if (rv.validate(rec)) {

			recipeService.save(rec, req.getUserId());

			Map<String, Object> r = new HashMap<String, Object>();
			r.put("success", true);
			// For a new recipe this relies on save having filled in recipeId.
			r.put("recipeId", rec.getRecipeId());

			req.renderJson(r);
		} else {
			// The failure response carries the validator's errors and no success flag.
			Map<String, Object> r = new HashMap<String, Object>();
			r.put("error", true);
			r.put("errors", rv.getErrors());

			req.renderJson(r);
		}
	}

	public void deleteAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {

		Integer id = req.getParamInt("recipeId");

		// The recipe is read first and deleted by the id it carries.
		Recipe recipe = recipeService.readRecipe(id);
		recipeService.deleteRecipe(recipe.getRecipeId(), req.getUserId());

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void recentAction(WebRequest req)
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {

		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", 0);
		// Always the first 25 results of the recent-recipes search, without paging fields in the
		// response.
		opts.put("pageSize", 25);
		opts.put("recentRequest", "1");

		QueryResult<Recipe> qrs = recipeService.searchRecipe(opts);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("recipes", qrs.getObjects());

		req.renderJson(result);
	}
}
