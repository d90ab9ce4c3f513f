/*
 * Lists, reads, saves and deletes categories in pm__category, recording an Activity for each save
 * and delete with name as the logged field. save reads the stored category before writing so the
 * change log compares old and new values.
 */
package itx.erp.prodman.service;

import itx.erp.base.model.Activity;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.prodman.model.Category;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import belnorix.exception.JTBException;

public class CategoryService extends ErpServiceBase {
	
	final String[] categoryLogFields = new String[] {
			"name"
	};	


	public CategoryService() {
		
	}

	public List<Category> listCategories() throws SQLException, JTBException  {
		return queryToList(Category.class,"select * from pm__category order by name");
	}

	/**
	 * A missing category throws ObjectNotFoundException before anything is deleted or logged.
	 */
	public void deleteCategory(Integer categoryId, Integer reqUserId) throws SQLException, IOException, JTBException  {
		Category c = readCategory(categoryId);
		if (c == null) {
			throw new ObjectNotFoundException("Category not found"); 

		}
		
		connection.query("delete from pm__category where category_id = ?", categoryId);

		Activity a = new Activity();
		a.setUserId(reqUserId);
		a.setShortDescription("Category deleted, " + c.getName());
		a.setCode("category-deleted");

		a.logDelete(c, categoryLogFields);

		a.setRefObject(Category.class.getName());
		a.setRefId( c.getCategoryId() );
		saveActivity(a);
		
	}

	public Category readCategory(Integer categoryId) throws SQLException, JTBException {
		return queryToObject(Category.class,"select * from pm__category where category_id = ?", categoryId);
	}

	public void save(Category c, Integer reqUserId) throws IOException, SQLException, JTBException {
		// The flag is taken before connection.save, since a new category may carry its generated
		// id after the save.
		boolean isNew = c.getCategoryId() == null;
		Category old = null;
		
		if (!isNew) {
			old = readCategory(c.getCategoryId());
		}
		
		connection.save("pm__category","category_id", c);
		
		Activity a = new Activity();
		a.setUserId(reqUserId);
		
		if (isNew) {
			a.setShortDescription("Category created, " + c.getName());
			a.setCode("category-created");
			a.logNew(c, categoryLogFields);
		} else {
			a.setShortDescription("Category Changed, " + c.getName());
			a.setCode("category-updated");
			a.logChange(old, c, categoryLogFields);
		}
		

		a.setRefObject(Category.class.getName());
		// Read after the save so a new category's activity refers to its stored id.
		a.setRefId( c.getCategoryId() );		
		saveActivity(a);
	}


}
