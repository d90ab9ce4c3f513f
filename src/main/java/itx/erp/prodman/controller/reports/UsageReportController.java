/*
 * Produces the usage report from request filters, either as JSON or as an Excel download.
 * generateReport turns the page number, date range, booking type and status flags, and the
 * customer and goods ids into an options map for BookingService.generateUsageReport. Both actions
 * call it, so the JSON view and the export apply the same filters. The export writes one
 * twelve-column row per usage line, translating type, status and goods-type codes through
 * LangUtil. The temporary file is then opened locally or streamed, depending on the request.
 */
package itx.erp.prodman.controller.reports;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.base.util.LangUtil;
import itx.erp.helper.ErpConfig;
import itx.erp.prodman.model.UsageReport;
import itx.erp.prodman.service.BookingService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.export.ExcelExporter;
import belnorix.exception.FileException;
import belnorix.exception.JTBException;
import belnorix.util.DateUtil;
import belnorix.util.ProcUtil;

public class UsageReportController extends BaseController
{

    protected ErpConfig appConfig;
    protected BookingService bookingService;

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

    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        super.executeAction(webRequest);
    }


    /**
     * Each checked flag adds its own name to the type or status list, and these names match
     * Booking.availableType and Booking.availableStatus.
     */
    protected UsageReport generateReport(WebRequest req) throws SQLException
    {
        // Unlike the inventory search, the raw page number is passed on here (default 0), not a
        // computed row offset.
        Integer pageNo=req.getParamInt("pageNo",0);

        Map<String,Object> opts=new HashMap<>();
        opts.put("pageNo", pageNo);

        Date startDate=req.getParamDate("sd");
        Date endDate=req.getParamDate("ed");

        // When no type flag is set, the list stays empty and is still passed to the service.
        List<String> types=new ArrayList<>();
        if(req.getParamBool("po")) types.add("po");
        if(req.getParamBool("purchase")) types.add("purchase");
        if(req.getParamBool("sale")) types.add("sale");
        if(req.getParamBool("correction")) types.add("correction");

        // The status flags are collected the same way; only the checked ones are added.
        List<String> status=new ArrayList<>();
        if(req.getParamBool("open")) status.add("open");
        if(req.getParamBool("inprogress")) status.add("inprogress");
        if(req.getParamBool("cancelled")) status.add("cancelled");
        if(req.getParamBool("done")) status.add("done");


        opts.put("startDate", startDate);
        opts.put("endDate", endDate);
        opts.put("types", types);
        opts.put("status", status);
        // The customer and goods ids are passed exactly as read from the request, with no default.
        opts.put("customerId", req.getParamInt("customerId"));
        opts.put("goodsId", req.getParamInt("goodsId"));

        return bookingService.generateUsageReport(opts);
    }

    public void indexAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException
    {
        UsageReport ur=generateReport(req);

        Map<String,Object> r=new HashMap<>();
        r.put("success", true);
        r.put("response", ur);
        req.renderJson(r);
    }

    public void exportAction(WebRequest req) throws SQLException, FileException, IOException
    {
        UsageReport ur=generateReport(req);

        String tempfile= ErpObjectContainer.getInstance().getTempFile("vebruik-"+DateUtil.date2string(new Date())+".xlsx");
        LangUtil lu=LangUtil.getInstance();

        ExcelExporter e=new ExcelExporter(tempfile);
        // There are twelve headers, and each loop pass below adds twelve values in the same order.
        e.writeHeader(new String[] {"Opdracht #","Type","Relatie","Omschrijving","Status","Order datum","Grondstof #","Line type","Type","Line description","Planned","Hoeveelheid"});

        List<UsageReport.UsageLine> list=ur.objects;

        for(int x=0;x<list.size();x++)
        {
            UsageReport.UsageLine ul=list.get(x);
            List<Object> row=new ArrayList<>();
            row.add(ul.bookingId);
            // The type and status cells hold translated labels, looked up under "btype-short." and
            // "bstatus." plus the raw code.
            row.add(lu.t("btype-short."+ul.bookingType));
            row.add(ul.customerName);
            row.add(ul.bookingDescription);
            row.add(lu.t("bstatus."+ul.bookingStatus));
            row.add(ul.orderDate);
            row.add(ul.goodsId);

            // Lines whose type starts with "produced-" (produced-good and produced-text among
            // BookingLine's allowed types) are marked "Prod.".
            if(ul.lineType.startsWith("produced-"))
                row.add("Prod.");
            else row.add("");

            // A line with no type of good, such as a text line, gets an empty cell instead of a
            // translation.
            if(ul.typeGood!=null)
                row.add(lu.t("typegood."+ul.typeGood));
            else row.add("");


            row.add(ul.lineDescription);

            // The Planned column is filled only for purchase bookings on default-good or
            // default-piece lines whose planned quantity differs from the actual one. For example,
            // quantity 10 with an actual of 8 shows 10, while 10 with an actual of 10 stays blank.
            if("purchase".equals(ul.bookingType) &&("default-good".equals(ul.lineType) || "default-piece".equals(ul.lineType)) && !ul.quantity.equals(ul.quantityActual))
                row.add(ul.quantity);
            else  row.add("");

            // Text lines have no stock effect, so their quantity cell is blank; every other line
            // shows getStockImpact.
            if("default-text".equals(ul.lineType) || "produced-text".equals(ul.lineType))
                row.add("");
            else  row.add(ul.getStockImpact());
            e.writeRow(row);
        }

        // The workbook is closed before delivery, exactly as in the inventory export.
        e.closeFile();

        if(req.isEmbeddedRequest())
            ProcUtil.openUrlInBrowser(tempfile);
        else
            req.outputFile(tempfile);
    }

}
