/*
 * Checks a rental contract by registering two named rules with BaseValidator: a customer id must
 * be set, and at least one line must exist.
 */
package itx.erp.sales.rental.model.validator;

import itx.erp.sales.rental.model.RentalContract;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class RentalContractValidator extends BaseValidator<RentalContract> {

	public RentalContractValidator() {
		super.addValidator("customerId", (rc) -> {
			// Returning null means the rule passed.
			if (rc.getCustomerId() == null)
				return new ValidatorResult(false, "customerId not set");
			return null;
		});
		super.addValidator("lines", (rc) -> {
			if ((rc.getLines() == null) || (rc.getLines().size() == 0))
				return new ValidatorResult(false, "No contract lines");
			return null;
		});
	}

}
