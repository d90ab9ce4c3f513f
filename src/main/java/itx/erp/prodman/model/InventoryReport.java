/*
 * Collects goods keyed by goods id, each entry starting with zero quantity and zero ordered. Goods
 * must be added first; adjustQuantity and adjustOrdered then add into the matching entry, and
 * getGoodsList returns the entries sorted by goods name.
 */
package itx.erp.prodman.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryReport
{
	protected Map<Integer, GoodsEntry> mapGoods = new HashMap<>();
	
	protected void addGoods(Goods g)
	{
		GoodsEntry ge = new GoodsEntry();
		ge.goods = g;
		// A second goods item with the same id replaces the earlier entry and resets its totals.
		mapGoods.put(g.getGoodsId(), ge);
	}
	
	public void addGoods(List<Goods> goods)
	{
		for(Goods g : goods)
			addGoods(g);
	}
	
	public List<GoodsEntry> getGoodsList()
	{
		List<GoodsEntry> goodsList = new ArrayList<>();
		// A fresh list per call, so sorting never touches the map; the entry objects themselves
		// are shared.
		goodsList.addAll(mapGoods.values());
		
		goodsList.sort(new Comparator<GoodsEntry>()
		{
		    @Override
		    public int compare(GoodsEntry g1, GoodsEntry g2) 
		    {
		    	String n1 = g1.goods.getName();
		    	String n2 = g2.goods.getName();
		        return n1.compareTo(n2);
		    }
		});
		
		return goodsList;
	}
	
	public void adjustQuantity(Integer goodsId, Double quantity)
	{
		// Null amounts are ignored and unknown ids are dropped; adding 2.5 then -1.0 leaves 1.5.
		if(quantity==null)
			return;
		
		GoodsEntry ge = mapGoods.get(goodsId);
		if(ge!=null)
			ge.quantity += quantity;
	}
	
	public void adjustOrdered(Integer goodsId, Double quantity)
	{
		if(quantity==null)
			return;
		
		GoodsEntry ge = mapGoods.get(goodsId);
		if(ge!=null)
			ge.ordered += quantity;
	}
	
	
	



	public static class GoodsEntry
	{
		public Goods goods;
		public Double quantity = 0d;
		public Double ordered = 0d;
		
	}
	
}
