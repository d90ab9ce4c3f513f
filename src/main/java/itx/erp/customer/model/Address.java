/*
 * Holds a customer address as named properties. Every getter and setter reads or writes one key of
 * the BaseStringMap field, so the map is the object's only state. Integer keys go through
 * getPropertyInt. The edited and created timestamps are written as text via DateUtil and parsed
 * back with getPropertyDateTime. Replacing the map through setBaseStringMap swaps every property
 * at once.
 */
package itx.erp.customer.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Address implements BaseStringMapObject
{
    /**
     * Starts as an empty map, so every getter on a fresh Address reads a key that has not been
     * set.
     */
    protected BaseStringMap bsm = new BaseStringMap();

    @Override
    public BaseStringMap getBaseStringMap()
    {
        return bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm)
    {
        // Stores the given map itself, so later writes through this Address also show up for any
        // other holder of that map.
        this.bsm = bsm;
    }

    public Integer getAddressId()
    {
        return bsm.getPropertyInt("address_id");
    }

    public void setAddressId(Integer i)
    {
        bsm.setProperty("address_id", i);
    }

    public Integer getCustomerId()
    {
        // Reads the same customer_id key that Customer, Phone and Email use for the owning
        // customer.
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i)
    {
        bsm.setProperty("customer_id", i);
    }

    public String getStreet()
    {
        return bsm.getProperty("street");
    }

    public void setStreet(String p)
    {
        bsm.setProperty("street", p);
    }

    public String getStreetNo()
    {
        return bsm.getProperty("street_no");
    }

    public void setStreetNo(String p)
    {
        bsm.setProperty("street_no", p);
    }

    public String getZipcode()
    {
        return bsm.getProperty("zipcode");
    }

    public void setZipcode(String p)
    {
        bsm.setProperty("zipcode", p);
    }

    public String getCity()
    {
        return bsm.getProperty("city");
    }

    public void setCity(String p)
    {
        bsm.setProperty("city", p);
    }

    public String getCountry()
    {
        return bsm.getProperty("country");
    }

    public void setCountry(String p)
    {
        bsm.setProperty("country", p);
    }

    public String getNote()
    {
        return bsm.getProperty("note");
    }

    public void setNote(String p)
    {
        bsm.setProperty("note", p);
    }

    public Integer getSort()
    {
        // Sort is kept as an integer key, read back through getPropertyInt like the two ids.
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer i)
    {
        bsm.setProperty("sort", i);
    }
    public Date getEdited()
    {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d)
    {
        // The Date is converted to text first, so the map holds a string in DateUtil's datetime
        // format; getEdited parses it back.
        bsm.setProperty("edited", DateUtil.datetime2string(d));
    }

    public Date getCreated()
    {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d)
    {
        // Same text round trip as setEdited, under the created key.
        bsm.setProperty("created", DateUtil.datetime2string(d));
    }

}
