/*
 * Reads, searches, saves and soft-deletes customer actions in cts__customer_action over the
 * inherited connection. A single read attaches the full customer through CustomerService, which
 * must be injected first. The search joins in only the customer name for its rows. Deletion stamps
 * the deleted column instead of removing the row, and the search hides stamped rows.
 */
package itx.erp.cts.service;

import itx.erp.cts.model.CustomerAction;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class CustomerActionService extends ServiceBase {
	protected CustomerService customerService;

	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	
	public CustomerAction readAction(Integer customerActionId) throws SQLException, JTBException {
		// Returns null when no row matches. The customer is looked up only when the action has a
		// customer id.
		CustomerAction ca = this.queryToObject(CustomerAction.class, "select * from cts__customer_action where customer_action_id = ?", customerActionId );
		if( ca != null && ca.getCustomerId() != null ) {
			Customer c = this.customerService.readCustomer( ca.getCustomerId() );
			ca.setCustomer(c);
		}
		return ca;
	}
	
	

	public QueryResult<CustomerAction> searchActions(Map<String,Object> opts) throws SQLException, JTBException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("cts__customer_action");
		b.addSelectField("cts__customer_action","customer_action_id");
		b.addSelectField("cts__customer_action","ref_id");
		b.addSelectField("cts__customer_action","customer_id");
		b.addSelectField("cts__customer_action","subject");
		b.addSelectField("cts__customer_action","start_time");
		b.addSelectField("cts__customer_action","status");
		b.addSelectField("cts__customer_action","edited");
		b.addSelectField("cts__customer_action","created");
		b.addLeftJoin("customer__customer",  "customer__customer.customer_id = cts__customer_action.customer_id" );
		b.addSelectField("customer__customer", "customer_name");
		b.addWhere("cts__customer_action.deleted is null");

		// Only a List value adds the status filter, so a missing key leaves every status in.
		if( opts.get("selectedStatus") instanceof List ) {
			b.addIn("cts__customer_action.status", (List)opts.get("selectedStatus"));
		}
				
		// Customer name and subject are joined with a space, with ifnull so an action without a
		// customer still matches on its subject. For example, q "smit" becomes the pattern
		// "%smit%".
		if( MapUtil.hasProperty(opts, "q")) {
			String q = (String)opts.get("q");
			b.addWhere(
					"concat_ws( ' ', ifnull(customer__customer.customer_name,''), ifnull(cts__customer_action.subject,'') ) LIKE ?", 
					"%"+q+"%"
			);
		}

		// The controller passes customerId as a request string, and it is converted here. A null
		// value skips the filter.
		Integer customerId = MapUtil.intValue(opts, "customerId", null); 
		if( customerId != null ) {
			b.addWhere("cts__customer_action.customer_id = ?", customerId);
		}
		
		// Newest start time comes first. Created time and then id break ties, so rows keep a fixed
		// order across pages.
		b.setRawOrderBy("cts__customer_action.start_time desc, cts__customer_action.created desc, cts__customer_action.customer_action_id desc");
		try( ResultSet rs = b.queryResultSet() ) {
			QueryResult<CustomerAction> qr = new QueryResult<CustomerAction>();
			qr.fill(opts, CustomerAction.class, rs );
			return qr;
		}
	}
	
	public void deleteAction(Integer customerActionId, Integer loggedIn_userId) throws SQLException, JTBException, IOException {
		// Reading first turns an unknown id into ObjectNotFoundException instead of an update that
		// touches no rows.
		CustomerAction ca = this.readAction(customerActionId);
		if( ca == null ) {throw new ObjectNotFoundException("Action not found"); }
		connection.query("update cts__customer_action set deleted = ? where customer_action_id = ?", 
				new Date(), 
				ca.getCustomerActionId()
		);
	}


	public void save(CustomerAction ca, Integer loggedIn_userId) throws IOException, SQLException, JTBException {
		connection.save("cts__customer_action", "customer_action_id", ca);
	}

	public void updateStatusAction(CustomerAction ca, String newStatus) throws SQLException {
		// Changes the object and only the status column, so other unsaved changes on the object
		// stay out of the database.
		ca.setStatus( newStatus );
		connection.query("update cts__customer_action set status = ? where customer_action_id = ?",
				newStatus,
				ca.getCustomerActionId()
		);
	}
}
