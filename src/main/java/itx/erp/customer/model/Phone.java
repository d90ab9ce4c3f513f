/*
 * Holds one phone number of a customer in a BaseStringMap, mirroring Email. Each accessor maps to
 * one snake_case key, integer keys go through getPropertyInt, and the timestamps are stored as
 * DateUtil text. The convenience constructor sets the number and description only.
 */
package itx.erp.customer.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Phone implements BaseStringMapObject {
    /**
     * Initialised at declaration, so both constructors get a fresh empty map before their bodies
     * run.
     */
    protected BaseStringMap bsm = new BaseStringMap();

    public Phone() {
    }

    public Phone(String phonenr, String description) {
        // No this() call is needed here: field initializers run before this body, so bsm is not
        // null when the setters write.
        setPhonenr(phonenr);
        setDescription(description);
    }

    @Override
    public BaseStringMap getBaseStringMap()
    {
        return bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm)
    {
        // Swaps in the given map wholesale; the phone's number, ids and timestamps all come from
        // it afterwards.
        this.bsm = bsm;
    }

    public Integer getPhoneId() {
        return bsm.getPropertyInt("phone_id");
    }

    public void setPhoneId(Integer i) {
        bsm.setProperty("phone_id", i);
    }
    public Integer getCustomerId() {
        // The customer_id key matches the one Customer uses for its own id.
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i) {
        bsm.setProperty("customer_id", i);
    }
    public String getPhonenr() {
        return bsm.getProperty("phonenr");
    }
    public void setPhonenr(String p){
        bsm.setProperty("phonenr", p);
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
        // The Date goes in as text from DateUtil.datetime2string; getEdited reads it back with
        // getPropertyDateTime.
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
