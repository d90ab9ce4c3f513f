/*
 * Stores string values in base__object_meta, keyed by object name, an optional object id and a
 * key. The setMeta overloads work as upserts: they look up the existing rows for the combination,
 * save the value onto the first row's id (or insert when there is none), then delete any further
 * duplicates. addMeta always inserts, so several values can share one key and are read back
 * through listMeta or listMetaValues. getMetaNameKey and getMetaByKey each read a single value.
 */
package itx.erp.base.service;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;

public class MetaService extends ServiceBase {
	
	/** Object - key mezohoz rendelt meta ertek beallitasa.
	 * Feltetelezi hogy egy objektumhoz ilyen kulcsbol egynel tobb nem letezik */
	public void setMeta(String name, String key, String data) throws SQLException, IOException{
		// This lookup does not filter on object_id, so it matches rows for this name and key
		// whatever their object_id is.
		List<BaseStringMap> l = connection.queryBsmList("select object_meta_id from base__object_meta where object_name = ? "
				+ " and object_key = ? ", name, key);
		
		BaseStringMap bsm = new BaseStringMap();
		bsm.setProperty("object_name", name);
		bsm.setProperty("object_key", key);
		bsm.setProperty("object_value", data);
		
		// Setting the first existing id makes save update that row instead of inserting. For
		// example, with ids [7, 9] the value is written to 7 and 9 is deleted below.
		if (l.size() > 0)
			bsm.setProperty("object_meta_id", l.get(0).getProperty("object_meta_id"));
		
		connection.save("base__object_meta", "object_meta_id", bsm);
		if (l.size() > 1){
			// tobb mint egy object domain, key kombinacio eseten kapunk
			// torolni kell a maradeknyit
			for (int x=1; x<l.size(); x++){
				// Starts at index 1 because the first row was just overwritten by the save.
				connection.query("delete from base__object_meta where object_meta_id = ?", l.get(x).getPropertyInt("object_meta_id"));
			}
		}		
	}
	
	/** Object - key mezohoz rendelt meta ertek beallitasa.
	 * Feltetelezi hogy egy objektumhoz ilyen kulcsbol egynel tobb nem letezik */
	public void setMeta(String name, Integer objectId, String key, String data) throws SQLException, IOException{
		// Same upsert as the overload without an id, but the lookup and the saved row also carry
		// object_id.
		List<BaseStringMap> l = connection.queryBsmList("select object_meta_id from base__object_meta where object_name = ? "
				+ "and object_id = ? and object_key = ?", name, objectId, key);
		
		BaseStringMap bsm = new BaseStringMap();
		bsm.setProperty("object_name", name);
		bsm.setProperty("object_id", objectId);
		bsm.setProperty("object_key", key);
		bsm.setProperty("object_value", data);
		
		if (l.size() > 0)
			bsm.setProperty("object_meta_id", l.get(0).getProperty("object_meta_id"));
		
		connection.save("base__object_meta", "object_meta_id", bsm);
		
		if (l.size() > 1){
			// tobb mint egy object domain, key kombinacio eseten kapunk
			// torolni kell a maradeknyit
			for (int x=1; x<l.size(); x++){
				connection.query("delete from base__object_meta where object_meta_id = ?", l.get(x).getPropertyInt("object_meta_id"));
			}
		}
	}
	
	public String getMetaNameKey(String name, String key) throws SQLException{
		BaseStringMap m = connection.queryBsm("select object_value from base__object_meta "
				+ "where object_name = ? and object_key = ? ", name, key);
		
		// A missing row gives null.
		if (m == null)
			return null;
		
		return m.getProperty("object_value");		
	}
	
	public String getMetaByKey(String name, Integer id, String key) throws SQLException{
		// Delegates with a null default, so a missing row returns null.
		return getMetaByKey(name, id, key, null);
	}
	
	public String getMetaByKey(String name, Integer id, String key, String defaultValue) throws SQLException{
		BaseStringMap m = connection.queryBsm("select object_value from base__object_meta "
				+ "where object_key = ? and object_id = ? and object_name = ?",
				key, id, name);
		
		// defaultValue is used only when no row matches the key, id and name.
		if (m == null)
			return defaultValue;
		
		return m.getProperty("object_value");		
	}

	
	/**
	 * Inserts a new row on every call, with no duplicate check, and returns the id from save.
	 * Unlike setMeta, this allows several values under one key.
	 */
	public Integer addMeta(String key, Integer id, String name, String value) throws SQLException, IOException{
		BaseStringMap bsm = new BaseStringMap();
		bsm.setProperty("object_key", key);
		bsm.setProperty("object_id", id);
		bsm.setProperty("object_name", name);
		bsm.setProperty("object_value", value);
		
		return connection.save("base__object_meta", "object_meta_id", bsm);		
	}		
	
	public List<BaseStringMap> listMeta(String key, Integer id, String name) throws SQLException, IOException{
		return connection.queryBsmList("select * from base__object_meta where object_key = ? "
				+ "and object_id = ? and object_name = ?",key, id, name);		
	}
	
	/**
	 * Collects object_value from each matching row in the order the query returns them. The list
	 * is empty when nothing matches.
	 */
	public List<String> listMetaValues(String key, Integer id, String name) throws SQLException, IOException{
		List<BaseStringMap> recs = listMeta(key, id, name);
		List<String> values = new ArrayList<String>();
		for(BaseStringMap rec : recs){
			values.add(rec.getProperty("object_value"));
		}
		return values;
	}

}
