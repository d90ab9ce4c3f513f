/*
 * Registers validation for hour slot items: slotitemId has no check, startTime must be two digits,
 * a colon and two digits, and duration must lie in a fixed range.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.SlotitemHour;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class SlotitemHourValidator extends BaseValidator<SlotitemHour> {

	public SlotitemHourValidator() throws ContainerException {
		super.addValidator("slotitemId", null);
		super.addValidator("startTime", (si) -> {
			// Only the shape is tested: "09:30" passes, "9:30" fails, and "25:99" passes since the
			// digits are not range-checked.
			if( si.getStartTime() == null || ! si.getStartTime().matches("^\\d{2}:\\d{2}$") ) return new ValidatorResult( false, "Ongeldige waarde" );
			return null;
		});		
		super.addValidator("duration", (si) -> {
			// 60*60*24*10 is 864000, so accepted values run from 0 to 864000 inclusive and null
			// fails.
			if( si.getDuration() == null || si.getDuration() < 0 || si.getDuration() > 60*60*24*10 ) return new ValidatorResult( false, "Ongeldige waarde" );
			return null;
		});
	}
	
}
