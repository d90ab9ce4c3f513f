/*
 * Reads and writes activity log entries in base__activity and their field changes in
 * base__activity_value, using the connection inherited from ErpServiceBase. searchActivity builds
 * a filtered, newest-first page with a row count. readActivity loads one entry with its values and
 * adds a readable customerName value beside each customerId change. createActivity and
 * createActivityRef look up the username and save a bare entry directly, without the value saving
 * or ref_object mapping that saveActivity in the base class does.
 */
package itx.erp.base.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.Activity;
import itx.erp.base.model.ActivityValue;
import itx.erp.customer.service.CustomerService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

public class ActivityService extends ErpServiceBase
{

	public QueryResult<Activity> searchActivity( Map<String, Object> opts ) 
			throws SQLException, 
				   InvalidStateException
    {
		// Both casts fail if the option holds a non-Integer; a missing option gives null.
		Integer start    = (Integer) opts.get("start");
		Integer pageSize = (Integer) opts.get("pageSize");
		
		QueryBuilder b = new QueryBuilder( connection );
		b.setTable( "base__activity" );
		b.addSelectField( "activity_id" );
		b.addSelectField( "customer_id" );
		b.addSelectField( "ref_object" );
		b.addSelectField( "ref_id" );
		b.addSelectField( "user_id" );
		b.addSelectField( "username" );
		b.addSelectField( "code" );
		b.addSelectField( "short_description" );
		b.addSelectField( "created" );
		
		// Text filters match anywhere in the column through "%...%" patterns.
		if ( MapUtil.hasProperty( opts, "shortDescription"))
			b.addWhere( "short_description LIKE ?", "%" + opts.get( "shortDescription") + "%");

		if ( MapUtil.hasProperty( opts, "refObject"))
			b.addWhere( "ref_object LIKE ?", "%" + opts.get( "refObject") + "%");

		// refId only filters when it is an Integer; a numeric string is ignored.
		if ( opts.get("refId") instanceof Integer )
			b.addWhere( "ref_id = ?", (Integer) opts.get("refId"));

		if ( MapUtil.hasProperty( opts, "username"))
			b.addWhere( "username LIKE ?", "%" + opts.get( "username") + "%");

		b.setOffset( start );
		b.setLimit( pageSize );
		// Highest activity_id first.
		b.setRawOrderBy( "activity_id desc");

		// The count uses the same builder and filters and is taken before the rows are read.
		Integer rowCount = b.queryCount();
		
		ResultSet rs = b.queryResultSet();
		QueryResult<Activity> t = new QueryResult<>();
		t.fill( Activity.class, rs );
		rs.close();
		t.setStart( start );
		t.setPageSize( pageSize );
		t.setRowCount( rowCount );
		return t;
    }
	
	@SuppressWarnings("unchecked")
	public Activity readActivity( Integer activityId ) throws SQLException
	{
		BaseStringMap bsm = connection.queryBsm( "select * from base__activity where activity_id = ?" , activityId );
		Activity a = new Activity();
		a.setBaseStringMap( bsm );
		
   		// Values are loaded separately by activity id and appended to the entry's value list.
   		List<BaseStringMap> bsmvals = connection.queryBsmList( "select * from base__activity_value where activity_id = ?" , activityId );
		
		for ( BaseStringMap bsmv : bsmvals )
		{
			ActivityValue av = new ActivityValue();
			av.setBaseStringMap( bsmv );
			a.getValues().add( av );
			
			// A customerId change keeps its raw value and gains a customerName companion, e.g. old
			// "12" and new "15" become the two customers' names.
			if ( "customerId".equals( av.getRefField() ))
			{ 
				// Values that do not parse as integers become null ids.
				Integer oldId = NumberUtil.tryParseInt( av.getOldValue() );
				Integer newId = NumberUtil.tryParseInt( av.getNewValue() );
				
				// Any exception from the name lookup skips the companion and keeps only the raw
				// value.
				try
				{
					CustomerService customerService = ErpObjectContainer.getInstance().getCustomerService();
					String oldName = customerService.getCustomerName( oldId );
					String newName = customerService.getCustomerName( newId );
					
					// A customer without a name is shown by id, e.g. id 12 becomes "customer-12".
					if ( oldName == null && oldId != null )
						oldName = "customer-" + oldId;

					if ( newName == null && newId != null )
						newName = "customer-" + newId;
					
					// Nothing is added when neither side resolves to a name or an id.
					if ( oldName == null && newName == null )
						continue; // ignore if both old & new null
					
					ActivityValue avcustomer = new ActivityValue();
					
					avcustomer.setRefField( "customerName" );
					avcustomer.setOldValue( oldName );
					avcustomer.setNewValue( newName );
					a.getValues().add( avcustomer );
				}
				catch ( Exception ex ) {}
			}
		}
		
		return a;
	}
	
	public void createActivity( Integer userId, String code , String shortDescription , String longDescription ) throws IOException, SQLException
	{
    	// The username is copied into the entry so it can be shown without joining base__user.
    	String username = connection.queryValue( "select username from base__user where user_id = ?" , String.class , userId );

	    Activity a = new Activity();

	    a.setUserId( userId );
	    a.setUsername( username );
	    a.setCode( code );
	    a.setShortDescription( shortDescription );
	    a.setLongDescription( longDescription );

		// Only the entry row is written; no values are saved here.
		connection.save( "base__activity" , "activity_id" , a );
	}

	public void createActivityRef( Integer userId, String refObject , Integer refId , String code , String shortDescription , String longDescription ) throws IOException, SQLException
	{
    	// Same as createActivity, but also ties the entry to an object through refObject and
    	// refId.
    	String username = connection.queryValue( "select username from base__user where user_id = ?" , String.class , userId );

	    Activity a = new Activity();

	    a.setUserId( userId );
	    a.setUsername( username );
	    a.setRefObject( refObject );
	    a.setRefId( refId );
	    a.setCode( code );
	    a.setShortDescription( shortDescription );
	    a.setLongDescription( longDescription );

		connection.save( "base__activity" , "activity_id" , a );
	}
}
