/*
 * Rejects a Booking whose description is null or only whitespace, with the message "verplicht"; a
 * null result from the check means it passes.
 */
package itx.erp.prodman.validator;

import itx.erp.prodman.model.Booking;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class BookingValidator extends BaseValidator<Booking> {

    public BookingValidator() throws ContainerException {

        addValidator("description", (c) -> {
            String desc = "";
            if (c.getDescription() != null)
                desc = c.getDescription().trim();
            if (desc.length() == 0)
                return new ValidatorResult(false, "verplicht");
            return null;
        });


    }
}
