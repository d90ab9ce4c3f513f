/*
 * Models a category with an id, type, name, note and timestamps, all stored in a BaseStringMap
 * under column-style keys. There are only getters and setters; unlike Booking's type, the category
 * type is stored without any check.
 */
package itx.erp.prodman.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Category implements BaseStringMapObject {

    protected BaseStringMap bsm=new BaseStringMap();

    public Integer getCategoryId() {
        return bsm.getPropertyInt("category_id");
    }

    public void setCategoryId(Integer p) {
        bsm.setProperty("category_id", p);
    }

    public String getCategoryType() {
        return bsm.getProperty("category_type");
    }

    public void setCategoryType(String n) {
        bsm.setProperty("category_type", n);
    }

    public String getName() {
        return bsm.getProperty("name");
    }

    public void setName(String n) {
        bsm.setProperty("name",n);
    }


    public String getNote() {
        return bsm.getProperty("note");
    }

    public void setNote(String n) {
        bsm.setProperty("note", n);
    }


    /**
     * edited and created are read back as date-times, not plain dates.
     */
    public Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d) {
        bsm.setProperty("edited",d);
    }

    public Date getCreated() {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d) {
        bsm.setProperty("created",d);
    }


    /**
     * The live map is exposed, and replacing it through setBaseStringMap swaps every field at
     * once.
     */
    @Override
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm)
    {
        this.bsm = bsm;
    }
}
