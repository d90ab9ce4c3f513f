/*
 * Renews active contracts that have an end date and the auto-renew flag. It walks the active
 * contracts in pages of 25 and hands each qualifying one to ContractService.renewContract; the
 * executer calls run on each pass, and main calls it for one manual run.
 */
package itx.erp.contracts.task;

import itx.contracts.ContractsObjectContainer;
import itx.erp.contracts.model.Contract;
import itx.erp.contracts.service.ContractService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;

public class ContractRenewalTask implements Runnable {
	
	protected ContractService contractService;
	
	public ContractService getContractService() {
		return contractService;
	}

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	/**
	 * An IO, SQL or JTB exception prints its stack trace and ends the whole pass, so later pages
	 * wait for the next run.
	 */
	@Override
	public void run() {
		int start = 0;
		int pageSize = 25;
		Map<String,Object> opts = new HashMap<>();
		opts.put("status", "active");
		opts.put("start", 0);
		opts.put("pageSize", pageSize);
		
		try {
			boolean hasNext = false;
			
			do {
				QueryResult<Contract> qr = contractService.searchContract(opts);
				for ( Contract c : qr.getObjects() ) {
					if ( c.getEndDate() == null || !c.isAutoRenew() ) {
						// Can't auto renew
						continue;
					}
					
					System.out.println("Checking out contract #" + c.getContractId() + ", " + c.getName());
					contractService.renewContract(c);
				}
				
				// Paging stops only when a page comes back empty and the total row count fits
				// within start plus one page; otherwise start moves on by 25. Example: 60
				// contracts give pages at 0, 25 and 50, then an empty page at 75 with 60 <= 100,
				// which ends the loop.
				if ( qr.getObjects().size() <= 0 && qr.getRowCount() <= start + pageSize ) {
					hasNext = false;
				} else {
					// Go again, we might have more entries
					hasNext = true;
					start += pageSize;
					opts.put("start", start);
				}
			} while ( hasNext );
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JTBException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs a single renewal pass outside the scheduler, using the task wired into the container's
	 * executer.
	 */
	public static void main(String[] args) {
		try {
			ContractsObjectContainer oc = ContractsObjectContainer.getInstance();
			ContractRenewalTask t = oc.getContractTaskExecuter().getContractRenewalTask();
			t.run();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
	}

}
