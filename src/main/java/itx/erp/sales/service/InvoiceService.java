/*
 * Manages sales invoices, held as a header row in sales__invoice and line rows in
 * sales__invoice_line. It supports paged search, loading with lines and customer, saving,
 * deleting, and creating invoices from an offer or an order. saveInvoice is the single write path:
 * it assigns a number when missing, recomputes both totals from the lines, writes the header, then
 * writes lines by position and removes surplus old ones. The createInvoice variants copy source
 * data, save, then record the source id as a meta entry, which listByOffer, listByOrder and
 * invoicesFromOffersOfOrder later query.
 */
package itx.erp.sales.service;

import itx.erp.base.service.MetaService;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.sales.model.Invoice;
import itx.erp.sales.model.InvoiceLine;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;
import itx.erp.sales.model.Order;
import itx.erp.sales.model.OrderLine;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class InvoiceService extends ServiceBase {
	/**
	 * Used by readInvoice to attach the customer; it must be set before reading any invoice that
	 * has a customer id.
	 */
	protected CustomerService customerService;
	/**
	 * Used by the createInvoice variants to link a new invoice to its source offer or order.
	 */
	protected MetaService metaService;

	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}

	public MetaService getMetaService() {
		return metaService;
	}

	public void setMetaService(MetaService metaService) {
		this.metaService = metaService;
	}

	/**
	 * Returns a new list on each call, so callers may change it freely.
	 */
	public List<String> listInvoiceStatus() {
		List<String> l = new ArrayList<>();
		l.add("open");
		l.add("sent");
		l.add("paid");
		l.add("partially");
		return l;
	}

	/**
	 * Recognised options are q for a text filter, and start and pageSize for paging. Each row
	 * carries customer_name through a left join, so invoices without a customer are still listed.
	 */
	public QueryResult<Invoice> searchInvoices(Map<String, Object> opts) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("sales__invoice");
		b.addSelectField("sales__invoice", "invoice_id");
		b.addSelectField("sales__invoice", "customer_id");
		b.addSelectField("sales__invoice", "invoice_date");
		b.addSelectField("sales__invoice", "invoice_status");
		b.addSelectField("sales__invoice", "invoice_number");
		b.addSelectField("sales__invoice", "subject");
		b.addSelectField("sales__invoice", "total_calculated_price");
		b.addSelectField("sales__invoice", "total_calculated_price_incl_vat");
		b.addSelectField("sales__invoice", "edited");
		b.addSelectField("sales__invoice", "created");
		b.addSelectField("customer__customer", "customer_name");
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = sales__invoice.customer_id");
		if (MapUtil.hasProperty(opts, "q")) {
			String q = opts.get("q").toString().trim();
			// The name and subject patterns are wrapped in % on both sides, while the number
			// pattern only has a leading %, so q=42 matches invoice number 1042 but not 4201.
			b.addWhere(" customer__customer.customer_name like ? or sales__invoice.invoice_number like ? or sales__invoice.subject like ?", "%" + q + "%", "%" + q, "%" + q + "%");
		}
		b.setRawOrderBy("invoice_id desc");
		ResultSet rs = b.queryResultSet();
		QueryResult<Invoice> qr = new QueryResult<>();
		// start and pageSize are cast to Integer, so a value of any other type throws
		// ClassCastException.
		if (opts.containsKey("start"))
			qr.setStart((Integer) opts.get("start"));
		if (opts.containsKey("pageSize"))
			qr.setPageSize((Integer) opts.get("pageSize"));
		// The finally block closes the result set even when filling fails.
		try {
			qr.fill(Invoice.class, rs);
		} finally {
			rs.close();
		}
		return qr;
	}

	/**
	 * Throws ObjectNotFoundException for an unknown id. Otherwise returns the header with its
	 * lines in sort order and, when customer_id is set, the customer record.
	 */
	public Invoice readInvoice(Integer invoiceId) throws SQLException, JTBException {
		Invoice o = queryToObject(Invoice.class, "select * from sales__invoice where invoice_id = ?", invoiceId);
		if (o == null)
			throw new ObjectNotFoundException("Invoice not found");
		List<InvoiceLine> l = queryToList(InvoiceLine.class, "select * from sales__invoice_line where invoice_id = ? order by sort", invoiceId);
		o.setLines(l);
		if (o.getCustomerId() != null) {
			Customer cust = customerService.readCustomer(o.getCustomerId());
			o.setCustomer(cust);
		}
		return o;
	}

	/**
	 * Returns the invoice id and also writes it back into inv. For an existing id, the stored
	 * invoice is read first, which both fails for an unknown id and supplies the old line ids.
	 */
	public Integer saveInvoice(Invoice inv) throws IOException, SQLException, JTBException {
		Invoice oldInvoice = null;
		if (inv.getInvoiceId() != null)
			oldInvoice = readInvoice(inv.getInvoiceId());
		if (inv.getInvoiceNumber() == null) {
			// A new number is the current maximum plus one, so a maximum of 1042 gives 1043. An
			// empty table (null) or a maximum of 0 gives 1000.
			Integer newInvoiceNo = connection.queryValue("select max(invoice_number) from sales__invoice", Integer.class);
			newInvoiceNo = newInvoiceNo == null || newInvoiceNo == 0 ? 1000 : newInvoiceNo + 1;
			inv.setInvoiceNumber(newInvoiceNo);
		}
		// totals are summed in cents
		long totalExclVat = 0;
		long totalInclVat = 0;
		for (InvoiceLine ol : inv.getLines()) {
			// Text lines carry no price and never count toward the totals.
			if ("text".equals(ol.getLineType()))
				continue;
			Double et = 0.0;
			if (ol.getAmount() != null && ol.getPriceExclVat() != null)
				et = ol.getAmount() * ol.getPriceExclVat() * 100;
			// Each line is rounded to whole cents before summing. For example, amount 3 at 19.99
			// gives about 5997.0, which rounds to 5997 cents. A line missing its amount or a price
			// adds 0.
			totalExclVat += Math.round(et);

			Double it = 0.0;
			if (ol.getAmount() != null && ol.getPriceInclVat() != null)
				it = ol.getAmount() * ol.getPriceInclVat() * 100;
			totalInclVat += Math.round(it);
		}
		// Dividing the cent sums by 100.0 turns them back into currency, so 5997 cents becomes
		// 59.97.
		inv.setTotalCalculatedPrice(totalExclVat / 100.0);
		inv.setTotalCalculatedPriceInclVat(totalInclVat / 100.0);
		// The totals are set above so they are stored with the header. The returned id is needed
		// as the foreign key for the lines.
		Integer invoiceId = connection.save("sales__invoice", "invoice_id", inv.getBaseStringMap());
		inv.setInvoiceId(invoiceId);
		// existing line ids are reused by position, surplus old lines are deleted
		List<InvoiceLine> lines = inv.getLines();
		int x;
		for (x = 0; x < lines.size(); x++) {
			Integer oldLineId = null;
			if (oldInvoice != null && x < oldInvoice.getLines().size()) {
				oldLineId = oldInvoice.getLines().get(x).getInvoiceLineId();
			}
			InvoiceLine newLine = lines.get(x);
			newLine.setInvoiceLineId(oldLineId);
			newLine.setInvoiceId(invoiceId);
			connection.save("sales__invoice_line", "invoice_line_id", newLine.getBaseStringMap());
		}
		if (oldInvoice != null) {
			for (; x < oldInvoice.getLines().size(); x++) {
				Integer olid = oldInvoice.getLines().get(x).getInvoiceLineId();
				connection.query("delete from sales__invoice_line where invoice_line_id = ?", olid);
			}
		}
		return invoiceId;
	}

	/**
	 * readInvoice makes a missing id throw ObjectNotFoundException before anything is deleted.
	 * Lines are removed before their header.
	 */
	public void deleteInvoice(Integer invoiceId) throws IOException, SQLException, JTBException {
		readInvoice(invoiceId);
		connection.query("delete from sales__invoice_line where invoice_id = ?", invoiceId);
		connection.query("delete from sales__invoice where invoice_id = ?", invoiceId);
	}

	/**
	 * Copies subject, customer, internal note and every line, dates the invoice now and marks it
	 * open. The offer must have a non-null id.
	 */
	public Invoice createInvoice(Offer of) throws IOException, SQLException, JTBException {
		Invoice inv = new Invoice();
		inv.setSubject(of.getSubject());
		inv.setInvoiceDate(new Date());
		inv.setCustomerId(of.getCustomerId());
		inv.setInternalNote(of.getInternalNote());
		inv.setInvoiceStatus("open");
		List<InvoiceLine> invlines = new ArrayList<>();
		for (OfferLine ol : of.getLines()) {
			InvoiceLine il = new InvoiceLine();
			il.setLineType(ol.getLineType());
			il.setArticleId(ol.getArticleId());
			il.setAmount(ol.getAmount());
			il.setPriceExclVat(ol.getPriceExclVat());
			il.setPriceInclVat(ol.getPriceInclVat());
			il.setShortDescription(ol.getShortDescription());
			il.setVatPercentage(ol.getVatPercentage());
			invlines.add(il);
		}
		inv.setLines(invlines);
		// saveInvoice must run first because it fills in the invoice id that the meta entry refers
		// to.
		saveInvoice(inv);
		metaService.addMeta(Invoice.class.getName(), inv.getInvoiceId(), "offerId", of.getOfferId().toString());
		return inv;
	}

	public Invoice createInvoice(Order ord) throws IOException, SQLException, JTBException {
		Invoice inv = new Invoice();
		inv.setSubject(ord.getSubject());
		inv.setInvoiceDate(new Date());
		inv.setCustomerId(ord.getCustomerId());
		inv.setInternalNote(ord.getInternalNote());
		inv.setInvoiceStatus("open");
		List<InvoiceLine> invlines = new ArrayList<>();
		for (OrderLine ol : ord.getLines()) {
			InvoiceLine il = new InvoiceLine();
			il.setLineType(ol.getLineType());
			il.setArticleId(ol.getArticleId());
			il.setAmount(ol.getAmount());
			il.setPriceExclVat(ol.getPriceExclVat());
			il.setPriceInclVat(ol.getPriceInclVat());
			il.setShortDescription(ol.getShortDescription());
			invlines.add(il);
		}
		inv.setLines(invlines);
		saveInvoice(inv);
		metaService.addMeta(Invoice.class.getName(), inv.getInvoiceId(), "orderId", ord.getOrderId().toString());
		return inv;
	}

	/**
	 * Finds invoices through meta rows whose key is the Invoice class name, whose name is offerId,
	 * and whose value is the given offer id. This is the entry written by createInvoice(Offer).
	 */
	public List<Invoice> listByOffer(Integer offerId) throws SQLException, JTBException {
		String sql = "select * from sales__invoice " + "where invoice_id in (select object_id " + " from base__object_meta " + " where object_key = ? "
				+ " and object_name = 'offerId' and object_value = ? )";
		return queryToList(Invoice.class, sql, Invoice.class.getName(), offerId);
	}
	
	/**
	 * Same lookup as listByOffer, but through the orderId entries written by createInvoice(Order).
	 */
	public List<Invoice> listByOrder(Integer orderId) throws SQLException, JTBException {
		String sql = "select * from sales__invoice " + "where invoice_id in (select object_id " + " from base__object_meta " + " where object_key = ? "
				+ " and object_name = 'orderId' and object_value = ? )";
		return queryToList(Invoice.class, sql, Invoice.class.getName(), orderId);
	}
	
	/**
	 * First reads the offer ids recorded on the order, under the Order class name key. That key
	 * matches OrderService.createOrder. It then gathers the invoices of each offer, so an order
	 * with no linked offers gives an empty list.
	 */
	public List<Invoice> invoicesFromOffersOfOrder(Integer orderId) throws SQLException, JTBException{
		String sql = "select object_value offerId from base__object_meta where object_key='itx.erp.sales.model.Order' \tand object_name='offerId'  and object_id = ?";
		List<BaseStringMap> offers = connection.queryBsmList(sql, orderId);
		List<Invoice> list = new ArrayList<>();
		for(BaseStringMap rec: offers){
			Integer offerId = rec.getPropertyInt("offerId");
			List<Invoice> invoices = listByOffer(offerId);
			list.addAll(invoices);
		}
		return list;
	}

}
