/*
 * Pulls new tracking events from a remote tracker endpoint as JSON, stores each unseen one in
 * cts__tracker, and turns call events into open customer actions. updateTracker asks only for
 * events after the newest stored created time and skips events already stored under the same ref
 * id and type. It saves the rest through save, which runs handleCustomerAction for each new row.
 * That step flags the linked email message, then leaves pixel events at that and creates or
 * reopens an action for calls, prepending the caller's details to its message.
 */
package itx.erp.cts.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.erp.ErpObjectContainer;
import itx.erp.cts.model.CustomerAction;
import itx.erp.cts.model.Tracker;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Date;

import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.DateUtil;
import belnorix.util.RequestUrl;
import belnorix.util.StringUtil;

public class TrackerService extends ServiceBase {
	public void updateTracker() throws SQLException, IOException, URISyntaxException, JTBException {
		Date d = queryValue(Date.class, "select max(created) c from cts__tracker");
		String urlSuffix = "";
		// With an empty table, no "last" parameter is sent and the full list is requested.
		// Otherwise the newest time is URL-encoded into it.
		if( d != null ) {
			urlSuffix = "&last="+ URLEncoder.encode(DateUtil.datetime2string(d), "UTF-8");
		}
		// settings.ini [cts] trackerUrl points the fetch at another tracker server.
		String trackerUrl = ErpObjectContainer.getInstance().getAppConfig().getIniParser().get("cts", "trackerUrl", "https://www.company.example/");
		String url = trackerUrl + "?c=frontend/cts/tracker&a=fetch&s=YOUR_TRACKER_SECRET"+urlSuffix;
		RequestUrl ru = new RequestUrl(url);
		ru.get();
		String rd = ru.getResponseData();
		ObjectMapper om = new ObjectMapper();
		
		JsonNode jnroot = om.readTree(rd);
		JsonNode jnpixels = jnroot.get("pixels");
		for( int x = 0; x < jnpixels.size(); x ++ ) {
			JsonNode jn = jnpixels.get(x);
			Integer refId = jn.get("id").asInt();
			// Events already stored under this remote id and type are skipped, so running the
			// update again stores nothing twice.
			Tracker prev = this.readByRefIdType(refId, "pixel");
			Date created = DateUtil.string2datetime( jn.get("created").asText() );
			if( prev == null ) {
				// asInt yields 0 when the pixel id is absent or null, and later code treats 0 as
				// no reference.
				Integer pixelId = jn.get("pixel_id").asInt();
				String remoteAddr = jn.get("remote_addr").asText();
				
				Tracker t = new Tracker();
				t.setTrackType("pixel");
				t.setRefId(refId);
				t.setPixelId(pixelId);
				t.setRemoteAddr(remoteAddr);
				t.setCreated(created);
				this.autosetCustomerId(t);
				
				this.save(t);
			}
		}

		
		JsonNode jncalls = jnroot.get("call");
		for( int x = 0; x < jncalls.size(); x ++ ) {
			JsonNode jn = jncalls.get(x);
			Integer refId = jn.get("id").asInt();
			Tracker prev = this.readByRefIdType(refId, "call");
			if( prev == null ) {
				Integer pixelId = jn.get("pixel_id").asInt();
				String remoteAddr = jn.get("remote_addr").asText();
				Date created = DateUtil.string2datetime( jn.get("created").asText() );
				String name = jn.get("name").asText();
				String phone = jn.get("phone").asText();
				String message = jn.get("message").asText();
				String requestmethod = jn.get("request_method").asText();
				Tracker t = new Tracker();
				t.setTrackType("call");
				t.setTrackType2(requestmethod);
				t.setRefId(refId);
				t.setPixelId(pixelId);
				t.setRemoteAddr(remoteAddr);
				t.setCreated(created);
				t.setName(name);
				t.setPhonenr(phone);
				t.setMessage(message);
				
				this.autosetCustomerId(t);
				this.save(t);
			}
		}
	}
	
	
	protected void autosetCustomerId(Tracker t) throws SQLException {
		// Copies the customer of the email message whose id equals the pixel id.
		if( t.getPixelId() == null ) { return; } // no id to match 
		if( t.getCustomerId() != null ) { return; } // already set 
		Integer customerId = queryValue(Integer.class, "select customer_id from webmail__email_message where email_message_id = ?", t.getPixelId() );
		t.setCustomerId(customerId);
	}


	public Tracker readByRefIdType(Integer refId, String type) throws SQLException, JTBException {		
		return queryToObject(Tracker.class, "select * from cts__tracker where ref_id = ? and track_type = ?", refId, type );
	}
		
	public void save(Tracker t) throws IOException, SQLException, JTBException {
		// Taken before saving, so the action step runs only for a tracker without an id. A later
		// re-save of the same object does not append its details again.
		boolean isNew = t.getTrackerId() == null; 
		this.connection.save("cts__tracker", "tracker_id", t);
		if( isNew ) {
			this.handleCustomerAction(t);
		}
	}
	
	public void handleCustomerAction(Tracker t) throws SQLException, JTBException, IOException {
		if( t.getPixelId() != null ) {
			connection.query("update webmail__email_message set pixel_loaded = true where email_message_id = ?", t.getPixelId() );
		}
			
		if( "pixel".equals( t.getTrackType() ) ) { return; } // do not create action
		
		CustomerAction ca = null;
		// Existing actions are found by a ref_id equal to the pixel id. A pixel id of 0 or null
		// means no reference, so no lookup is made.
		if( t.getPixelId() != null && t.getPixelId().intValue() != 0 ) {
			ca = this.queryToObject(CustomerAction.class, "select * from cts__customer_action where ref_id = ?", t.getPixelId() );
		}

		if( ca != null ) {
			if( "GET".equalsIgnoreCase( t.getTrackType2() ) ) { return; } // an existing action is not updated by a plain GET
		}
		
		// Cases: pixel 5 with an existing action and GET returned above; pixel 5 with no action
		// and GET creates one; pixel 0 with GET returns here; pixel 0 with a POST creates an
		// action with ref id 0.
		if(
				(t.getPixelId() == null || t.getPixelId().intValue() == 0) && 
				("GET".equalsIgnoreCase( t.getTrackType2())) ) {
			return; // direct url get -> no reference 
		}

		// from this point on: update/insert action from link or from form contact
		
		if( ca == null ) {
			ca = new CustomerAction();
			ca.setRefId(t.getPixelId());
			ca.setCustomerId(t.getCustomerId());
			ca.setSubject("Actie: belaanvraag");
			ca.setStartTime( new Date() ); // now
		}
		// Reset to open and undeleted even when the existing action was already done or deleted.
		ca.setStatus("open");
		ca.setDeleted(null);
		StringBuilder sb = new StringBuilder();
		// The literal "null" is skipped because Jackson's asText gives that text for JSON nulls.
		// For example, name "A", phone "123" and old message "old" give "Name: A\nPhonenr:
		// 123\n\n==================\nold".
		if( ! StringUtil.isEmpty(t.getName()) && ! "null".equals(t.getName() ) ) { sb.append("Name: ").append(t.getName()).append("\n"); }
		if( ! StringUtil.isEmpty(t.getPhonenr()) && ! "null".equals(t.getPhonenr() ) ) { sb.append("Phonenr: ").append(t.getPhonenr()).append("\n"); }
		if( ! StringUtil.isEmpty(t.getMessage()) && ! "null".equals(t.getMessage() ) ) { sb.append("Message: ").append(t.getMessage()).append("\n"); }

		String msg = ca.getMessage();
		if( msg.length() > 0 ) { msg = "\n==================\n"+msg;}
		msg = sb.toString()+msg;
		ca.setMessage(msg);
		
		this.connection.save("cts__customer_action", "customer_action_id", ca);
	}
}
