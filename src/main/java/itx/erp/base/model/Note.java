/*
 * Holds a note record as a BaseStringMap whose columns the getters read by key. Only the id can be
 * set here, so the other values must arrive through setBaseStringMap.
 */
package itx.erp.base.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Note on any object (ref_object, ref_id), row of base__note.
 */
public class Note implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getNoteId() {
		return bsm.getPropertyInt("note_id");
	}

	/**
	 * Writes the same key that getNoteId reads, so the value round-trips as an Integer.
	 */
	public void setNoteId(Integer id) {
		bsm.setProperty("note_id", id);
	}

	public String getRefObject() {
		return bsm.getProperty("ref_object");
	}

	public Integer getRefId() {
		return bsm.getPropertyInt("ref_id");
	}

	public String getShortNote() {
		return bsm.getProperty("short_note");
	}

	public String getLongNote() {
		return bsm.getProperty("long_note");
	}

	/**
	 * Stored as "1" or "0"; missing reads as false.
	 */
	public boolean getImportant() {
		return bsm.getPropertyBool("important");
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		// Swapping the map swaps every note value at once.
		this.bsm = bsm;
	}
}
