/*
 * Public-field holder pairing a goods item with recipe line ids and its requested, actual, ordered
 * and new inventory quantities.
 */
package itx.erp.prodman.model;

public class GoodsInventory{
    public String description;
    public Integer goodsId;
    public String goodsName;
    public String lineType;
    public Double quantityRequest;
    public Double quantityActualRequest;
    public Double quantityActual;
    public Double quantityOrdered;
    public Double newInventoryQuantity;
    public Integer recipeId;
    public Integer recipeLineId;
    
}
