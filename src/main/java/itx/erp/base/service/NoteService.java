/*
 * Reads, saves, deletes and reorders notes attached to another record through ref_object and
 * ref_id, and logs an Activity for each save and delete. Each activity is filed under the note's
 * parent record, with the note as sub-reference, so it belongs to the parent's history.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.Note;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import belnorix.exception.JTBException;

public class NoteService extends ErpServiceBase {
	/**
	 * Property names compared or recorded in note activities by logNew, logChange and logDelete.
	 */
	final String[] noteLogFields = { "important", "shortNote",
			"longNote" };

	public Note readNote(Integer noteId) throws SQLException, JTBException {
		return queryToObject(Note.class,
				"select * from base__note where note_id = ?", noteId);
	}

	public List<Note> readByRef(String refObject, Integer refId)
			throws SQLException, JTBException {

		// long_note is not selected, so notes listed here carry only the short text; readNote
		// returns the full row.
		return queryToList(Note.class,
				"select note_id, short_note, important, edited, created from base__note where ref_object = ? and ref_id = ? order by sort, note_id",
				refObject, refId);
	}

	public Integer save(Note n, Integer loggedIn_userId)
			throws IOException, SQLException, JTBException {

		Note old_note = null;

		// An existing note is loaded before the save so logChange has its previous values. Without
		// an id, old_note stays null and the "note-new" branch is taken.
		if ( n.getNoteId() != null )
			old_note = readNote(n.getNoteId());

		Integer i = connection.save("base__note", "note_id",
				n.getBaseStringMap());

		// Copies the id returned by save back onto n, so the activity's sub-reference points at
		// the stored note, including a newly inserted one.
		n.setNoteId(i);

		Activity a = new Activity();
		a.setRefObject(n.getRefObject());
		a.setRefId(n.getRefId());
		a.setSubRefObject(Note.class.getName());
		a.setSubRefId(n.getNoteId());

		if ( loggedIn_userId != null )
			a.setUserId(loggedIn_userId);

		if ( old_note != null ) {
			a.setCode("note-updated");
			a.setShortDescription("Note updated");
			a.logChange(old_note, n, noteLogFields);
		} else {
			a.setCode("note-new");
			a.setShortDescription("Note created");
			a.logNew(n, noteLogFields);
		}

		saveActivity(a);

		return i;
	}

	public void deleteNote(Integer noteId, Integer loggedIn_userId)
			throws IOException, SQLException, JTBException {

		// Read before the delete, because the activity afterwards needs the note's parent
		// reference, short text and logged fields.
		Note note = readNote(noteId);

		connection.query("delete from base__note where note_id = ?", noteId);

		Activity a = new Activity();
		a.setRefObject(note.getRefObject());
		a.setRefId(note.getRefId());
		a.setSubRefObject(Note.class.getName());
		a.setSubRefId(note.getNoteId());

		if ( loggedIn_userId != null )
			a.setUserId(loggedIn_userId);

		a.setCode("note-deleted");
		a.setShortDescription("Note deleted: " + note.getShortNote());
		a.logDelete(note, noteLogFields);

		saveActivity(a);

	}

	public void updateNoteSort(List<Integer> ids) throws SQLException {

		// Each note's sort becomes its position in the list. For example, [12, null, 5] gives note
		// 12 sort 0 and note 5 sort 2; the null slot is skipped but still uses up an index.
		for ( int x = 0; x < ids.size(); x++ ) {
			if ( ids.get(x) == null )
				continue;

			connection.query("update base__note set sort = ? where note_id = ?",
					x, ids.get(x));
		}
	}
}
