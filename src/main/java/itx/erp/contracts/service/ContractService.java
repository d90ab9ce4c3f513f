/*
 * Manages contracts, contract types, contract tasks and the dated task events that drive alerts,
 * storing them through the inherited connection and writing an Activity record for most changes.
 * Saving a contract stores its permissions, logs the difference from the copy read before the
 * save, then calls updateContractTasks, which turns each task into events either on a contract
 * status change or on dates computed by nextDate and calculateMoment. createEvent is the only
 * place that inserts events, and it skips any calendar day that already has an event for the task.
 * Reads assemble a Contract with its customer, sorted tasks, files, related contracts and
 * permissions. Searches build filtered SQL that, for non-admin users, is narrowed by a permission
 * subquery.
 */
package itx.erp.contracts.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.base.service.FileService;
import itx.erp.base.service.MetaService;
import itx.erp.base.service.UserService;
import itx.erp.contracts.model.Contract;
import itx.erp.contracts.model.ContractRelated;
import itx.erp.contracts.model.ContractTask;
import itx.erp.contracts.model.ContractTaskEvent;
import itx.erp.contracts.model.ContractTaskUserMeta;
import itx.erp.contracts.model.ContractType;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class ContractService extends ErpServiceBase {
	
	/**
	 * Contract property names passed to the Activity logNew, logChange and logDelete calls,
	 * selecting which values the contract activity entries compare or record.
	 */
	final String[] contractLogFields = {"status", "name", "amountDescription", "contractTypeName", "customerId", 
			"startDate", "endDate", "timeNotice", "timeNoticeUnit", "renewPeriod", "renewUnit", "autoRenew", "note", "permissionDescriptions" };
	
	/**
	 * Task property names used the same way by saveTask and deleteTask when they log a task
	 * change.
	 */
	final String[] contractTaskLogFields = {"description", "status", "noticeMoment", "taskDate", "timeNotice", "timeNoticeUnit", "note"};
	
	/**
	 * Only the name is logged for contract types, in saveContractType and deleteContractType.
	 */
	final String[] contractTypeLogFields = {"name"};
	
	/**
	 * Injected collaborators, set through the setters below before use: userService gives the
	 * admin short-circuit in the permission checks, customerService loads the customer in
	 * readContract, fileService reads file details in linkFile and unlinkFile, and metaService
	 * stores the per-user alert preferences.
	 */
	protected UserService userService;
	protected CustomerService customerService;
	protected FileService fileService;
	protected MetaService metaService;
	
	public UserService getUserService() {
		return userService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	public CustomerService getCustomerService() {
		return customerService;
	}
	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	public FileService getFileService() {
		return fileService;
	}
	public void setFileService(FileService fileService) {
		this.fileService = fileService;
	}
	public MetaService getMetaService() {
		return metaService;
	}
	public void setMetaService(MetaService metaService) {
		this.metaService = metaService;
	}
	
	public List<ContractType> readAllContractTypes() throws SQLException, JTBException {
		// Ordered by the sort column that updateSortContractType writes, with the id as a
		// tie-breaker so types that share a sort value come back in a fixed order.
		return queryToList(ContractType.class, "select * from contract__contract_type order by sort, contract_type_id");
	}
	
	public ContractType readContractType(Integer id) throws SQLException, JTBException {
		return queryToObject(ContractType.class, "select * from contract__contract_type where contract_type_id = ?", id);
	}
	
	public void deleteContractType(Integer id, Integer loggedIn_userId) throws SQLException, JTBException, IOException {
		// The type is read before the delete so that the activity can still carry its id and name
		// once the row is gone.
		ContractType ct = readContractType(id);
		
		connection.query("delete from contract__contract_type where contract_type_id = ?", id);
		
		Activity a = new Activity();
		a.setRefObject(ContractType.class.getName());
		a.setRefId(ct.getContractTypeId());
		if (loggedIn_userId != null) a.setUserId(loggedIn_userId);
		
		a.setCode("contract-type-deleted");
		a.setShortDescription("Contract type deleted: "+ ct.getName());
		
		a.logDelete(ct, contractTypeLogFields);
		
		saveActivity(a);
	}
	
	public Integer saveContractType(ContractType ct, Integer loggedIn_userId) throws IOException, SQLException, JTBException {
		// A null id means a new type; otherwise the stored version is read before the save so that
		// logChange can compare old and new names.
		ContractType old_ct = null;
		if (ct.getContractTypeId() != null) old_ct = readContractType(ct.getContractTypeId());
		
		Integer id = connection.save("contract__contract_type", "contract_type_id", ct);
		
		Activity a = new Activity();
		a.setRefObject(ContractType.class.getName());
		a.setRefId(ct.getContractTypeId());
		if (loggedIn_userId != null) a.setUserId(loggedIn_userId);
		
		// The old name and the new name both appear in the short description, so a rename shows as
		// old => new.
		if (old_ct != null) {
			a.setCode("contract-type-updated");
			a.setShortDescription("Contract type changed: "+ old_ct.getName() + " => "+ ct.getName());
			a.logChange(old_ct, ct, contractTypeLogFields);
		}else {
			a.setCode("contract-type-new");
			a.setShortDescription("Create contract type: "+ ct.getName());
			a.logNew(ct, contractTypeLogFields);
		}
		
		saveActivity(a);

		return id;
	}
	
	
	public void updateSortContractType(String[] ids) throws SQLException {
		// The sort value is the position in the array. For ids ["7", "x", "3"], type 7 gets sort
		// 0, "x" fails to parse and is skipped, and type 3 gets sort 2, so skipped entries still
		// use up a position.
		for (int x = 0; x < ids.length; x++) {
			Integer id = NumberUtil.tryParseInt(ids[x]);
			if (id == null) continue;
			
			connection.query("update contract__contract_type set sort = ? where contract_type_id = ?", x, id);
		}
	}
	
	/**
	 * userId + q + pagination!
	 * @param opts
	 * @return
	 * @throws SQLException
	 */
	public QueryResult<Contract> searchContract(Map<String, Object> opts) throws SQLException {
		
		// Selects the contract columns plus the customer name and the type name (aliased
		// contract_type_name so it maps separately from the contract's own name). Left joins keep
		// contracts that have no type or customer. Each option found in opts adds one where clause
		// to the builder.
		QueryBuilder qb = new QueryBuilder(connection);
		qb.setTable("contract__contract");
		qb.addSelectField("contract__contract", "contract_id");
		qb.addSelectField("contract__contract", "contract_type_id");
		qb.addSelectField("contract__contract", "customer_id");
		qb.addSelectField("contract__contract", "name");
		qb.addSelectField("contract__contract", "amount_description");
		qb.addSelectField("contract__contract", "start_date");
		qb.addSelectField("contract__contract", "end_date");
		qb.addSelectField("contract__contract", "auto_renew");
		qb.addSelectField("contract__contract", "time_notice");
		qb.addSelectField("contract__contract", "time_notice_unit");
		qb.addSelectField("contract__contract", "renew_unit");
		qb.addSelectField("contract__contract", "renew_period");
		qb.addSelectField("contract__contract", "status");
		qb.addSelectField("contract__contract", "edited");
		qb.addSelectField("contract__contract", "created");
		qb.addSelectField("cust", "customer_name");
		qb.addSelectField("ct", "name", "contract_type_name");
		
		qb.addLeftJoin("contract__contract_type", "contract__contract.contract_type_id = ct.contract_type_id", "ct");
		qb.addLeftJoin("customer__customer", "contract__contract.customer_id = cust.customer_id", "cust");
		
		if (MapUtil.hasProperty(opts, "excludeContractId")) {
			// The value must already be an Integer, because the cast throws ClassCastException for
			// a String.
			Integer excludeContractId = (Integer) opts.get("excludeContractId");
			qb.addWhere("contract__contract.contract_id <> ?", excludeContractId);
		}
		
		if (MapUtil.hasProperty(opts, "relatedContractId")) {
			// The inner join on contract__contract_related keeps only the contracts linked from
			// the given contract, and the link's sort column gives their order.
			Integer relatedContractId = (Integer) opts.get("relatedContractId");
			qb.addJoin("contract__contract_related", "contract__contract.contract_id = cr.ref_contract_id", "cr");
			qb.addWhere("cr.contract_id = ?", relatedContractId);
			qb.setRawOrderBy("cr.sort");
		}
		
		// Each st_ flag that is true adds its status to an IN list. If no flag is set, no status
		// filter is added and every status is returned.
		List<String> statuses = new ArrayList<String>();
		if (MapUtil.boolValue(opts, "st_open")) statuses.add("open");
		if (MapUtil.boolValue(opts, "st_negotiation")) statuses.add("negotiation");
		if (MapUtil.boolValue(opts, "st_reviewal")) statuses.add("reviewal");
		if (MapUtil.boolValue(opts, "st_accepted")) statuses.add("accepted");
		if (MapUtil.boolValue(opts, "st_active")) statuses.add("active");
		if (MapUtil.boolValue(opts, "st_expiring")) statuses.add("expiring");
		if (MapUtil.boolValue(opts, "st_terminated")) statuses.add("terminated");
		if (statuses.size() > 0) {
			// The IN clause gets one placeholder per status. For two statuses the loop builds
			// "contract__contract.status IN (? , ? )", and statuses.toArray() supplies the values
			// in the same order.
			String q = "contract__contract.status IN (";
			for (int x = 0; x < statuses.size(); x++) {
				if (x > 0) q += ", ";
				q += "? ";
			}
			q += ")";
			qb.addWhere(q, statuses.toArray());
		}
		
		if (MapUtil.hasProperty(opts, "q")) {
			// A query of the form customer-<number> becomes an exact customer filter, so
			// "customer-42" matches customer 42. "customer-abc" does not parse, so it falls
			// through to a LIKE search for the whole text on contract name or customer name.
			String q = opts.get("q").toString();
			Integer customerId = null;
			if (q.startsWith("customer-")) customerId = NumberUtil.tryParseInt(q.replace("customer-", ""));
			
			if (customerId != null)
				qb.addWhere("contract__contract.customer_id = ?", customerId);
			else {
				q = "%"+ q +"%";
				qb.addWhere("contract__contract.name like ? or cust.customer_name like ?", q, q);
			}
		}
		
		// The filter applies only when allowedUserId holds an Integer. filterWhereUser returns
		// null for admins, and then no restriction is added.
		if (MapUtil.hasProperty(opts, "allowedUserId") && (opts.get("allowedUserId") instanceof Integer)) {
			String contractFilter = filterWhereUser((Integer) opts.get("allowedUserId"));
			if (contractFilter != null) qb.addWhere("contract__contract.contract_id IN "+ contractFilter);
		}
		
		if (MapUtil.hasProperty(opts, "customerId")) {
			// customerId is accepted as a String or an Integer. Any other type, or a String that
			// does not parse, leaves customerId null, and then no filter is added.
			Integer customerId = null;
			if (opts.get("customerId") instanceof String) 
				customerId = NumberUtil.tryParseInt((String)opts.get("customerId"));
			else if (opts.get("customerId") instanceof Integer)
				customerId = (Integer) opts.get("customerId");
				
			if (customerId != null) qb.addWhere("contract__contract.customer_id = "+ customerId);
		}
		
		if (MapUtil.hasProperty(opts, "dbFileId")) {
			// Keeps contracts that have the given file linked in contract__contract_file. A value
			// that does not parse adds no filter.
			Integer dbFileId = NumberUtil.tryParseInt(opts.get("dbFileId").toString());
			if (dbFileId != null) {
				qb.addWhere("contract__contract.contract_id IN (select contract_id from contract__contract_file where db_file_id = "+ dbFileId +") ");
			}
		}
		
		// containsKey is used here, so an orderby key that is present is applied whatever its
		// value. Without the key, contracts are ordered by name without regard to case.
		if (opts.containsKey("orderby"))
			qb.setRawOrderBy((String)opts.get("orderby"));
		else
			qb.setRawOrderBy("lower(contract__contract.name)");
		
		if (MapUtil.hasProperty(opts, "status")) {
			// An exact status match, combined with any st_ flag filter by AND.
			qb.addWhere("contract__contract.status = ?", opts.get("status"));
		}
		
		// The query returns every matching row. start and pageSize, which must be Integers, are
		// set on the QueryResult before fill so it can apply them while reading the ResultSet.
		ResultSet rs = qb.queryResultSet();
		
		QueryResult<Contract> qr = new QueryResult<Contract>();
		if (MapUtil.hasProperty(opts, "start")) qr.setStart((Integer) opts.get("start"));
		if (MapUtil.hasProperty(opts, "pageSize")) qr.setPageSize((Integer) opts.get("pageSize"));
		
		qr.fill(Contract.class, rs);
		rs.close();
		return qr;
	}
	
	/**
	 * Returns null for admins, meaning no restriction. Otherwise it returns a parenthesised
	 * subquery that yields the ids of contracts the user holds a permission row for, either
	 * directly or through a group link. Callers append it after "IN ". The id is put into the SQL
	 * text, so it must be a non-null Integer, and both callers check for that first.
	 */
	public String filterWhereUser(Integer userId) throws SQLException {
		
		if (userService.isAdmin(userId)) return null;
		
		String sql = "(select up.ref_id from base__user_permission up"
				+ " left join base__user_group_link ugl on (up.group_id = ugl.user_group_id)"
				+ " where (up.user_id = "+ userId +" or ugl.user_id = "+ userId +") and up.ref_object='contract') ";
		return sql;
	}
	
	/**
	 * Issues one or two queries per task, so the cost grows with the number of tasks.
	 */
	protected void setNextValues(List<ContractTask> contractTasks) throws SQLException {
		for (ContractTask ct : contractTasks)
			setNextValue(ct);
	}
	
	protected void setNextValue(ContractTask contractTask) throws SQLException {
		// Inactive tasks get the status "inactive" and no next alert date, and no query is run for
		// them.
		if (contractTask.isActive() == false) {
			contractTask.setNextStatus("inactive");
			return;
		}
		
		String sql = "select * from contract__contract_task_event where contract_task_id = ? "
				+ "		and status <> 'done' order by task_date asc";
		// Events are ordered by task_date ascending, so the row used is the earliest event that is
		// not yet done. Its date and status become the task's next values.
		BaseStringMap bsm = connection.queryBsm(sql, contractTask.getContractTaskId());
		if (bsm != null) {
			contractTask.setNextAlertDate(bsm.getPropertyDate("task_date"));
			contractTask.setNextStatus(bsm.getProperty("status"));
		}else {
			// With no pending event left, the latest event date is shown, and that event is
			// necessarily done.
			String sql2 = "select max(task_date) from contract__contract_task_event where contract_task_id = ? ";
			Date d = connection.queryValue(sql2, Date.class, contractTask.getContractTaskId());
			contractTask.setNextAlertDate(d);
			
			// A task with no events at all counts as open only when it waits for a contract status
			// change and has notice statuses configured; any other task without events is
			// inactive.
			if (d == null) {
				if ("change_status".equals(contractTask.getNoticeMoment())
						&& contractTask.getNoticeStatus().length() > 0) {
					contractTask.setNextStatus("open");
				}else {
					contractTask.setNextStatus("inactive");
				}
			}else
				contractTask.setNextStatus("done");
		}
	}
	
	public List<ContractTask> readTasks(Integer contractId) throws SQLException, JTBException {
		// Loads the contract's tasks, fills in their next alert values, then sorts them for
		// display.
		List<ContractTask> l = queryToList(ContractTask.class, "select * from contract__contract_task where contract_id = ? ", contractId);
		
		setNextValues(l);
		
		// Sort order: tasks whose next status is done go last; among the others, active tasks come
		// before inactive ones; ties are broken by next alert date, earliest first. For example,
		// active A due later, active B with no date and done C sort as B, A, C.
		l.sort(new Comparator<ContractTask>() {
			@Override
			public int compare(ContractTask o1, ContractTask o2) {
				
				if ("done".equals(o1.getNextStatus()) && ("done".equals(o2.getNextStatus()) == false)) return 1;
				if ("done".equals(o1.getNextStatus()) == false && "done".equals(o2.getNextStatus())) return -1;
				
				if (o1.isActive() && o2.isActive() == false) return -1;
				if (o2.isActive() && o1.isActive() == false) return 1;
				
				// A missing next alert date is treated as time 0, so such tasks sort before any
				// dated task in their group.
				long t1 = (o1.getNextAlertDate() == null ? 0 : o1.getNextAlertDate().getTime());
				long t2 = (o2.getNextAlertDate() == null ? 0 : o2.getNextAlertDate().getTime());
				if (t1 == t2) return 0;
				
				return t1 > t2 ? 1 : -1;
			}
		});
		
		return l;
	}
	
	public ContractTask readTask(Integer contractTaskId) throws SQLException, JTBException {
		// Gives the raw task with all of its events, earliest first, but without next values.
		// saveTask and deleteTask use it for the stored state.
		ContractTask ct = queryToObject(ContractTask.class, "select * from contract__contract_task where contract_task_id = ?", contractTaskId);
		
		List l = queryToList(ContractTaskEvent.class, "select * from contract__contract_task_event where contract_task_id = ? order by task_date asc", ct.getContractTaskId());
		ct.setEvents(l);
		
		return ct;
	}
	
	public ContractTaskEvent readTaskEvent(Integer contractTaskEventId) throws SQLException, JTBException {
		return queryToObject(ContractTaskEvent.class, 
				"select * from contract__contract_task_event where contract_task_event_id = ?", contractTaskEventId);
	}
	
	public ContractTask readTaskContractCustomer(Integer contractTaskId) throws SQLException, JTBException {
		// The contract name and customer name are selected as extra columns on the task row, so a
		// single query gives the task with its context. No events or next values are loaded.
		String sql = "select ct.*, customer.customer_name, contract.name contract_name\n"
				+ "from contract__contract_task ct\n"
				+ "left join contract__contract contract on (contract.contract_id = ct.contract_id)\n"
				+ "left join customer__customer customer on (customer.customer_id = contract.customer_id)\n"
				+ "where ct.contract_task_id = ?\n";
		
		return queryToObject(ContractTask.class, sql, contractTaskId);
	}
	
	public Integer saveTask(ContractTask ct, Integer userId) throws IOException, SQLException, JTBException {
		
		ContractTask oldTask = null;
		// The stored task is read before the save so that the change log and the notice-moment
		// check below compare against it.
		if (ct.getContractTaskId() != null) oldTask = readTask(ct.getContractTaskId());
		
		Integer id = connection.save("contract__contract_task", "contract_task_id", ct.getBaseStringMap());
		
		// The parent contract supplies the name and customer id for the activity entry.
		Contract c = readContract(ct.getContractId());
		
		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(c.getContractId());
		a.setSubRefObject(ContractTask.class.getName());
		a.setSubRefId(ct.getContractTaskId());
		if (userId != null) a.setUserId(userId);
		a.setCustomerId(c.getCustomerId());
		
		if (oldTask != null) {
			a.setCode("task-updated");
			a.setShortDescription("Contract task changed: "+ c.getName() +", "+ ct.getDescription());
			
			a.logChange(oldTask, ct, contractTaskLogFields);
		}else {
			a.setCode("task-new");
			a.setShortDescription("Create task: "+ c.getName() +", "+ ct.getDescription());
			
			a.logNew(ct, contractTaskLogFields);
		}
		
		saveActivity(a);
		
		// if noticemoment changed, delete upcoming alerts
		if (oldTask != null && oldTask.getNoticeMoment() != null 
				&& oldTask.getNoticeMoment().equals(ct.getNoticeMoment()) == false) {
			// Only open events are removed; inprogress and done events are kept as history. If the
			// old task had no notice moment, nothing is deleted.
			connection.query("delete from contract__contract_task_event where status='open' and contract_task_id = ?", 
					ct.getContractTaskId());
		}
		
		// Regenerates events for the new settings. An inactive task returns without creating any
		// events.
		buildTasksEvents(ct);

		return id;
	}
	
	public void deleteTask(Integer contractTaskId, Integer userId) throws IOException, SQLException, JTBException {
		// Task and contract are read first so the activity can describe the task. The log entry is
		// saved before the rows are deleted.
		ContractTask ct = readTask(contractTaskId);
		Contract c = readContract(ct.getContractId());
		
		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(c.getContractId());
		a.setSubRefObject(ContractTask.class.getName());
		a.setSubRefId(ct.getContractTaskId());
		if (userId != null) a.setUserId(userId);
		a.setCustomerId(c.getCustomerId());
		
		a.setCode("task-deleted");
		a.setShortDescription("Contract task deleted: "+ c.getName() +", "+ ct.getDescription());
		
		a.logDelete(ct, contractTaskLogFields);
		
		saveActivity(a);
		
		connection.query("delete from contract__contract_task where contract_task_id = ?", contractTaskId);
		// The task's events are deleted together with the task.
		connection.query("delete from contract__contract_task_event where contract_task_id = ?", contractTaskId);
	}
	
	public void updateTaskEventStatus(Integer contractTaskEventId, String status, String note) throws SQLException, IOException, JTBException {
		
		ContractTaskEvent event = readTaskEvent(contractTaskEventId);
		Contract contract = readContract(event.getContractId());
		
		// A null note counts as empty and surrounding whitespace is removed, so "  " compared with
		// a stored "" is no change.
		if (note == null) note = "";
		note = note.trim();
		
		Activity a = new Activity();
		
		// Validation runs after the reads and before any write, so an invalid status changes
		// nothing.
		if ("open".equals(status) == false
				&& "inprogress".equals(status) == false
				&& "done".equals(status) == false) {
			throw new InvalidStateException("Invalid status: "+ status);
		}
		
		// Each field is updated only when it differs, and the old and new values are recorded on
		// the activity.
		if (event.getStatus().equals(status) == false) {
			a.addValue("status", event.getStatus(), status);
			connection.query("update contract__contract_task_event set status = ? where contract_task_event_id = ?", status, contractTaskEventId);
		}
		
		if (note.equals(event.getNote()) == false) {
			a.addValue("note", event.getNote(), note);
			connection.query("update contract__contract_task_event set note = ? where contract_task_event_id = ?", note, contractTaskEventId);
		}
		
		// No activity is saved when nothing changed. When only the note changed, the description
		// still shows the unchanged statuses, for example open => open.
		if (a.changeCount() > 0) {
			a.setRefObject(Contract.class.getName());
			a.setRefId(contract.getContractId());
			a.setCustomerId(contract.getCustomerId());
			
			a.setCode("task-updated");
			a.setShortDescription("Contract #"+ contract.getContractId() +" task status changed: "+ event.getStatus() + " => "+ status);
			
			saveActivity(a);
		}
	}
	
	public List<Contract> readActiveContracts() throws SQLException, JTBException, IOException {
		// A contract qualifies when it has at least one active task. Each qualifying contract is
		// then fully loaded through readContract.
		List<BaseStringMap> recs = connection.queryBsmList("select distinct contract_id from contract__contract_task where active = true");
		
		List<Contract> list = new ArrayList<Contract>();
		for (BaseStringMap rec : recs) {
			Integer contractId = rec.getPropertyInt("contract_id");
			Contract c = readContract(contractId);
			list.add(c);
		}
		
		return list;
	}
	
	public List<Contract> readByCustomer(Integer userId, Integer customerId) throws SQLException {
		
		// With a null userId the list is always empty. Otherwise hasPermission is checked once per
		// contract row, and admins see every contract.
		List<BaseStringMap> bsms = connection.queryBsmList("select * from contract__contract where customer_id = ? order by start_date", customerId);
		
		List<Contract> contracts = new ArrayList<Contract>();
		for (BaseStringMap bsm : bsms) {
			Contract c = new Contract();
			c.setBaseStringMap(bsm);
			
			if (userId != null && this.hasPermission(userId, c.getContractId())) {
				
				contracts.add(c);
			}
		}
		
		return contracts;
	}

	
	/**
	 * 'dashboardRequest'    =>  upcoming: false; status_open: true; status_inprogress : true
	 * 
	 * @param opts
	 * @return
	 * @throws SQLException 
	 */
	public QueryResult<ContractTask> searchTasks(Map<String, Object> opts) throws SQLException, JTBException {
		
		// cte1 joins the task's earliest event that is not done, and cte2 joins its latest event
		// of any status. The result gives the next alert (alert_date and alert_status) and the
		// last one. Expressions of the form ifnull(cte1, cte2) mean the pending event if there is
		// one, otherwise the last event. The {{where}} marker is replaced further down.
		String sql = "select ct.*, contract.name contract_name, customer.customer_name, contract.customer_id, cte1.task_date alert_date, cte1.status alert_status, cte2.task_date last_alert_date, cte2.status last_alert_status\n"
				+ "from contract__contract_task ct\n"
				+ "left join contract__contract_task_event cte1 on (ct.contract_task_id = cte1.contract_task_id and cte1.status <> 'done'"
				+ "	and cte1.task_date = (select min(task_date) from contract__contract_task_event where contract_task_id = ct.contract_task_id and status <> 'done'))\n"
				+ "left join contract__contract_task_event cte2 on (ct.contract_task_id = cte2.contract_task_id"
				+ "	and cte2.task_date = (select max(task_date) from contract__contract_task_event where contract_task_id = ct.contract_task_id))\n"
				+ "left join contract__contract contract on (contract.contract_id = ct.contract_id)\n"
				+ "left join customer__customer customer on (customer.customer_id = contract.customer_id)\n"
				+ "{{where}}\n"
				+ "group by ct.contract_task_id\n"
				+ "having\n"
				+ "	(cte1.task_date = min(cte1.task_date) or cte1.task_date is null)\n"
				+ "	and (cte2.task_date = max(cte2.task_date) or cte2.task_date is null)\n"
				+ "order by ifnull( cte1.task_date, cte2.task_date) desc\n";
		
		// A dashboard request overwrites the filter keys in the caller's own map: overdue only,
		// open or in progress, not done. dashboardRequest must hold a Boolean.
		if (MapUtil.hasProperty(opts, "dashboardRequest") && (Boolean) opts.get("dashboardRequest")) {
			opts.put("upcoming", false);
			opts.put("status_open", true);
			opts.put("status_inprogress", true);
			opts.put("status_done", false);
		}
		
		List<String> where = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		
		int statusSelected = 0;
		// When any status flag is set, only active tasks are kept, and the status of the pending
		// event (or of the last event) must match one of the selected statuses. statusSelected
		// counts how many were chosen.
		if (MapUtil.boolValue(opts, "status_open") || MapUtil.boolValue(opts, "status_inprogress") || MapUtil.boolValue(opts, "status_done")) {
			String wstatus = "";
			if (MapUtil.boolValue(opts, "status_open")) {
				if (wstatus.length() > 0) wstatus += " OR ";
				wstatus += " ( ifnull(cte1.status, cte2.status) = 'open' ) ";
				statusSelected++;
			}
			if (MapUtil.boolValue(opts, "status_inprogress")) {
				if (wstatus.length() > 0) wstatus += " OR ";
				wstatus += " ( ifnull(cte1.status, cte2.status) = 'inprogress' ) ";
				statusSelected++;
			}
			if (MapUtil.boolValue(opts, "status_done")) {
				if (wstatus.length() > 0) wstatus += " OR ";
				wstatus += " ( ifnull(cte1.status, cte2.status) = 'done' ) ";
				statusSelected++;
			}
			where.add(" ct.active = true ");
			if (wstatus.length() > 0) where.add(wstatus);
		}
		
		
		if (MapUtil.hasProperty(opts, "q")) {
			// One pattern fills all three placeholders. The OR clause stays grouped because each
			// where entry is wrapped in parentheses when they are joined.
			String q = "%"+ opts.get("q") +"%";
			where.add("customer.customer_name LIKE ? OR contract.name LIKE ? OR ct.description LIKE ?");
			params.add(q);
			params.add(q);
			params.add(q);
		}
		
		
		// Moved to 23:59:59 so that comparing formatted dates with "<=" includes every event dated
		// today.
		Date today = new Date();
		today.setHours(23);
		today.setMinutes(59);
		today.setSeconds(59);
		
		// upcoming=false keeps tasks whose pending event date, or last event date when none is
		// pending, is on or before today. The second branch adds a condition already covered by
		// the first, so both branches select the same tasks.
		if (MapUtil.hasProperty(opts, "upcoming") && (Boolean) opts.get("upcoming") == false) {
			if (statusSelected > 0) {
				// alert < = 'x' or ifnull(last_alert, next_alert) <= x
				where.add(" cte1.task_date <= ? or (cte1.task_date is null and cte2.task_date <= ?) ");
				params.add(DateUtil.dateForm2.format(today));
				params.add(DateUtil.dateForm2.format(today));
			}else {
				// (next_alert_date <= x or (next_alert_date is null and last_alert_date <= x))
				where.add(" cte1.task_date <= ? or (cte1.task_date is not null and cte1.task_date <= ?) or (cte1.task_date is null and cte2.task_date <= ?) ");
				params.add(DateUtil.dateForm2.format(today));
				params.add(DateUtil.dateForm2.format(today));
				params.add(DateUtil.dateForm2.format(today));
			}
		}
		
		// The same permission subquery as in searchContract, applied to the task's contract id.
		if (MapUtil.hasProperty(opts, "allowedUserId") && (opts.get("allowedUserId") instanceof Integer)) {
			String contractFilter = filterWhereUser((Integer) opts.get("allowedUserId"));
			if (contractFilter != null) where.add("ct.contract_id IN "+ contractFilter);
		}
		
		if (where.size() > 0) {
			// Entries are joined so that each stays in its own parentheses. For example, an active
			// filter and a q filter give "WHERE ( ct.active = true ) AND (customer.customer_name
			// LIKE ? OR ...) ".
			String sqlWhere = "WHERE (" + StringUtil.join(") AND (", where) + ") ";
			sql = sql.replace("{{where}}", sqlWhere);
		}else {
			sql = sql.replace("{{where}}", "");
		}
		
		ResultSet rs = connection.queryResultSet(sql, params.toArray());
		QueryResult<ContractTask> qr = new QueryResult<ContractTask>();
		// opts is passed to fill, and next values are computed only for the objects fill kept,
		// with extra queries per task.
		qr.fill(ContractTask.class, rs, opts);
		
		setNextValues(qr.getObjects());

		rs.close();
		
		return qr;
	}
	
	/**
	 * loops trough tasks and updates/creates events
	 * 
	 * @param contractId
	 * @param oldContract
	 * @throws SQLException 
	 * @throws IOException 
	 * @throws JTBException 
	 */
	public void updateContractTasks(Integer contractId, Contract oldContract) throws SQLException, JTBException, IOException {
		// The contract is reloaded so that its tasks come from the database.
		Contract c = readContract(contractId);
		
		for (ContractTask ct : c.getTasks()) {
			
			// Status-change tasks are checked only when the pre-save contract is available
			// (oldContract is null for a new contract). All other tasks get date-based events.
			if ("change_status".equals(ct.getNoticeMoment())) {
				if (oldContract != null) {
					buildTasksEventsStatus(oldContract, ct);
				}
			}else {
				// moment-based/calculated messages
				buildTasksEvents(ct);
			}
		}

	}
	
	/**
	 * called from cronjob
	 * generates and updates task-events
	 * @throws IOException 
	 * @throws JTBException 
	 */
	public void cronGenerateRefTasks() throws SQLException, JTBException, IOException {
		// Only contracts with an active task are visited. Inactive tasks are skipped again inside
		// buildTasksEvents. For change_status tasks nextDate returns null, so the cron creates no
		// events for them.
		List<Contract> activeContracts = readActiveContracts();
		
		for (Contract c : activeContracts) {
			for (ContractTask ct : c.getTasks()) {
				buildTasksEvents(ct);
			}
		}
	}
	
	/**
	 * check if status ContractTask needs to be generated, based on changed contract-status
	 * 
	 * @param oldContract
	 * @param contractTask
	 * @throws SQLException 
	 * @throws IOException 
	 * @throws JTBException 
	 */
	protected void buildTasksEventsStatus(Contract oldContract, ContractTask contractTask) throws SQLException, JTBException, IOException {
		// Called after the save, so the contract read here holds the new status, while oldContract
		// is the copy from before the save.
		if ("change_status".equals(contractTask.getNoticeMoment()) == false) throw new InvalidStateException("Wrong notice moment ContractTask");
		
		Contract contract = queryToObject(Contract.class, "select * from contract__contract where contract_id = ?", oldContract.getContractId());
		
		// status not changed,  regular check
		if (contract.getStatus().equals(oldContract.getStatus())) return;
		
		// if current status is not param noticeStatus, skip
		List<String> noticeStatuses = contractTask.getNoticeStatusList();
		// An event dated now is created only when the status actually changed and the new status
		// is one of the task's notice statuses. createEvent still skips it if the task already has
		// an event on that day.
		if (noticeStatuses.indexOf(contract.getStatus()) == -1) return;
		
		createEvent(contractTask, new Date());
	}
	
	/**
	 * create ContractTaskEvent, for alerts to be send
	 * the message-value contains a working copy of the message
	 * - for on_date: remaining-message copied to following event
	 * - since_date_recurrent: the date value is the next date depending on timenotice
	 * - other: next-date calculated from the contract's start, renewal or end date
	 * 
	 * @param contractTask
	 * @throws SQLException 
	 * @throws IOException 
	 * @throws JTBException 
	 */
	protected void buildTasksEvents(ContractTask contractTask) throws SQLException, JTBException, IOException {
		// Inactive tasks never get events, whichever path calls this method.
		if (contractTask.isActive() ==  false) return;
		
		// Existing events come earliest first, so the last element is the latest event, which
		// nextDate uses as its reference.
		List<ContractTaskEvent> events = getTaskEvents(contractTask.getContractTaskId());
		Contract c = queryToObject(Contract.class, "select * from contract__contract where contract_id = ?", contractTask.getContractId());
		
		// Recurrent tasks first get an event at the task date, then one event per step computed by
		// nextDate. The loop stops when createEvent returns null, meaning the date was missing or
		// already had an event, and it runs at most 21 times.
		if (contractTask.getNoticeMoment().equals("since_date_recurrent")) {
			ContractTaskEvent evt = null;
			int loopCount = 0;
			
			// create first event
			createEvent(contractTask, contractTask.getTaskDate());
			
			// recalc
			do {
				Date d = nextDate(c, contractTask, events);
				
				evt = createEvent(contractTask, d);
				
				if (evt != null) {
					// The new event becomes the last element, so the next nextDate call steps past
					// it.
					events.add(evt);
				}
			} while(evt != null && loopCount++ < 20);
			
			return;
		}
		
		if (contractTask.getNoticeMoment().equals("on_date")) {
			// on_date tasks have a single event at the task date; createEvent replaces the pending
			// one.
			createEvent(contractTask, contractTask.getTaskDate());
		}else {
			// All other moments get one computed date. When nextDate gives null (no reference
			// date, or an unhandled moment such as change_status), createEvent returns without
			// creating anything.
			Date d = nextDate(c, contractTask, events);
			createEvent(contractTask, d);
		}
	}
	
	public ContractTaskEvent createEvent(ContractTask contractTask, Date date) throws SQLException, IOException {
		
		// A null date means no event, and the null return also ends the recurrent loop in
		// buildTasksEvents.
		if (date == null) return null;
		
		// The date is compared by calendar day through date(task_date), so a second event on the
		// same day for the same task is refused whatever its time.
		String ymd = DateUtil.dateForm3.format(date);
		
		// check: if date already set, skip!
		Integer c = connection.queryValue("select count(*) from contract__contract_task_event where contract_task_id = ? and date(task_date) = ?", 
				Integer.class, contractTask.getContractTaskId(), ymd);
		if (c > 0) return null;
		
		String note = "";
		
		if (contractTask.getNoticeMoment().equals("on_date")) {
			// get remaining note, used by on_date-moment, most-recent note with content will be used
			String sql = "select note from contract__contract_task_event "
					+ "where contract_task_id = ? and status in ('open', 'inprogress') and trim(ifnull(note,'')) <> '' order by task_date desc limit 1 ";
			// The newest open or inprogress event with a non-blank note gives the note carried
			// into the new event. Those events are then deleted, which leaves at most one pending
			// event for an on_date task.
			note = connection.queryValue(sql, String.class, contractTask.getContractTaskId());
			if (note == null) note = "";
			
			// cleanup prev events
			connection.query("delete from contract__contract_task_event where contract_task_id = ? and status in ('open', 'inprogress')", contractTask.getContractTaskId());
		}
		
		// create new event
		ContractTaskEvent cte = new ContractTaskEvent();
		// New events always start as open, and they are tied to both the task and the contract so
		// that readTaskEvent callers can reach the contract.
		cte.setContractTaskId(contractTask.getContractTaskId());
		cte.setContractId(contractTask.getContractId());
		cte.setTaskDate(date);
		cte.setStatus("open");
		cte.setNote(note);
		connection.save("contract__contract_task_event", "contract_task_event_id", cte);
		
		return cte;
	}
	
	public List<ContractTaskEvent> getTaskEvents(Integer contractTaskId) throws SQLException, JTBException {
		// Ascending by date; nextDate and buildTasksEvents rely on this order to treat the last
		// element as the latest event.
		return queryToList(ContractTaskEvent.class, "select * "
						+ " from contract__contract_task_event where contract_task_id = ? order by task_date", contractTaskId);
	}
	
	protected Date nextDate(Contract contract, ContractTask mainContractTask, List<ContractTaskEvent> events) throws SQLException, JTBException {
		ContractTaskEvent lastEvent = null;
		// With no events, lastEvent stays null, which makes the recurrent branch return its first
		// step.
		if (events.size() > 0) lastEvent = events.get(events.size() - 1);
		
		// on_date events come straight from the task date in buildTasksEvents, so reaching this
		// point is treated as an error.
		if ("on_date".equals(mainContractTask.getNoticeMoment())) 
			throw new InvalidStateException("nextDate() called for on_date-moment");
		
		if ("since_date_recurrent".equals(mainContractTask.getNoticeMoment())) {
			// Steps of timeNotice * x units from the task date. Example: a monthly notice of 3
			// gives task date +3, +6, +9 months, and so on. The first step that is today or later,
			// or any step when there are no events, or the first step after the latest event's
			// date is returned.
			Date d1 = mainContractTask.getTaskDate();
			int ymdNow = DateUtil.ymdNow();
			
			int x = 1;
			while(true) {
				Date d2 = DateUtil.calcDate(d1, mainContractTask.getTimeNoticeUnit(), mainContractTask.getTimeNotice() * x);
				int ymdD2 = DateUtil.date2ymd(d2);
				
				// The date checks compare yyyymmdd integers, so only the day counts; the time of
				// day does not.
				if (ymdD2 >= ymdNow || lastEvent == null || d2.after(lastEvent.getTaskDate())) return d2;
				x++;
			}
		}
		
		if ("after_start".equals(mainContractTask.getNoticeMoment())) {
			// before_ and after_ variants share calculateMoment, which picks the direction from
			// the prefix. A missing reference date yields null, and then no event is created.
			if (contract.getStartDate() == null) return null;
			return calculateMoment(mainContractTask, contract.getStartDate());
		}
		
		if ("before_start".equals(mainContractTask.getNoticeMoment())) {
			if (contract.getStartDate() == null) return null;
			return calculateMoment(mainContractTask, contract.getStartDate());
		}
		
		if ("after_renewal".equals(mainContractTask.getNoticeMoment())) {
			// The renewal date comes from the Contract getter, which renewContract also relies on.
			if (contract.getRenewalDate() == null) return null;
			return calculateMoment(mainContractTask, contract.getRenewalDate());
		}
		
		if ("before_renewal".equals(mainContractTask.getNoticeMoment())) {
			if (contract.getRenewalDate() == null) return null;
			return calculateMoment(mainContractTask, contract.getRenewalDate());
		}
		
		if ("before_end".equals(mainContractTask.getNoticeMoment())) {
			if (contract.getEndDate() == null) return null;
			return calculateMoment(mainContractTask, contract.getEndDate());
		}
		
		if ("after_end".equals(mainContractTask.getNoticeMoment())) {
			if (contract.getEndDate() == null) return null;
			return calculateMoment(mainContractTask, contract.getEndDate());
		}
		
		// Any other moment, including change_status, has no computed date.
		return null;
	}
	
	protected Date calculateMoment(ContractTask ct, Date refDate) {
		// The offset is timeNotice units forward, or backward for before_ moments. Example:
		// before_end with 2 week gives nextWeek(endDate, -2).
		int x = 1;
		if (ct.getNoticeMoment().startsWith("before_")) x = -1;
		
		if ("day".equals(ct.getTimeNoticeUnit())) {
			return DateUtil.nextDay(refDate, ct.getTimeNotice() * x);
			
		}else if ("week".equals(ct.getTimeNoticeUnit())) {
			return DateUtil.nextWeek(refDate, ct.getTimeNotice() * x);
			
		}else if ("month".equals(ct.getTimeNoticeUnit())) {
			return DateUtil.nextMonth(refDate, ct.getTimeNotice() * x);
			
		}else if ("year".equals(ct.getTimeNoticeUnit())) {
			// Years are computed as 12 months each, so 1 year before a date is nextMonth(date,
			// -12).
			return DateUtil.nextMonth(refDate, ct.getTimeNotice() * 12 * x);
		}
		
		// An unrecognised unit yields null, and then no event is created.
		return null;
	}
	
	public Contract readContract(Integer contractId) throws SQLException, JTBException {
		Contract c = queryToObject(Contract.class, "select * from contract__contract where contract_id = ?", contractId);
		// A missing contract returns null before any related data is loaded.
		if (c == null) return null;
		
		if (c.getCustomerId() != null) {
			Customer cust = customerService.readCustomer(c.getCustomerId());
			c.setCustomer(cust);
		}
		
		// Each task builds its warning message from the loaded contract, so tasks are set on the
		// contract after their messages are built.
		List<ContractTask> tasks = readTasks(contractId);
		for (ContractTask ct : tasks)
			ct.createWarningMessage(c);
		
		c.setTasks(tasks);
		
		List<DbFile> files = listFiles(contractId);
		c.setFiles(files);
	
		List<Contract> related = listRelated(contractId);
		c.setRelatedContracts(related);
	
		List<UserPermission> perms = listPermissions(contractId);
		c.setPermissions(perms);
		
		return c;
	}
	
	public Integer saveContract(Contract c, Integer loggedIn_userId) throws IOException, SQLException, JTBException {
		Contract oldContract = null;
		// The stored contract, with its tasks, is read before the save; it is needed for the
		// change log and for the status-change tasks in updateContractTasks.
		if (c.getContractId() != null) oldContract = readContract(c.getContractId());
		
		Integer id = connection.save("contract__contract", "contract_id", c);
		
		List<Integer> userPermissionIds = new ArrayList<Integer>();
		for (int x = 0; x < c.getPermissions().size(); x++) {
			UserPermission cp = c.getPermissions().get(x);
			// Each submitted permission is bound to this contract and saved, and its id is kept as
			// a survivor.
			cp.setRefObject("contract");
			cp.setRefId(id);
			Integer cpid = connection.save("base__user_permission", "user_permission_id", cp);
			userPermissionIds.add(cpid);
		}
		// clear non-submitted
		if (userPermissionIds.size() == 0) {
			// An empty permission list removes every permission row of the contract.
			connection.query("delete from base__user_permission where ref_object='contract' and ref_id = ?", id);
		}else {
			String str = StringUtil.join(", ", userPermissionIds);
			// Rows not saved in this call are removed. For saved ids 4 and 9 the statement ends
			// "NOT IN (4, 9)".
			connection.query("delete from base__user_permission where ref_object='contract' and ref_id = ? AND user_permission_id NOT IN ("+ str +")", id);
		}
		
		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(c.getContractId());
		// May be null, as when renewContract saves on its own.
		a.setUserId(loggedIn_userId);
		
		a.setCustomerId(c.getCustomerId());
		
		if (oldContract != null) {
			a.setCode("contract-updated");
			// A caller can set activityLogDescription on the contract's map to replace the default
			// description, as renewContract does.
			if (c.getBaseStringMap().hasProperty("activityLogDescription"))
				a.setShortDescription(c.getBaseStringMap().getProperty("activityLogDescription"));
			else
				a.setShortDescription("Contract changed: "+ c.getName());
			
			a.logChange(oldContract, c, contractLogFields);
		}else {
			a.setCode("contract-new");
			a.setShortDescription("Create contract: "+ c.getName());
			a.logNew(c, contractLogFields);
		}
		
		saveActivity(a);
		
		// Runs after the save so that event generation sees the new dates and status, with the old
		// copy for status-change detection.
		updateContractTasks(id, oldContract);

		return id;
	}
	
	public void deleteContract(Integer contractId, Integer loggedIn_userId) throws SQLException, JTBException, IOException {
		// Read before the delete so that the activity keeps the contract's name, customer and
		// values.
		Contract c = readContract(contractId);
		
		// Tasks, file links and related links are removed before the contract row.
		connection.query("delete from contract__contract_task where contract_id = ?", contractId);
		connection.query("delete from contract__contract_file where contract_id = ?", contractId);
		connection.query("delete from contract__contract_related where contract_id = ?", contractId);
		connection.query("delete from contract__contract where contract_id = ?", contractId);
		
		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(c.getContractId());
		a.setUserId(loggedIn_userId);
		
		a.setCustomerId(c.getCustomerId());
		
		a.setCode("contract-delete");
		a.setShortDescription("Delete contract: "+ c.getName());
		
		a.logDelete(c, contractLogFields);
		
		saveActivity(a);
	}
	
	public void renewContract(Contract c) throws IOException, SQLException, JTBException {
		// Each guard prints a reason and returns without changing anything: no end date, no
		// auto-renew, or status not active.
		if (c.getEndDate() == null) {
			System.out.println("Contract.renewContract("+ c.getContractId() +"), skipping, no end date");
			return;
		}
		if (c.isAutoRenew() == false) {
			System.out.println("Contract.renewContract("+ c.getContractId() +"), no autorenew");
			return;
		}
		if ("active".equals(c.getStatus()) == false) {
			System.out.println("Contract.renewContract("+ c.getContractId() +"), skipping, status not active");
			return;
		}
		
		Date originalEndDate = c.getEndDate();
		
		// Dates are compared as yyyymmdd integers, so the time of day does not matter.
		int ymdRenewalDate = DateUtil.date2ymd(c.getRenewalDate());
		int ymdToday = DateUtil.date2ymd(new Date());
		
		boolean updated = false;
		// The end date is pushed forward one renewal period per pass until the derived renewal
		// date is after today. Example: with a renewal period of 1 year and an end date two
		// periods behind, two passes run.
		while(ymdRenewalDate <= ymdToday) {
			// bit lazy: needs set for renewalDate getter to calculate next renewal date
			Date d = c.getEndDate();
			d = DateUtil.calcDate(d, c.getRenewUnit(), c.getRenewPeriod());
			c.setEndDate(d);
			
			// check if next > prev
			int prevRenewalDate = ymdRenewalDate;
			ymdRenewalDate = DateUtil.date2ymd(c.getRenewalDate());
			updated = true;
			
			// renewal date is not increasing... prevent endless-loop!
			if (ymdRenewalDate <= prevRenewalDate) {
				// When the renewal date does not move forward (for example a renew period of 0),
				// the original end date is restored and nothing is saved.
				c.setEndDate(originalEndDate);
				updated = false;
				break;
			}
		}
		
		if (updated) {
			Date newEndDate = c.getEndDate();
			
			// reload contract
			c = readContract(c.getContractId());
			c.setEndDate(newEndDate);
			c.getBaseStringMap().setProperty("activityLogDescription", 
					"Contract renewed: "+ c.getName() +", "+ DateUtil.dateForm4.format(originalEndDate) +" => "+ DateUtil.dateForm4.format(c.getEndDate()));
			
			// this will handle task update!
			saveContract(c, null);
			// Cleared so that the renewal text does not carry over into later saves of this
			// object.
			c.getBaseStringMap().unsetProperty("activityLogDescription");
			
			// With a null old contract, this second pass regenerates only the date-based task
			// events.
			updateContractTasks(c.getContractId(), null);
		}
		
	}
	
	/**
	 * link contract to given contract
	 * 
	 * @param contractId
	 * @param refContractId
	 * @param reqUserId
	 * @throws SQLException
	 * @throws IOException 
	 * @throws JTBException 
	 */
	public void linkContract(Integer contractId, Integer refContractId, Integer reqUserId) throws SQLException, IOException, JTBException {
		
		// Links are one-directional (contract_id to ref_contract_id), and a pair that is already
		// linked is left unchanged and not logged.
		Integer i = connection.queryValue("select count(*) from contract__contract_related where contract_id = ? and ref_contract_id = ?", 
				Integer.class, contractId, refContractId);
		
		if (i > 0) return;
		
		Integer s = connection.queryValue("select max(sort) from contract__contract_related where contract_id = ?", Integer.class, contractId);
		// A new link sorts after the existing ones: no links or a highest sort of 0 gives 1, and a
		// highest sort of 3 gives 4.
		if (s == null || s == 0) 
			s = 1;
		else
			s++;
		
		ContractRelated cr = new ContractRelated();
		cr.setContractId(contractId);
		cr.setRefContractId(refContractId);
		cr.setSort(s);
		connection.save("contract__contract_related", "contract_related_id", cr);
		
		// Both contracts are read after the save to supply names and the customer for the
		// activity.
		Contract contract = readContract(contractId);
		Contract refContract = readContract(refContractId);
		
		Activity a = new Activity();
		a.setUserId(reqUserId);
		a.setRefObject(Contract.class.getName());
		a.setRefId(contractId);
		
		a.setCustomerId(contract.getCustomerId());
		
		a.setCode("contract-linked");
		a.setShortDescription("Contract, linked: "+ contract.getName() +" <=> "+ refContract.getName());
		
		a.addValue("contractId", null, contract.getContractId());
		a.addValue("refContractId", null, refContract.getContractId());
		
		saveActivity(a);
	}
	
	/**
	 * unlink related contract
	 * @param contractId
	 * @param refContractId
	 * @param reqUserId
	 * @throws SQLException
	 * @throws IOException 
	 * @throws JTBException 
	 */
	public void unlinkContract(Integer contractId, Integer refContractId, Integer reqUserId) throws SQLException, IOException, JTBException {
		// The activity is logged even when no link row existed.
		connection.query("delete from contract__contract_related where contract_id = ? and ref_contract_id = ?", contractId, refContractId);
		
		Contract contract = readContract(contractId);
		Contract refContract = readContract(refContractId);
		
		Activity a = new Activity();
		a.setUserId(reqUserId);
		a.setRefObject(Contract.class.getName());
		a.setRefId(contractId);
		
		a.setCustomerId(contract.getCustomerId());
		
		a.setCode("contract-unlinked");
		a.setShortDescription("Contract, unlinked: "+ contract.getName() +" <=> "+ refContract.getName());
		
		a.addValue("contractId", null, contract.getContractId());
		a.addValue("refContractId", null, refContract.getContractId());
		
		saveActivity(a);
	}
	
	public List<Integer> linkedContractIds(Integer contractId) throws SQLException {
		List<Integer> l = new ArrayList<Integer>();
		
		// distinct collapses repeated links to the same target into one id.
		ResultSet rs = connection.queryResultSet("select distinct ref_contract_id from contract__contract_related where contract_id = ?", contractId);
		
		while(rs.next()) {
			Integer id = rs.getInt("ref_contract_id");
			l.add(id);
		}
		rs.close();
		
		return l;
	}
	
	public List<Contract> listRelated(Integer contractId) throws SQLException, JTBException {
		// Gives the linked contracts in link order, with type and customer names joined in;
		// readContract attaches them as related contracts.
		String sql = "select c.*, ct.name contract_type_name, customer.customer_name\n"
				+ "from contract__contract c\n"
				+ "join contract__contract_related cr on (c.contract_id = cr.ref_contract_id)\n"
				+ "left join contract__contract_type ct on (c.contract_type_id = ct.contract_type_id)\n"
				+ "left join customer__customer customer on (customer.customer_id = c.customer_id)\n"
				+ "where cr.contract_id = ?\n"
				+ "order by cr.sort\n";
		
		return queryToList(Contract.class, sql, contractId);
	}
	
	public List<DbFile> listFiles(Integer contractId) throws SQLException, JTBException {
		// Files come in the order of the link's sort column, which linkFile and updateFileSort
		// maintain.
		String sql = "		select df.*\n"
				+ "from base__db_file df\n"
				+ "join contract__contract_file cf on (df.db_file_id = cf.db_file_id)\n"
				+ "where cf.contract_id=?\n"
				+ "order by cf.sort\n";
		
		return queryToList(DbFile.class, sql, contractId);
	}
	
	public void updateFileSort(Integer contractId, List<Integer> dbFileIds) throws SQLException {
		// The sort value is the zero-based position in the given list, so the first file gets 0.
		for (int x = 0; x < dbFileIds.size(); x++) {
			Integer fid = dbFileIds.get(x);
			connection.query("update contract__contract_file set sort = ? where contract_id = ? and db_file_id = ?", x, contractId, fid);
		}
	}
	
	/**
	 * link existing file to contract
	 * - duplicates not allowed!
	 * @param contractId
	 * @param dbFileId
	 * @throws JTBException 
	 * @throws IOException 
	 */
	public void linkFile(Integer contractId, Integer dbFileId, Integer reqUserId) throws SQLException, IOException, JTBException {
		// existing?
		Integer count = connection.queryValue("select count(*) from contract__contract_file where contract_id = ? and db_file_id = ?", Integer.class, contractId, dbFileId);
		// An existing link makes the call return without writing or logging anything.
		if (count > 0) return;
		
		// sort
		Integer sort = connection.queryValue("select max(sort) from contract__contract_file where contract_id = ?", Integer.class, contractId);
		// A new link sorts after the others: no links gives 1, and a highest sort of 5 gives 6.
		if (sort == null) sort = 0;
		sort++;
		
		// save link
		connection.query("insert into contract__contract_file (contract_id, db_file_id, sort) values (?, ?, ?)", contractId, dbFileId, sort);
		
		// The file and the contract are read after the insert to supply the filename and customer
		// for the activity.
		DbFile df = fileService.readFile(dbFileId);
		Contract c = readContract(contractId);
		
		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(contractId);
		a.setUserId(reqUserId);
		
		a.setCustomerId(c.getCustomerId());
		
		a.setCode("document-linked");
		a.setShortDescription("Contract, document linked: "+ c.getName() +", "+ df.getOriginalFilename());
		
		a.addValue("dbFileId", null, df.getDbFileId());
		a.addValue("originalFilename", null, df.getOriginalFilename());
		a.addValue("refDescription", null, df.getRefDescription());
		
		saveActivity(a);
	}
	
	public void unlinkFile(Integer contractId, Integer dbFileId, Integer reqUserId) throws SQLException, JTBException, IOException {
		// The link is removed first, and the file is then read for its name; the file itself is
		// not deleted.
		connection.query("delete from contract__contract_file where contract_id = ? and db_file_id = ?", contractId, dbFileId);
		
		DbFile df = fileService.readFile(dbFileId);
		Contract c = readContract(contractId);
		
		Activity a = new Activity();
		a.setRefObject(Contract.class.getName());
		a.setRefId(contractId);
		a.setCustomerId(c.getCustomerId());
		a.setUserId(reqUserId);
		
		a.setCode("document-unlinked");
		a.setShortDescription("Contract, document unlinked: "+ c.getName() +", "+ df.getOriginalFilename());
		
		a.addValue("dbFileId", null, df.getDbFileId());
		a.addValue("originalFilename", null, df.getOriginalFilename());
		a.addValue("refDescription", null, df.getRefDescription());
		
		saveActivity(a);
	}
	 
	
	public List<UserPermission> listPermissions(Integer contractId) throws SQLException, JTBException {
		// Left joins keep every permission row: a user grant has no group_name, and a group grant
		// has no username.
		String sql = "select p.*, u.username, ug.group_name\n"
				+ "from base__user_permission p\n"
				+ "left join base__user u on (p.user_id = u.user_id)\n"
				+ "left join base__user_group ug on (p.group_id = ug.user_group_id)\n"
				+ "where p.ref_object = 'contract' and p.ref_id = ?\n";
		
		return queryToList(UserPermission.class, sql, contractId);
	}
	
	public boolean hasPermission(Integer userId, Integer contractId) throws SQLException {
		
		// Admins pass without a query. Otherwise the count covers permission rows of this contract
		// held directly by the user or by a group the user belongs to, with any access method.
		if (userService.isAdmin(userId)) return true;
		
		String sql = "select count(*) from base__user_permission p"
				+ " left join base__user_group_link ugl on (p.group_id = ugl.user_group_id)"
				+ " where ref_object = 'contract' and ref_id = ? "
				+ "		AND (p.user_id = ? or ugl.user_id = ?) limit  1 ";
		Integer c = connection.queryInteger(sql, contractId, userId, userId);
		
		if (c > 0) return true;
		
		return false;
	}
	
	public boolean hasWritePermission(Integer userId, Integer contractId) throws SQLException {
		
		// Same test as hasPermission, but only rows with access_method 'write' count.
		if (userService.isAdmin(userId)) return true;
		
		String sql = "select count(*) from base__user_permission p"
				+ " left join base__user_group_link ugl on (p.group_id = ugl.user_group_id)"
				+ " where ref_object = 'contract' and ref_id = ? and access_method='write' "
				+ "		AND (p.user_id = ? or ugl.user_id = ?) limit  1 ";
		Integer c = connection.queryInteger(sql, contractId, userId, userId);
		
		if (c > 0) return true;
		
		return false;
	}
	
	
	public boolean dailyAlertSent(Integer contractTaskId, Integer userId) throws SQLException {
		String sql = "select daily_alert_sent from contract__contract_task_user_meta where contract_task_id = ? and user_id = ?";
		// A missing meta row and a row with an empty daily_alert_sent both count as not sent.
		Date d = queryValue(Date.class, sql, contractTaskId, userId);
		if (d != null) return true;
		
		return false;
	}
	
	public void setDailyAlerts(Integer userId, boolean b, Integer reqUserId) throws SQLException, IOException {
		// Nothing is stored or logged when the preference already has the requested value.
		if (hasDailyAlerts(userId) == b) return;
	
		metaService.setMeta("user", userId, "contract_daily_alerts", (b ? "1" : "0"));
		
		Activity a = new Activity();
		a.setRefObject(User.class.getName());
		a.setRefId(userId);
		a.setUserId(reqUserId);
		
		a.setCode("daily-alerts");
		if (b)
			a.setShortDescription("Daily alerts activated");
		else
			a.setShortDescription("Daily alerts disabled");
		
		saveActivity(a);
	}
	
	public boolean hasDailyAlerts(Integer userId) throws SQLException {
		// The default "1" means users without a stored preference count as having daily alerts
		// enabled.
		String r = metaService.getMetaByKey("user", userId, "contract_daily_alerts", "1");
		return ("1".equals(r) ? true : false);
	}
	
	public void setWeeklyUpdate(Integer userId, Boolean b, Integer reqUserId) throws SQLException, IOException {
		// Same pattern as setDailyAlerts, using the contract_weekly_update key.
		if (hasWeeklyUpdate(userId) == b) return;
		
		metaService.setMeta("user", userId, "contract_weekly_update", (b ? "1" : "0"));
		
		Activity a = new Activity();
		a.setRefObject(User.class.getName());
		a.setRefId(userId);
		a.setUserId(reqUserId);
		
		a.setCode("weekly-update");
		if (b)
			a.setShortDescription("Weekly update activated");
		else
			a.setShortDescription("Weekly update disabled");
		
		saveActivity(a);
	}
	
	public boolean hasWeeklyUpdate(Integer userId) throws SQLException {
		// Users without a stored value count as subscribed, because the default is "1".
		String r = metaService.getMetaByKey("user", userId, "contract_weekly_update", "1");
		return ("1".equals(r) ? true : false);
	}
	
	public ContractTaskUserMeta readTaskUserMeta(Integer contractTaskId, Integer userId) throws SQLException, JTBException {
		// Returns the per-user state of a task, such as when its daily alert was sent.
		return queryToObject(ContractTaskUserMeta.class, 
				"select * from contract__contract_task_user_meta where contract_task_id = ? and user_id = ?", contractTaskId, userId);
	}
	
	public void markDailyAlertSent(Integer contractTaskId, Integer userId) throws IOException, SQLException, JTBException {
		// Updates the existing meta row or creates one, then stamps it with the current time, so
		// repeated calls only move the timestamp.
		ContractTaskUserMeta m = readTaskUserMeta(contractTaskId, userId);
		if (m == null) {
			m = new ContractTaskUserMeta();
			m.setContractTaskId(contractTaskId);
			m.setUserId(userId);
		}
		m.setDailyAlertSent(new Date());
		
		connection.save("contract__contract_task_user_meta", "contract_task_user_meta_id", m);
	}

	
}
