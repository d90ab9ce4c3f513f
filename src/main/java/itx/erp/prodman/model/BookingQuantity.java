/*
 * Extends Booking with a quantity and an actual quantity, as returned by the goods-usage search,
 * and reads missing values as 0.0. That lets getQuantityOrdered always subtract: quantity 10 with
 * no actual gives 10.0.
 */
package itx.erp.prodman.model;

import belnorix.exception.InvalidArgument;

public class BookingQuantity extends Booking
{

    public BookingQuantity() throws InvalidArgument {
    }

    public Double getQuantity()
    {
        Double q=bsm.getPropertyDouble("quantity");
        if(q==null) return 0.0;
        return q;
    }

    public void setQuantity(Double d)
    {
        bsm.setProperty("quantity", d);
    }

    public Double getQuantityActual()
    {
        Double qa=bsm.getPropertyDouble("quantity_actual");
        if(qa==null) return 0.0;
        return qa;
    }

    public void setQuantityActual(Double d)
    {
        bsm.setProperty("quantity_actual", d);
    }

    public Double getQuantityOrdered()
    {
        Double q=getQuantity();
        Double qa=getQuantityActual();
        return q-qa;
    }


}
