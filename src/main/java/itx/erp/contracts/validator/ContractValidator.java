/*
 * Registers the rules for a Contract: a non-blank name, an end date and renewal period whenever
 * auto-renew is on, and sign checks on the notice time and renewal period when they are given.
 */
package itx.erp.contracts.validator;

import itx.erp.contracts.model.Contract;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class ContractValidator extends BaseValidator<Contract>
{
    public ContractValidator()
    {
        super.addValidator("name", c ->
        {
            if ((c.getName() == null) || (c.getName().trim().length() == 0))
                return new ValidatorResult(false, "verplicht");
            return null;
        });

        super.addValidator("endDate", c ->
        {
            // The end date is required only when auto-renew is on; with auto-renew off a missing
            // end date passes.
            if ((c.getAutoRenew()) && (c.getEndDate() == null))
                return new ValidatorResult(false, "verplicht (automatisch verlengen actief)");
            return null;
        });

        super.addValidator("renewPeriod", c ->
        {
            if ((c.getAutoRenew()) && (c.getRenewPeriod() == null))
                return new ValidatorResult(false, "verplicht");
            return null;
        });

        super.addValidator("timeNotice", c ->
        {
            // Zero passes here, so a notice time of 0 is accepted while -1 fails.
            if ((c.getTimeNotice() != null) && (c.getTimeNotice() < 0))
                return new ValidatorResult(false, "onjuiste waarde");
            return null;
        });

        super.addValidator("renewPeriod", c ->
        {
            // Unlike the notice time, zero is rejected: a renewal period must be at least 1 when
            // set. A null period passes this rule and is only caught by the auto-renew rule above.
            if ((c.getRenewPeriod() != null) && (c.getRenewPeriod() <= 0))
                return new ValidatorResult(false, "onjuiste waarde");
            return null;
        });
    }
}
