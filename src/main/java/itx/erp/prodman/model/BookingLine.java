/*
 * Models one line of a booking, either a goods line or a text line, each in a default or produced
 * form. Its fields sit in a BaseStringMap, and setLineType and setTypeGood validate their values
 * and throw InvalidArgument on a mismatch. A Goods object can be attached separately, and its name
 * is then exposed through getGoodsName. Booking groups lines by the line_type and type_good values
 * held here.
 */
package itx.erp.prodman.model;

import belnorix.exception.InvalidArgument;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.StringUtil;

public class BookingLine implements BaseStringMapObject
{

    /**
     * These are the only four line types setLineType accepts; the rejection message includes the
     * value that was refused.
     */
    public static final String[] lineTypesAllowed=new String[] {"default-good","default-text", "produced-good","produced-text"};

    protected BaseStringMap bsm=new BaseStringMap();
    /**
     * The field stays null until setGoods is called, and while it is null getGoodsName returns
     * null.
     */
    protected Goods goods=null;

    public BookingLine() throws InvalidStateException {
    }

    public Goods getGoods() {
        return goods;
    }

    public void setGoods(Goods goods) {
        this.goods = goods;
    }

    public String getGoodsName() {
        if(goods!=null)
            return goods.getName();
        return null;
    }

    public Integer getBookingLineId() {
        return bsm.getPropertyInt("booking_line_id");
    }

    public void setBookingLineId(Integer p) {
        bsm.setProperty("booking_line_id", p);
    }

    public String getTypeGood() {
        return bsm.getProperty("type_good");
    }

    /**
     * The value is checked against Goods.typeGoodAllowed; Booking's filters test for "weight" and
     * "pieces".
     */
    public void setTypeGood(String n) throws InvalidArgument {
        if(!StringUtil.inArray(n, Goods.typeGoodAllowed)) throw new InvalidArgument("Invalid type good");
        bsm.setProperty("type_good", n);
    }

    public Integer getBookingId() {
        return bsm.getPropertyInt("booking_id");
    }

    public void setBookingId(Integer p) {
        bsm.setProperty("booking_id", p);
    }

    public Integer getGoodsId() {
        return bsm.getPropertyInt("goods_id");
    }

    public void setGoodsId(Integer p) {
        bsm.setProperty("goods_id", p);
    }

    /**
     * This returns whatever the map yields, without the 0.0 fallback that BookingQuantity adds.
     */
    public Double getQuantity() {
        return bsm.getPropertyDouble("quantity");
    }

    public void setQuantity(Double p) {
        bsm.setProperty("quantity", p);
    }

    public Double getQuantityActual() {
        return bsm.getPropertyDouble("quantity_actual");
    }

    public void setQuantityActual(Double p) {
        bsm.setProperty("quantity_actual", p);
    }

    public String getDescription() {
        return bsm.getProperty("description");
    }

    public void setDescription(String p) {
        bsm.setProperty("description", p);
    }

    public String getLineType() {
        return bsm.getProperty("line_type");
    }

    public void setLineType(String p) throws InvalidArgument {
        if(!StringUtil.inArray(p, lineTypesAllowed)) throw new InvalidArgument("Invalid line type: "+p);
        bsm.setProperty("line_type", p);
    }

    public String getNote() {
        return bsm.getProperty("note");
    }

    public void setNote(String n) {
        bsm.setProperty("note", n);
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
