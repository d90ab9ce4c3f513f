/*
 * Serves the stock report in two forms, as JSON and as an Excel file, and also serves a paged list
 * of the bookings that use one goods item. Each action fetches its data from BookingService (and
 * RecipeService for the goods details). The actions depend on the injected services and config, so
 * the setters must run before handleRequest hands the request to the base class. exportAction
 * sorts the report's goods by type and then by name and writes one row per item to a temporary
 * workbook. It then either opens that file locally or streams it back in the response.
 */
package itx.erp.prodman.controller.reports;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.util.LangUtil;
import itx.erp.helper.ErpConfig;
import itx.erp.prodman.model.BookingQuantity;
import itx.erp.prodman.model.Goods;
import itx.erp.prodman.model.InventoryReport;
import itx.erp.prodman.service.BookingService;
import itx.erp.prodman.service.RecipeService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.db.export.ExcelExporter;
import belnorix.exception.JTBException;
import belnorix.util.DateUtil;
import belnorix.util.ProcUtil;

public class InventoryReportController extends BaseController
{

    /**
     * Supplies the page size that searchGoodsAction uses both as the offset multiplier and as the
     * limit.
     */
    protected ErpConfig appConfig;
    protected BookingService bookingService;
    protected RecipeService recipeService;

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }

    public BookingService getBookingService() {
        return bookingService;
    }

    public void setBookingService(BookingService bookingService) {
        this.bookingService = bookingService;
    }

    public RecipeService getRecipeService() {
        return recipeService;
    }

    public void setRecipeService(RecipeService recipeService) {
        this.recipeService = recipeService;
    }

    /**
     * Choosing which action runs is left to BaseController.executeAction.
     */
    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        super.executeAction(webRequest);
    }

    public void indexAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException
    {
        // The report is generated anew on every request; nothing is cached between calls.
        InventoryReport ir=bookingService.generateInventoryReport();
        Map<String,Object> r=new HashMap<String,Object>();
        r.put("success", true);
        r.put("report", ir);
        req.renderJson(r);
    }

    public void searchGoodsAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException
    {
        // pageNo is zero-based and defaults to 0, and start is pageNo times the configured limit:
        // with a limit of 25, pageNo 2 gives start 50.
        Integer pageNo=req.getParamInt("pageNo",0);
        // goodsId is read without a default and the same value drives both the goods lookup and
        // the usage search.
        Integer goodsId=req.getParamInt("goodsId");


        Map<String,Object> opts=new HashMap<>();
        opts.put("start", pageNo*appConfig.getLimit());
        opts.put("pageSize", appConfig.getLimit());
        opts.put("goodsId", goodsId);


        // The goods record is read separately so the response carries the item's details next to
        // its bookings.
        Goods goods=recipeService.readGoods(goodsId);
        QueryResult<BookingQuantity> qrs=bookingService.searchGoodsUsage(opts);
        Map<String,Object> result=new HashMap<>();
        result.put("success", true);
        result.put("goods", goods);
        result.put("bookings", qrs.getObjects());

        // The paging figures are taken from the query result rather than from the request, so the
        // client pager shows what the search actually applied.
        result.put("start", qrs.getStart());
        result.put("pageSize", qrs.getPageSize());
        result.put("rowCount", qrs.getRowCount());

        req.renderJson(result);
    }

    public void exportAction(WebRequest req) throws SQLException, JTBException, IOException
    {
        InventoryReport ir=bookingService.generateInventoryReport();

        // The current date is in the file name, so exports made on different days get different
        // names.
        String tempfile= ErpObjectContainer.getInstance().getTempFile("voorraad-"+DateUtil.date2string(new Date())+".xlsx");
        LangUtil lu=LangUtil.getInstance();

        ExcelExporter e=new ExcelExporter(tempfile);
        // Six headers, and the loop below must add exactly six values per row in the same order or
        // the columns shift.
        e.writeHeader(new String[] {"Type","Categorie","Artikelcode","Goederen","Hoeveelheid","Afwachting levering"});


        List<InventoryReport.GoodsEntry> list=ir.getGoodsList();
        // The sort works in place on the report's own list: first by type of good, then by name
        // within each type.
        list.sort((g1,g2) ->
        {
            String t1=g1.goods.getTypeGood();
            String t2=g2.goods.getTypeGood();
            int c=t1.compareTo(t2);
            if(c!=0) return c;

            t1=g1.goods.getName();
            t2=g2.goods.getName();
            return t1.compareTo(t2);
        });

        for(int x=0;x<list.size();x++)
        {
            InventoryReport.GoodsEntry ge=list.get(x);
            List<Object> row=new ArrayList<>();
            // The type column shows a translated label looked up under the key "typegood." plus
            // the raw type.
            row.add(lu.t("typegood."+ge.goods.getTypeGood()));
            row.add(ge.goods.getCategoryName());
            row.add(ge.goods.getArticleCode());
            row.add(ge.goods.getName());
            row.add(ge.quantity);

            // The quantity still awaiting delivery is shown only when it is non-zero at two
            // decimals: 0.004 becomes round(0.4)=0 and stays blank, while 0.005 becomes
            // round(0.5)=1 and is shown.
            if(Math.round(ge.ordered*100)!=0)
                row.add(ge.ordered);
            else  row.add("");
            e.writeRow(row);
        }

        // The workbook is closed before it is opened or sent, so the file is complete when it is
        // read.
        e.closeFile();

        // For an embedded request the file is opened in a browser on this machine; otherwise its
        // contents are written to the response.
        if(req.isEmbeddedRequest())
            ProcUtil.openUrlInBrowser(tempfile);
        else
            req.outputFile(tempfile);
    }
}
