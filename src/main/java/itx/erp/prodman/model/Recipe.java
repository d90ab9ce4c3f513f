/*
 * Keeps a recipe's scalar fields (id, name, note, edit and creation dates) in a BaseStringMap and
 * its RecipeLine objects in a separate list. Because the lines live outside the map, replacing the
 * map through setBaseStringMap leaves the lines untouched, and the lines are not part of the map's
 * properties.
 */
package itx.erp.prodman.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Recipe implements BaseStringMapObject
{

	protected BaseStringMap bsm = new BaseStringMap();
	
	/**
	 * getLines hands out this same list, so a caller adding or removing lines changes the recipe
	 * directly; setLines stores the given list by reference.
	 */
	protected List<RecipeLine> lines = new ArrayList<>();

	public List<RecipeLine> getLines()
	{
		return lines;
	}

	public void setLines(List<RecipeLine> lines)
	{
		this.lines = lines;
	}

	public Integer getRecipeId()
	{
		return bsm.getPropertyInt("recipe_id");
	}

	public void setRecipeId(Integer recipeId)
	{
		bsm.setProperty("recipe_id", recipeId);
	}

	public String getName()
	{
		return bsm.getProperty("name");
	}

	public void setName(String name)
	{
		bsm.setProperty("name", name);
	}

	public String getNote()
	{
		return bsm.getProperty("note");
	}

	public void setNote(String note)
	{
		bsm.setProperty("note", note);
	}

	public Date getEdited()
	{
		return bsm.getPropertyDateTime("edited");
	}

	public void setEdited(Date edited)
	{
		bsm.setProperty("edited", edited);
	}

	public Date getCreated()
	{
		return bsm.getPropertyDateTime("created");
	}

	public void setCreated(Date created)
	{
		bsm.setProperty("created", created);
	}

	@Override
	public BaseStringMap getBaseStringMap()
	{
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm)
	{
		// Only the scalar properties change here; the lines list is left as it was.
		this.bsm = bsm;
	}

	
	
	
	

}
