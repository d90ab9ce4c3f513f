/*
 * Records one tracking event fetched from the remote tracker, with values held in a string map
 * keyed by column name. TrackerService fills it, uses ref_id and track_type to skip events it
 * already has, and saves it to cts__tracker.
 */
package itx.erp.cts.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Tracker implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getTrackerId() {
		return this.bsm.getPropertyInt("tracker_id"); 
	}

	public void setTrackerId(Integer trackerId) {
		this.bsm.setProperty("tracker_id", trackerId);
	}
	
	public Integer getRefId() {
		return this.bsm.getPropertyInt("ref_id"); 
	}

	public void setRefId(Integer refId) {
		this.bsm.setProperty("ref_id", refId);
	}

	/**
	 * TrackerService matches this against an email message id to find the customer and to flag
	 * that email. A missing JSON value arrives as 0.
	 */
	public Integer getPixelId() {
		return this.bsm.getPropertyInt("pixel_id"); 
	}

	public void setPixelId(Integer pixelId) {
		this.bsm.setProperty("pixel_id", pixelId);
	}

	public String getTrackType() {
		return this.bsm.getProperty("track_type");
	}

	public void setTrackType(String trackType) {
		this.bsm.setProperty("track_type", trackType);
	}

	/**
	 * For call events, this carries the request method. "GET" marks a plain link visit, as opposed
	 * to a form post, when customer actions are created.
	 */
	public String getTrackType2() {
		return this.bsm.getProperty("track_type2");
	}

	public void setTrackType2(String trackType2) {
		this.bsm.setProperty("track_type2", trackType2);
	}

	public Integer getCustomerId() {
		return this.bsm.getPropertyInt("customer_id"); 
	}

	public void setCustomerId(Integer customerId) {
		this.bsm.setProperty("customer_id", customerId);
	}

	public String getName() {
		return this.bsm.getProperty("name");
	}
	
	public void setName(String name) {
		this.bsm.setProperty("name",name);
	}

	public String getPhonenr() {
		return this.bsm.getProperty("phonenr");
	}

	public void setPhonenr(String phonenr) {
		this.bsm.setProperty("phonenr",phonenr);
	}

	public String getMessage() {
		return this.bsm.getProperty("message");
	}

	public void setMessage(String message) {
		this.bsm.setProperty("message", message);
	}

	public String getRemoteAddr() {
		return this.bsm.getProperty("remote_addr");
	}

	public void setRemoteAddr(String remoteAddr) {
		this.bsm.setProperty("remote_addr", remoteAddr);
	}
	
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	
	public void setCreated(Date created) {
		bsm.setProperty("created", DateUtil.datetime2string(created));
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return this.bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
