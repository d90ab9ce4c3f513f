/*
 * Computes and stores per-object access rights, held as base__user_permission rows that grant read
 * or write on a ref_object/ref_id pair to one user or one group. getPermissions collects the
 * direct rows and, for files when contracts are enabled, the rights inherited from contracts
 * linked to the file. It merges duplicates, publishes the list on the MessageBus, then sets its
 * access method through getAccessMode. checkAccess builds on this and falls back to a MessageBus
 * check before throwing. The save methods rewrite an object's rows by reusing existing ids in
 * order and deleting the leftovers.
 */
package itx.erp.base.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;
import itx.erp.base.model.UserPermission;
import itx.erp.base.model.UserPermissionCheck;
import itx.erp.base.model.UserPermissionList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.event.MessageBus;
import belnorix.exception.AuthorizationException;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.service.ServiceBase;
import belnorix.util.NumberUtil;

public class UserPermissionService extends ServiceBase {

	public UserPermissionList getPermissions(User user, String refObject,
			Integer refId) throws SQLException, JTBException {

		UserPermissionList upl = new UserPermissionList(refObject, refId);

		String sql = "select up.*, u.username, ug.group_name "
				+ " from base__user_permission up "
				+ " left join base__user u on (up.user_id = u.user_id )"
				+ "left join base__user_group ug on (ug.user_group_id = up.group_id) "
				+ " where up.ref_object = ? and up.ref_id = ?";

		// Direct rows, with username and group_name joined for display; either joined value is
		// null when the row names no user or no group.
		List<UserPermission> up = queryToList(UserPermission.class, sql,
				refObject, refId);
		upl.setPermissions(up);

		if ( ErpObjectContainer.CONTRACTS_ENABLED
				&& "file".equals(refObject) ) {

			// Szerzodes file-on a szerzodes permission-ok ervenyesek
			String sql2 = "select up.*, u.username, ug.group_name, c.name contract_name,"
					+ " up.access_method  "
					+ " from contract__contract_file cf "
					+ " join contract__contract c on (c.contract_id = cf.contract_id) "
					+ " join base__user_permission up on (cf.contract_id = up.ref_id and up.ref_object='contract') "
					+ " left join base__user u on (up.user_id = u.user_id) "
					+ " left join base__user_group ug on (up.group_id = ug.user_group_id) "
					+ " where db_file_id = ?";

			List<UserPermission> recs = queryToList(UserPermission.class,
					sql2, refId);

			List<UserPermission> contractsInherited = new ArrayList<UserPermission>();

			// - ha tobb szerzodes permissionje is egyforma, akkor egyet irunk
			// vissza
			Map<String,UserPermission> map = new HashMap<String,UserPermission>();

			for ( int x = 0; x < recs.size(); x++ ) {
				UserPermission up2 = recs.get(x);

				String contractName = up2.getBaseStringMap().getProperty(
						"contract_name");
				// The key combines both ids. For example, user 5 with no group gives "5-null", so
				// a user row and a group row are never merged.
				String refKey = up2.getUserId() + "-" + up2.getGroupId();

				// Only the first row for a key is kept; a later write row raises it to write. Later
				// rows add their contract name, giving a note such as "A & B".
				if ( map.containsKey(refKey) ) {
					UserPermission first = map.get(refKey);
					if ( "write".equals(up2.getAccessMethod()) )
						first.setAccessMethod("write");
					String pn = first.getBaseStringMap().getProperty(
							"permission_note");
					pn += " & " + contractName;
					first.getBaseStringMap().setProperty("permission_note", pn);
				} else {
					up2.getBaseStringMap().setProperty("permission_note",
							contractName);
					map.put(refKey, up2);
					contractsInherited.add(up2);
				}
			}

			for ( int x = 0; x < contractsInherited.size(); x++ ) {
				String n = contractsInherited.get(x).getPermissionNote();

				// Only non-empty notes get the prefix; a merged note reads, for example,
				// "Contract(en): A & B".
				if ( n.length() > 0 )
					contractsInherited.get(x).setPermissionNote(
							"Contract(en): " + n);
			}

			upl.getInheritedPermissions().addAll(contractsInherited);
		}

		// The message is sent with the same list object that getAccessMode evaluates on the next
		// line.
		MessageBus.getInstance().sendMessage(
				"UserPermissionService.getPermissions", upl);

		String accessMode = getAccessMode(user, upl);
		upl.setAccessMethod(accessMode);

		return upl;
	}

	/** visszaadja hogy az user milyen jogosultsaggal bir az objektummal
	 * kapcsolatban (write, read vagy none) */
	public String getAccessMode(User user, String refObject,
			Integer refId) throws SQLException, JTBException {
		// Admins get write without any permission query.
		if (user.isAdmin()) return "write";
		UserPermissionList upl = getPermissions(user, refObject, refId);
		return getAccessMode(user, upl);
	}

	/**
	 * Direct permissions are checked first, and inherited ones only when no direct row gave write.
	 * A row applies when its user id equals the user's, or when its group is one the user belongs
	 * to; access methods other than read and write grant nothing. For example, a direct read plus
	 * an inherited write gives "write".
	 */
	public String getAccessMode(User user,
			UserPermissionList upl) throws SQLException,
			JTBException {
		if (user.isAdmin()) return "write";
		boolean readable = false;
		boolean writable = false;
		
		for(UserPermission up : upl.getPermissions()){
			boolean groupOrUserMatch = false;
			if (up.getUserId() != null){
				// Compared by intValue, so two distinct Integer objects holding the same value
				// still match.
				if (up.getUserId().intValue() == user.getUserId().intValue()){ 
					groupOrUserMatch = true;
				}
			}
			if (up.getGroupId() != null){
				if (user.inGroup(up.getGroupId()))
					groupOrUserMatch = true;
			}
			if (!groupOrUserMatch) continue;
			
			// most az uphoz rendelt accessmethod lehet
			// - read: itt kiszurt jogosultsagok olvasnak; most csak
			// read hozzaferesunk lehet
			if ("read".equals(up.getAccessMethod())){
				readable = true;;
			}
			// - write, ekkor az eddigi readable attrtol fuggetlenul
			//   read & write hozzaferesunk lehet
			if ("write".equals(up.getAccessMethod())){
				readable = true;;
				writable = true;
			}
			
			// - ha mar writable, nem nezunk tobb objektum szerinti hozzaferest
			if (writable) break;
		}
		
		// csak ha meg nem vagyunk writable, vizsgaljuk az inherited
		// permissionoket is
		if (!writable){
			for(UserPermission up : upl.getInheritedPermissions()){
				
				boolean groupOrUserMatch = false;
				if (up.getUserId() != null){
					if (up.getUserId().intValue() == user.getUserId().intValue()){ 
						groupOrUserMatch = true;
					}
				}
				if (up.getGroupId() != null){
					if (user.inGroup(up.getGroupId()))
						groupOrUserMatch = true;
				}
				if (!groupOrUserMatch) continue;
				
				
				// most az uphoz rendelt accessmethod lehet
				// - read: itt kiszurt jogosultsagok olvasnak; most csak
				// read hozzaferesunk lehet
				if ("read".equals(up.getAccessMethod())){
					readable = true;;
				}
				// - write, ekkor az eddigi readable attrtol fuggetlenul
				//   read & write hozzaferesunk lehet
				if ("write".equals(up.getAccessMethod())){
					readable = true;;
					writable = true;
				}
				
				// - ha mar writable, nem nezunk tobb objektum szerinti hozzaferest
				if (writable) break;
			}
			
		}
		
		
		// write outranks read; with no applicable row the result is "none".
		if (writable) return "write";
		if (readable) return "read";
		return "none";
	}		

	/**
	 * Each entry's userGroupId is expected as "user-<id>" or "group-<id>". Entries with no value,
	 * another prefix or an unparsable number are skipped, and any access method other than read or
	 * write becomes read. For example, "group-12" with "admin" saves group 12 with read.
	 */
	public void saveKvlPermissions(String refObject, Integer refId,
			List<KeyValueList> kvlPermissions) throws SQLException,
			JTBException, IOException {

		// Unlike savePermissions, this query has no order by, so which old id each entry reuses
		// follows the order the database returns.
		List<UserPermission> oldUps = queryToList(UserPermission.class,
				"select * from base__user_permission where ref_object = ? and ref_id = ?",
				refObject, refId);

		int counter = 0;
		for ( int x = 0; x < kvlPermissions.size(); x++ ) {
			KeyValueList kvlp = kvlPermissions.get(x);

			String userGroupId = kvlp.getValue("userGroupId");

			if ( userGroupId == null ) {
				continue;
			}

			String accessMethod = kvlp.getValue("accessMethod");

			if ( !"read".equals(accessMethod) && !"write".equals(accessMethod) )
				accessMethod = "read";

			UserPermission up = new UserPermission();

			if ( userGroupId.startsWith("user-") ) {
				// substring(5) drops the "user-" prefix; substring(6) below drops "group-".
				Integer userId = NumberUtil.tryParseInt(userGroupId
						.substring(5));

				if ( userId == null )
					continue;

				up.setUserId(userId);

			} else if ( userGroupId.startsWith("group-") ) {
				Integer groupId = NumberUtil.tryParseInt(userGroupId
						.substring(6));

				if ( groupId == null )
					continue;

				up.setGroupId(groupId);

			} else
				continue;

			up.setAccessMethod(accessMethod);
			up.setRefObject(refObject);
			up.setRefId(refId);

			// egyezze meg mukodokeppen a jelenlegi id-kkel
			if ( counter < oldUps.size() ) {
				up.setUserPermissionId(oldUps.get(counter)
						.getUserPermissionId());
			}

			getConnection().save("base__user_permission", "user_permission_id",
					up);

			// counter advances only for saved entries, so skipped entries do not take an old id.
			counter++;
		}

		// Old rows beyond the number of saved entries are deleted. With 3 old rows and 2 valid
		// entries, the first two ids are overwritten and the third row is removed.
		for ( ; counter < oldUps.size(); counter++ ) {
			getConnection()
					.query("delete from base__user_permission where user_permission_id = ?",
							oldUps.get(counter).getUserPermissionId());
		}
	}

	/**
	 * Same id-reuse scheme as saveKvlPermissions, for ready-made objects. Entries with neither a
	 * user nor a group are skipped. Each saved entry has its refObject, refId and, where an old
	 * row remains, userPermissionId set on the passed object.
	 */
	public void savePermissions(String refObject, Integer refId,
			List<UserPermission> permissions) throws SQLException,
			JTBException, IOException {

		List<UserPermission> oldUps = queryToList(UserPermission.class,
				"select * from base__user_permission where ref_object = ? and ref_id = ? order by user_permission_id",
				refObject, refId);

		int counter = 0;
		for ( int x = 0; x < permissions.size(); x++ ) {
			UserPermission up = permissions.get(x);

			if ( up.getUserId() == null && up.getGroupId() == null ) {
				continue;
			}

			up.setRefObject(refObject);
			up.setRefId(refId);

			if ( counter < oldUps.size() ) {
				up.setUserPermissionId(oldUps.get(counter)
						.getUserPermissionId());
			}

			getConnection().save("base__user_permission", "user_permission_id",
					up);

			counter++;
		}

		for ( ; counter < oldUps.size(); counter++ ) {
			getConnection()
					.query("delete from base__user_permission where user_permission_id = ?",
							oldUps.get(counter).getUserPermissionId());
		}
	}

	/**
	 * Returns the id of the user's existing row for this object, updating its access method when
	 * it differs, or otherwise inserts a new row. Only the first matching row is used. userId is
	 * unboxed for the comparison and accessMethod is dereferenced, so neither may be null.
	 */
	public Integer addUserPermission(Integer userId, String refObject,
			Integer refId, String accessMethod) throws SQLException,
			JTBException, IOException {

		List<UserPermission> ups = queryToList(UserPermission.class,
				"select * from base__user_permission where ref_object = ? and ref_id = ?",
				refObject, refId);

		for ( int x = 0; x < ups.size(); x++ ) {
			if ( ups.get(x).getUserId() == null )
				continue;

			int uid = ups.get(x).getUserId();

			if ( userId == uid ) {

				if ( !accessMethod.equals(ups.get(x).getAccessMethod()) ) {
					getConnection()
							.query("update base__user_permission set access_method = ? where user_permission_id = ?",
									accessMethod, ups.get(x)
											.getUserPermissionId());
				}

				return ups.get(x).getUserPermissionId();
			}
		}

		UserPermission up = new UserPermission();
		up.setRefObject(refObject);
		up.setRefId(refId);
		up.setAccessMethod(accessMethod);
		up.setUserId(userId);

		return getConnection().save("base__user_permission", "user_permission_id",
				up);
	}

	/**
	 * Same lookup, update-or-insert and null requirements as addUserPermission, matched on the
	 * group id instead of the user id.
	 */
	public Integer addGroupPermission(Integer groupId, String refObject,
			Integer refId, String accessMethod) throws SQLException,
			JTBException, IOException {

		List<UserPermission> ups = queryToList(UserPermission.class,
				"select * from base__user_permission where ref_object = ? and ref_id = ?",
				refObject, refId);

		for ( int x = 0; x < ups.size(); x++ ) {
			if ( ups.get(x).getGroupId() == null )
				continue;

			int gid = ups.get(x).getGroupId();

			if ( groupId == gid ) {

				if ( !accessMethod.equals(ups.get(x).getAccessMethod()) ) {
					getConnection()
							.query("update base__user_permission set access_method = ? where user_permission_id = ?",
									accessMethod, ups.get(x)
											.getUserPermissionId());
				}

				return ups.get(x).getUserPermissionId();
			}
		}

		UserPermission up = new UserPermission();
		up.setRefObject(refObject);
		up.setRefId(refId);
		up.setAccessMethod(accessMethod);
		up.setGroupId(groupId);

		return getConnection().save("base__user_permission", "user_permission_id",
				up);
	}

	public List<UserPermission> readByRef(String refObject, Integer refId)
			throws SQLException, JTBException {
		// Returns only the direct rows, ordered by id, with no inherited contract rights, no
		// MessageBus message and no access evaluation.
		String sql = "select up.*, u.username, ug.group_name from base__user_permission up "
				+ "left join base__user u on (u.user_id = up.user_id) "
				+ "left join base__user_group ug on (ug.user_group_id = up.group_id) "
				+ "where up.ref_object = ? 							"
				+ "		and up.ref_id = ? order by up.user_permission_id";

		return queryToList(UserPermission.class, sql,
				refObject, refId);
	}

	public void checkAccess(User user, String refObject, Integer refId) throws SQLException, JTBException{
		// Passes when direct or inherited rights give read or write. Otherwise a
		// UserPermissionCheck is published, access is granted if its accessMethod comes back as
		// read or write, and an AuthorizationException is thrown in all other cases. The topic
		// here is "UserPermissionsService.checkAccess", spelled differently from the one used in
		// getPermissions.
		String m = getAccessMode(user, refObject, refId);
		if ("read".equals(m) || "write".equals(m)) return;
		
		UserPermissionCheck upc = new UserPermissionCheck(user, refObject, refId);
		MessageBus.getInstance().sendMessage("UserPermissionsService.checkAccess", upc);
		
		if ("read".equals(upc.accessMethod) || "write".equals(upc.accessMethod)) return;
		
		throw new AuthorizationException("No access to " + refObject + ", " + refId);
	}
	
	/** az objektumra vonatkozo osszes jogosultsagot toroljuk. */
	public void deletePermissions(String refObject, Integer refId) throws SQLException{
		// Parameters are collected in l to match the placeholders. A null refId deletes the rows
		// whose ref_id is null, because "ref_id = ?" with null matches no row in SQL.
		List<Object> l = new ArrayList<Object>();
		l.add(refObject);
		String sql = "delete from base__user_permission where ref_object = ? ";
		
		if (refId == null)
			sql += " and ref_id is null ";
		else {
			sql += " and ref_id = ?";
			l.add(refId);
		}
		
		connection.query(sql, l.toArray());
	}
}
