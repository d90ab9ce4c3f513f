/*
 * Validates a ContractType with a single rule: a null or blank name returns a failing result under
 * the name key.
 */
package itx.erp.contracts.validator;

import itx.erp.contracts.model.ContractType;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class ContractTypeValidator extends BaseValidator<ContractType>
{
    public ContractTypeValidator()
    {
        super.addValidator("name", ct ->
        {
            // A name of only spaces trims to length zero and fails like a null one.
            if ((ct.getName() == null) || (ct.getName().trim().length() == 0))
                return new ValidatorResult(false, "verplicht");
            return null;
        });
    }
}
