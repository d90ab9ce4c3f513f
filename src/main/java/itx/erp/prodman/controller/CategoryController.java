/*
 * Handles the category screens: list, view, save and delete, plus a lookup used by an incremental
 * search box. Each action reads request parameters, uses the injected CategoryService and renders
 * JSON. Save loads or creates a category, validates it and stores it only when valid. The lookup
 * runs its own SQL through the service's connection and reshapes the rows for a
 * TableSelectorResponse.
 */
package itx.erp.prodman.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.TableSelectorResponse;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.prodman.model.Category;
import itx.erp.prodman.service.CategoryService;
import itx.erp.prodman.validator.CategoryValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.model.KeyValueList;

/**
 * CategoryController
 */
public class CategoryController extends BaseController {

	
	/**
	 * Must be set before any action runs, because every action uses it.
	 */
	protected CategoryService categoryService;

	
	public CategoryService getCategoryService() {
		return categoryService;
	}

	public void setCategoryService(CategoryService categoryService) {
		this.categoryService = categoryService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {

		// execute the method
		super.executeAction(webRequest);
	}

	/**
	 * List categories
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void indexAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		
		List<Category> categories = categoryService.listCategories();
		
		Map<String,Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("categories", categories);
		
		req.renderJson(r);
	}
	
	/**
	 * View category
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		
		Integer id = req.getParamInt("categoryId");
		Category c = categoryService.readCategory(id);
		// A missing category is reported as an error rather than rendered as an empty result.
		if (c==null) {
			throw new ObjectNotFoundException("Category not found");
		}
		
		Map<String,Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("category", c);
		
		req.renderJson(r);
	}

	
	/**
	 * Delete a category
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void deleteAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		
		Integer id = req.getParamInt("categoryId");
		categoryService.deleteCategory(id, req.getUserId());
		
		Map<String,Object> r = new HashMap<String, Object>();
		r.put("success", true);
		
		req.renderJson(r);
	}
	
	/**
	 * Only a null categoryId creates a new category. Any other id, including 0, must match a
	 * stored category or an ObjectNotFoundException is thrown. Only name and note are taken from
	 * the request.
	 */
	public void saveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
	
		KeyValueList kvl = req.getKvl().getObject("category");
		
		Category c;
		Integer id = kvl.getValueInt("categoryId");
		if (id!=null) {
			c = categoryService.readCategory(id);
			if (c==null) {
				throw new ObjectNotFoundException("Category not found");
			}
		} else {
			c = new Category();
		}
		
		c.setName(kvl.getValueTrim("name"));
		c.setNote(kvl.getValue("note"));
		
		CategoryValidator v = new CategoryValidator();
		// When validation fails, the response carries a message and the error list, and nothing is
		// saved.
		if (v.validate(c)) {
			
			categoryService.save(c, req.getUserId());
			
			Map<String,Object> r = new HashMap<String, Object>();
			r.put("success", true);
			r.put("categoryId", c.getCategoryId());
			
			req.renderJson(r);
			
		} else {
			Map<String,Object> r = new HashMap<String, Object>();
			r.put("error", true);
			r.put("message", "Validation error(s)");
			r.put("errors", v.getErrors());
			
			req.renderJson(r);
		}
	}
	
	/**
	 * Action is used for the incremental search select-box in goods
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void listCategoriesAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		
		// The {{where_name}} placeholder is always replaced below, either by a name filter or by
		// nothing. The result is ordered case-insensitively by name.
		String sql = "select category_id, name " +
					"\tfrom pm__category c " + 
					" {{where_name}} order by lower(c.name) ";
		
		List<Object> params = new ArrayList<Object>();
		
		String q = req.getParameter("q");
		// A blank or missing q drops the filter, so every category is returned. Otherwise q is
		// used untrimmed as a prefix, so "Met" matches names starting with "Met".
		if (q!=null && q.trim().length()>0) {
			sql = sql.replace("{{where_name}}", "where c.name like ? ");
			params.add(q+"%");
		} else {
			sql = sql.replace("{{where_name}}", "");
		}
		
		// find the list of categories
		List<BaseStringMap> recs = categoryService.getConnection().queryBsmList(sql, params.toArray());
		
		List<Map> records = new ArrayList<Map>();
		for (int x=0; x<recs.size(); x++) {
			BaseStringMap rec = recs.get(x);
			// Copies the key and name into the id and defaultText keys of each row, and the
			// selector's single column is headed by defaultText.
			rec.setProperty("id", rec.getProperty("category_id"));
			rec.setProperty("defaultText", rec.getProperty("name"));
			
			records.add(rec.getMap());
		}
		
		TableSelectorResponse r = new TableSelectorResponse();
		r.addHeader("defaultText", "Naam");
		r.addRecords(records);
		
		req.renderJson(r);
	}
}
