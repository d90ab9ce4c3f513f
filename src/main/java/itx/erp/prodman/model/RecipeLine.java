/*
 * One recipe line, either a "material" line or a "text" line, with its ids, quantity, note,
 * description and sort value stored as BaseStringMap properties. The Goods object is held in a
 * separate field, so it is independent of the "goods_id" property. New lines start as "material".
 */
package itx.erp.prodman.model;

import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class RecipeLine implements BaseStringMapObject
{
	protected BaseStringMap bsm = new BaseStringMap();
	
	/**
	 * Not linked to "goods_id": setGoods does not change the stored id and setGoodsId does not
	 * load a Goods.
	 */
	protected Goods goods = null;

	public RecipeLine() throws InvalidStateException
	{
		setLineType("material");
	}

	public Goods getGoods()
	{
		return goods;
	}

	public void setGoods(Goods goods)
	{
		this.goods = goods;
	}
	
	public String getGoodsName()
	{
		// Null whenever no Goods object is attached, even if "goods_id" is set.
		if(goods!=null)
			return goods.getName();
		
		return null;
	}

	public Integer getRecipeLineId()
	{
		return bsm.getPropertyInt("recipe_line_id");
	}

	public void setRecipeLineId(Integer recipeLineId)
	{
		bsm.setProperty("recipe_line_id", recipeLineId);
	}

	public Integer getRecipeId()
	{
		return bsm.getPropertyInt("recipe_id");
	}

	public void setRecipeId(Integer recipeId)
	{
		bsm.setProperty("recipe_id", recipeId);
	}

	public Integer getGoodsId()
	{
		return bsm.getPropertyInt("goods_id");
	}

	public void setGoodsId(Integer goodsId)
	{
		bsm.setProperty("goods_id", goodsId);
	}

	public Double getQuantity()
	{
		return bsm.getPropertyDouble("quantity");
	}

	public void setQuantity(Double quantity)
	{
		bsm.setProperty("quantity", quantity);
	}

	public String getNote()
	{
		return bsm.getProperty("note");
	}

	public void setNote(String note)
	{
		bsm.setProperty("note", note);
	}

	public String getLineType()
	{
		return bsm.getProperty("line_type");
	}

	public void setLineType(String lineType) throws InvalidStateException
	{
		// Only the exact strings "text" and "material" pass; null or any other value throws
		// InvalidStateException and the previous type stays.
		if(!"text".equals(lineType) && !"material".equals(lineType))
			throw new InvalidStateException("Invalid lineType");
		
		bsm.setProperty("line_type", lineType);
	}

	public String getDescription()
	{
		return bsm.getProperty("description");
	}

	public void setDescription(String description)
	{
		bsm.setProperty("description", description);
	}
	public Integer getSort()
	{
		return bsm.getPropertyInt("sort");
	}

	public void setSort(Integer sort)
	{
		bsm.setProperty("sort", sort);
	}

	@Override
	public BaseStringMap getBaseStringMap()
	{
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm)
	{
		// The new map replaces every property, including the "material" default set by the
		// constructor; the attached Goods object is kept.
		this.bsm = bsm;
	}

	
}
