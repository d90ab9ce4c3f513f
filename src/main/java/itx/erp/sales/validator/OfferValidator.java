/*
 * Registers validation for offers: offerId has no check, subject must hold non-blank text,
 * customerId must be set, and lines must exist and contain at least one entry.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Offer;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class OfferValidator extends BaseValidator<Offer> {

	public OfferValidator() throws ContainerException {
		super.addValidator("offerId", null);
		super.addValidator("subject", (c) -> {
			// A subject such as "   " trims to length 0 and is rejected with "verplicht".
			if( c.getSubject() == null || c.getSubject().trim().length() == 0 ) return new ValidatorResult(false, "verplicht" );
			return null;
		});
		super.addValidator("customerId", (c) -> {
			if( c.getCustomerId() == null ) return new ValidatorResult(false, "verplicht"); 
			return null;
		});
		super.addValidator( "lines", (c) -> {
			if( c.getLines() == null || c.getLines().size() == 0 ) return new ValidatorResult(false, "regels verplicht");
			return null;
		});
	}
	
}
