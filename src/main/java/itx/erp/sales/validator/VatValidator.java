/*
 * Registers validation for VAT rates: description must not be empty, percentage must be set,
 * visible has no check, and defaultSelected is checked against visible.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Vat;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

public class VatValidator extends BaseValidator<Vat> {

	public VatValidator() throws ContainerException {
		super.addValidator( "vatId", null );
		super.addValidator( "description", (c) -> { 
			if( StringUtil.isEmpty( c.getDescription() ) ) return new ValidatorResult( false, "verplicht" );
			return null;
		});
		super.addValidator( "percentage", (c) -> {
			if( c.getPercentage() == null ) return new ValidatorResult( false, "verplicht" );			
			return null;
		});
		super.addValidator( "visible", null );
		super.addValidator( "defaultSelected", (c) -> {
			// A rate may be the default only when it is visible; defaultSelected true with visible
			// false returns "ongeldige waarde".
			if( c.isDefaultSelected() && ! c.isVisible() ) return new ValidatorResult( false, "ongeldige waarde" );
			return null;
		});
	}
	
}
