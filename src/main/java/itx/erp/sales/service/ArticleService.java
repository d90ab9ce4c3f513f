/*
 * Stores and loads articles, VAT rates and article groups through the inherited database
 * connection. readArticle assembles a full article from its own row, its VAT, its group links and,
 * when it has a slot plan, one price entry per price type the plan uses. saveArticle fills in
 * whichever price was not entered, using the article's VAT and the input-price setting, then
 * brings the group link rows and slot plan price rows in line with the article's lists.
 * searchArticle finds matching ids and rebuilds each hit through readArticle. salesSettings must
 * be injected before saveArticle runs.
 */
package itx.erp.sales.service;

import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.ArticleGroup;
import itx.erp.sales.model.ArticleSlotplanPrice;
import itx.erp.sales.model.Vat;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class ArticleService
	extends ServiceBase
{
	protected SalesSettings salesSettings;

	public SalesSettings getSalesSettings()
	{ return salesSettings; }

	public void setSalesSettings(SalesSettings salesSettings)
	{ this.salesSettings = salesSettings; }
	
	public QueryResult<Article> searchArticle ( Map<String,Object> opts )
		throws SQLException, JTBException
	{
		QueryBuilder builder = new QueryBuilder(connection);
		
		builder.setTable("sales__article");
		builder.addSelectField("sales__article", "article_id");
		builder.addSelectField("sales__article", "article_code");
		builder.addSelectField("sales__article", "short_description");
		builder.addSelectField("sales__article", "rentable");
		builder.addSelectField("sales__article", "pricing_method");
		builder.addSelectField("sales__article", "overbookable");
		builder.addSelectField("sales__article", "price");
		builder.addSelectField("sales__article", "active");
		builder.addSelectField("sales__article", "edited");
		
		// For q "AB" a row matches if its description contains AB or its code starts or ends with
		// AB.
		if ( MapUtil.hasProperty(opts, "q") )
		{
			String q = opts.get("q").toString().trim();
			builder.addWhere(" short_description like ? or article_code like ? or article_code like ? ", "%" + q + "%", q + "%", "%" + q );
		}
		
		if ( MapUtil.boolValue(opts, "rentable") )
		{
			builder.addWhere(" rentable = true ");
		}

		builder.setRawOrderBy("lower(short_description)");
		
		ResultSet rs = builder.queryResultSet();
		
		QueryResult<Article> qr = new QueryResult<Article>();
		
		// start and pageSize must hold Integer values or the casts fail.
		if ( opts.containsKey("start") )
		{ qr.setStart((Integer)opts.get("start")); }
		
		if ( opts.containsKey("pageSize") )
		{ qr.setPageSize((Integer)opts.get("pageSize")); }
		
		qr.fill(Article.class, rs);
		
		rs.close();

		List<Article> arts = qr.getObjects();
		
		// Each lightweight row is replaced by a fully loaded article, costing several extra
		// queries per hit.
		for ( int x=0; x < arts.size(); x++ )
		{
			Article art = readArticle(arts.get(x).getArticleId());
			arts.set(x, art);
		}
		
		return qr;
	}

	public Article readArticle ( Integer articleId )
		throws SQLException, JTBException
	{
		Article article = queryToObject(Article.class, "select * from sales__article where article_id = ?", articleId);
		
		if ( article.getVatId() != null )
		{
			Vat vat = readVat(article.getVatId());
			article.setVat(vat);
		}
		
		List<BaseStringMap> bsms = connection.queryBsmList("select * from sales__article_article_group where article_id = ?", article.getArticleId() );
		
		// Every link adds its group id; if several links carry main_group, the last one read
		// becomes the main group.
		for ( BaseStringMap bsm : bsms )
		{
			article.getArticleGroupIds().add(bsm.getPropertyInt("article_group_id"));
			
			if ( bsm.getPropertyBool("main_group") )
			{
				article.setMainArticleGroupId(bsm.getPropertyInt("article_group_id"));
			}
		}
		
		if ( article.getSlotplanId() != null )
		{
			// The left join keeps each price type used by the slot plan's hour items even when
			// this article has no price row for it, so such entries come back with empty price
			// fields.
			List<BaseStringMap> pts = connection.queryBsmList("select asp.*, spt.name slotplan_pricetype_name from sales__slotplan_pricetype spt left join sales__article_slotplan_price asp on ( asp.slotplan_pricetype_id = spt.slotplan_pricetype_id and article_id = ? )  where spt.slotplan_pricetype_id IN ( select slotplan_pricetype_id from sales__slotitem_hour where slotplan_id=? ) ", articleId, article.getSlotplanId() );
			
			for ( BaseStringMap bsm : pts )
			{
				ArticleSlotplanPrice asp = new ArticleSlotplanPrice();
				asp.setBaseStringMap(bsm);
				
				article.getSlotplanPrices().add(asp);
			}
		}
		
		return article;
	}
	
	public void deleteArticle (
	Integer articleId )
		throws SQLException, JTBException
	{
		// Group links go first so none is left pointing at the removed article.
		connection.query("delete from sales__article_article_group where article_id = ?", articleId);
		connection.query("delete from sales__article where article_id = ?", articleId);
	}

	public Integer saveArticle ( Article art )
		throws IOException, SQLException, JTBException
	{
		Vat vat = readVat(art.getVatId());
		
		// Only the entered price is taken as given; the other is derived through the VAT rate, or
		// copied unchanged when the article has no VAT.
		if ( salesSettings.inputPriceExclVat() )
		{
			if ( vat != null )
			{
				Double priceIncl = vat.addVat(art.getPriceExclVat());
				art.setPriceInclVat(priceIncl);
			}
			else
			{
				art.setPriceInclVat(art.getPriceExclVat());
			}
		}
		else if ( salesSettings.inputPriceInclVat() )
		{
			if ( vat != null )
			{
				Double priceExcl = vat.subtractVat(art.getPriceInclVat());
				art.setPriceExclVat(priceExcl);
			}
			else
			{
				art.setPriceExclVat(art.getPriceInclVat());
			}
		}
		
		// The returned id is written back so the group and price rows below, and the caller, use
		// the saved article's id.
		Integer id = connection.save("sales__article", "article_id", art);

		art.setArticleId(id);
		
		if ( art.getArticleGroupIds().size() != 0 )
		{			
			List<BaseStringMap> bsms = connection.queryBsmList("select * from sales__article_article_group where article_id = ?", id );
			
			BaseStringMap bsm;
			
			int x = 0;
			
			// Stored link rows are reused by position before new ones are created: with 3 stored
			// rows and 2 ids, rows 0 and 1 are overwritten and row 2 is deleted below; with 1
			// stored row and 3 ids, row 0 is reused and two rows are added.
			for ( x=0; x < art.getArticleGroupIds().size(); x++ )
			{
				int agid = art.getArticleGroupIds().get(x);
				
				if ( x < bsms.size() )
				{
					bsm = bsms.get(x);
				}
				else
				{
					bsm = new BaseStringMap();
					bsm.setProperty("article_id", id);	
				}
				
				bsm.setProperty("article_group_id", agid );
				
				// main_group is only rewritten when a main group is set; otherwise a reused row
				// keeps its stored flag and a new row gets none.
				if ( art.getMainArticleGroupId() != null )
				{
					bsm.setProperty("main_group", (agid == art.getMainArticleGroupId() ? 1 : 0) );
				}
				
				connection.save("sales__article_article_group", "article_article_group_id", bsm );
			}
			
			// remove existing group links that were not reused
			for ( ; x < bsms.size(); x++ )
			{
				connection.query("delete from sales__article_article_group where article_article_group_id = ?", bsms.get(x).getPropertyInt("article_article_group_id"));
			}
		}
		else
		{
			// An empty group list removes every link the article had.
			connection.query("delete from sales__article_article_group where article_id = ?", id);
		}

		if ( art.getSlotplanPrices().size() != 0 )
		{					
			for ( int x=0; x < art.getSlotplanPrices().size(); x++ )
			{
				ArticleSlotplanPrice asp = art.getSlotplanPrices().get(x);
				
				Integer cnt = connection.queryValue("select count(*) from sales__article_slotplan_price where article_id = ? and slotplan_pricetype_id = ?", Integer.class, art.getArticleId(), asp.getSlotplanPricetypeId());
				
				// More than one row for the same price type is cleared entirely, so the lookup
				// below finds at most one row to update.
				if ( cnt > 1 )
				{
					connection.query("delete from sales__article_slotplan_price where article_id = ? and slotplan_pricetype_id = ?", art.getArticleId(), asp.getSlotplanPricetypeId());
				}
				
				// The id is null when no row exists, so the save creates a new row instead of
				// updating.
				Integer aspId = connection.queryValue("select article_slotplan_price_id from sales__article_slotplan_price where article_id = ? and slotplan_pricetype_id = ?", Integer.class, art.getArticleId(), asp.getSlotplanPricetypeId());
				
				BaseStringMap bsm = new BaseStringMap();
				bsm.setProperty("article_slotplan_price_id", aspId);
				bsm.setProperty("article_id", art.getArticleId());
				bsm.setProperty("slotplan_pricetype_id", asp.getSlotplanPricetypeId());
				
				// Derives the missing slot plan price with the article's VAT rate, following the
				// same rule as the article price.
				if ( salesSettings.inputPriceExclVat() )
				{
					if ( vat != null )
					{
						Double priceIncl = vat.addVat(asp.getPriceExclVat());
						asp.setPriceInclVat(priceIncl);
					}
					else
					{
						asp.setPriceInclVat(asp.getPriceExclVat());
					}
				}
				else if ( salesSettings.inputPriceInclVat() )
				{
					if ( vat != null )
					{
						Double priceExcl = vat.subtractVat(asp.getPriceInclVat());
						asp.setPriceExclVat(priceExcl);
					}
					else
					{
						asp.setPriceExclVat(asp.getPriceInclVat());
					}
				}
				
				bsm.setProperty("price_excl_vat", asp.getPriceExclVat());
				bsm.setProperty("price_incl_vat", asp.getPriceInclVat());
				
				connection.save("sales__article_slotplan_price", "article_slotplan_price_id", bsm );
			}
		}
		else
		{
			// An empty price list removes every slot plan price the article had.
			connection.query("delete from sales__article_slotplan_price where article_id = ?", id);
		}
		
		return id;
	}

	public List<Vat> readVats()
		throws SQLException, JTBException
	{
		return queryToList(Vat.class, "select * from sales__vat order by sort");
	}

	public Vat readVat( Integer vatId )
		throws SQLException, JTBException
	{
		return queryToObject(Vat.class, "select * from sales__vat where vat_id = ?", vatId);
	}

	public Integer saveVat ( Vat vat )
		throws IOException, SQLException
	{
		// Clearing the flag on all rates first leaves the rate being saved as the only default.
		if ( vat.isDefaultSelected() )
		{
			connection.query("update sales__vat set default_selected = 0");
		}
		
		return connection.save("sales__vat", "vat_id", vat.getBaseStringMap() );
	}
	
	public void updateVatSort( List<Integer> ids )
		throws SQLException
	{
		// Each rate's sort becomes its position in the list, starting at 0.
		for ( int x=0; x < ids.size(); x++ )
		{
			connection.query("update sales__vat set sort = ? where vat_id = ?", x, ids.get(x) );
		}
	}

	public Integer vatUseCount ( Integer vatId )
		throws SQLException
	{
		return connection.queryValue("select count(*) from sales__article where vat_id = ?", Integer.class, vatId);
	}

	public void deleteVat ( Integer vatId )
		throws InvalidStateException, SQLException
	{
		// Deletion is refused while any article still references the rate.
		if ( vatUseCount(vatId) != 0 )
		{
			throw new InvalidStateException("Vat still in use");
		}
	
		connection.query("delete from sales__vat where vat_id = ?", vatId);
	}	

	public List<ArticleGroup> readArticleGroups()
		throws SQLException, JTBException
	{
		return queryToList(ArticleGroup.class, "select * from sales__article_group order by sort");
	}

	public ArticleGroup readArticleGroup( Integer articleGroupId )
		throws SQLException, JTBException
	{
		return queryToObject(ArticleGroup.class, "select * from sales__article_group where article_group_id = ?", articleGroupId);
	}

	public Integer saveArticleGroup ( ArticleGroup group )
		throws IOException, SQLException
	{
		return connection.save("sales__article_group", "article_group_id", group.getBaseStringMap() );
	}
	
	public void deleteArticleGroup ( Integer articleGroupId )
		throws SQLException
	{
		// Links from articles to the group are removed before the group row itself.
		connection.query("delete from sales__article_article_group where article_group_id = ?", articleGroupId);
	
		connection.query("delete from sales__article_group where article_group_id = ?", articleGroupId);
	}	

	public void updateArticleGroupSort( List<Integer> ids )
		throws SQLException
	{
		for ( int x=0; x < ids.size(); x++ )
		{
			// A null entry is skipped but still uses up its position, so [5, null, 7] gives group
			// 5 sort 0 and group 7 sort 2.
			if ( ids.get(x) != null )
			connection.query("update sales__article_group set sort = ? where article_group_id = ?", x, ids.get(x) );
		}
	}
}
