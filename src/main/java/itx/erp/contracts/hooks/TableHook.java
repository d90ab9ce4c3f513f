/*
 * Applies the contracts database model when the "ErpConfig.initTables" event arrives. It also
 * saves a default contract type named "Standaard" if the type table is empty. It then
 * unsubscribes, so only the first such event is handled.
 */
package itx.erp.contracts.hooks;

import itx.contracts.ContractsObjectContainer;
import itx.erp.contracts.model.ContractType;
import itx.erp.helper.ErpConfig;

import belnorix.db.model.DatabaseModel;
import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.event.MessageSubscriber;

public class TableHook {

	public void register() {
		// An anonymous class rather than a lambda, so that this refers to the subscriber itself
		// and can be passed to unsubscribe.
		MessageBus.getInstance().subscribe(new MessageSubscriber() {
			@Override
			public void message(EventMessage ev) {
				if (!"ErpConfig.initTables".equals(ev.getMessage())) {
					return;
				}
				ErpConfig config = (ErpConfig) ev.getProp("value");
				try {
					final ContractsObjectContainer oc = ContractsObjectContainer.getInstance();
					final DatabaseModel dm = (DatabaseModel) oc.getBean("dmContracts");
					// The model must be applied before the count query, which reads
					// contract__contract_type.
					config.getConnection().initModel(dm);
					Integer cnt_ct = config.getConnection().queryValue(
							"select count(*) from contract__contract_type", Integer.class);
					if (cnt_ct == 0) {
						ContractType ct = new ContractType();
						ct.setName("Standaard");
						config.getConnection().save("contract__contract_type", "contract_type_id", ct);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Reached after a failure too, since the catch swallows it, so a failed table
				// setup is not retried on later events.
				MessageBus.getInstance().unsubscribe(this);
			}
		});
	}
	
}
