/*
 * Models a booking of type po, purchase, sale or correction. Its scalar fields are stored in a
 * BaseStringMap under column-style keys, and its lines are kept in a separate list. The
 * constructor sets the defaults (direction "out", type "po", status "open"), and setType and
 * setStatus reject values outside fixed arrays with InvalidArgument. Four getters split the lines
 * into groups by line type and type of good. The customer name is looked up lazily through the
 * container's CustomerService and then cached in the map.
 */
package itx.erp.prodman.model;

import itx.erp.ErpObjectContainer;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.exception.InvalidArgument;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.StringUtil;

public class Booking implements BaseStringMapObject
{
    /**
     * These are instance arrays that setType and setStatus check against, one copy per booking.
     */
    public final String[] availableType=new String[] {"po","purchase","sale","correction"};
    public final String[] availableStatus=new String[] {"open","inprogress","cancelled","done"};



    /**
     * All scalar fields live in this map, and setBaseStringMap swaps every one of them at once
     * while leaving the lines list untouched.
     */
    protected BaseStringMap bsm=new BaseStringMap();
    protected List<BookingLine> lines=new ArrayList<BookingLine>();

    /**
     * The defaults are set through the validating setters, which is why the constructor declares
     * InvalidArgument.
     */
    public Booking() throws InvalidArgument
    {
        setDirection("out");
        setType("po");
        setStatus("open");
    }

    public List<BookingLine> getLines() {
        return lines;
    }

    public void setLines(List<BookingLine> lines) {
        this.lines = lines;
    }

    /**
     * A cached "customer_name" is returned first. If it is missing and a customer id is set, the
     * name is fetched and stored. Any failure is only printed and null is returned, and since
     * nothing gets cached, the next call tries again. Without a customer id the result is null.
     */
    public String getCustomerName()
    {
        String n=bsm.getProperty("customer_name");
        if(n==null && getCustomerId()!=null)
        {
            try
            {
                CustomerService cservice=(CustomerService)ErpObjectContainer.getInstance().getBean("customerService");
                Customer cust=cservice.readCustomer(getCustomerId());
                n=cust.getCustomerName();
                bsm.setProperty("customer_name", n);
            }
            catch(Exception ex)
            {ex.printStackTrace();}
        }

        return n;
    }


    /**
     * Text lines go into the weight group as well, so default-text lines appear here and never
     * among the pieces.
     */
    public List<BookingLine> getDefaultWeights()
    {
        List<BookingLine> r=new ArrayList<BookingLine>();
        for(int x=0;x<lines.size();x++)
        {
            BookingLine l=lines.get(x);
            if("default-text".equals(l.getLineType()) || ("default-good".equals(l.getLineType()) && "weight".equals(l.getTypeGood())))
                r.add(l);
        }
        return r;
    }

    /**
     * Only default-good lines whose type of good is "pieces" are collected; text lines are left
     * out.
     */
    public List<BookingLine> getDefaultPieces()
    {
        List<BookingLine> r=new ArrayList<BookingLine>();
        for(int x=0;x<lines.size();x++)
        {
            BookingLine l=lines.get(x);
            if("default-good".equals(l.getLineType()) && "pieces".equals(l.getTypeGood()))
                r.add(l);
        }
        return r;
    }

    /**
     * This is the produced counterpart of the weight group, but without text lines: only
     * produced-good lines with weight goods.
     */
    public List<BookingLine> getProducedWeights()
    {
        List<BookingLine> r=new ArrayList<BookingLine>();
        for(int x=0;x<lines.size();x++)
        {
            BookingLine l=lines.get(x);
            if("produced-good".equals(l.getLineType()) && "weight".equals(l.getTypeGood()))
                r.add(l);
        }
        return r;
    }

    public List<BookingLine> getProducedPieces()
    {
        List<BookingLine> r=new ArrayList<BookingLine>();
        for(int x=0;x<lines.size();x++)
        {
            BookingLine l=lines.get(x);
            if("produced-good".equals(l.getLineType()) && "pieces".equals(l.getTypeGood()))
                r.add(l);
        }
        return r;
    }

    public Integer getBookingId() {
        return bsm.getPropertyInt("booking_id");
    }

    public void setBookingId(Integer p) {
        bsm.setProperty("booking_id", p);
    }

    public Integer getRecipeId() {
        return bsm.getPropertyInt("recipe_id");
    }

    public void setRecipeId(Integer p) {
        bsm.setProperty("recipe_id", p);
    }

    public Integer getCustomerId() {
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer p) {
        bsm.setProperty("customer_id", p);
    }

    public String getDirection() {
        return bsm.getProperty("direction");
    }

    /**
     * Direction is stored without the array check that type and status get.
     */
    public void setDirection(String n) throws InvalidArgument {
        bsm.setProperty("direction", n);
    }

    public String getRef1() {
        return bsm.getProperty("ref1");
    }

    public void setRef1(String n) {
        bsm.setProperty("ref1",n);
    }

    public String getType() {
        return bsm.getProperty("type");
    }

    public void setType(String n) throws InvalidArgument {
        // The type must be one of availableType, and on failure the previous type is kept.
        if(!StringUtil.inArray(n, availableType)) throw new InvalidArgument("Invalid type");
        bsm.setProperty("type", n);
    }


    public String getDescription() {
        return bsm.getProperty("description");
    }

    public void setDescription(String n) {
        bsm.setProperty("description", n);
    }

    public String getNote() {
        return bsm.getProperty("note");
    }

    public void setNote(String n) {
        bsm.setProperty("note",n);
    }

    public Date getOrderDate() {
        return bsm.getPropertyDate("order_date");
    }

    public void setOrderDate(Date d) {
        bsm.setProperty("order_date", d);
    }

    public String getStatus() {
        return bsm.getProperty("status");
    }

    public void setStatus(String n) throws InvalidArgument {
        if(!StringUtil.inArray(n, availableStatus)) throw new InvalidArgument("Invalid status");
        bsm.setProperty("status",n);
    }

    /**
     * edited and created are read as date-times, while order_date is read as a date.
     */
    public Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d) {
        bsm.setProperty("edited", d);
    }

    public Date getCreated() {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d) {
        bsm.setProperty("created", d);
    }

    /**
     * The live map is returned, so changes made through it change this booking directly.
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
