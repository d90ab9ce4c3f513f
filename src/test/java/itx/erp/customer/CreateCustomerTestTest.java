/*
 * Runs CreateCustomerTest.main twice and checks that the first run leaves 1001 customers, each
 * joined to an address and a phone row, and that the second run adds none. user.home is pointed at
 * a new temporary directory before the container is first used.
 */
package itx.erp.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import itx.erp.ErpObjectContainer;
import itx.erp.customer.test.CreateCustomerTest;

import java.nio.file.Files;

import belnorix.db.common.SqlConnection;

import org.junit.jupiter.api.Test;

public class CreateCustomerTestTest {

	@Test
	void fillsUpTo1001CustomersOnceWithAddressAndPhone() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("erp-home").toString());
		// The tables are made as at a program's first start.
		SqlConnection con = ErpObjectContainer.getInstance().getAppConfig().getConnection();

		CreateCustomerTest.main(new String[0]);
		assertEquals(1001, con.queryValue("select count(*) from customer__customer", Integer.class));
		// A join count equal to the customer count is expected: one address and one phone row per
		// customer.
		assertEquals(1001, con.queryValue("select count(*) from customer__customer c join customer__address a on a.customer_id = c.customer_id "
				+ "join customer__phone p on p.customer_id = c.customer_id", Integer.class));

		// The second run must find the table already filled and leave the count unchanged.
		CreateCustomerTest.main(new String[0]);
		assertEquals(1001, con.queryValue("select count(*) from customer__customer", Integer.class));
	}
}
