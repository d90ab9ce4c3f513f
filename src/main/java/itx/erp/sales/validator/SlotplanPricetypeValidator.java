/*
 * Registers validation for slot plan price types: the id and active fields are added with no
 * check, and name fails with "verplicht" when StringUtil reports it empty.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.SlotplanPricetype;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

public class SlotplanPricetypeValidator extends BaseValidator<SlotplanPricetype> {

	public SlotplanPricetypeValidator() throws ContainerException {
		super.addValidator( "slotplanPricetypeId", null);
		super.addValidator( "name", (c) -> {
			if( StringUtil.isEmpty( c.getName() ) ) return new ValidatorResult( false, "verplicht" );
			return null;
		});
		super.addValidator( "active", null);
	}
	
}
