/*
 * Manages rental contracts. It searches rentable articles together with their bookings in a
 * period, and reads, saves and deletes contracts with their ordered lines. It also lists contracts
 * and lines per customer or per article, turns a contract into an offer, and moves line end dates
 * forward for automatic renewal. A row in rental__rental_contract owns lines in
 * rental__rental_contract_line through rental_contract_id. The article and offer services are
 * injected through setters and must be set before createOffer or occupationByPeriod run. Renewal
 * takes two steps: readLinesWithRenewal finds candidate lines and checkRenewal extends each one.
 */
package itx.erp.sales.rental.service;

import itx.erp.customer.service.CustomerService;
import itx.erp.sales.model.Article;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;
import itx.erp.sales.model.Vat;
import itx.erp.sales.rental.model.RentalContract;
import itx.erp.sales.rental.model.RentalContractLine;
import itx.erp.sales.rental.model.response.RentalContractLineResponse;
import itx.erp.sales.rental.model.response.RentalContractResponse;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.OfferService;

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
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.StringUtil;

public class RentalService extends ServiceBase {

    protected CustomerService customerService;
    protected ArticleService articleService;
    protected OfferService offerService;

    public CustomerService getCustomerService() {
	return customerService;
    }

    public void setCustomerService(CustomerService customerService) {
	this.customerService = customerService;
    }

    public ArticleService getArticleService() {
	return articleService;
    }

    public void setArticleService(ArticleService articleService) {
	this.articleService = articleService;
    }

    public OfferService getOfferService() {
	return offerService;
    }

    public void setOfferService(OfferService offerService) {
	this.offerService = offerService;
    }

    /**
     * Lists active articles whose short description contains q, sorted by that description. With
     * occupation set, only rentable articles are kept, and each one gets its contract lines that
     * overlap startOccupation to endOccupation.
     */
    public QueryResult<Article> searchArticle(Map<String, Object> opts) throws SQLException, JTBException {
	QueryBuilder b = new QueryBuilder(getConnection());

	b.addSelectField("article_id");
	b.addSelectField("short_description");
	b.addSelectField("rentable");
	b.addSelectField("vat_id");
	b.addSelectField("price_excl_vat");
	b.addSelectField("price_incl_vat");

	b.setTable("sales__article");

	if (opts.containsKey("q") && StringUtil.notEmpty((String) opts.get("q"))) {
	    String q = (String) opts.get("q");
	    b.addWhere("short_description like ?", "%" + q + "%");
	}
	if (MapUtil.boolValue(opts, "occupation"))
	    b.addWhere("sales__article.rentable = true");
	b.addWhere("sales__article.active = true");

	b.setRawOrderBy("short_description");

	ResultSet rs = b.queryResultSet();
	QueryResult<Article> qr = QueryResult.build(Article.class, opts, rs);
	rs.close();

	// Occupation is filled in after the page is built, so only the returned articles are queried,
	// with one query per article.
	if (MapUtil.boolValue(opts, "occupation")) {

	    b.addWhere("sales__article.rentable = true");

	    Date start = DateUtil.string2date((String) opts.get("startOccupation"));
	    Date end = DateUtil.string2date((String) opts.get("endOccupation"));
	    enrichOccupation(qr.getObjects(), start, end);

	}

	return qr;
    }

    /**
     * Attaches to each article its contract lines whose period overlaps start to end. A line
     * counts when it starts on or before end and either has no end or ends on or after start. Both
     * checks compare calendar days.
     */
    public void enrichOccupation(List<Article> articles, Date start, Date end) throws SQLException, JTBException {
	String sql = "select * from rental__rental_contract_line where article_id = ? "
		+ " AND date(start_time) <= ? "
		+ " AND (end_time is null or date(end_time) >= ?) ";

	for (int x = 0; x < articles.size(); x++) {
	    Article a = articles.get(x);

	    String strStart = DateUtil.date2string(start);
	    String strEnd = DateUtil.date2string(end);

	    // Parameters follow placeholder order: strEnd feeds the start_time check and strStart
	    // feeds the end_time check. Example: a period of days 10 to 12 matches a line from day 11
	    // to day 20 and an open line from day 1, but not a line that ends on day 9.
	    List<RentalContractLine> lines = queryToList(RentalContractLine.class, sql, a.getArticleId(), strEnd, strStart);

	    a.setRentalContractLines(lines);

	}
    }

    /**
     * Loads the contract header, then its lines ordered by sort. Since save writes sort as the
     * list index, the lines come back in the order they were saved.
     */
    public RentalContract readContract(Integer rc_id) throws SQLException, JTBException {
	RentalContract rc = queryToObject(RentalContract.class,
		"select * from rental__rental_contract where rental_contract_id = ?", rc_id);

	List<RentalContractLine> lines = queryToList(RentalContractLine.class,
		"select * from rental__rental_contract_line where rental_contract_id = ? order by sort",
		rc.getRentalContractId());

	rc.setLines(lines);

	return rc;
    }

    /**
     * Pages through contracts grouped by contract plus rental line start and end time to the
     * minute. A contract with two different rental periods therefore gives two rows, and
     * line_count counts the lines in each group. Each row on the page costs a full readContract
     * and a customer name lookup.
     */
    public QueryResult<RentalContractResponse> searchContract(Map<String, Object> opts)
	    throws SQLException, JTBException {
	QueryBuilder b = new QueryBuilder(getConnection());

	b.addSelectField("rental__rental_contract", "rental_contract_id");
	b.addSelectField("rental__rental_contract_line", "start_time");
	b.addSelectField("rental__rental_contract_line", "end_time");
	b.addFunctionField("count(*)", "line_count");
	b.addFunctionField("max(rental_contract_line_id)", "rental_contract_line_id");

	b.setTable("rental__rental_contract");

	b.addLeftJoin("customer__customer",
		"rental__rental_contract.customer_id = customer__customer.customer_id");
	b.addLeftJoin("rental__rental_contract_line",
		"rental__rental_contract_line.rental_contract_id = rental__rental_contract.rental_contract_id");

	// Filtering line_type in WHERE keeps only contracts that have at least one rental line.
	b.addWhere("line_type = 'rental'");

	// strftime cuts the times down to minutes, so lines that differ only in seconds fall into one
	// group.
	b.setGroupBy(
		"rental__rental_contract.rental_contract_id, strftime('%Y-%m-%d %H:%M', rental__rental_contract_line.start_time), strftime('%Y-%m-%d %H:%M', rental__rental_contract_line.end_time)");
	b.setRawOrderBy("rental__rental_contract.edited desc");

	if (opts.containsKey("q") && StringUtil.notEmpty((String) opts.get("q"))) {
	    String q = (String) opts.get("q");
	    b.addWhere("customer__customer.customer_name like ?", "%" + q + "%");
	}

	ResultSet rs = b.queryResultSet();
	// Paging defaults to start 0 and 15 rows. limit, when it is an Integer, overrides pageSize.
	// Values that are not Integers, such as strings, are ignored and the defaults stay.
	Integer start = 0;
	Integer pageSize = 15;

	if (opts.containsKey("start") && opts.get("start") instanceof Integer)
	    start = (Integer) opts.get("start");

	if (opts.containsKey("pageSize") && opts.get("pageSize") instanceof Integer)
	    pageSize = (Integer) opts.get("pageSize");

	if (opts.containsKey("limit") && opts.get("limit") instanceof Integer)
	    pageSize = (Integer) opts.get("limit");

	moveTo(rs, start);

	List<RentalContractResponse> contracts = new ArrayList<RentalContractResponse>();
	// The loop stops after pageSize rows or when the result set runs out, whichever comes first.
	for (int x = 0; x < pageSize && rs.next(); x++) {
	    Integer rc_id = rs.getInt("rental_contract_id");

	    RentalContract rc = readContract(rc_id);

	    RentalContractResponse i = new RentalContractResponse();

	    if (rc.getCustomerId() != null)
		i.customerName = queryValue(String.class,
			"select customer_name from customer__customer where customer_id = ?", rc.getCustomerId());
	    i.rentalContractId = rc.getRentalContractId();
	    i.description = rc.getDescription();

	    // getObject is checked first, so a null time leaves the field unset.
	    if (rs.getObject("start_time") != null)
		i.startTime = rs.getDate("start_time");
	    if (rs.getObject("end_time") != null)
		i.endTime = rs.getDate("end_time");

	    i.lineCount = rs.getInt("line_count");
	    contracts.add(i);
	}

	Integer rowCount = rowCount(rs);
	QueryResult<RentalContractResponse> qr = new QueryResult<>();
	qr.setObjects(contracts);
	qr.setStart(start);
	qr.setPageSize(pageSize);
	qr.setRowCount(rowCount);
	rs.close();
	return qr;
    }

    /**
     * Saves the header, then every line in list order, giving each the new contract id and its
     * index as sort and writing back the line id. Line ids that were stored before this save but
     * not written now are deleted afterwards, so the stored lines end up matching
     * contract.getLines().
     */
    public void save(RentalContract contract) throws IOException, SQLException {

	Integer rc_id = super.getConnection().save("rental__rental_contract", "rental_contract_id", contract);

	// Snapshot of the line ids stored before this save, compared with savedLineIds below.
	List<BaseStringMap> recs = super.getConnection()
		.queryList("select rental_contract_line_id from rental__rental_contract_line "
			+ "where rental_contract_id = ?", rc_id);
	List<Integer> savedLineIds = new ArrayList<Integer>();

	List<RentalContractLine> lines = contract.getLines();
	for (int x = 0; x < lines.size(); x++) {
	    RentalContractLine l = lines.get(x);
	    l.setRentalContractId(rc_id);
	    // sort is the list index, so readContract returns the lines in this same order.
	    l.setSort(x);

	    Integer rcl_id = super.getConnection().save("rental__rental_contract_line",
		    "rental_contract_line_id", l);
	    l.setRentalContractLineId(rcl_id);
	    savedLineIds.add(rcl_id);
	}

	// remove lines that are no longer part of the contract
	for (BaseStringMap rec : recs) {
	    Integer rcl_id = rec.getPropertyInt("rental_contract_line_id");
	    if (!savedLineIds.contains(rcl_id))
		super.getConnection()
			.query("delete from rental__rental_contract_line where rental_contract_line_id = ?", rcl_id);
	}

    }

    /**
     * Builds an open offer dated now for the contract's customer and copies every contract line
     * into it as an offer line. The subject joins the distinct rental line descriptions with " &
     * ", preferring originalDescription when the line map has it. Example: rental lines Tent, Tent
     * and Chairs give "Tent & Chairs". Returns the id from offerService.saveOffer.
     */
    public Integer createOffer(RentalContract contract) throws IOException, SQLException, JTBException {
	List<String> strRentals = new ArrayList<String>();
	for (RentalContractLine l : contract.getLines()) {
	    if ("rental".equals(l.getLineType())) {
		String desc = null;
		if (l.getBaseStringMap().hasProperty("originalDescription"))
		    desc = l.getBaseStringMap().getProperty("originalDescription");
		else
		    desc = l.getDescription();

		if ((desc != null) && (strRentals.indexOf(desc) == -1))
		    strRentals.add(desc);
	    }
	}

	Offer of = new Offer();
	of.setCustomerId(contract.getCustomerId());
	of.setSubject(StringUtil.join(" & ", strRentals));
	of.setOfferDate(new Date());
	of.setOfferStatus("open");

	of.setLines(new ArrayList<OfferLine>());

	for (RentalContractLine rcl : contract.getLines()) {
	    
	    OfferLine ol = new OfferLine();
	    // Price lines stay price lines; every other type, rental included, becomes an article
	    // line.
	    if ("price".equals(rcl.getLineType())) {
		ol.setLineType("price");
	    } else {
		ol.setLineType("article");
	    }	    
	    ol.setArticleId(rcl.getArticleId());
	    ol.setShortDescription(rcl.getDescription());
	    ol.setAmount(rcl.getAmount());
	    ol.setPriceExclVat(rcl.getPriceExclVat());
	    ol.setPriceInclVat(rcl.getPriceInclVat());
	    // The VAT percentage is looked up for each line through articleService using the line's
	    // vat id.
	    Vat v = articleService.readVat(rcl.getVatId());
	    ol.setVatPercentage(v.getPercentage());
	    
	    of.getLines().add(ol);
	}

	return offerService.saveOffer(of);

    }
    
    /**
     * Lists every rental line of the customer's contracts, joined with the article code, the
     * article description and the article's VAT description. Columns are aliased so the contract
     * and line descriptions don't clash.
     */
    public List<RentalContractLineResponse> linesByCustomer(Integer customerId) throws SQLException {
	    
    	QueryBuilder b = new QueryBuilder(getConnection());
    	b.addSelectField("rental__rental_contract", "rental_contract_id");
    	b.addSelectField("rental__rental_contract", "description", "contract_description");
    	b.addSelectField("rental__rental_contract", "active");
    	b.addSelectField("rental__rental_contract", "edited");
    	b.addSelectField("rental__rental_contract", "created");
    	
    	b.addSelectField("rental__rental_contract_line", "rental_contract_line_id");
    	b.addSelectField("rental__rental_contract_line", "article_id");
    	b.addSelectField("rental__rental_contract_line", "line_type");
    	b.addSelectField("rental__rental_contract_line", "rental_type");
    	b.addSelectField("rental__rental_contract_line", "description", "line_description");
    	b.addSelectField("rental__rental_contract_line", "start_time");
    	b.addSelectField("rental__rental_contract_line", "end_time");
    	b.addSelectField("rental__rental_contract_line", "renewal_period");
    	b.addSelectField("rental__rental_contract_line", "renewal_type");    	
    	
    	b.addSelectField("rental__rental_contract_line", "sort");
    	b.addSelectField("rental__rental_contract_line", "price_excl_vat");
    	b.addSelectField("rental__rental_contract_line", "price_incl_vat");
    	b.addSelectField("sales__article", "article_code");
    	b.addSelectField("sales__article", "short_description", "article_description");    	
    	b.addSelectField("sales__vat", "description", "vat_description"); 	
    	
    	b.setTable("rental__rental_contract_line");
    	
    	b.addLeftJoin("rental__rental_contract", "rental__rental_contract.rental_contract_id = rental__rental_contract_line.rental_contract_id");
    	b.addLeftJoin("sales__article", "sales__article.article_id = rental__rental_contract_line.article_id");
    	b.addLeftJoin("sales__vat", "sales__vat.vat_id = sales__article.vat_id");
	    
    	b.addWhere("rental__rental_contract.customer_id = ?", customerId);
    	b.addWhere("rental__rental_contract_line.line_type = 'rental'");
	
    	ResultSet rs = b.queryResultSet();
    	
    	List<RentalContractLineResponse> list = new ArrayList<RentalContractLineResponse>();
    	while (rs.next()) {
    		RentalContractLineResponse r = new RentalContractLineResponse();
		r.rentalContractId = rs.getInt("rental_contract_id");

		r.rentalContractLineId = rs.getInt("rental_contract_line_id");
		r.lineType = rs.getString("line_type");
		r.rentalType = rs.getString("rental_type");

		r.articleId = rs.getInt("article_id");
		r.articleCode = rs.getString("article_code");
		r.articleDescription = rs.getString("article_description");

		r.vatDescription = rs.getString("vat_description");

		r.contractDescription = rs.getString("contract_description");
		r.lineDescription = rs.getString("line_description");

		r.active = rs.getBoolean("active");
		r.startTime = rs.getDate("start_time");
		r.endTime = rs.getDate("end_time");

		r.renewalPeriod = rs.getInt("renewal_period");
		r.renewalType = rs.getString("renewal_type");

		r.priceExclVat = rs.getDouble("price_excl_vat");
		r.priceInclVat = rs.getDouble("price_incl_vat");

		r.sort = rs.getInt("sort");
		
		if (r.sort == null)
		    r.sort = 0;
	
		list.add(r);
    	}
    	rs.close();
    	
    	// inactive contracts first, then newest contract first, then by line sort order
    	list.sort((o1, o2) -> {
    		
		// Returning 1 when only o1 is active puts active contracts after inactive ones. Within the
		// same state, higher contract ids come first: ids 7 and 5 give 5 - 7 = -2, so 7 sorts
		// before 5.
		if (o1.active && !o2.active)
		    return 1;
		if (o2.active && !o1.active)
		    return -1;

		int r1 = o2.rentalContractId - o1.rentalContractId;
		if (r1 != 0)
		    return r1;

		return o1.sort - o2.sort;
    	});
    
    	return list;   	
    }

    /**
     * Returns every line for the article across all contracts, earliest start first, with the
     * customer_name column added to each row through the contract.
     */
    public List<RentalContractLine> contractsByArticle(Integer articleId) throws SQLException, JTBException {

	String sql = "select l.*, c.customer_name from rental__rental_contract_line l "
		+ "left join rental__rental_contract rc on (l.rental_contract_id = rc.rental_contract_id) "
		+ "left join customer__customer c on (rc.customer_id = c.customer_id) where l.article_id = ? "
		+ "order by l.start_time";

	return queryToList(RentalContractLine.class, sql, articleId);

    }

    /**
     * Returns the article's lines that overlap startDate to endDate, treating a missing start or
     * end as open. readArticle runs first, and its result is not used.
     */
    public List<RentalContractLine> occupationByPeriod(Integer articleId, Date startDate, Date endDate)
	    throws SQLException, JTBException {
	getArticleService().readArticle(articleId);

	return queryToList(RentalContractLine.class,
		"select * from rental__rental_contract_line "
			+ "where  "
			+ "(date(start_time) <= date(?) or start_time is null ) "
			+ "   AND  (date(end_time) >= date(?) or end_time is null) "
			+ "    AND article_id = ? ",
		endDate, startDate, articleId);

    }
    
    /**
     * Removes the header and its lines by contract id without reading first.
     */
    public void deleteContract(Integer rentalContractId) throws SQLException {
	connection.query("delete from rental__rental_contract where rental_contract_id = ?", rentalContractId);
	connection.query("delete from rental__rental_contract_line where rental_contract_id = ?", rentalContractId);
    }

    /**
     * Renewal candidates are lines with a positive renewal_period, where null counts as 0, and a
     * renewal_type of week or month. checkRenewal decides for each line whether to extend it.
     */
    public List<RentalContractLine> readLinesWithRenewal() throws SQLException, JTBException {
	String sql = "select * from rental__rental_contract_line l where ifnull(l.renewal_period, 0) > 0 "
		+ "\tand (l.renewal_type = 'week' OR l.renewal_type = 'month')";
	return queryToList(RentalContractLine.class, sql);
    }

    public void updateEndDate(Integer rentalContractLineId, Date newEndDate) throws SQLException {
	// A null end date is refused, so a renewal can never clear end_time.
	if (newEndDate == null)
	    throw new IllegalArgumentException("Invalid newEndDate");

	connection.query("update rental__rental_contract_line set end_time = ? where rental_contract_line_id = ?",
		newEndDate,
		rentalContractLineId);
    }

    /**
     * Moves the line's end_time forward in steps of renewalPeriod weeks or months until it reaches
     * the renewal date, writes it, and returns true. It returns false without writing when the end
     * time, a positive period or the renewal date is missing. It also returns false when the
     * renewal date is after today or the type is neither week nor month. Dates are compared as
     * integers from DateUtil.date2ymd.
     */
    public boolean checkRenewal(RentalContractLine line) throws SQLException {
	if (line.getEndTime() == null)
	    return false;

	if ((line.getRenewalPeriod() == null) || (line.getRenewalPeriod() <= 0))
	    return false;

	Date renewalDate = line.getRenewalDate();
	if (renewalDate == null)
	    return false;

	Date newEndDate = line.getEndTime();
	int ymdNow = DateUtil.ymdNow();
	int ymdNewEnd;

	int ymdRenewal = DateUtil.date2ymd(renewalDate);
	if (ymdRenewal > ymdNow)
	    return false;

	// extend the end date by whole renewal periods until it reaches the renewal date
	if ("week".equals(line.getRenewalType())) {
	    ymdNewEnd = DateUtil.date2ymd(newEndDate);

	    // Example: an end 10 days before the renewal date with a 1-week period takes two steps and
	    // lands 4 days after it. An end already on or after the renewal date is written back
	    // unchanged.
	    while (ymdNewEnd < ymdRenewal) {
		newEndDate = DateUtil.nextWeek(newEndDate, line.getRenewalPeriod());
		ymdNewEnd = DateUtil.date2ymd(newEndDate);
	    }

	    updateEndDate(line.getRentalContractLineId(), newEndDate);

	    return true;
	}

	if ("month".equals(line.getRenewalType())) {
	    ymdNewEnd = DateUtil.date2ymd(newEndDate);

	    while (ymdNewEnd < ymdRenewal) {
		newEndDate = DateUtil.nextMonth(newEndDate, line.getRenewalPeriod());
		ymdNewEnd = DateUtil.date2ymd(newEndDate);
	    }

	    updateEndDate(line.getRentalContractLineId(), newEndDate);
	    return true;
	}

	return false;
    }

}
