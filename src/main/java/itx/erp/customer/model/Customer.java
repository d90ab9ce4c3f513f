/*
 * Represents a customer whose scalar fields live in a BaseStringMap under snake_case keys. The
 * list fields and a free-form object map are kept as plain fields outside it. Each getter and
 * setter touches one map key; getCustomerTypeText turns the stored type into a display label, and
 * getId and getDefaultText expose the id and name under generic names. The list fields start as
 * null; the address, phone and email lists are filled only through their setters.
 */
package itx.erp.customer.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

import itx.erp.contracts.model.Contract;

public class Customer implements BaseStringMapObject
{
    /**
     * Created in the constructor rather than at declaration; setBaseStringMap can later replace
     * it.
     */
    protected BaseStringMap bsm;
    protected List<Address> addresses;
    protected List<Phone> phones;
    protected List<Email> emails;
    protected List<Contract> contracts;
    /**
     * Returns the map itself, not a copy, so callers can add entries directly.
     */
    public Map<String, Object> getMymap() {
        return mymap;
    }

    public void setMymap(Map<String, Object> mymap) {
        this.mymap = mymap;
    }

    /**
     * Starts as an empty HashMap and sits outside the string map, so its entries do not appear in
     * the map returned by getBaseStringMap.
     */
    protected Map<String, Object> mymap = new HashMap<>();

    public Customer()
    {
        bsm = new BaseStringMap();
    }

    public Integer getCustomerId()
    {
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i)
    {
        bsm.setProperty("customer_id", i);
    }

    public String getCustomerType()
    {
        return bsm.getProperty("customer_type");
    }

    public void setCustomerType(String p)
    {
        bsm.setProperty("customer_type", p);
    }

    public String getCustomerTypeText()
    {
        // Maps "personal" and "business" to their Dutch labels; any other value, including null,
        // is returned unchanged, so a stored type "x" displays as "x".
        String ct = getCustomerType();
        if ("personal".equals(ct)) {
            return "Particulier";
        } else if ("business".equals(ct)) {
            return "Zakelijk";
        } else
            return ct;
    }

    public String getCustomerName()
    {
        return bsm.getProperty("customer_name");
    }

    public void setCustomerName(String p)
    {
        bsm.setProperty("customer_name", p);
    }

    public String getContactPerson()
    {
        return bsm.getProperty("contact_person");
    }

    public void setContactPerson(String p)
    {
        bsm.setProperty("contact_person", p);
    }

    public Date getBirthDate() {
        return bsm.getPropertyDate("birth_date");
    }
    public void setBirthDate(Date d) {
        // Unlike edited and created, the birth date is handed to setProperty as a Date, and it is
        // read back with getPropertyDate rather than getPropertyDateTime.
        bsm.setProperty("birth_date", d);
    }

    public String getCocNumber()
    {
        return bsm.getProperty("coc_number");
    }

    public void setCocNumber(String p)
    {
        bsm.setProperty("coc_number", p);
    }

    public String getVatNumber()
    {
        return bsm.getProperty("vat_number");
    }

    public void setVatNumber(String p)
    {
        bsm.setProperty("vat_number", p);
    }

    public String getIban()
    {
        return bsm.getProperty("iban");
    }

    public void setIban(String p)
    {
        bsm.setProperty("iban", p);
    }

    public String getBic()
    {
        return bsm.getProperty("bic");
    }

    public void setBic(String p)
    {
        bsm.setProperty("bic", p);
    }

    public String getNote()
    {
        return bsm.getProperty("note");
    }

    public void setNote(String p)
    {
        bsm.setProperty("note", p);
    }

    public Date getEdited()
    {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d)
    {
        // Stored as text via DateUtil.datetime2string and parsed back by getPropertyDateTime in
        // getEdited.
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

    public Integer getId() {
        // Alias for getCustomerId; both read the customer_id key.
        return getCustomerId();
    };

    public String getDefaultText() {
        // Alias for getCustomerName, so both return the customer_name value.
        return getCustomerName();
    };

    public List<Address> getAddresses() {
        return addresses;
    }
    public void setAddresses(List<Address> addresses) {
        // Keeps the caller's list itself, so later changes to that list show through getAddresses.
        this.addresses = addresses;
    }

    public List<Phone> getPhones() {
        return phones;
    }
    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<Email> getEmails() {
        return emails;
    }
    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    @Override
    public BaseStringMap getBaseStringMap()
    {
        return bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm)
    {
        this.bsm = bsm;
    }

}
