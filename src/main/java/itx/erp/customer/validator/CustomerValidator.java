/*
 * Registers the customer form fields with the base validator; customerName is the only field given
 * a check, and the rest are registered with null.
 */
package itx.erp.customer.validator;

import itx.erp.customer.model.Customer;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

/**
 * Validator for customer form.
 */
public class CustomerValidator extends BaseValidator<Customer> {

	public CustomerValidator() throws ContainerException {
		
		super.addValidator("customerId", null);
		super.addValidator("customerType", null);
		
		// A null or whitespace-only name fails with the message "verplicht"; returning null means
		// the name passes.
		super.addValidator("customerName", c -> {
			if(c.getCustomerName() == null || c.getCustomerName().trim().length() == 0)
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		super.addValidator("cocNumber", null);
		super.addValidator("vatNumber", null);
		super.addValidator("iban", null);
		super.addValidator("bic", null);
		super.addValidator("note", null);
	}
}
