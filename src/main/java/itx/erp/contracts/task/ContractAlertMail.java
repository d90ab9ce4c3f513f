/*
 * Builds and sends contract task alert emails: a daily alert and a weekly summary, each listing a
 * user's open and in-progress contract tasks as an HTML table. handleDaily and handleWeekly are
 * the scheduled entry points. Each one checks the settings and a date stored through MetaService
 * so that it runs at most once a day, saves the new date, then loops over all user ids and calls
 * sendDaily or sendWeekly for the users the contract service marks for that mail. The send methods
 * search tasks, render rows with admin links, count statuses and fill the template variables
 * alert_summary and contract_alerts. Both templates are read once by code and then cached in
 * fields.
 */
package itx.erp.contracts.task;

import itx.erp.base.model.User;
import itx.erp.base.service.MetaService;
import itx.erp.base.service.UserService;
import itx.erp.base.util.LangUtil;
import itx.erp.contracts.model.ContractSettings;
import itx.erp.contracts.model.ContractTask;
import itx.erp.contracts.model.ContractTaskUserMeta;
import itx.erp.contracts.service.ContractService;
import itx.erp.helper.ErpConfig;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailTemplate;
import itx.erp.webmail.service.EmailService;
import itx.erp.webmail.service.EmailTemplateService;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.exception.RemoteApiException;
import belnorix.util.DateUtil;
import belnorix.util.StringUtil;

import org.apache.commons.validator.EmailValidator;

public class ContractAlertMail {
	
	protected ErpConfig appConfig;
	
	protected UserService userService;
	
	protected ContractService contractService;
	
	protected EmailService emailService;
	
	protected EmailTemplateService emailTemplateService;
	
	protected ContractSettings contractSettings;

	protected MetaService metaService;
	

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setContractService(ContractService contractService) {
		this.contractService = contractService;
	}

	public void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}

	public void setEmailTemplateService(EmailTemplateService emailTemplateService) {
		this.emailTemplateService = emailTemplateService;
	}

	public void setContractSettings(ContractSettings contractSettings) {
		this.contractSettings = contractSettings;
	}

	public void setMetaService(MetaService metaService) {
		this.metaService = metaService;
	}
	
	protected EmailTemplate etDaily = null;
	protected EmailTemplate etWeekly = null;
	
	/**
	 * Reads the daily template on the first call and keeps it in etDaily; later calls reuse the
	 * cached object, so template edits made after the first read are not seen while this instance
	 * lives.
	 */
	public EmailTemplate getTemplateDaily() throws SQLException, JTBException {
		if ( etDaily == null ) {
			etDaily = emailTemplateService.readByCode("CONTRACT_DAILY_ALERTS");
		}
		
		return etDaily;
	}
	
	public EmailTemplate getTemplateWeekly() throws SQLException, JTBException {
		if ( etWeekly == null ) {
			etWeekly = emailTemplateService.readByCode("CONTRACT_WEEKLY_UPDATE");
		}
		
		return etWeekly;
	}
	
	/**
	 * The weekly date is saved before any mail goes out. If a send throws partway through the user
	 * loop, sendWeekly() returns false for the rest of that day, and the remaining users get
	 * nothing from later passes that day.
	 */
	public void handleWeekly() throws SQLException, JTBException, IOException, MessagingException, RemoteApiException {
		if ( !sendWeekly() ) {
			return;
		}
		
		metaService.setMeta("contract", "weekly_update_date", DateUtil.date2string(new Date()));
		
		List<Integer> userids = userService.listAllIds();
		for ( Integer userid : userids ) {
			if ( !contractService.hasWeeklyUpdate(userid) ) {
				continue;
			}
			sendWeekly(userid);
		}
	}
	
	/**
	 * Decides whether the weekly summary is due. With no stored date, or one that cannot be
	 * parsed, it is due only on the configured day, compared with Date.getDay where Sunday is 0.
	 * It never fires twice on the same day, and once more than 7 days have passed it fires on any
	 * day, so a missed summary day is caught up. Example: summary day 1 (Monday), last sent ten
	 * days earlier, today a Friday: daysbetween is 10, above 7, so it returns true.
	 */
	protected boolean sendWeekly() throws SQLException {
		if ( !contractSettings.getWeeklySummary() ) return false;
		
		String lastdate = metaService.getMetaNameKey("contract", "weekly_update_date");
		int summaryDay = contractSettings.getWeeklySummaryDay();
		
		if ( lastdate == null ) {
			if ( new Date().getDay() == summaryDay ) {
				return true;
			}
			return false;
		}
		
		// Check if we already did this today
		Date last = DateUtil.string2date(lastdate);
		if ( last == null ) {
			if ( new Date().getDay() == summaryDay ) {
				return true;
			}
			return false;
		}
		
		if ( DateUtil.date2ymd(last) == DateUtil.ymdNow() ) {
			return false;
		}
		
		int daysbetween = DateUtil.daysBetween(lastdate, new Date());
		if ( daysbetween > 7 ) {
			return true;
		}
		
		if ( new Date().getDay() == summaryDay ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sends the daily alert at most once per calendar day, and only on weekdays enabled in the
	 * settings. The date string is saved before the loop, so a later pass on the same day returns
	 * early even if this one failed partway. skipMarkedSent is false here, so every matching task
	 * is listed each day, and a user whose counts are both zero gets a mail only when the daily
	 * zero-updates setting is on.
	 */
	public void handleDaily() throws SQLException, JTBException, IOException, MessagingException, RemoteApiException {
		if ( !contractSettings.getDailyAlerts() ) {
			return;
		}

		// getDay counts from 0 for Sunday; dailyAlertEnabled counts from 0 for Monday.
		int dayno = (new Date().getDay() + 6) % 7;
        // Example: on a Sunday getDay is 0, so dayno is (0 + 6) % 7 = 6; on a Monday it is (1 + 6)
        // % 7 = 0.
        if ( !contractSettings.dailyAlertEnabled(dayno) ) {
        	return;
        }
        
		String ymdToday = DateUtil.date2string(new Date());
		if ( ymdToday.equals(metaService.getMetaNameKey("contract", "daily_sent_date")) ) {
			return;
		}
    	
		metaService.setMeta("contract", "daily_sent_date", ymdToday);
		
		// Send daily alerts
        List<Integer> userIds = userService.listAllIds();
        for (Integer userId : userIds) {
        	if ( !contractService.hasDailyAlerts(userId) ) {
        		continue;
        	}
        	
        	// Retrieve user
        	User user = userService.readUser(userId);
        	sendDaily(user, contractSettings.getDailyZeroUpdates(), false);
        }
	}
	
	/**
	 * Loads the user by id, then builds and sends that user's weekly summary.
	 */
	public void sendWeekly(Integer userId) throws SQLException, JTBException, IOException, MessagingException, RemoteApiException {
    	// Retrieve user
    	User user = userService.readUser(userId);
    	sendWeekly(user);
	}
	
	public void sendWeekly(User user) throws SQLException, JTBException, IOException, MessagingException, RemoteApiException {
		// Users with no email, or one the commons validator rejects, are skipped without a mail or
		// an error.
		if ( user.getEmail() == null || !EmailValidator.getInstance().isValid(user.getEmail()) ) {
			return;
		}
		
		// Search for tasks for userId
		Map<String, Object> opts = new HashMap<>();
		// Admins get no allowedUserId filter and so are sent tasks across all users; other users
		// get only the tasks the search allows for their id. Done tasks are excluded, and at most
		// 1000 rows are fetched.
		if ( !user.isAdmin() ) {
			opts.put("allowedUserId", user.getUserId());
		}
		opts.put("status_open", true);
		opts.put("status_inprogress", true);
		opts.put("status_done", false);
		opts.put("upcoming", false);
		opts.put("limit", 1000);
		
		QueryResult<ContractTask> qr = contractService.searchTasks(opts);
		StringBuilder html_contract_alerts = new StringBuilder();
		int countOpen = 0;
		int countInprogress = 0;
		
		if ( qr.getRowCount() > 0 ) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			
			html_contract_alerts.append("<table>\n");
			html_contract_alerts.append("<thead>\n");
			html_contract_alerts.append("  <tr>\n");
			html_contract_alerts.append("    <th align=left>Contract #</th>");
			html_contract_alerts.append("    <th align=left>Contract</th>");
			html_contract_alerts.append("    <th align=left>Klant</th>");
			html_contract_alerts.append("    <th align=left>Taak omschrijving</th>");
			html_contract_alerts.append("    <th align=left>Alert datum</th>");
			html_contract_alerts.append("    <th align=left>Status</th>");
			html_contract_alerts.append("  </tr>\n");
			html_contract_alerts.append("</thead>\n");
			
			for ( ContractTask ct : qr.getObjects() ) {
				// Names come from the task's base string map and are HTML-escaped before going
				// into the mail body; the contract id is a number and is appended as is.
				String contractName = StringUtil.escapeHtml(ct.getBaseStringMap().getProperty("contract_name"));
				String customerName = StringUtil.escapeHtml(ct.getBaseStringMap().getProperty("customer_name"));
				
				String taskName = StringUtil.escapeHtml(ct.getDescription());
				Date nextAlert = ct.getNextAlertDate();
				
				String status = LangUtil.getInstance().t(ct.getNextStatus());
				
				
				html_contract_alerts.append("<tr>\n");
				html_contract_alerts.append("  <td>").append(ct.getContractId()).append("</td>");
				
				String contractUrl = appConfig.buildAdminUrl("/contracts/edit/?id=" + ct.getContractId());
				html_contract_alerts.append("  <td>").append("<a href=\"" + contractUrl + "\">" + contractName + "</a>").append("</td>");
				
				Integer customerId = ct.getBaseStringMap().getPropertyInt("customer_id");
				// Without a customer name the cell shows a plain label instead of a link, e.g.
				// customer-42.
				if ( customerName != null ) {
					String customerUrl = appConfig.buildAdminUrl("/customers/edit/?id=" + customerId);
					html_contract_alerts.append("  <td>").append("<a href=\"" + customerUrl + "\">" + customerName + "</a>").append("</td>");
				} else {
					html_contract_alerts.append("  <td>").append("customer-" + customerId).append("</td>");
				}
				
				html_contract_alerts.append("  <td>").append(taskName).append("</td>");
				html_contract_alerts.append("  <td>").append(nextAlert != null ? sdf.format(nextAlert) : "").append("</td>");	
				html_contract_alerts.append("  <td>").append(status).append("</td>");
				html_contract_alerts.append("</tr>\n");
				
				// Only the statuses open and inprogress are counted. A row with any other next
				// status is still shown but adds to neither counter.
				if ( "open".equals(ct.getNextStatus()) ) {
					countOpen++;
				} else if ( "inprogress".equals(ct.getNextStatus()) ) {
					countInprogress++;
				}
			}

			html_contract_alerts.append("</table>\n");
		} else {
			html_contract_alerts.append("<div>Geen openstaande taken</div>");
		}
		
		String html_count_stat = countOpen + "x Open, " + countInprogress + "x In behandeling";		
		
		
		Map<String, String> emailvars = new HashMap<String, String>();
		emailvars.put("alert_summary", html_count_stat);
		// contract_alerts repeats the count line above the table, separated by a horizontal rule,
		// while alert_summary carries the count line alone.
		emailvars.put("contract_alerts", html_count_stat + "<hr/>" + html_contract_alerts.toString());
		
		EmailMessage em = getTemplateWeekly().buildmessage(emailvars);
		em.addTo(user.getEmail(), user.getDisplayName());
		emailService.sendMail(em);
	}
	
	/**
	 * Loads the user by id and delegates; sendNullMessage and skipMarkedSent are passed through
	 * unchanged.
	 */
	public void sendDaily(Integer userId, boolean sendNullMessage, boolean skipMarkedSent) throws SQLException, JTBException, IOException, MessagingException, RemoteApiException {
    	// Retrieve user
    	User user = userService.readUser(userId);
    	sendDaily(user, sendNullMessage, skipMarkedSent);
	}
	
	/**
	 * Builds the daily alert the same way as the weekly summary, but with two extra per-task
	 * filters and a per-task sent mark. When skipMarkedSent is true, tasks already marked as
	 * alerted for this user are left out, so the mail lists only tasks that have not been alerted
	 * yet.
	 */
	public void sendDaily(User user, boolean sendNullMessage, boolean skipMarkedSent) throws SQLException, JTBException, IOException, MessagingException, RemoteApiException {
		if ( user.getEmail() == null || !EmailValidator.getInstance().isValid(user.getEmail()) ) {
			return;
		}
		
		// Search for tasks for userId
		Map<String, Object> opts = new HashMap<>();
		if ( !user.isAdmin() ) {
			opts.put("allowedUserId", user.getUserId());
		}
		opts.put("status_open", true);
		opts.put("status_inprogress", true);
		opts.put("status_done", false);
		opts.put("upcoming", false);
		opts.put("limit", 1000);
		
		QueryResult<ContractTask> qr = contractService.searchTasks(opts);
		StringBuilder html_contract_alerts = new StringBuilder();
		int countOpen = 0;
		int countInprogress = 0;

		if ( qr.getRowCount() > 0 ) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			
			html_contract_alerts.append("<table>\n");
			html_contract_alerts.append("<thead>\n");
			html_contract_alerts.append("  <tr>\n");
			html_contract_alerts.append("    <th align=left>Contract #</th>");
			html_contract_alerts.append("    <th align=left>Contract</th>");
			html_contract_alerts.append("    <th align=left>Klant</th>");
			html_contract_alerts.append("    <th align=left>Taak omschrijving</th>");
			html_contract_alerts.append("    <th align=left>Alert datum</th>");
			html_contract_alerts.append("    <th align=left>Status</th>");
			html_contract_alerts.append("  </tr>\n");
			html_contract_alerts.append("</thead>\n");
			
			for ( ContractTask ct : qr.getObjects() ) {
				// Skip marked as sent users
				if ( skipMarkedSent ) {
					ContractTaskUserMeta m = contractService.readTaskUserMeta(
							   ct.getContractTaskId(), user.getUserId());
					if ( m != null && m.getDailyAlertSent() != null ) {
						continue;
					}
				}
				
				Date nextAlert = ct.getNextAlertDate();
				// Tasks for which daysBetween from the next alert date to now exceeds 14 are
				// dropped from the daily mail. A value of 15 skips the task; 14 keeps it.
				int daysSinceAlert = DateUtil.daysBetween(nextAlert, new Date());
				if ( daysSinceAlert > 14 ) continue;
				
				String contractName = StringUtil.escapeHtml(ct.getBaseStringMap().getProperty("contract_name"));
				String customerName = StringUtil.escapeHtml(ct.getBaseStringMap().getProperty("customer_name"));
				
				String taskName = StringUtil.escapeHtml(ct.getDescription());
				
				String status = LangUtil.getInstance().t(ct.getNextStatus());
				
				html_contract_alerts.append("<tr>\n");
				html_contract_alerts.append("  <td>").append(ct.getContractId()).append("</td>");
				
				String contractUrl = appConfig.buildAdminUrl("/contracts/edit/?id=" + ct.getContractId());
				html_contract_alerts.append("  <td>").append("<a href=\"" + contractUrl + "\">" + contractName + "</a>").append("</td>");
				
				Integer customerId = ct.getBaseStringMap().getPropertyInt("customer_id");
				if ( customerName != null ) {
					String customerUrl = appConfig.buildAdminUrl("/customers/edit/?id=" + customerId);
					html_contract_alerts.append("  <td>").append("<a href=\"" + customerUrl + "\">" + customerName + "</a>").append("</td>");
				} else {
					html_contract_alerts.append("  <td>").append("customer-" + customerId).append("</td>");
				}
				
				html_contract_alerts.append("  <td>").append(taskName).append("</td>");
				html_contract_alerts.append("  <td>").append(nextAlert != null ? sdf.format(nextAlert) : "").append("</td>");	
				html_contract_alerts.append("  <td>").append(status).append("</td>");
				html_contract_alerts.append("</tr>\n");
				
				if ( "open".equals(ct.getNextStatus()) ) {
					countOpen++;
				} else if ( "inprogress".equals(ct.getNextStatus()) ) {
					countInprogress++;
				}
				
				// The sent mark is written for each listed task before the mail is built. These
				// tasks therefore stay marked even when the mail is then skipped for zero counts
				// or the send throws.
				contractService.markDailyAlertSent(ct.getContractTaskId(), user.getUserId());
			}
			
			// The placeholder row depends on the two counters, not on how many rows were appended,
			// so it also appears when every task was filtered out.
			if ( countOpen == 0 && countInprogress == 0 ) {
				html_contract_alerts.append("<tr>\n");
				html_contract_alerts.append("  <td colspan=\"100%\" style=\"text-align: center; font-style: italic; padding: 25px 0;\">Geen resultaten</td>");
				html_contract_alerts.append("</tr>\n");
			}

			html_contract_alerts.append("</table>\n");
		} else {
			html_contract_alerts.append("<div>Geen openstaande taken</div>");
		}
		
		// Skip daily alerts when it seems like it's empty, & user doesnt want to see zero messages
		if ( !sendNullMessage && countOpen == 0 && countInprogress == 0 ) {
			return;
		}
		
		String html_count_stat = countOpen + "x Open, " + countInprogress + "x In behandeling";
		
		Map<String, String> emailvars = new HashMap<String, String>();
		emailvars.put("alert_summary", html_count_stat);
		emailvars.put("contract_alerts", html_count_stat + "<hr/>" + html_contract_alerts.toString());
		
		EmailMessage em = getTemplateDaily().buildmessage(emailvars);
		em.addTo(user.getEmail(), user.getDisplayName());
		emailService.sendMail(em);
	}
	
}
