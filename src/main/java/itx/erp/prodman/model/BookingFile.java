/*
 * Links a booking to a stored database file and gives it a sort position, keeping its ids in a
 * BaseStringMap. The DbFile object is held in a separate field that only setDbFile fills.
 */
package itx.erp.prodman.model;

import itx.erp.base.model.DbFile;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class BookingFile implements BaseStringMapObject {

    protected BaseStringMap bsm=new BaseStringMap();
    /**
     * This field stays null until it is set, and nothing here keeps it in step with the db_file_id
     * stored in the map.
     */
    protected DbFile dbFile=null;

    public DbFile getDbFile() {
        return dbFile;
    }

    public void setDbFile(DbFile dbFile) {
        this.dbFile = dbFile;
    }

    public Integer getBookingFileId() {
        return bsm.getPropertyInt("booking_file_id");
    }

    public void setBookingFileId(Integer p) {
        bsm.setProperty("booking_file_id", p);
    }

    public Integer getBookingId() {
        return bsm.getPropertyInt("booking_id");
    }

    public void setBookingId(Integer p) {
        bsm.setProperty("booking_id", p);
    }

    public Integer getDbFileId() {
        return bsm.getPropertyInt("db_file_id");
    }

    public void setDbFileId(Integer p) {
        bsm.setProperty("db_file_id", p);
    }

    public Integer getSort() {
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer p) {
        bsm.setProperty("sort", p);
    }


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
