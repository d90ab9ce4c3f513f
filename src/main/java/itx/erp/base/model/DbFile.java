/*
 * A read-only view of a stored file record: each getter reads one column from the shared
 * BaseStringMap by key, and the id comes back as an Integer through getPropertyInt.
 */
package itx.erp.base.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Stored file row of base__db_file. The path is relative to the container's files dir.
 */
public class DbFile implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getDbFileId() {
		return bsm.getPropertyInt("db_file_id");
	}

	public String getPath() {
		return bsm.getProperty("path");
	}

	public String getRefDescription() {
		return bsm.getProperty("ref_description");
	}

	public String getOriginalFilename() {
		return bsm.getProperty("original_filename");
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		// The object holds no other state, so replacing the map changes what every getter returns.
		this.bsm = bsm;
	}
}
