/*
 * Registers field-keyed rules for a ContractTask on the BaseValidator it extends. Each rule is a
 * lambda that returns a failing ValidatorResult with a message, or null when its condition is not
 * met. Which date and notice fields are required depends on the task's notice moment string.
 */
package itx.erp.contracts.validator;

import itx.erp.contracts.model.ContractTask;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class ContractTaskValidator extends BaseValidator<ContractTask>
{

    public ContractTaskValidator()
    {
        // Only a null contract id fails; any non-null value passes this rule.
        super.addValidator("contractId", ct ->
        {
            if (ct.getContractId() == null)
                return new ValidatorResult(false, "contractId not set");
            return null;
        });

        super.addValidator("description", ct ->
        {
            // Whitespace-only text counts as missing: "   " trims to length zero and fails.
            if ((ct.getDescription() == null) || (ct.getDescription().trim().length() == 0))
                return new ValidatorResult(false, "verplicht");
            return null;
        });

        super.addValidator("taskDate", ct ->
        {
            // Only the on_date and since_date_recurrent moments need a task date; a null or
            // unlisted notice moment never fails this rule.
            if (("on_date".equals(ct.getNoticeMoment()) || "since_date_recurrent".equals(ct.getNoticeMoment()))
                    && ct.getTaskDate() == null)
                return new ValidatorResult(false, "verplicht");
            return null;
        });

        super.addValidator("timeNoticeUnit", c ->
        {
            // Keyed as timeNoticeUnit but tests getTimeNotice. on_date is not listed, so an
            // on_date task needs only a date, while since_date_recurrent needs both a task date
            // and a time notice.
            if (("since_date_recurrent".equals(c.getNoticeMoment())
                    || "after_start".equals(c.getNoticeMoment())
                    || "before_start".equals(c.getNoticeMoment())
                    || "after_renewal".equals(c.getNoticeMoment())
                    || "before_renewal".equals(c.getNoticeMoment())
                    || "before_end".equals(c.getNoticeMoment())
                    || "after_end".equals(c.getNoticeMoment()))
                    && c.getTimeNotice() == null)
                return new ValidatorResult(false, "verplicht");
            return null;
        });

    }
}
