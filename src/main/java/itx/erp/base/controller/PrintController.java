/*
 * Serves print requests from the desktop browser window, answering each with JSON. handleRequest
 * refuses every action unless the configuration is in desktop mode, then dispatches through the
 * base class. The dialog action preselects the printer name remembered in the configuration and
 * stores the one the user confirms. The direct print action picks a printer by its position in
 * Printer.getAllPrinters(), the same numbering the list action returns.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.gui.BrowserStage;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableSet;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.web.WebEngine;

import belnorix.exception.ContainerException;
import belnorix.exception.InvalidStateException;

public class PrintController extends BaseController {

	protected ErpConfig appConfig;
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		// Printing goes through the desktop JavaFX window, which exists only in desktop mode.
		if(!appConfig.isDesktopMode()) throw new InvalidStateException("Not in desktop mode");
		super.executeAction(webRequest);
	}
	
	public void printDialogAction(WebRequest req) throws InvalidStateException, StreamWriteException, DatabindException, IOException, ContainerException {

		PrinterJob job = null;

		Printer lastSelectedPrinter = null;
		try {
			String strLastSelectedPrinter = appConfig.getLastSelectedPrinter();
			if(strLastSelectedPrinter != null) {
				// Matches by exact name; if nothing matches or the lookup throws, the job falls
				// back to the default printer.
				for(Printer printerCandidate : Printer.getAllPrinters()) {
					if(strLastSelectedPrinter.equals(printerCandidate.getName())) {
						lastSelectedPrinter = printerCandidate;
						break;
					}
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// createPrinterJob returns null when no printer is available, which the next check turns
		// into an error response.
		job = lastSelectedPrinter != null 
			? PrinterJob.createPrinterJob(lastSelectedPrinter)
			: PrinterJob.createPrinterJob();

		if(job == null) {

			Map<String, Object> r = new HashMap<>();
			r.put("error", true);
			r.put("message", "No printer found");
			req.renderJson(r);
			return;
		}
		
		BrowserStage browserStage = (BrowserStage) ErpObjectContainer.getInstance().getBean("browserStage");

		// Blocks until the dialog closes; true means the user confirmed printing.
		boolean proceed = job.showPrintDialog(browserStage.getScene().getWindow());

		if (proceed) {

			browserStage.getWebEngine().print(job);

			if(job != null && job.getPrinter() != null) {
				try {
					// The chosen name is preselected on the next dialog call; a failure to save it
					// is ignored so the print still reports success.
					appConfig.setLastSelectedPrinter(job.getPrinter().getName());
				}catch (Exception ex) {}
			}
			
			job.endJob();
			

		} else {

			job.cancelJob();
		}

		
		
		// Success is reported whether the user printed or cancelled.
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);

	}
	
	public void printAction(WebRequest req) throws InvalidStateException, StreamWriteException, DatabindException, IOException, ContainerException {
		
		
		Printer p = null;
		// printerNo is a zero-based position in the printer set; for example, 1 selects the second
		// printer, while an absent or out-of-range value falls back to the default printer.
		Integer printerNo = req.getParamInt("printerNo");
		if(printerNo != null) {
			int counter = 0;
			for(Printer tmp : Printer.getAllPrinters()) {
				if(counter == printerNo) {
					p = tmp;
					break;
				}
				counter++;
			}
		}
		
		PrinterJob job = p != null 
				? PrinterJob.createPrinterJob(p)
				: PrinterJob.createPrinterJob();

		if(job != null) {

			BrowserStage browserStage = (BrowserStage) ErpObjectContainer.getInstance().getBean("browserStage");
			
			WebEngine engine = browserStage.getWebEngine();
			// Printing happens without a dialog on the chosen printer or the default one.
			engine.print(job);
			job.endJob();

			Map<String, Object> r = new HashMap<>();
			r.put("success", true);
			req.renderJson(r);
			return;
		}
		
		Map<String, Object> r = new HashMap<>();
		r.put("error", true);
		r.put("message", "No printer found");
		req.renderJson(r);
		
	}
	
	public void listPrintersAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
		
		ObservableSet<Printer> prints = Printer.getAllPrinters();
		
		List<PrinterDto> listPrinters = new ArrayList<>();
		
		for(Printer p : prints) {
			
			PrinterDto pdto = new PrinterDto();
			// Taking the list size before adding numbers the printers 0, 1, 2… in iteration order,
			// the index printAction expects.
			pdto.no = listPrinters.size();
			pdto.name = p.getName();
			
			listPrinters.add(pdto);
		}
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("printers", listPrinters);
		req.renderJson(r);
	}

	public static class PrinterDto {
		/**
		 * -1 is only the initial value; each listed printer is given its position.
		 */
		public int no = -1;
		public String name;
	}

}
