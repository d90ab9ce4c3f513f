/*
 * Manages sales orders in sales__order and sales__order_line. It supports paged search, loading
 * with lines and customer, saving, deleting, turning an offer into an order, and listing orders
 * made from an offer. saveOrder numbers new orders, totals the priced lines in cents, writes the
 * header and then the lines, reusing stored line ids by position. createOrder saves first so the
 * order id exists, then records the source offer id through metaService; listByOffer and
 * InvoiceService.invoicesFromOffersOfOrder read that entry back.
 */
package itx.erp.sales.service;

import itx.erp.base.service.MetaService;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;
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
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class OrderService extends ServiceBase {

	/**
	 * readOrder uses this to load the customer when the order has one.
	 */
	protected CustomerService customerService;
	/**
	 * createOrder uses this to store the offerId link for a new order.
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

	public List<String> listOrderStatus() {
		List<String> l = new ArrayList<>();
		l.add("open");
		l.add("paid");
		l.add("invoiced");
		l.add("cancelled");
		return l;
	}

	/**
	 * Takes q, start and pageSize. The customer left join keeps orders without a customer in the
	 * results.
	 */
	public QueryResult<Order> searchOrders(Map<String, Object> opts) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("sales__order");
		b.addSelectField("sales__order", "order_id");
		b.addSelectField("sales__order", "customer_id");
		b.addSelectField("sales__order", "order_date");
		b.addSelectField("sales__order", "order_status");
		b.addSelectField("sales__order", "order_number");
		b.addSelectField("sales__order", "subject");
		b.addSelectField("sales__order", "total_calculated_price");
		b.addSelectField("sales__order", "total_calculated_price_incl_vat");
		b.addSelectField("sales__order", "edited");
		b.addSelectField("sales__order", "created");
		b.addSelectField("customer__customer", "customer_name");
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = sales__order.customer_id");
		if (MapUtil.hasProperty(opts, "q")) {
			String q = opts.get("q").toString().trim();
			// The number pattern lacks a trailing %, so q=7 matches order numbers ending in 7.
			b.addWhere(" customer__customer.customer_name like ? or sales__order.order_number like ? or sales__order.subject like ?", "%" + q + "%", "%" + q, "%" + q + "%");
		}
		b.setRawOrderBy("order_id desc");
		ResultSet rs = b.queryResultSet();
		QueryResult<Order> qr = new QueryResult<>();
		if (opts.containsKey("start"))
			qr.setStart((Integer) opts.get("start"));
		if (opts.containsKey("pageSize"))
			qr.setPageSize((Integer) opts.get("pageSize"));
		qr.fill(Order.class, rs);
		rs.close();
		return qr;
	}

	/**
	 * Throws ObjectNotFoundException for an unknown id. The lines' sort order is what saveOrder
	 * uses to pair old and new line ids.
	 */
	public Order readOrder(Integer orderId) throws SQLException, JTBException {
		Order o = queryToObject(Order.class, "select * from sales__order where order_id = ?", orderId);
		if (o == null)
			throw new ObjectNotFoundException("Order not found");
		List<OrderLine> l = queryToList(OrderLine.class, "select * from sales__order_line where order_id = ? order by sort", orderId);
		o.setLines(l);
		if (o.getCustomerId() != null) {
			Customer cust = customerService.readCustomer(o.getCustomerId());
			o.setCustomer(cust);
		}
		return o;
	}

	/**
	 * An existing id is read first, which rejects unknown ids and keeps the old lines for id
	 * reuse.
	 */
	public Integer saveOrder(Order ord) throws IOException, SQLException, JTBException {
		Order oldOrder = null;
		if (ord.getOrderId() != null)
			oldOrder = readOrder(ord.getOrderId());
		if (ord.getOrderNumber() == null) {
			// The first number is 1000, used when max is null or 0. After that each new order
			// takes max plus one, for example 1005 gives 1006.
			Integer newOrderNo = connection.queryValue("select max(order_number) from sales__order", Integer.class);
			newOrderNo = newOrderNo == null || newOrderNo == 0 ? 1000 : newOrderNo + 1;
			ord.setOrderNumber(newOrderNo);
		}
		// totals are summed in cents
		long totalExclVat = 0;
		long totalInclVat = 0;
		// Text lines are excluded. Each priced line is rounded to cents on its own, and a missing
		// amount or price contributes 0.
		for (OrderLine ol : ord.getLines()) {
			if ("text".equals(ol.getLineType()))
				continue;
			Double et = 0.0;
			if (ol.getAmount() != null && ol.getPriceExclVat() != null)
				et = ol.getAmount() * ol.getPriceExclVat() * 100;
			totalExclVat += Math.round(et);

			Double it = 0.0;
			if (ol.getAmount() != null && ol.getPriceInclVat() != null)
				it = ol.getAmount() * ol.getPriceInclVat() * 100;
			totalInclVat += Math.round(it);
		}
		ord.setTotalCalculatedPrice(totalExclVat / 100.0);
		ord.setTotalCalculatedPriceInclVat(totalInclVat / 100.0);
		// The returned id is set on the order and on each line as its foreign key.
		Integer orderId = connection.save("sales__order", "order_id", ord.getBaseStringMap());
		ord.setOrderId(orderId);
		// existing line ids are reused by position, surplus old lines are deleted
		List<OrderLine> lines = ord.getLines();
		int x;
		// Line ids are paired by position. Old ids 4, 5 with three new lines give 4, 5 and a null
		// id for the third.
		for (x = 0; x < lines.size(); x++) {
			Integer oldLineId = null;
			if (oldOrder != null && x < oldOrder.getLines().size()) {
				oldLineId = oldOrder.getLines().get(x).getOrderLineId();
			}
			OrderLine newLine = lines.get(x);
			newLine.setOrderLineId(oldLineId);
			newLine.setOrderId(orderId);
			connection.save("sales__order_line", "order_line_id", newLine.getBaseStringMap());
		}
		// Any old lines at or beyond the new line count are deleted one by one.
		if (oldOrder != null) {
			for (; x < oldOrder.getLines().size(); x++) {
				Integer olid = oldOrder.getLines().get(x).getOrderLineId();
				connection.query("delete from sales__order_line where order_line_id = ?", olid);
			}
		}
		return orderId;
	}

	/**
	 * The existence check throws before any delete. Lines go first, then the order.
	 */
	public void deleteOrder(Integer orderId) throws IOException, SQLException, JTBException {
		readOrder(orderId);
		connection.query("delete from sales__order_line where order_id = ?", orderId);
		connection.query("delete from sales__order where order_id = ?", orderId);
	}

	/**
	 * Copies subject, customer, internal note and all lines, including the VAT percentage, and
	 * dates the order now. The offer needs a non-null id for the meta entry.
	 */
	public Order createOrder(Offer of) throws IOException, SQLException, JTBException {
		Order or = new Order();
		or.setSubject(of.getSubject());
		or.setOrderDate(new Date());
		or.setCustomerId(of.getCustomerId());
		or.setInternalNote(of.getInternalNote());
		List<OrderLine> orls = new ArrayList<>();
		for (OfferLine ol : of.getLines()) {
			OrderLine orl = new OrderLine();
			orl.setLineType(ol.getLineType());
			orl.setArticleId(ol.getArticleId());
			orl.setAmount(ol.getAmount());
			orl.setPriceExclVat(ol.getPriceExclVat());
			orl.setPriceInclVat(ol.getPriceInclVat());
			orl.setVatPercentage(ol.getVatPercentage());
			orl.setShortDescription(ol.getShortDescription());
			orls.add(orl);
		}
		or.setLines(orls);
		// saveOrder sets the order id, which the meta entry needs, so it must come first.
		saveOrder(or);
		metaService.addMeta(Order.class.getName(), or.getOrderId(), "offerId", of.getOfferId().toString());
		return or;
	}

	/**
	 * Selects orders whose meta row has the Order class name key, the name offerId and the value
	 * of the given offer id.
	 */
	public List<Order> listByOffer(Integer offerId) throws SQLException, JTBException {
		String sql = "select * from sales__order " + "where order_id in (select object_id " + " from base__object_meta " + " where object_key = ? "
				+ " and object_name = 'offerId' and object_value = ? )";
		return queryToList(Order.class, sql, Order.class.getName(), offerId);
	}

}
