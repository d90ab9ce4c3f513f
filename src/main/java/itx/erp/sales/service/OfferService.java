/*
 * Manages sales offers, held as a header in sales__offer and lines in sales__offer_line. It offers
 * paged search, loading with lines and customer, saving and deleting. saveOffer assigns an offer
 * number when absent, recomputes both totals in cents from the priced lines, writes the header,
 * then matches new lines to stored ones by position, reusing their ids and deleting any surplus.
 */
package itx.erp.sales.service;

import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class OfferService extends ServiceBase {

	/**
	 * Needed by readOffer whenever the offer has a customer id.
	 */
	protected CustomerService customerService;

	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}

	public List<String> listOfferStatus() {
		List<String> l = new ArrayList<>();
		l.add("open");
		l.add("sent");
		l.add("accepted");
		l.add("rejected");
		l.add("partial");
		l.add("cancelled");
		return l;
	}

	/**
	 * Takes q as a text filter and start and pageSize for paging. The list is sorted by offer
	 * number, newest first, and also returns deposit and payment_upfront.
	 */
	public QueryResult<Offer> searchOffers(Map<String, Object> opts) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("sales__offer");
		b.addSelectField("sales__offer", "offer_id");
		b.addSelectField("sales__offer", "customer_id");
		b.addSelectField("sales__offer", "offer_date");
		b.addSelectField("sales__offer", "offer_status");
		b.addSelectField("sales__offer", "offer_number");
		b.addSelectField("sales__offer", "subject");
		b.addSelectField("sales__offer", "total_calculated_price");
		b.addSelectField("sales__offer", "total_calculated_price_incl_vat");
		b.addSelectField("sales__offer", "deposit");
		b.addSelectField("sales__offer", "payment_upfront");
		b.addSelectField("sales__offer", "edited");
		b.addSelectField("sales__offer", "created");
		b.addSelectField("customer__customer", "customer_name");
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = sales__offer.customer_id");
		if (MapUtil.hasProperty(opts, "q")) {
			String q = opts.get("q").toString().trim();
			// Only the number pattern has no trailing %, so it matches offer numbers ending in q.
			b.addWhere(" customer__customer.customer_name like ? or sales__offer.offer_number like ? or sales__offer.subject like ?", "%" + q + "%", "%" + q, "%" + q + "%");
		}
		b.setRawOrderBy("offer_number desc");
		ResultSet rs = b.queryResultSet();
		QueryResult<Offer> qr = new QueryResult<>();
		if (opts.containsKey("start"))
			qr.setStart((Integer) opts.get("start"));
		if (opts.containsKey("pageSize"))
			qr.setPageSize((Integer) opts.get("pageSize"));
		qr.fill(Offer.class, rs);
		rs.close();
		return qr;
	}

	/**
	 * Throws ObjectNotFoundException for an unknown id. Lines come back in sort order, which is
	 * the order saveOffer relies on to pair line ids.
	 */
	public Offer readOffer(Integer offerId) throws SQLException, JTBException {
		Offer o = queryToObject(Offer.class, "select * from sales__offer where offer_id = ?", offerId);
		if (o == null)
			throw new ObjectNotFoundException("Offer not found");
		List<OfferLine> l = queryToList(OfferLine.class, "select * from sales__offer_line where offer_id = ? order by sort", offerId);
		o.setLines(l);
		if (o.getCustomerId() != null) {
			Customer cust = customerService.readCustomer(o.getCustomerId());
			o.setCustomer(cust);
		}
		return o;
	}

	/**
	 * Loads the stored offer first when an id is set. That check rejects unknown ids and provides
	 * the old line ids.
	 */
	public Integer saveOffer(Offer offer) throws IOException, SQLException, JTBException {
		Offer oldOffer = null;
		if (offer.getOfferId() != null)
			oldOffer = readOffer(offer.getOfferId());
		if (offer.getOfferNumber() == null) {
			// The next number is max plus one, or 1000 when the table is empty or the maximum is
			// 0.
			Integer newOfferNo = connection.queryValue("select max(offer_number) from sales__offer", Integer.class);
			newOfferNo = newOfferNo == null || newOfferNo == 0 ? 1000 : newOfferNo + 1;
			offer.setOfferNumber(newOfferNo);
		}
		// totals are summed in cents
		long totalExclVat = 0;
		long totalInclVat = 0;
		// Text lines are skipped. A line is rounded to whole cents before it is added, so amount 2
		// at 10.005 adds round(2001.0) = 2001 cents.
		for (OfferLine ol : offer.getLines()) {
			if ("text".equals(ol.getLineType()))
				continue;
			Double et = 0.0;
			if (ol.getAmount() != null && ol.getPriceExclVat() != null)
				et = ol.getAmount() * ol.getPriceExclVat() * 100;
			totalExclVat += Math.round(et);
			
			Double it = 0.0;			
			if(ol.getAmount() != null && ol.getPriceInclVat() != null)
				it = ol.getAmount()*ol.getPriceInclVat() * 100;
			totalInclVat += Math.round(it);
		}
		offer.setTotalCalculatedPrice(totalExclVat / 100.0);
		offer.setTotalCalculatedPriceInclVat(totalInclVat / 100.0);
		// The saved id is written back to the offer and stamped on every line below.
		Integer offerId = connection.save("sales__offer", "offer_id", offer.getBaseStringMap());
		offer.setOfferId(offerId);
		// existing line ids are reused by position, surplus old lines are deleted
		List<OfferLine> lines = offer.getLines();
		int x;
		// Line i reuses the id of stored line i. New lines beyond the old count get a null id.
		for (x = 0; x < lines.size(); x++) {
			Integer oldLineId = null;
			if (oldOffer != null && x < oldOffer.getLines().size()) {
				oldLineId = oldOffer.getLines().get(x).getOfferLineId();
			}
			OfferLine newLine = lines.get(x);
			newLine.setOfferLineId(oldLineId);
			newLine.setOfferId(offerId);
			connection.save("sales__offer_line", "offer_line_id", newLine.getBaseStringMap());
		}
		if (oldOffer != null) {
			for (; x < oldOffer.getLines().size(); x++) {
				Integer olid = oldOffer.getLines().get(x).getOfferLineId();
				connection.query("delete from sales__offer_line where offer_line_id = ?", olid);
			}
		}
		return offerId;
	}

	/**
	 * Fails with ObjectNotFoundException before deleting when the offer is absent. Lines are
	 * deleted before the header row.
	 */
	public void deleteOffer(Integer offerId) throws IOException, SQLException, JTBException {
		readOffer(offerId);
		connection.query("delete from sales__offer_line where offer_id = ?", offerId);
		connection.query("delete from sales__offer where offer_id = ?", offerId);
	}

}
