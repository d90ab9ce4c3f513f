/*
 * Schedules the contract background work. init starts one pass at once and then a thread that asks
 * for another every 5 minutes. checkRun starts a pass on a new thread unless the running flag
 * shows one is under way. Each pass runs the renewal task, the task generator and, from 08:00 to
 * 20:59, the daily and weekly alert mails, which rely on their own stored dates to send at most
 * once a day.
 */
package itx.erp.contracts.task;

import itx.erp.helper.ErpConfig;

import java.util.Date;

import belnorix.container.BeanEventListener;
import belnorix.util.AppLogger;
import belnorix.util.DateUtil;

public class ContractTaskExecuter implements Runnable, BeanEventListener {

	/**
	 * Set to DateUtil.ymdNow() each time checkRun starts a pass; it holds -1 until the first pass.
	 */
	protected int lastRun = -1;
	
	protected ErpConfig appConfig;
	
	protected ContractRenewalTask contractRenewalTask;
	protected ContractTaskGenerator contractTaskGenerator;
	protected ContractAlertMail contractAlertMail;


	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public ContractRenewalTask getContractRenewalTask() {
		return contractRenewalTask;
	}

	public void setContractRenewalTask(ContractRenewalTask contractRenewalTask) {
		this.contractRenewalTask = contractRenewalTask;
	}

	public ContractTaskGenerator getContractTaskGenerator() {
		return contractTaskGenerator;
	}

	public void setContractTaskGenerator(ContractTaskGenerator contractTaskGenerator) {
		this.contractTaskGenerator = contractTaskGenerator;
	}

	public ContractAlertMail getContractAlertMail() {
		return contractAlertMail;
	}

	public void setContractAlertMail(ContractAlertMail contractAlertMail) {
		this.contractAlertMail = contractAlertMail;
	}

	@Override
	public void init() {
		checkRun();
		
		// New thread
		executor = new Thread() {
			@Override
			public void run() {
				// The loop sleeps before checking, so the first timed check comes 5 minutes after
				// init's immediate pass.
				do {
					try {
						// Check each 5 mins
						Thread.sleep(1000 * 60 * 5);
						checkRun();
						
					} catch ( InterruptedException ex ) {
						// Catching the interrupt clears it; set it again so the loop ends.
						Thread.currentThread().interrupt();
					} catch ( Exception ex ) {
						// Any other exception is printed and the loop continues, so one failing
						// check does not stop later ones.
						ex.printStackTrace();
					}
				} while ( !Thread.currentThread().isInterrupted() );
			}
		};
		executor.start();
	}

	/**
	 * Ends the thread that runs a pass every 5 minutes.
	 */
	public void stop() {
		if ( executor != null ) {
			executor.interrupt();
		}
	}
	
	/**
	 * Synchronized so that concurrent callers test the running flag one at a time; it returns at
	 * once while a pass is marked running.
	 */
	public synchronized void checkRun() {
		AppLogger.log("Checking contract renals & task");
		
		if ( running ) return;
		
		// We can gain lock on run
		lastRun = DateUtil.ymdNow();
		
		Thread t = new Thread(this);
		t.start();
	}
	
	protected Boolean running = false;
	
	protected Thread executor = null;

	@Override
	public void run() {
		running = true;
				
		// Each step has its own try block, so an exception in renewal does not stop task
		// generation or the alert mails.
		try {
			AppLogger.log("Starting contractRenewalTask...");
			contractRenewalTask.run();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		try {
			AppLogger.log("Starting contractTaskGenerator...");
			contractTaskGenerator.run();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		try {
			Date d = new Date();
			// The hour check is inclusive of 20, so mails can go out from 08:00 up to 20:59 local
			// time; outside that window only renewal and generation run.
			if ( d.getHours() >= 8 && d.getHours() <= 20 ) {
				AppLogger.log("Starting contractAlertMail...");
				contractAlertMail.handleDaily();
				contractAlertMail.handleWeekly();
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		AppLogger.log("Executer done...");
		
		// Cleared only after all three steps, so any 5-minute check that overlaps a long pass is
		// skipped.
		running = false;
	}

}
