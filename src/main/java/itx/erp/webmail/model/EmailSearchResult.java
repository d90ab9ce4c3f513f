package itx.erp.webmail.model;

import java.util.Date;

/**
 * One row of EmailService.searchEmail: the message with its customer and its first recipient.
 */
public class EmailSearchResult {
	public Integer emailMessageId;
	public Integer customerId;
	public String customerName;
	public String subject;
	public String status;
	public String toName;
	public String toEmail;
	public Date created;
}
