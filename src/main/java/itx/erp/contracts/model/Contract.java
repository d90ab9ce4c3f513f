/*
 * Contract record whose column values live in a string map keyed by column name. Scalar getters
 * and setters read and write that map; customer, tasks, files, related contracts and permissions
 * are held in plain fields. Some getters supply defaults, such as notice time 0 and unit "month",
 * and derive values such as the renewal date. The two name getters fall back to database lookups.
 */
package itx.erp.contracts.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import itx.contracts.ContractsObjectContainer;
import itx.erp.ErpObjectContainer;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.UserPermission;
import itx.erp.contracts.service.ContractService;
import itx.erp.customer.model.Customer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Contract implements BaseStringMapObject {

	/**
	 * Replaced as a whole by setBaseStringMap, after which every scalar getter reads the new map.
	 */
	protected BaseStringMap bsm;
	
	protected Customer customer;

	protected List<ContractTask> tasks;
	
	protected List<DbFile> files;
	
	protected List<Contract> relatedContracts;
	
	/**
	 * Starts as an empty list, so addPermission works on a new instance; after
	 * setPermissions(null), addPermission needs a list set again.
	 */
	protected List<UserPermission> permissions = new ArrayList<>();
	
	/**
	 * Held outside the map, so it is not among the stored column values, and it defaults to
	 * visible.
	 */
	protected Boolean allowView = true;
	
	public Contract() {
		this.bsm = new BaseStringMap();
	}
	
	public Boolean getAllowView() {
		return allowView;
	}

	public void setAllowView(Boolean allowView) {
		this.allowView = allowView;
	}

	public Integer getContractId() {
		return bsm.getPropertyInt("contract_id");
	}
	
	public void setContractId(Integer contractId) {
		bsm.setProperty("contract_id", contractId);
	}
	
	public Integer getContractTypeId() {
		return bsm.getPropertyInt("contract_type_id");
	}
	
	public void setContractTypeId(Integer contractTypeId) {
		bsm.setProperty("contract_type_id", contractTypeId);
	}
	
	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}
	
	public void setCustomerId(Integer customerId) {
		bsm.setProperty("customer_id", customerId);
	}
	
	public String getName() {
		return bsm.getProperty("name");
	}
	
	public void setName(String name) {
		bsm.setProperty("name", name);
	}

	public String getAmountDescription() {
		return bsm.getProperty("amount_description");
	}

	public void setAmountDescription(String amountDescription) {
		bsm.setProperty("amount_description", amountDescription);
	}

	public Date getStartDate() {
		return bsm.getPropertyDate("start_date");
	}

	public void setStartDate(Date startDate) {
		bsm.setProperty("start_date", startDate);
	}

	public Date getEndDate() {
		return bsm.getPropertyDate("end_date");
	}

	public void setEndDate(Date endDate) {
		bsm.setProperty("end_date", endDate);
	}
	
	public Date getRenewalDate() {
		// The first two null checks can never be true, because the notice getters default to 0 and
		// "month". With notice 3 and unit "month" this calls calcDate(end, "month", -3), giving
		// three months before the end date. With no notice stored, the result is the end date
		// itself.
		if (getEndDate() == null || getTimeNotice() == null || getTimeNoticeUnit() == null)
			return null;
		return DateUtil.calcDate(getEndDate(), getTimeNoticeUnit(), (getTimeNotice() * -1));
	}
	
	public Integer getTimeNotice() {
		// A missing or null value reads as 0 rather than null.
		Integer timeNotice = bsm.getPropertyInt("time_notice");
		return (timeNotice == null ? 0 : timeNotice);
	}

	public void setTimeNotice(Integer timeNotice) {
		bsm.setProperty("time_notice", timeNotice);
	}

	public String getTimeNoticeUnit() {
		// A missing unit reads as "month".
		String unit = bsm.getProperty("time_notice_unit");
		if (unit != null) {
			return unit;
		}
		return "month";
	}

	public void setTimeNoticeUnit(String timeNoticeUnit) {
		bsm.setProperty("time_notice_unit", timeNoticeUnit);
	}

	public Integer getRenewPeriod() {
		return bsm.getPropertyInt("renew_period");
	}

	public void setRenewPeriod(Integer renewPeriod) {
		bsm.setProperty("renew_period", renewPeriod);
	}

	public String getRenewUnit() {
		String unit = bsm.getProperty("renew_unit");
		if (unit != null) {
			return unit;
		}
		return "month";
	}

	public void setRenewUnit(String renewUnit) {
		bsm.setProperty("renew_unit", renewUnit);
	}

	public String getStatus() {
		return bsm.getProperty("status");
	}

	public void setStatus(String status) {
		bsm.setProperty("status", status);
	}

	/**
	 * Delegates so that both getter forms report the same map value.
	 */
	public boolean getAutoRenew() {
		return this.isAutoRenew();
	}
	
	public boolean isAutoRenew() {
		return bsm.getPropertyBool("auto_renew");
	}

	public void setAutoRenew(Boolean autoRenew) {
		// Stored as the string "1" or "0"; null and false both store "0".
		bsm.setProperty("auto_renew", (autoRenew != null && autoRenew == true ? "1" : "0"));
	}

	public String getNote() {
		return bsm.getProperty("note");
	}

	public void setNote(String note) {
		bsm.setProperty("note", note);
	}

	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}

	/**
	 * Left out of JSON output; the customer's name still comes out through getCustomerName.
	 */
	@JsonIgnore
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getContractTypeName() {
		// Prefers a type name already present in the map. Otherwise it reads the type by id
		// through the contract service. A missing type, a missing id or any exception returns
		// null.
		if (bsm.hasProperty("contract_type_name") && bsm.getProperty("contract_type_name") != null) {
			return bsm.getProperty("contract_type_name");
		}
		if (getContractTypeId() != null) {
			try {
				final ContractsObjectContainer oc = ContractsObjectContainer.getInstance();
				final ContractService cs = oc.getContractService();
				final ContractType ct = cs.readContractType(getContractTypeId());
				if (ct == null) {
					return null;
				}
				return ct.getName();
			} catch (Exception ex) {
				return null;
			}
		}
		return null;
	}
	
	public String getCustomerName() {
		// Falls back in order: the customer object, then a customer_name value in the map, then a
		// placeholder built from the id. For example, customer_id 42 gives "customer-42".
		if (customer != null) {
			return customer.getCustomerName();
		}
		if (bsm.hasProperty("customer_name") && bsm.getProperty("customer_name") != null) {
			return bsm.getProperty("customer_name");
		}
		if (bsm.hasProperty("customer_id") && bsm.getProperty("customer_id") != null) {
			return "customer-" + bsm.getProperty("customer_id");
		}
		return null;
	}

	public List<ContractTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<ContractTask> tasks) {
		this.tasks = tasks;
	}

	public List<DbFile> getFiles() {
		return files;
	}

	public void setFiles(List<DbFile> files) {
		this.files = files;
	}

	public List<Contract> getRelatedContracts() {
		return relatedContracts;
	}

	public void setRelatedContracts(List<Contract> relatedContracts) {
		this.relatedContracts = relatedContracts;
	}

	public List<UserPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions;
	}
	
	public void addPermission(UserPermission permission) {
		this.permissions.add(permission);
	}
	
	public List<String> getPermissionDescriptions() {
		// Runs one query per user id and one per group id, so a permission carrying both yields
		// two entries, each shaped "name - accessMethod". A failed query is printed and that
		// permission is skipped, while the others continue.
		List<String> descriptions = new ArrayList<>();
		if (this.permissions == null) {
			return descriptions;
		}
		for (UserPermission up : this.permissions) {
			try {
				if (up.getUserId() != null) {
					String username = ErpObjectContainer.getInstance().getSqlConnection().queryValue(
							"select username from base__user where user_id = ?",
							String.class, up.getUserId());
					descriptions.add(username + " - " + up.getAccessMethod());
				}
				if (up.getGroupId() != null) {
					String groupname = ErpObjectContainer.getInstance().getSqlConnection().queryValue(
							"select group_name from base__user_group where user_group_id = ?",
							String.class, up.getGroupId());
					descriptions.add(groupname + " - " + up.getAccessMethod());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		return descriptions;
	}
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
}
