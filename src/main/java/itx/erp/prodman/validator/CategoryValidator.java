/*
 * Requires a Category name that is neither null nor blank and reports "verplicht" otherwise; a
 * null result from the check means the name is valid.
 */
package itx.erp.prodman.validator;

import itx.erp.prodman.model.Category;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class CategoryValidator extends BaseValidator<Category> {

    public CategoryValidator() throws ContainerException {

        addValidator("name", (c) -> {

            String name = "";
            if (c.getName() != null)
                name = c.getName().trim();

            if (name.length() == 0)
                return new ValidatorResult(false, "verplicht");

            return null;

        });


    }
}
