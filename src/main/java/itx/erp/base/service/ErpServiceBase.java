/*
 * Base class for ERP services that adds saveActivity on top of ServiceBase. It fills a missing
 * username from base__user, replaces the short ref names "customer" and "contract" with class
 * names, saves the activity row, then saves each changed value linked to that row.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.ActivityValue;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.service.ServiceBase;

public class ErpServiceBase extends ServiceBase
{
	public void saveActivity(Activity a) throws IOException, SQLException  
	{
        // Only looks up the username when it is blank and a user id is available.
        if (( a.getUsername() == null || a.getUsername().trim().length() == 0 ) &&
        	a.getUserId() != null )
        {
        	String username = connection.queryValue("select username from base__user where user_id = ?" , String.class , a.getUserId() );
        	a.setUsername(username);
        }
        
        // map short ref object names to their class names
        if ( "customer".equals( a.getRefObject() ) )
        	a.setRefObject("itx.erp.customer.model.Customer");
        
        if ( "contract".equals( a.getRefObject() ) )
        	a.setRefObject("itx.erp.contracts.model.Contract");
        
        // The activity is saved before its values because each value is stamped with
        // a.getActivityId().
        connection.save( "base__activity" , "activity_id" , a );
        
        if ( a.getValues() != null )
        {
	        for ( ActivityValue av : a.getValues() )
	        {
	        	// Unchanged values are not stored.
	        	if ( ! av.isChanged())
	        		continue;
	        	
	        	av.setActivityId( a.getActivityId() );
	        	connection.save( "base__activity_value" , "activity_value_id" , av);
	        }
        }
	}
}
