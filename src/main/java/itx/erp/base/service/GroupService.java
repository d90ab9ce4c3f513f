/*
 * Manages user group rows in base__user_group and records an Activity entry for each create, edit
 * and delete. saveGroup and deleteGroup both load the current row through readGroup before
 * writing, so the activity can describe or compare the previous state. readAll, searchGroups and
 * readDefaultSelected return groups ordered by sort. updateSort changes only the sort column and
 * records no activity.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.UserGroup;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;

public class GroupService extends ErpServiceBase {

	/**
	 * Property names passed to Activity.logNew, logChange and logDelete; only these two fields are
	 * recorded in group activity entries.
	 */
	final String[] groupLogFields = { "groupName", "defaultSelected" };

	public void saveGroup(UserGroup ug, Integer loggedin_userId)
			throws IOException, SQLException {
		// A null id marks an unsaved group. The stored row is read before connection.save
		// overwrites it, so that logChange still has the previous values.
		boolean isNew = ug.getUserGroupId() == null;

		UserGroup old_ug = null;

		if ( !isNew )
			old_ug = readGroup(ug.getUserGroupId());

		connection.save("base__user_group", "user_group_id",
				ug);

		Activity a = new Activity();
		a.setRefObject(UserGroup.class.getName());
		// Read after connection.save, so for a new group this is whatever id the save left on ug.
		a.setRefId(ug.getUserGroupId());

		// With a null user id, no user is set on the activity here.
		if ( loggedin_userId != null )
			a.setUserId(loggedin_userId);

		if ( isNew ) {
			a.setCode("group-created");
			a.setShortDescription("Group created: " + ug.getGroupName());
			a.logNew(ug, groupLogFields);
		} else {
			a.setCode("group-edited");
			// The text says "renamed" for every edit. logChange records which of the logged fields
			// actually differ.
			a.setShortDescription("Group renamed: " + old_ug.getGroupName()
					+ " => " + ug.getGroupName());
			a.logChange(old_ug, ug, groupLogFields);
		}

		saveActivity(a);
	}

	public void deleteGroup(Integer userGroupId, Integer loggedin_userId)
			throws SQLException, IOException {

		// The group is read before anything is removed, because the activity needs its name and
		// values. Deletion follows only after the activity is saved.
		UserGroup g = readGroup(userGroupId);

		Activity a = new Activity();
		a.setRefObject(UserGroup.class.getName());
		a.setRefId(g.getUserGroupId());

		if ( loggedin_userId != null )
			a.setUserId(loggedin_userId);

		a.setCode("group-deleted");
		a.setShortDescription("Group deleted: " + g.getGroupName());
		a.logDelete(g, groupLogFields);
		saveActivity(a);

		// Removes the group row and then its links, permissions and capabilities, each as a
		// separate statement. Permissions refer to the group through group_id, not user_group_id.
		String sql = "delete from base__user_group " + "     where user_group_id = ?";
		connection.query(sql, userGroupId);

		sql = "delete from base__user_group_link " + "where user_group_id = ?";
		connection.query(sql, userGroupId);

		sql = "delete from base__user_permission " + "where group_id = ?";
		connection.query(sql, userGroupId);

		sql = "delete from base__capability " + "     where user_group_id = ?";
		connection.query(sql, userGroupId);
	}

	public List<UserGroup> readAll() throws SQLException {
		String sql = "select * from base__user_group order by sort, user_group_id";

		// select * loads every column, including sort, into each UserGroup through its string map.
		List<BaseStringMap> l = connection.queryList(sql);

		List<UserGroup> r = new ArrayList<UserGroup>();

		for ( BaseStringMap bsm : l ) {
			UserGroup ug = new UserGroup();
			ug.setBaseStringMap(bsm);
			r.add(ug);
		}

		return r;
	}

	/**
	 * Returns null when no row matches, and closes the result set on both paths. sort is not
	 * selected, so a group read here carries no sort value.
	 */
	public UserGroup readGroup(Integer userGroupId) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__user_group");

		b.addSelectField("user_group_id");
		b.addSelectField("group_name");
		b.addSelectField("default_selected");
		b.addSelectField("edited");
		b.addSelectField("created");

		b.addWhere("user_group_id = ?", userGroupId);

		ResultSet rs = b.queryResultSet();

		if ( !rs.next() ) {
			rs.close();
			return null;
		}

		BaseStringMap bsm = SqlConnection.resultSet2StringMap(rs);
		rs.close();

		UserGroup ug = new UserGroup();
		ug.setBaseStringMap(bsm);

		return ug;
	}
	
	public QueryResult<UserGroup> searchGroups(Map<String,Object> opts) throws SQLException{
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__user_group");
		
		b.addSelectField("user_group_id");
		b.addSelectField("group_name");
		b.addSelectField("default_selected");
		b.addSelectField("sort");
		b.addSelectField("edited");
		b.addSelectField("created");
		
		// Only an exact group_name match is applied. Without that option, every group is returned.
		if (MapUtil.hasProperty(opts, "group_name")){
			b.addWhere("group_name = ?", opts.get("group_name").toString());
		}
		
		b.setRawOrderBy("sort asc, user_group_id asc");
		
		ResultSet rs = b.queryResultSet();
		
		QueryResult<UserGroup> t = new QueryResult<UserGroup>();
		
		// fill maps the result rows to UserGroup objects and also receives opts.
		t.fill(UserGroup.class, rs, opts);		
		
		return t;
	}

	public void updateSort(Integer userGroupId, Integer sort)
			throws SQLException {
		String sql = "update base__user_group set sort = ? where user_group_id = ?";
		connection.query(sql, sort, userGroupId);
	}

	public List<UserGroup> readDefaultSelected() throws SQLException,JTBException {
		// Only groups flagged default_selected are returned, ordered by sort and then by creation
		// time.
		String sql = "SELECT * "
				+ " FROM base__user_group where default_selected = true order by sort, created";
		return queryToList(UserGroup.class, sql);

	}

}
