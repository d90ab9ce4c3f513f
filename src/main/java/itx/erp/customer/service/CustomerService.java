/*
 * Searches, reads, saves and deletes customers together with their phone, address and email child
 * rows, and records each save or delete as an activity. searchCustomers builds a query over the
 * customer table only, then swaps each result row for a full customer loaded through readCustomer.
 * saveCustomer reads the stored customer before writing, so the activity can compare old and new
 * values of the fields in customerLogFields. deleteCustomer also reads the customer first, so its
 * data is still available to the log after the rows are gone.
 */
package itx.erp.customer.service;

import itx.erp.base.model.Activity;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.model.Phone;
import itx.erp.exception.ObjectNotFoundException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

/**
 * Service class to manage customers.
 * 
 */
public class CustomerService extends ErpServiceBase {

	/**
	 * The same field list is passed to logNew, logChange and logDelete, so create, update and
	 * delete entries cover the same customer and child-list fields.
	 */
	final String[] customerLogFields = new String[] {"customerType", "customerName", "contactPerson", "cocNumber", "vatNumber", "iban", "bic", "note",
		"emails.emailAddress", "emails.description", "phones.phonenr", "phones.description",
		"addresses.street", "addresses.streetNo", "addresses.zipcode", "addresses.city", "addresses.country", "addresses.note"};
	
	/**
	 * Search for customers
 	 * @param opts Search options.
 	 * @return QueryResult & rows.
 	 */
	public QueryResult<Customer> searchCustomers( Map<String, Object> opts ) throws SQLException, JTBException {
		
		QueryBuilder builder = new QueryBuilder( connection );
		
		builder.setTable("customer__customer");
		
		builder.addSelectField( "customer__customer", "customer_id");
		builder.addSelectField( "customer__customer", "customer_type");
		builder.addSelectField( "customer__customer", "customer_name");
		builder.addSelectField( "customer__customer", "contact_person");
		
		// Holds the text-search and customerId conditions as one group; it is added to the builder
		// even when neither option is present.
		QueryBuilder.WhereClause wcDefault = new QueryBuilder.WhereClause( null );
		if(MapUtil.hasProperty(opts, "q")) {
			String q = opts.get("q").toString().trim();
			wcDefault.addWhere( " customer_name like ? or contact_person like ? ", "%"+q+"%", "%"+q+"%");
		}
		if(MapUtil.hasProperty(opts, "customerId")) {
			wcDefault.addWhere( "customer__customer.customer_id = ?", opts.get("customerId") );
		}
		builder.addWhere(wcDefault);
		// Top-level where groups are joined with OR, so the selected-customer condition added
		// below widens the result rather than narrowing it.
		builder.setWhereJoin("OR");
		
		Integer selectedCustomerId = null;
		if(MapUtil.hasProperty(opts, "selectedCustomerId")) {
			selectedCustomerId = NumberUtil.tryParseInt( opts.get("selectedCustomerId").toString() );
			// The selected customer is OR'ed in only without a text search and only when the
			// default group has a clause, i.e. when customerId was given; for customerId=5 and
			// selectedCustomerId=9 the rows are customers 5 and 9.
			if(!MapUtil.hasProperty(opts, "q")) {
				if(wcDefault.hasClauses() && selectedCustomerId != null) {
					builder.addWhere("customer__customer.customer_id = ?", selectedCustomerId );
				}
			}
		}
		
		String sqlOrderBy = "";
		if(selectedCustomerId != null) {
			// A boolean sort key, descending, puts the selected customer first; for id 9 the order
			// becomes "customer__customer.customer_id = 9 desc, lower(customer_name),
			// lower(contact_person)".
			sqlOrderBy = "customer__customer.customer_id = " + selectedCustomerId + " desc, ";
		}
		builder.setRawOrderBy( sqlOrderBy + "lower(customer_name), lower(contact_person)");
		
		ResultSet rs = builder.queryResultSet();
		QueryResult<Customer> qr = new QueryResult<>();
		qr.fill( opts, Customer.class, rs );
		rs.close();
		
		// Vul de rows container met de werkelijke customer objects
		for( int x = 0; x < qr.getObjects().size(); x++ ) {
			// Each filled row carries only the four selected columns; readCustomer replaces it
			// with the full customer and its child lists, costing four more queries per row.
			Integer cid = qr.getObjects().get( x ).getCustomerId();
			Customer c = readCustomer( cid );
			qr.getObjects().set(x, c);
		}
		
		return qr;
	}
	
	/**
	 * Read a customer from the database.
	 * @param customerId The ID of the customer.
	 * @return The customer object. Or NULL when not found.
	 */
	public Customer readCustomer( Integer customerId ) throws SQLException, JTBException {
		
		Customer c = new Customer();
		
		// Returns null before any child lists are queried when no customer row matches.
		BaseStringMap bsm = connection.queryBsm("select * from customer__customer where customer_id = ?", customerId );
		if(bsm == null)
			return null;
		
		c.setBaseStringMap( bsm );
		
		// Child rows are loaded ordered by their sort column.
		List<Phone> phones = queryToList( Phone.class, "select * from customer__phone where customer_id = ? order by sort", customerId );
		List<Address> ads = queryToList( Address.class, "select * from customer__address where customer_id = ? order by sort", customerId );
		List<Email> mails = queryToList( Email.class, "select * from customer__email where customer_id = ? order by sort", customerId );
		
		c.setPhones(phones);
		c.setAddresses( ads );
		c.setEmails( mails );
		
		return c;
	}
	
	/**
	 * Return the customer name.
	 * @param customerId The ID of the customer.
	 * @return The name of the customer.
	 */
	public String getCustomerName( Integer customerId ) throws SQLException, JTBException {
		
		// A null id gives null; an id with no row gives a placeholder instead, e.g. 42 becomes
		// "customer-42".
		if(customerId == null)
			return null;
		
		Customer c = queryToObject(Customer.class, "select * from customer__customer where customer_id = ?", customerId );
		if(c != null)
			return c.getCustomerName();
		
		// Geen naam gevonden voor deze klant
		return "customer-" + customerId;
	}
	
	/**
	 * Save a customer to the database.
	 * @param c The customer.
	 * @param loggedIn_userId The ID of the logged in user, which makes the save.
	 */
	public void saveCustomer(Customer c, Integer loggedIn_userId) throws IOException, SQLException, JTBException {
		
		// A customer without an id is treated as new and inserted; otherwise it is an update.
		boolean isNew = (c.getCustomerId() == null);
		
		Customer old = null;
		if(!isNew) {
			// The stored state must be read before the save below overwrites it, or logChange
			// would compare the customer with itself.
			old = readCustomer( c.getCustomerId() );
		}
		
		// The child saves and activity references below use c.getCustomerId() after this call, so
		// for a new customer they rely on this save having set the id on c.
		connection.save( "customer__customer", "customer_id", c );
		connection.saveOTM( "customer__phone", "customer_id", c.getCustomerId(), c.getPhones() );
		connection.saveOTM( "customer__address", "customer_id", c.getCustomerId(), c.getAddresses() );
		connection.saveOTM( "customer__email", "customer_id", c.getCustomerId(), c.getEmails() );
		
		Activity activity = new Activity();
		activity.setUserId( loggedIn_userId );
		if(isNew) {
			activity.setShortDescription( "Customer created, " + c.getCustomerName() );
			activity.setCode( "customer-created" );
			activity.logNew( c, customerLogFields );
		} else {
			activity.setShortDescription( "Customer Changed, " + c.getCustomerName() );
			activity.setCode( "customer-updated" );
			activity.logChange( old, c, customerLogFields );
		}
		activity.setRefObject( Customer.class.getName() );
		activity.setRefId( c.getCustomerId() );
		activity.setCustomerId( c.getCustomerId() );
		saveActivity( activity );
	}
	
	/**
	* Delete a customer from the database.
	 * @param customerId The ID of the customer.
	 * @param loggedIn_userId The ID of the logged in user, which makes the delete.
	 */
	public void deleteCustomer(Integer customerId, Integer loggedIn_userId) throws SQLException, JTBException, IOException {
		
		// Missing customers raise ObjectNotFoundException instead of silently deleting nothing.
		Customer c = readCustomer(customerId);
		if ( c == null )
			throw new ObjectNotFoundException("Customer not found");
		
		// Naast het verwijderen van de klant records, moeten alle kind-records ook verwijderd worden...
		connection.query( "delete from customer__address where customer_id = ?", c.getCustomerId() );
		connection.query( "delete from customer__phone where customer_id = ?", c.getCustomerId() );
		connection.query( "delete from customer__email where customer_id = ?", c.getCustomerId() );
		// The customer row is removed only after all its address, phone and email rows.
		connection.query( "delete from customer__customer where customer_id = ?", c.getCustomerId() );
		
		Activity activity = new Activity();
		activity.setUserId( loggedIn_userId );
		activity.setShortDescription( "Customer deleted, " + c.getCustomerName() );
		activity.setCode( "customer-deleted" );
		// Logs the data read before deletion, since the rows no longer exist at this point.
		activity.logDelete( c, customerLogFields );
		activity.setRefObject( Customer.class.getName() );
		activity.setRefId( c.getCustomerId() );
		activity.setCustomerId( c.getCustomerId() );
		saveActivity( activity );
	}
}
