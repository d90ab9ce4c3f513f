/*
 * Fills the customer table with generated business customers, each with one address and one phone,
 * until the loop counter passes 1000. The loop starts at the current row count, so repeated runs
 * only add what is missing. Each customer is saved through CustomerService with no logged-in user.
 */
package itx.erp.customer.test;

import itx.erp.ErpObjectContainer;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Phone;
import itx.erp.customer.service.CustomerService;

import java.util.ArrayList;

public class CreateCustomerTest {

	public void run() throws Exception {

		ErpObjectContainer oc = ErpObjectContainer.getInstance();
		CustomerService cs = oc.getCustomerService();
		
		Integer count = cs.getConnection().queryValue("select count(*) from customer__customer", Integer.class);
		
		// Runs from the current count up to 1000 inclusive: with 990 rows it creates 11 customers,
		// and with more than 1000 it creates none.
		for( int x = count; x < 1001; x++ ) {
			
		// A random number in 0..99999 is reused in the name, street number and phone number;
		// values can repeat across customers.
		int cno = (int) (Math.random() * 100000d);
		
		Customer c = new Customer();
		c.setCustomerType("business");
		c.setCustomerName( "Customer #" + cno );
		
		Address a1 = new Address();
		a1.setStreet("Straat");
		a1.setStreetNo( Integer.toString( cno ) );
		a1.setZipcode("1234AA");
		a1.setCity("Some city");
		
		c.setAddresses( new ArrayList<>() );
		c.getAddresses().add( a1 );
	
		c.setPhones( new ArrayList<>() );
		c.getPhones().add( new Phone("06"+cno, "1st") );
		
		cs.saveCustomer( c, null );
		
		System.out.println("X: " + x );
		}
	}
	
	/**
	 * Exceptions are printed rather than rethrown, so a failed run still exits normally.
	 */
	public static void main( String[] args) {
		try {
			CreateCustomerTest t = new CreateCustomerTest();
			t.run();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
