/*
 * Seeds the two contract email templates, one for daily alerts and one for the weekly update, when
 * they are missing. register fetches the template service from the shared container and counts
 * rows by template code. It calls the matching init method only when that count is zero, so an
 * existing template is never overwritten. Each init method builds fixed HTML content and metadata
 * and saves it through the same service. register sets oc, so it must run before either init
 * method.
 */
package itx.erp.contracts.hooks;

import itx.contracts.ContractsObjectContainer;
import itx.erp.webmail.model.EmailTemplate;
import itx.erp.webmail.service.EmailTemplateService;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.exception.JTBException;

public class EmailTemplateHook {

	/**
	 * Set by register and read again by both init methods; calling an init method first would
	 * leave it null.
	 */
	protected ContractsObjectContainer oc;
	
	public void register() {
		try {
			oc = ContractsObjectContainer.getInstance();
			EmailTemplateService emailTemplateService = (EmailTemplateService) oc.getBean("emailTemplateService");
			Integer cntTemplatesDaily = emailTemplateService.getConnection().queryValue(
					"select count(*) from webmail__email_template where template_code = ?", Integer.class,
					"CONTRACT_DAILY_ALERTS");
			
			// A count of zero means no template with this code exists yet; any other count leaves
			// the stored template as it is.
			if (cntTemplatesDaily == 0) {
				initTemplateDaily();
			}
			
			Integer cntTemplatesWeekly = emailTemplateService.getConnection().queryValue(
					"select count(*) from webmail__email_template where template_code = ?", Integer.class,
					"CONTRACT_WEEKLY_UPDATE");
			
			if (cntTemplatesWeekly == 0) {
				initTemplateWeekly();
			}
			
		} catch (Exception ex) {
			// Every failure is printed and swallowed, so if the daily template was saved before an
			// error, the weekly one may still be missing afterwards.
			ex.printStackTrace();
		}
	}

	protected void initTemplateDaily() throws SQLException, JTBException, IOException {
		// The [[contract_alerts]] marker here and [[alert_summary]] in the subject are saved
		// literally as part of the template text.
		String tpl = "<div>\n"
				+ "	Beste heer/mevrouw,\n"
				+ "	<br/>\n"
				+ "	<br/>Bijgaand een overzicht van de openstaande alerts.\n	"
				+ "<br/>\n"
				+ "	<br/>\n"
				+ "	[[contract_alerts]]\n"
				+ "	<br/>\n"
				+ "	<br/>Met vriendelijke groet,\n"
				+ "	<br/>Portal.example\n"
				+ "</div>\n";
		EmailTemplate t = new EmailTemplate();
		t.setTemplateCode("CONTRACT_DAILY_ALERTS");
		t.setName("Contracten - dagelijkse alerts");
		t.setSubject("Contracten - dagelijkse alerts: [[alert_summary]]");
		t.setFromName("Contractbeheer");
		t.setFromEmail("noreply@portal.example");
		t.setContent(tpl);
		t.setActive(true);
		EmailTemplateService emailTemplateService = (EmailTemplateService) oc.getBean("emailTemplateService");
		emailTemplateService.save(t);
	}
	
	/**
	 * Same shape as the daily template; only the code, name, subject and intro sentence differ.
	 */
	protected void initTemplateWeekly() throws SQLException, JTBException, IOException {
		String tpl = "<div>\n"
				+ "	Beste heer/mevrouw,\n"
				+ "	<br/>\n"
				+ "	<br/>Bijgaand de wekelijkse update met alerts.\n	"
				+ "<br/>\n"
				+ "	<br/>\n"
				+ "	[[contract_alerts]]\n"
				+ "	<br/>\n"
				+ "	<br/>Met vriendelijke groet,\n"
				+ "	<br/>Portal.example\n"
				+ "</div>\n";
		EmailTemplate t = new EmailTemplate();
		t.setTemplateCode("CONTRACT_WEEKLY_UPDATE");
		t.setName("Contracten - wekelijkse update");
		t.setSubject("Contracten - wekelijkse update: [[alert_summary]]");
		t.setFromName("Contractbeheer");
		t.setFromEmail("noreply@portal.example");
		t.setContent(tpl);
		t.setActive(true);
		EmailTemplateService emailTemplateService = (EmailTemplateService) oc.getBean("emailTemplateService");
		emailTemplateService.save(t);
	}

}
