/*
 * Holds one email address of a customer as BaseStringMap properties keyed by snake_case names. Ids
 * and sort order are read as integers, and the edited and created timestamps are stored as
 * DateUtil text. The two-argument constructor fills the address and description, leaving the ids,
 * sort and timestamps unset.
 */
package itx.erp.customer.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Email implements BaseStringMapObject {
    protected BaseStringMap bsm = new BaseStringMap();

    public Email() {

    }

    public Email(String emailAddress, String desc)  {
        // Chains to the no-argument constructor first; the map already exists from its field
        // initializer, so the setters below write into it.
        this();
        setEmailAddress(emailAddress);
        setDescription(desc);
    }

    @Override
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) {
        // Replaces the whole backing map, so every accessor then reads from the new one.
        this.bsm = bsm;
    }

    public Integer getEmailId() {
        return bsm.getPropertyInt("email_id");
    }

    public void setEmailId(Integer i) {
        bsm.setProperty("email_id", i);
    }
    public Integer getCustomerId() {
        // The customer_id key matches the one Customer uses for its own id.
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i) {
        bsm.setProperty("customer_id", i);
    }
    public String getEmailAddress() {
        return bsm.getProperty("email_address");
    }
    public void setEmailAddress(String p) {
        bsm.setProperty("email_address", p);
    }
    public String getDescription() {
        return bsm.getProperty("description");
    }
    public void setDescription(String p) {
        bsm.setProperty("description", p);
    }
    public Integer getSort() {
        // Sort is an integer key, read back through getPropertyInt.
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer i) {
        bsm.setProperty("sort", i);
    }
    public Date getEdited()
    {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d)
    {
        // Converted to text with DateUtil before storing; getEdited parses the string back.
        bsm.setProperty("edited", DateUtil.datetime2string(d));
    }

    public Date getCreated()
    {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d)
    {
        // Uses the same text round trip as setEdited, under the created key.
        bsm.setProperty("created", DateUtil.datetime2string(d));
    }

}
