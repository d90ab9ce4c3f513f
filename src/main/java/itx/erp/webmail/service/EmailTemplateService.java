/*
 * Lists, reads and saves email templates. Reads by id or code raise ObjectNotFoundException when
 * no row matches. Saving a new template rejects a code that is already in use. Saving an existing
 * template reloads it and copies over only the sender, subject and content.
 */
package itx.erp.webmail.service;

import itx.erp.exception.ObjectNotFoundException;
import itx.erp.webmail.model.EmailTemplate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import belnorix.db.common.QueryBuilder;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;

public class EmailTemplateService extends ServiceBase{
	/**
	 * Returns every template ordered by sort ascending. The content column is not selected, so
	 * listed templates carry no body.
	 */
	public List<EmailTemplate> listTemplates() throws  InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, SQLException {
		QueryBuilder qb = new QueryBuilder(connection);
		qb.addSelectField("email_template_id");
		qb.addSelectField("template_code");
		qb.addSelectField("name");
		qb.addSelectField("from_name");
		qb.addSelectField("from_email");
		qb.addSelectField("subject");
		qb.addSelectField("sort");
		qb.addSelectField("active");
		qb.addSelectField("edited");
		qb.addSelectField("created");
		qb.setTable("webmail__email_template");
		qb.setRawOrderBy("sort asc");
		return qb.toList(EmailTemplate.class);	
		
	}
	public EmailTemplate readTemplate( Integer emailTemplateId ) throws SQLException, JTBException {
		EmailTemplate t = queryToObject(EmailTemplate.class,"select * from webmail__email_template where email_template_id = ?",emailTemplateId) ;
		if (t == null) throw new ObjectNotFoundException("EmailTemplate not found");
		return t;
	}
	/**
	 * Resolves the code to an id, then delegates to readTemplate for the full row.
	 */
	public EmailTemplate readByCode( String emailTemplateCode ) throws SQLException, JTBException {
		Integer id = connection.queryValue("select email_template_id from webmail__email_template where template_code = ?",Integer.class,emailTemplateCode) ;
		if (id == null) throw new ObjectNotFoundException("EmailTemplate code not found");
		return readTemplate(id);
	}	
	public EmailTemplate save( EmailTemplate t ) throws  SQLException, JTBException, IOException {
		// The duplicate-code check runs only for new templates with a non-empty code. Updates skip
		// it.
		if (t.getEmailTemplateId() == null && t.getTemplateCode() != null && t.getTemplateCode().length() > 0) {
			// check if a template with this code already exists
			EmailTemplate prev = queryToObject(EmailTemplate.class,"select * from webmail__email_template where template_code = ?",t.getTemplateCode()) ;
			if (prev != null && !prev.getEmailTemplateId().equals(t.getEmailTemplateId())) {
				throw new InvalidStateException("Already exists a template with code " + t.getTemplateCode());
			}
		}
		EmailTemplate new_et = null;
		EmailTemplate old_et = null;
		// A new template is saved exactly as given. For an existing one, the stored row is
		// reloaded so that code, name, sort and active keep their stored values.
		if (t.getEmailTemplateId() == null) {
			new_et = t;
		} else {
			new_et = readTemplate(t.getEmailTemplateId());
			old_et = readTemplate(t.getEmailTemplateId());
		}
		
	
		new_et.setFromName(t.getFromName());
		new_et.setFromEmail(t.getFromEmail());
		new_et.setSubject(t.getSubject());
		new_et.setContent(t.getContent());
		
		connection.save("webmail__email_template", "email_template_id", new_et);
		
		// Returns the object that was passed to save: the input itself for a new template, or the
		// reloaded and updated copy.
		return new_et;
		
		
	}	

}
