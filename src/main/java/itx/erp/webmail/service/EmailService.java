/*
 * Stores, sends, reads, deletes and searches email messages, along with their recipient and
 * attachment rows and the attachment files under the application data directory. Sending always
 * saves the message first, so the message has an id. It then notifies bus listeners and dispatches
 * by the configured send method to either SMTP or a remote mail API over HTTP. After a successful
 * hand-off the stored status is set to "sent". Every attachment path is resolved through
 * dataDirFile, which confines it to the data directory.
 */
package itx.erp.webmail.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.erp.ErpObjectContainer;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.model.EmailFile;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailSearchResult;
import itx.erp.webmail.model.EmailTo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.event.MessageBus;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.exception.RemoteApiException;
import belnorix.model.KeyValueList;
import belnorix.util.MapUtil;
import belnorix.util.RequestUrl;

import org.apache.commons.validator.EmailValidator;

public class EmailService extends ErpServiceBase {

	
	
	
	/**
	 * Used by the one-argument sendMail; the two-argument overload uses whichever settings it is
	 * given.
	 */
	protected EmailSettings emailSettings;
	/**
	 * Used only by readEmail, to fill in the customer name.
	 */
	protected CustomerService customerService;
	public EmailSettings getEmailSettings() {
		return emailSettings;
	}
	public void setEmailSettings(EmailSettings emailSettings) {
		this.emailSettings = emailSettings;
	}

	public CustomerService getCustomerService() {
		return customerService;
	}
	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	
	
	public ErpObjectContainer getObjectContainer() {
		return ErpObjectContainer.getInstance();
	}
	
	/**
	 * Normalizes dataDir plus relativePath and rejects any result outside the data directory or
	 * equal to it. For example, "att/a.pdf" resolves to a file under dataDir, while "../x" or ""
	 * throws InvalidStateException.
	 */
	private File dataDirFile( String relativePath ) throws InvalidStateException {
		String dataDir = getObjectContainer().getDataDir();
		Path base = Paths.get(dataDir + "/").toAbsolutePath().normalize();
		Path target = Paths.get(dataDir + "/" + relativePath).toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new InvalidStateException("Invalid file path");
		}
		return target.toFile();
	}
	
	
	/**
	 * Rejects a message with no valid recipient before anything is saved. The settings overload
	 * does not repeat this check.
	 */
	public void sendMail( EmailMessage e ) throws IOException, SQLException, JTBException, MessagingException, RemoteApiException{
		if (!e.hasValidTo()) throw new InvalidStateException("No destination email address");
		sendMail(e,emailSettings);
	}
	
	public void sendMail( EmailMessage e , EmailSettings settings ) throws IOException, SQLException, JTBException, MessagingException, RemoteApiException{
		// Marks the message as outgoing and persists it first, so that the status update after
		// sending has an id to target.
		e.setIncoming(false);
		saveEmail(e);
		// Listeners may change the text before it goes out; both see the saved message's id.
		MessageBus.getInstance().sendMessage("EmailService.sendEmail", e);
		MessageBus.getInstance().sendMessage("EmailService.sendEmail-afterSave", e);
		// An unknown send method throws only after the message has been saved and the bus messages
		// have been sent.
		if (settings.getSendMethod().equals("smtp")) {
			sendSmtp(e,settings);
		} else if (settings.getSendMethod().equals("r2bmailserver")) {
			sendR2bMailserver(e,settings);
		} else {
			throw new InvalidStateException("Invalid sendMethod: " + settings.getSendMethod());
		}
	}
	
	public void sendSmtp( EmailMessage e , EmailSettings settings ) throws IOException, SQLException, JTBException, MessagingException{
		
		
	

		Properties props = new Properties();
		
		props.put("mail.smtp.host", settings.getSmtpHost() );
		// Both timeouts are in milliseconds, so a stalled SMTP server fails after about 5 seconds
		// instead of blocking.
		props.put("mail.smtp.timeout", 5000);
		props.put("mail.smtp.connectiontimeout", 5000);
		Authenticator mailAuth = null;
		// Credentials and mail.smtp.auth are set only when the settings report authentication;
		// otherwise the session is created without an authenticator.
		if (settings.hasAuthentication()) {
			final String smtpUsername = settings.getSmtpUsername();
			final String smtpPassword = settings.getSmtpPassword();
			props.put("mail.smtp.auth", "true");
			mailAuth = new javax.mail.Authenticator() {
		        protected PasswordAuthentication getPasswordAuthentication() {
		            return new PasswordAuthentication(smtpUsername,smtpPassword);
		        }
		    };
		}
		if (settings.getSmtpTls()) props.put("mail.smtp.starttls.enable", "true");
		// A null or non-positive port falls back to 25.
		if (settings.getSmtpPort() != null && settings.getSmtpPort() > 0) {
			props.put("mail.smtp.port", settings.getSmtpPort());
		} else {
			props.put("mail.smtp.port", "25");
		}
		
	 	
		
       
        Session ses = null;
        if (mailAuth != null) {
        	
        	ses = Session.getInstance(props, mailAuth );
        	
        } else {
        	
        	ses = Session.getInstance(props);
        	
        }
        
        
        
        
        // The first body part is the message text sent as HTML. Each attachment is then added as
        // another part.
        MimeMultipart multipart = new MimeMultipart();
        MimeMessage msg = new MimeMessage(ses);
        msg.setFrom(new InternetAddress(e.getFromEmail(),e.getFromName()));
        
        msg.setSubject(e.getSubject());

        BodyPart messageBodyPart = new MimeBodyPart();

        messageBodyPart.setContent(e.getTextContent(), "text/html");
        multipart.addBodyPart(messageBodyPart);
        msg.setSentDate(new Date());
       
        
        msg.setRecipients(Message.RecipientType.TO, e.getToAddresses());
        for (int x = 0 ; x < e.getFiles().size() ; x++) {
        	EmailFile f = e.getFiles().get(x);
        	MimeBodyPart p = new MimeBodyPart();
        	// Attachment paths are stored relative to the data directory. A path escaping it
        	// throws before anything is sent.
        	File filepath = dataDirFile(f.getPath());
        	
        	p.attachFile(filepath);
        
        	p.setFileName(f.getFilename());
        
        	multipart.addBodyPart(p);
        }
        msg.setContent(multipart);
     
    
        // Blocks until the server accepts the message. If it throws, the status update below is
        // skipped.
        Transport.send(msg);
        

		updateStatusEmailMessage(e.getEmailMessageId(),"sent");
		
		
	
	
	}
	
	/**
	 * Sends the message through a remote HTTP API as a multipart POST. The mail fields are
	 * serialized as one JSON request parameter, alongside application identifiers from the app
	 * config and the attachment files.
	 */
	public void sendR2bMailserver( EmailMessage e , EmailSettings settings ) throws FileException, InvalidStateException, SQLException, RemoteApiException, ContainerException, IOException {
		Map<String,Object> map_mail = new HashMap<String,Object>();
		map_mail.put("fromName", e.getFromName() );
		map_mail.put("fromEmail", e.getFromEmail());
		map_mail.put("subject", e.getSubject());
		map_mail.put("html",e.getTextContent()) ;
		map_mail.put("tos",e.getTos());
		
		ObjectMapper m = new ObjectMapper();
		String json_mail = m.writeValueAsString(map_mail);
		
		RequestUrl u = new RequestUrl("https://api.mailer.example/api/mail");
		u.setRequestParam("json_mail", json_mail);
		u.setRequestParam("licenseCode",getObjectContainer().getAppConfig().getLicenseCode());
		u.setRequestParam("appUid",getObjectContainer().getAppConfig().getAppUid());

		Long appInitTime = getObjectContainer().getAppConfig().getAppInitTime(); 
		// A missing init time is sent as "0".
		u.setRequestParam("appInitTime",appInitTime != null ? appInitTime.toString() : "0");
		
		for (EmailFile f : e.getFiles()) {
			File path = dataDirFile(f.getPath());
			// Attachments whose files are missing on disk are skipped here, unlike sendSmtp, where
			// attachFile fails.
			if (path.exists()) {
				u.setRequestFile("file-" + f.getEmailFileId(), path);
			}
		}
		
		
		u.postMultipart();

		
		// The response is read as JSON. A false "success" raises RemoteApiException carrying the
		// remote "message", and the status stays unchanged.
		KeyValueList kvl = KeyValueList.fromJson(u.getResponseData());
		if (kvl.getValueBool("success")) {
			
			updateStatusEmailMessage(e.getEmailMessageId(),"sent");	
		} else {
			throw new RemoteApiException("Error sending email: " + kvl.getValue("message"));
		}
		
		
		
		
	}

	/**
	 * Loads the message and then its recipient and file rows, all matched by email_message_id. A
	 * missing message raises ObjectNotFoundException, and the customer name is filled in only when
	 * a customer id is set.
	 */
	public EmailMessage readEmail( Integer emailMessageId ) throws SQLException, JTBException {
		EmailMessage m = queryToObject(EmailMessage.class,"select * from webmail__email_message where email_message_id = ?",emailMessageId );
		if (m == null) throw new ObjectNotFoundException("Email not found");
		
		List<EmailTo> tos = queryToList(EmailTo.class,"select * from webmail__email_to where email_message_id = ?" , emailMessageId );
		List<EmailFile> files = queryToList(EmailFile.class,"select * from webmail__email_file where email_message_id = ?" , emailMessageId );
		m.setTos(tos);
		m.setFiles(files);
		
		if (m.getCustomerId() != null) {
			Customer c = customerService.readCustomer(m.getCustomerId());
			m.setCustomerName(c.getCustomerName());
		}
		return m;
	}



	/**
	 * Saves the message row and reconciles its child rows by list position. With an existing id,
	 * the stored version is read first. The new recipient at index x takes over the row id of the
	 * old recipient at the same index, and leftover old rows are deleted. Example: 3 stored
	 * recipients and 2 new ones means rows 0 and 1 are reused and row 2 is removed.
	 */
	public Integer saveEmail( EmailMessage e ) throws IOException, SQLException, JTBException {

		
		EmailMessage oldEm = null;
		// A missing or invalid sender address, or a blank sender name, is replaced by a fixed
		// default before saving.
		if (e.getFromEmail() == null || !EmailValidator.getInstance().isValid(e.getFromEmail())) {
			e.setFromEmail("info@mailer.example");
		}
		if (e.getFromName() == null || e.getFromName().trim().length() == 0) {
			e.setFromName("Toolbox");
		}
		if (e.getEmailMessageId() != null) {
			oldEm = readEmail(e.getEmailMessageId());			
		}
		

		Integer id = connection.save("webmail__email_message","email_message_id", e.getBaseStringMap());
		// The id returned by save is written back so child rows and callers reference the stored
		// message.
		e.setEmailMessageId(id);
		List<EmailTo> oldTos = oldEm != null ? oldEm.getTos() : new ArrayList<EmailTo>();
		List<EmailTo> tos = e.getTos();
		int x = 0 ;
		for (; x < tos.size() ; x++) {
			EmailTo et = tos.get(x);
			et.setEmailMessageId(id);
			if (x < oldTos.size()) {
				et.setEmailToId(oldTos.get(x).getEmailToId());
			}
			Integer toid = connection.save("webmail__email_to","email_to_id", et.getBaseStringMap());
			et.setEmailToId(toid);
		}
		// x still equals tos.size() here, so only old rows beyond the new list are deleted.
		for (; x < oldTos.size() ; x++) {
			connection.query("delete from webmail__email_to where email_to_id = ?" , oldTos.get(x).getEmailToId());
		}
		
		List<EmailFile> oldFiles = oldEm != null ? oldEm.getFiles() : new ArrayList<EmailFile>();
		List<EmailFile> files = e.getFiles();
		// Files are paired by position the same way, restarting x at 0.
		for (x = 0 ; x < files.size() ; x++) {
			EmailFile ef = files.get(x);
			ef.setEmailMessageId(id);
			if (x < oldFiles.size()) {
				ef.setEmailFileId(oldFiles.get(x).getEmailFileId());
			}
			Integer fid = connection.save("webmail__email_file","email_file_id", ef.getBaseStringMap());
			ef.setEmailFileId(fid);
		}
		for (; x < oldFiles.size() ; x++) {
			connection.query("delete from webmail__email_file where email_file_id = ?" , oldFiles.get(x).getEmailFileId());
		}
		
		return e.getEmailMessageId();		
	}
	
	/**
	 * Removes the file from disk before deleting its row. A missing row raises
	 * ObjectNotFoundException.
	 */
	public void deleteFile( Integer fileId ) throws SQLException, JTBException{
		EmailFile ef = readFile(fileId);
		if (ef == null) throw new ObjectNotFoundException("File not found");
		File f = dataDirFile(ef.getPath());
		f.delete();
		connection.query("delete from webmail__email_file where email_file_id = ?",ef.getEmailFileId());
	}
	
	/**
	 * Returns null when no row matches.
	 */
	public EmailFile readFile( Integer fileId ) throws SQLException, JTBException{
		
		return queryToObject(EmailFile.class,"select * from webmail__email_file where email_file_id = ?",fileId);
		
	}
	
	public Integer saveFile( EmailFile f) throws IOException, SQLException, JTBException {
		Integer id = connection.save("webmail__email_file", "email_file_id", f.getBaseStringMap());
		f.setEmailFileId(id);
		return id;
	}

	
	/**
	 * Only "draft" and "sent" are accepted. Anything else throws before the database is touched.
	 */
	public void updateStatusEmailMessage( Integer emailMessageId , String status ) throws InvalidStateException, SQLException {
		if (!("draft".equals(status) || "sent".equals(status))) {
			throw new InvalidStateException("Invalid status");
		}
		connection.query("update webmail__email_message set status = ? where email_message_id = ?",status,emailMessageId);
	}
	
	/**
	 * Deletes existing regular attachment files first, then the message, recipient and file rows.
	 * readEmail throws if the id is unknown.
	 */
	public void deleteEmail( Integer emailId) throws SQLException, JTBException{
		EmailMessage m = readEmail(emailId);
		for (EmailFile ef : m.getFiles()) {
			File path = dataDirFile(ef.getPath());
			if (path.exists() && path.isFile()) {
				path.delete();
			}
		}
		connection.query("delete from webmail__email_message where email_message_id = ?" , emailId);
		connection.query("delete from webmail__email_to where email_message_id = ?" , emailId);
		connection.query("delete from webmail__email_file where email_message_id = ?" , emailId);
	}
	
	/**
	 * Pages through messages, newest id first, joined with the customer name. With "q", the
	 * conditions are joined by OR, so a row matches if the customer name, the subject or any
	 * recipient name and email contains q. Without "q", every message is listed.
	 */
	public QueryResult<EmailSearchResult> searchEmail( Map<String,Object> opts ) throws SQLException, JTBException {
	
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("webmail__email_message");
		b.addSelectField("webmail__email_message", "email_message_id");
		b.addSelectField("webmail__email_message", "customer_id");
		b.addSelectField("webmail__email_message", "subject");
		b.addSelectField("webmail__email_message", "status");
		b.addSelectField("webmail__email_message", "created");
		b.addSelectField("customer__customer", "customer_name");
		
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = webmail__email_message.customer_id");
		b.setWhereJoin("OR");
		
		if (MapUtil.hasProperty(opts,"q")) {
			
			String q = opts.get("q").toString().trim();
			b.addWhere("customer__customer.customer_name like ? " , "%" + q + "%" );
			b.addWhere("webmail__email_message.subject like ? " , "%" + q + "%" );
			b.addWhere("email_message_id in ( select email_message_id from webmail__email_to t where concat_ws(' ', t.to_name, t.to_email) like ?)" , "%" + q + "%");
			
		}
		

		b.setRawOrderBy("webmail__email_message.email_message_id desc");
		
		
		ResultSet rs = b.queryResultSet();
		
		// Values for "start" and "pageSize" must be Integers when present; the defaults are 0 and
		// 15.
		Integer start = (Integer)opts.get("start");
		if (start == null) start = 0;
		
		Integer pageSize = (Integer)opts.get("pageSize");
		if (pageSize == null) pageSize = 15;
		
		
		// Advances the cursor to start. Example: start 30 and pageSize 15 yields the 31st to 45th
		// newest messages.
		moveTo(rs, start);
		
		
		List<EmailSearchResult> resultList = new ArrayList<EmailSearchResult>();
		for (int x = 0 ; x < pageSize && rs.next() ; x++) {
			EmailSearchResult r = new EmailSearchResult();
			r.emailMessageId = rs.getInt("email_message_id");
			// getInt returns 0 for a SQL NULL, so messages without a customer report customerId 0.
			r.customerId = rs.getInt("customer_id");
			r.customerName = rs.getString("customer_name");
			r.subject = rs.getString("subject");
			r.status = rs.getString("status");
			r.created = rs.getDate("created");
			
			// Only the recipient with the lowest email_to_id is shown per row. This is one extra
			// query per listed message.
			EmailTo et = queryToObject(EmailTo.class,"select * from webmail__email_to where email_message_id = ? order by email_to_id limit 1",r.emailMessageId);
			if (et != null) {
				r.toName = et.getToName();
				r.toEmail = et.getToEmail();
			}
			resultList.add(r);
		}
		// The total row count is taken from the same result set before it is closed, so the caller
		// can page.
		Integer rowCount = rowCount(rs);
		rs.close();
		
		
		QueryResult<EmailSearchResult> qr = new QueryResult<EmailSearchResult>();
		qr.setPageSize(pageSize);
		qr.setStart(start);
		qr.setRowCount(rowCount);
		qr.setObjects(resultList);
		return qr;
		
	}
	
}
