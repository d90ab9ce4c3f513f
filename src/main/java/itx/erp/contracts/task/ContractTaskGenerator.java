package itx.erp.contracts.task;

import itx.erp.contracts.service.ContractService;

/**
 * Generates and updates the task events of the active contracts' tasks.
 */
public class ContractTaskGenerator implements Runnable {

	protected ContractService contractService;

	public ContractService getContractService() {
		return contractService;
	}

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	@Override
	public void run() {
		try {
			contractService.cronGenerateRefTasks();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
