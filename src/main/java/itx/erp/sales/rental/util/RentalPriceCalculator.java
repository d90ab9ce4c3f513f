/*
 * Prices a rental of one article over a start and end time, using whichever article price the
 * sales settings mark as entered: excluding or including VAT. The constructor fetches those
 * settings from the object container. Callers then set the article, start and end before calling
 * calculate, which checks the setting and dispatches on the article's pricing method to a fixed,
 * hourly or weekly computation.
 */
package itx.erp.sales.rental.util;

import itx.erp.ErpObjectContainer;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Article;
import itx.erp.sales.service.ArticleService;

import java.sql.SQLException;
import java.util.Date;

import belnorix.exception.ContainerException;
import belnorix.exception.InvalidStateException;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

public class RentalPriceCalculator
{
	protected Article article;
	protected Date startDate;
	protected Date endDate;
	protected SalesSettings salesSettings;
	
	public RentalPriceCalculator()
		throws ContainerException
	{
		salesSettings = (SalesSettings)ErpObjectContainer.getInstance().getBean("salesSettings");
	}
	
	
	public void setArticle ( Article article )
	{ this.article = article; }
	
	public void setStartDate ( Date startDate )
	{ this.startDate = startDate; }
	
	public void setEndDate ( Date endDate )
	{ this.endDate = endDate; }
	
	
	/**
	 * Charges the article price once, whatever the dates; returns null when the input-price
	 * setting is neither value.
	 */
	public Double calcFixed()
		throws SQLException
	{
		if ( "excl_vat".equals(salesSettings.getInputPrice()) )
		{
			return article.getPriceExclVat();
		}
		else if ( "incl_vat".equals(salesSettings.getInputPrice()) )
		{
			return article.getPriceInclVat();	
		}
		
		return null;
	}
	
	/**
	 * Prices by elapsed minutes, so 90 minutes gives 1.5 times the hourly price.
	 */
	public Double calcHour()
		throws SQLException
	{
		int minutes = DateUtil.minsBetween(startDate, endDate);
		Double durationHours = minutes / 60.0;
		
		if ( "excl_vat".equals(salesSettings.getInputPrice()) )
		{
			return ( article.getPriceExclVat() * durationHours );
		}
		else if ( "incl_vat".equals(salesSettings.getInputPrice()) )
		{
			return ( article.getPriceInclVat() * durationHours );
		}
		
		return null;
	}
	
	public Double calcWeek()
		throws SQLException
	{
		Double total = 0.0;
		Double weekPrice = null;
		
		if ( "excl_vat".equals(salesSettings.getInputPrice()) )
		{
			weekPrice = article.getPriceExclVat();
		}
		
		if ( "incl_vat".equals(salesSettings.getInputPrice()) )
		{
			weekPrice = article.getPriceInclVat();	
		}
		
		int endYmd = DateUtil.date2ymd(endDate);
		
		Date periodStart = startDate;
		int counter = 0;
		
		// Walks the range in seven-day periods from the start, cutting the last one at the end
		// date; year-month-day numbers compare the dates so times of day are ignored. An end nine
		// days after the start gives one full period and then one with daysBetween 2, charged 3/7
		// of the week price.
		do 
		{
			Date endPeriod = DateUtil.nextDay(periodStart, 6);
			int ymdEndPeriod = DateUtil.date2ymd(endPeriod);
			
			if ( ymdEndPeriod > endYmd )
			{
				endPeriod = endDate;
			}
			
			int daysBetween = DateUtil.daysBetween(periodStart, endPeriod);
			
			if ( daysBetween == 6 )
			{
				total += weekPrice;
			}
			else
			{
				// partial week: pro rata per day
				total += ( ( weekPrice / 7.0 ) * (daysBetween + 1) );
			}
			
			
			// The counter in the loop condition only advances while dates remain, so the loop
			// makes at most 10001 passes.
			periodStart = DateUtil.nextDay(periodStart, 7);
			
		} while ( DateUtil.date2ymd(periodStart) <= endYmd && counter++ < 10000 );
		
		return NumberUtil.roundPrice(total);
	}
	
	/**
	 * Rejects an unset input-price setting before dispatching; a pricing method other than fixed,
	 * hour or week yields null.
	 */
	public Double calculate()
		throws ContainerException, SQLException, InvalidStateException
	{
		ArticleService aservice = (ArticleService)ErpObjectContainer.getInstance().getBean("articleService");
		
		if (
		!( "incl_vat".equals(salesSettings.getInputPrice()) 
		|| "excl_vat".equals(salesSettings.getInputPrice()) ))
		{
			throw new InvalidStateException("Input price method not set");
		}
		
		if ( "fixed".equals(article.getPricingMethod()) )
		{
			return calcFixed();
		}
		else if ( "hour".equals(article.getPricingMethod()) )
		{
			return calcHour();
		}
		else if ( "week".equals(article.getPricingMethod()) )
		{
			return calcWeek();
		}
		
		return null;
	}
	
	/**
	 * Reads an article through the container's article service and prints its weekly price for a
	 * set range.
	 */
	public static void main (
	String[] args )
	{
		try
		{
			ArticleService articleService = (ArticleService)ErpObjectContainer.getInstance().getBean("articleService");
			
			Article article = articleService.readArticle(6);
			
			RentalPriceCalculator calculator = new RentalPriceCalculator();
			calculator.setStartDate(DateUtil.string2date("2025-06-30"));
			calculator.setEndDate(DateUtil.string2date("2025-07-13") );
			calculator.setArticle(article);
			
			System.out.println("calcweek: " + calculator.calcWeek());
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
}
