/*
 * Holds one contract task. Its stored fields live in a BaseStringMap under column-like keys, and
 * typed getters and setters convert to and from that map. The next alert date, next status,
 * warning message and event list are plain fields kept outside the map. Notice status is kept as
 * one comma-separated string: getNoticeStatusList splits it, and addNoticeStatus and
 * removeNoticeStatus rebuild it with StringUtil.join. createWarningMessage compares the notice
 * moment with the matching date on a Contract.
 */
package itx.erp.contracts.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.StringUtil;

public class ContractTask implements BaseStringMapObject {
	/**
	 * Backs every stored property; setBaseStringMap swaps the whole map, so values set on the old
	 * map are not carried over.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	/**
	 * These four fields are not written into bsm, so they are absent from what getBaseStringMap
	 * returns.
	 */
	protected Date nextAlertDate;
	protected String nextStatus;
	protected String warningMessage;
	
	protected List<ContractTaskEvent> events;
	
	public ContractTask() {
		
	}

	public Integer getContractTaskId() {
		return bsm.getPropertyInt("contract_task_id");
	}

	public void setContractTaskId(Integer i) {
		bsm.setProperty("contract_task_id", i);
	}

	public Integer getContractId() {
		return bsm.getPropertyInt("contract_id");
	}

	public void setContractId(Integer i) {
		bsm.setProperty("contract_id", i);
	}

	public Integer getTimeNotice() {
		return bsm.getPropertyInt("time_notice");
	}

	public void setTimeNotice(Integer i) {
		bsm.setProperty("time_notice", i);
	}

	public String getTimeNoticeUnit() {
		// An unset unit reads as "month", but the default is not written back into the map.
		String tnu = bsm.getProperty("time_notice_unit");
		if(tnu == null) {
			return "month";
		}
		return tnu;
	}

	public void setTimeNoticeUnit(String u) {
		bsm.setProperty("time_notice_unit", u);
	}

	public String getNoticeMoment() {
		return bsm.getProperty("notice_moment");
	}

	public void setNoticeMoment(String m) {
		bsm.setProperty("notice_moment", m);
	}
	
	public String getNoticeStatus() {
		// Returns "" instead of null, so the getCs* checks and getNoticeStatusList can call string
		// methods without a null check.
		String s = bsm.getProperty("notice_status");
		if(s == null) {
			return "";
		}
		return s;
	}

	public void setNoticeStatus(String noticeStatus) {
		bsm.setProperty("notice_status", noticeStatus);
	}
	
	public List<String> getNoticeStatusList() {
		String s = getNoticeStatus();
		// A blank or whitespace-only status yields a new empty list.
		if(s == null || s.trim().length() == 0) {
			return new ArrayList<String>();
		}
		// Tokens are trimmed and empty ones dropped, so " open, ,accepted " gives ["open",
		// "accepted"].
		String[] toks = s.split(",");
		List<String> l = new ArrayList<String>();
		for(String t : toks) {
			t = t.trim();
			if(t.length() > 0) {
				l.add(t);
			}
		}
		return l;
	}
	
	public boolean getCsOpen() {
		// Tests for a substring in the whole stored string, so "open,accepted" makes getCsOpen and
		// getCsAccepted true and the other getCs* flags false.
		return getNoticeStatus().indexOf("open") != -1;
	}
	
	public boolean getCsNegotiation() {
		return getNoticeStatus().indexOf("negotiation") != -1;
	}

	public boolean getCsReviewal() {
		return getNoticeStatus().indexOf("reviewal") != -1;
	}

	public boolean getCsAccepted() {
		return getNoticeStatus().indexOf("accepted") != -1;
	}

	public boolean getCsActive() {
		return getNoticeStatus().indexOf("active") != -1;
	}

	public boolean getCsExpiring() {
		return getNoticeStatus().indexOf("expiring") != -1;
	}

	public boolean getCsTerminated() {
		return getNoticeStatus().indexOf("terminated") != -1;
	}
	
	public void removeNoticeStatus(String s) {
		List<String> l = getNoticeStatusList();
		// List.remove drops only the first match, so the loop repeats until no copy is left. The
		// list is then joined back and stored even when nothing was removed.
		while(l.remove(s))
			;
		setNoticeStatus(StringUtil.join(",", l));		
	}
	
	public void addNoticeStatus(String s) {
		List<String> l = getNoticeStatusList();
		// Adds the value only when no exact, case-sensitive match is present, and stores the
		// joined list only in that case.
		if(l.indexOf(s) == -1) {
			l.add(s);
			setNoticeStatus(StringUtil.join(",", l));
		}
	}

	public Date getTaskDate() {
		return bsm.getPropertyDate("task_date");
	}

	public void setTaskDate(Date d) {
		bsm.setProperty("task_date", d);
	}
	
	public String getNote() {
		return bsm.getProperty("note");
	}

	public void setNote(String note) {
		bsm.setProperty("note", note);
	}
	
	public String getDescription() {
		return bsm.getProperty("description");
	}

	public void setDescription(String description) {
		bsm.setProperty("description", description);
	}

	/**
	 * Reads the same "active" key as getActive.
	 */
	public boolean isActive() {
		return bsm.getPropertyBool("active");
	}
	
	public boolean getActive() {
		return bsm.getPropertyBool("active");
	}

	public void setActive(Boolean bln) {
		bsm.setProperty("active", bln);
	}

	public Date getDeleted() {
		return bsm.getPropertyDate("deleted");
	}

	public void setDeleted(Date d) {
		bsm.setProperty("deleted", d);
	}

	public Date getEdited() {
		return bsm.getPropertyDate("edited");
	}

	public Date getCreated() {
		return bsm.getPropertyDate("created");
	}

	
	
	/* Extra props, not in bsm. */
	public Date getNextAlertDate() {
		return nextAlertDate;
	}

	public void setNextAlertDate(Date nextAlertDate) {
		this.nextAlertDate = nextAlertDate;
	}

	public String getNextStatus() {
		return nextStatus;
	}

	public void setNextStatus(String nextStatus) {
		this.nextStatus = nextStatus;
	}

	public String getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}
	
	public void createWarningMessage(Contract c) {
		// The three conditions need different notice moments, so at most one of them can match.
		// When none matches, any earlier warning message is left unchanged rather than cleared.
		if(("before_start".equals(this.getNoticeMoment()) || "after_start".equals(this.getNoticeMoment())) && c.getStartDate() == null) {
			this.setWarningMessage("Geen startdatum gezet");
		}
		if(("before_renewal".equals(this.getNoticeMoment()) || "after_renewal".equals(this.getNoticeMoment())) && c.getRenewalDate() == null) {
			this.setWarningMessage("Geen verlengdatum bekend");
		}
		if(("before_end".equals(this.getNoticeMoment()) || "after_end".equals(this.getNoticeMoment())) && c.getEndDate() == null) {
			this.setWarningMessage("Geen einddatum gezet");
		}
	}
	
	public List<ContractTaskEvent> getEvents() {
		// Returned as held, so it is null until setEvents is called.
		return events;
	}

	public void setEvents(List<ContractTaskEvent> events) {
		this.events = events;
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
