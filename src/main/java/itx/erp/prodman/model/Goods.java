/*
 * Holds a goods item's fields as named properties in a BaseStringMap, with typed getters and
 * setters that read and write keys such as "goods_id" and "type_good". The constructor defaults
 * the type to "weight". getCategoryName looks up the category once through the container's
 * CategoryService and caches the name in the same map. setBaseStringMap swaps the whole backing
 * map, replacing every property at once.
 */
package itx.erp.prodman.model;

import itx.erp.ErpObjectContainer;
import itx.erp.prodman.service.CategoryService;

import java.util.Date;

import belnorix.exception.InvalidArgument;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.StringUtil;

public class Goods implements BaseStringMapObject
{
	
	/**
	 * Only these values pass setTypeGood; the constructor takes index 1, so reordering the array
	 * changes the default type.
	 */
	public static final String[] typeGoodAllowed = { "pieces" ,"weight"};

	protected BaseStringMap bsm = new BaseStringMap();

	public Goods() throws InvalidArgument
	{
		// Goes through the validating setter, which is why the constructor declares
		// InvalidArgument.
		setTypeGood(typeGoodAllowed[1]);
	}
	
	public Integer getGoodsId()
	{
		return bsm.getPropertyInt("goods_id");
	}

	public void setGoodsId(Integer goodsId)
	{
		bsm.setProperty("goods_id", goodsId);
	}

	public String getTypeGood()
	{
		return bsm.getProperty("type_good");
	}

	public void setTypeGood(String typeGood) throws InvalidArgument
	{
		
		// A value outside typeGoodAllowed throws before the map is written, so the previous type
		// is kept.
		if(!StringUtil.inArray(typeGood, typeGoodAllowed))
			throw new InvalidArgument("Invalid type good");
		
		bsm.setProperty("type_good", typeGood);
	}

	public String getArticleCode()
	{
		return bsm.getProperty("article_code");
	}

	public void setArticleCode(String articleCode)
	{
		bsm.setProperty("article_code", articleCode);
	}

	public Integer getCategoryId()
	{
		return bsm.getPropertyInt("category_id");
	}

	public void setCategoryId(Integer categoryId)
	{
		bsm.setProperty("category_id", categoryId);
	}

	public String getName()
	{
		return bsm.getProperty("name");
	}

	public void setName(String name)
	{
		bsm.setProperty("name", name);
	}

	public Double getSpecGravity()
	{
		return bsm.getPropertyDouble("spec_gravity");
	}

	public void setSpecGravity(Double specGravity)
	{
		bsm.setProperty("spec_gravity", specGravity);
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
	
	public String getCategoryName()
	{
		// A cached name in the map is returned at once; otherwise, when a category id is set, it
		// is read via the "pmCategoryService" bean and stored under "category_name" so later calls
		// skip the lookup. A lookup error is printed and null returned; a missing category also
		// yields null and caches nothing, so the next call tries again.
		String c = bsm.getProperty("category_name");
		if(c==null)
		{
			if(getCategoryId()!=null)
			{
				try
				{
					CategoryService catService = (CategoryService) ErpObjectContainer.getInstance().getBean("pmCategoryService");
					Category cat = catService.readCategory(getCategoryId());
					if(cat!=null)
					{
						bsm.setProperty("category_name", cat.getName());
						c = cat.getName();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		return c;
	}

	public Integer getId()
	{
		return getGoodsId();
	}

	public String getDefaultText()
	{
		return getName();
	}

	@Override
	public BaseStringMap getBaseStringMap()
	{
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm)
	{
		// Replacing the map also drops or replaces any cached "category_name".
		this.bsm = bsm;
	}
	
	
	

}
