package itx.erp.sales.service;

import itx.erp.sales.model.RentalContract;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.StringUtil;

public class RentalService extends ServiceBase {

	/**
	 * list the rental contracts of the given articles that overlap the period
	 *
	 * @param startDate start of the period
	 * @param endDate end of the period
	 * @param articleIds the article_ids to look at
	 * @return the RentalContracts that overlap the period
	 *
	 * An ongoing contract without an end date is included when it starts on or before the period's end.
	 */
	public List<RentalContract> listOccupation(Date startDate, Date endDate, List<Integer> articleIds) throws SQLException, JTBException {
		// An empty list returns at once; the query would otherwise end in "in ()". A null list
		// throws here.
		if (articleIds.size() == 0) {
			return new ArrayList<>();
		}

		// Only the day is compared and both bounds are inclusive, so a contract ending on the
		// period's first day still counts.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String sd = sdf.format(startDate);
		String ed = sdf.format(endDate);

		// Matches contracts starting inside, ending inside or spanning the whole period. A
		// non-recurrent contract with no end matches only if it starts inside.
		String sql = "select * from sales__rental_contract where ("
				+ "(start >= '" + sd + "' and start <= '" + ed + "') "
				+ "\t\tor (end >= '" + sd + "' and end <= '" + ed + "') "
				+ "\t\tor (start <= '" + sd + "' and end >= '" + ed + "') "
				+ "\t\tor (recurrent = true and  termination_date is null and (start <= '" + ed + "'))) ";

		sql += " AND sales__rental_contract.article_id in (" + StringUtil.join(", ", articleIds) + ")";
		return queryToList(RentalContract.class, sql);
	}


}
