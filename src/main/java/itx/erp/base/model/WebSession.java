/*
 * Holds a login session's fields as snake_case properties in a BaseStringMap, with session_type
 * set to "web" on construction. getCookieValue combines the session id and code into one value.
 * getUsername reads a username key that no setter here writes, so it only has a value when the map
 * was loaded with that column.
 */
package itx.erp.base.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class WebSession  implements BaseStringMapObject
{
	protected BaseStringMap bsm;
	protected List<UserGroup> groups = new ArrayList<>();

	public WebSession()
	{
		// The map must exist before setSessionType, because every setter writes into it.
		bsm = new BaseStringMap();
		setSessionType("web");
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

	public Integer getWebSessionId()
	{
		return bsm.getPropertyInt("web_session_id" );
	}

	public void setWebSessionId(Integer id )
	{
		bsm.setProperty("web_session_id", id);
	}

	public String getSessionCode()
	{
		return bsm.getProperty("session_code" );
	}

	public void setSessionCode(String c)
	{
		bsm.setProperty("session_code", c);
	}

	public String getSessionType()
	{
		return bsm.getProperty("session_type" );
	}

	public void setSessionType(String c)
	{
		bsm.setProperty("session_type", c);
	}

	public Integer getUserId()
	{
		return bsm.getPropertyInt("user_id" );
	}

	public void setUserId(Integer id)
	{
		bsm.setProperty("user_id", id);
	}

	public Integer getExpiry()
	{
		return bsm.getPropertyInt("expiry" );
	}

	public void setExpiry(Integer p)
	{
		bsm.setProperty("expiry", p);
	}
	
	public String getNote()
	{
		return bsm.getProperty("note" );
	}

	public void setNote(String p)
	{
		bsm.setProperty("note", p);
	}

	
	public Integer getTimestamp()
	{
		return bsm.getPropertyInt( "timestamp" );
	}
	public void setTimestamp(Integer p )
	{
		bsm.setProperty( "timestamp", p );
	}
	
	public String getCookieValue()
	{
		// Joins id and code with a dot: id 42 and code "abc" give "42.abc"; a missing part appears
		// as the text "null".
		return this.getWebSessionId() + "." + this.getSessionCode();
	}
	
	public String getUsername()
	{ return bsm.getProperty("username"); }

}
