/*
 * Holds one permission record as string-keyed properties in a BaseStringMap, granting either a
 * user or a group an access method on the object named by ref_object and ref_id. Setting the user
 * id clears the group id and setting the group id clears the user id. The access method starts as
 * "read" and reads back as "read" when stored empty. getRefUserGroupId and getTextValue build
 * labels from whichever id is present, checking the user first.
 */
package itx.erp.base.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class UserPermission  implements BaseStringMapObject
{
	protected BaseStringMap bsm = new BaseStringMap();

	public UserPermission()
	{
		setAccessMethod( "read" );
	}
	
	@Override
	public BaseStringMap getBaseStringMap()
	{
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm)
	{
		this.bsm = bsm;
	}

	
	public Integer getUserPermissionId()
	{
		return bsm.getPropertyInt("user_permission_id");
	}

	public void setUserPermissionId(Integer id)
	{
		bsm.setProperty("user_permission_id", id);
	}

	public Integer getUserId()
	{
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer id)
	{
		bsm.setProperty("user_id",  id);
		// Clearing group_id makes the record belong to the user alone, so the labels below never
		// have to choose between two holders after this setter.
		bsm.setProperty("group_id", null);
	}

	public Integer getGroupId()
	{
		return bsm.getPropertyInt("group_id");
	}

	public void setGroupId(Integer id)
	{
		bsm.setProperty("group_id",  id);
		bsm.setProperty("user_id",   null);
	}

	public String getRefObject()
	{
		return bsm.getProperty("ref_object");
	}

	public void setRefObject(String n)
	{
		bsm.setProperty("ref_object", n);
	}

	public Integer getRefId()
	{
		return bsm.getPropertyInt("ref_id");
	}

	public void setRefId(Integer id)
	{
		bsm.setProperty("ref_id", id);
	}

	public String getAccessMethod()
	{
		String m = bsm.getProperty("access_method");
		// Covers records loaded through setBaseStringMap without an access_method, which skip the
		// constructor default.
		if ( m == null || m.length() == 0 )
			return "read";
		return m;
	}

	public void setAccessMethod(String n)
	{
		bsm.setProperty("access_method", n);
	}
	
	public String getRefUserGroupId()
	{
		if ( this.getUserId() != null )
			return "user-" + this.getUserId();
		if ( this.getGroupId() != null )
			return "group-" + this.getGroupId();
		return null;
	}
	
	public String getTextValue()
	{
		String str = null;
		if ( this.getUserId() != null )
			str = bsm.getProperty("username");
		else
		if ( this.getGroupId() != null )
			str = bsm.getProperty("group_name");
		
		// A blank name falls back to the id label: a group record with id 7 and no group_name
		// gives "group-7", and a record with neither id gives "?".
		if ( str == null || str.trim().length() == 0 )
		{
			if ( this.getUserId() != null )
				str = "user-" + this.getUserId();
			else
				if ( this.getGroupId() != null )
					str = "group-" + this.getGroupId();
				else
					str = "?";
		}

		return str;
	}
	
	public void setPermissionNote( String n )
	{ bsm.setProperty("permission_note", n); }
	
	public String getPermissionNote()
	{ 
		// Never returns null, so callers can use the note directly as text.
		String n = bsm.getProperty("permission_note"); 
		if ( n == null )
			n = "";
		return n;
	}
}
