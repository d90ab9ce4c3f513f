/*
 * A page of usage lines, with start, pageSize and rowCount describing the paging. Each UsageLine
 * is one booking line, built from a ResultSet row, and getStockImpact turns its actual quantity
 * into a signed stock change according to the booking type.
 */
package itx.erp.prodman.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageReport
{
	public Integer start = 0;
	public Integer pageSize = 0;
	public Integer rowCount = 0;
	public List<UsageLine> objects = new ArrayList<>();
	
	
	public static class UsageLine
	{
		public Integer bookingId;
		public Date orderDate;
		public String bookingType;
		public String bookingStatus;
		public String customerName;
		public String bookingDescription;
		
		public Integer goodsId;
		public String lineType;
		public String typeGood;
		public String lineDescription;
		public Double quantity;
		public Double quantityActual;
		
		
		/**
		 * Returns null if quantityActual is null. For "po", lines whose type starts with
		 * "produced-" add stock and other lines subtract it; "purchase" and "correction" add;
		 * "sale" subtracts, so a sale of 3.0 gives -3.0. Any other type prints a warning and
		 * returns the quantity unchanged.
		 */
		public Double getStockImpact()
		{
			if(quantityActual==null)
				return null;
			
			if(bookingType.equals("po"))
			{
				if(lineType.startsWith("produced-"))
					return quantityActual;
				else
					return quantityActual * -1;
			}
			
			if(bookingType.equals("purchase"))
			{
				return quantityActual;
			}

			if(bookingType.equals("sale"))
			{
				return quantityActual * -1;
			}

			if(bookingType.equals("correction"))
			{
				return quantityActual;
			}

			System.err.println("UsageReport.getStockImpact().. this shouldn't be reached");
			return quantityActual;
		}
		
		
		public UsageLine()
		{
			
		}
		
		/**
		 * Columns are read by name; getInt and getDouble return 0 for SQL NULL, so goodsId,
		 * quantity and quantityActual are never null when built this way.
		 */
		public UsageLine(ResultSet rs) throws SQLException
		{
			bookingId = rs.getInt("booking_id");
			orderDate = rs.getDate("order_date");
			bookingType = rs.getString("booking_type");
			bookingStatus = rs.getString("booking_status");
			customerName = rs.getString("customer_name");
			bookingDescription = rs.getString("booking_description");
			
			goodsId = rs.getInt("goods_id");
			lineType = rs.getString("line_type");
			typeGood = rs.getString("type_good");
			lineDescription = rs.getString("line_description");
			quantity = rs.getDouble("quantity");
			quantityActual = rs.getDouble("quantity_actual");
			
		}
	}
	
	
	
}
