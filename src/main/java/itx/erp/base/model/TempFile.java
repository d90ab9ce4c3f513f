/*
 * Holds one temporary file record as a string map of properties and locates its stored copy on
 * disk. Each new instance starts with a deletion deadline one day ahead, which setDeleteAfter can
 * replace.
 */
package itx.erp.base.model;

import itx.erp.ErpObjectContainer;

import java.io.File;
import java.util.Date;

import belnorix.exception.FileException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class TempFile implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public TempFile() {
		this.setDeleteAfter(DateUtil.nextDay(1)); // keep file for 1 day
	}
	
	public Integer getTempFileId() {
		return this.bsm.getPropertyInt("temp_file_id");
	}

	public void setTempFileId(Integer id) {
		this.bsm.setProperty("temp_file_id", id);
	}

	public String getFilename() {
		return this.bsm.getProperty("filename");
	}

	public void setFilename(String filename) {
		this.bsm.setProperty("filename", filename);
	}

	/**
	 * Joins the id and the filename with a hyphen, so id 42 and "a.pdf" give "42-a.pdf". Before an
	 * id is set, Java string concatenation yields "null-a.pdf".
	 */
	public String getDiskFilename() {
		return this.getTempFileId()+"-"+getFilename();
	}

	/**
	 * Looks in the tempfile folder of the data directory. It returns the absolute path only when
	 * that entry exists and is a regular file, so a missing file or a directory gives null instead
	 * of an exception.
	 */
	public String getDiskPath() throws FileException {
		String path = ErpObjectContainer.getInstance().getDataDir()+"/tempfile/"+getDiskFilename();
		File file = new File(path);
		if(false==file.exists()){return null;}
		if(false==file.isFile()){return null;}
		return file.getAbsolutePath();
	}

	public Integer getRefId() {
		return this.bsm.getPropertyInt("ref_id");
	}

	public void setRefId(Integer id) {
		this.bsm.setProperty("ref_id", id);
	}

	public String getRefObject() {
		return this.bsm.getProperty("ref_object");
	}

	public void setRefObject(String refObject) {
		this.bsm.setProperty("ref_object", refObject);
	}


	public Date getDeleteAfter() {
		return this.bsm.getPropertyDateTime("delete_after");
	}

	public void setDeleteAfter(Date deleteAfter) {
		this.bsm.setProperty("delete_after", deleteAfter);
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
