/*
 * Manages stored files recorded in base__db_file: reading one, searching with optional text,
 * selection, permission and customer filters, saving with an activity entry, and deleting both the
 * row and the file on disk. saveFile grants write permission to the author and the author's groups
 * for a new file through userPermissionService, which must be set through its setter first. Saves
 * and deletes are logged through saveActivity, and deleteFile also posts an event on the
 * MessageBus.
 */
package itx.erp.base.service;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.Activity;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.exception.JTBException;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class FileService extends ErpServiceBase
{
	/**
	 * Only used by saveFile for a new file with a non-null user; it is null until the setter is
	 * called.
	 */
	protected UserPermissionService userPermissionService;

	public UserPermissionService getUserPermissionService()
	{
		return userPermissionService;
	}

	public void setUserPermissionService(UserPermissionService userPermissionService)
	{
		this.userPermissionService = userPermissionService;
	}
	
	@SuppressWarnings("unchecked")
	public DbFile readFile( Integer dbFileId ) throws SQLException, JTBException
	{
		// Maps the single row with this id onto a DbFile.
		return this.queryToObject( DbFile.class , "select * from base__db_file where db_file_id = ?" , dbFileId );
	}

	public QueryResult<DbFile> searchFiles( User user , Map<String, Object> opts ) throws SQLException
	{
		QueryBuilder b = new QueryBuilder(connection);
		
		b.setTable("base__db_file");
		
		b.addSelectField("base__db_file" , "db_file_id");
		b.addSelectField("base__db_file" , "path");
		b.addSelectField("base__db_file" , "ref_description");
		b.addSelectField("base__db_file" , "original_filename");
		b.addSelectField("base__db_file" , "rev");
		b.addSelectField("base__db_file" , "size");
		b.addSelectField("base__db_file" , "edited");
		b.addSelectField("base__db_file" , "created");

		if ( MapUtil.hasProperty( opts, "q" ) )
		{
			// The text matches either the description or the original filename as a substring.
			String q = opts.get("q").toString();
			
			b.addWhere( " base__db_file.ref_description like ? or base__db_file.original_filename like ? " , "%" + q + "%", "%" + q + "%" ); 
		}
		
		if ( opts.get("selectedFileIds") instanceof List )
		{
		   List<?> rawSelectedFileIds = (List<?>) opts.get("selectedFileIds");
		   List<Integer> selectedFileIds = new ArrayList<>();
		   
		   // Numbers are cut to int and other values parsed from trimmed text; nulls and
		   // unparsable entries are dropped, so ["5", 7.9, "x"] gives [5, 7].
		   for ( Object o : rawSelectedFileIds )
		   {
			   Integer id = null;
			   if ( o instanceof Number )
				   id = ((Number) o).intValue();
			   else if ( o != null )
				   id = NumberUtil.tryParseInt( o.toString().trim() );
			   
			   if ( id != null )
				   selectedFileIds.add( id );
		   }
		   
		   // Only 1 to 199 usable ids take effect; any other count ignores the selection and keeps
		   // the default order.
		   if ( selectedFileIds.size() > 0 && selectedFileIds.size() < 200 )
		   {
		      // A left join keeps every file, while dbf_selected columns are non-null only for
		      // selected ids.
		      b.addLeftJoin("base__db_file" , "base__db_file.db_file_id = dbf_selected.db_file_id and dbf_selected.db_file_id IN (" + StringUtil.join(", ", selectedFileIds) + ")", "dbf_selected");
		   
		      // Selected files come first, then by id descending. Setting this skips the default
		      // order by id set further down.
		      b.setRawOrderBy("ifnull(dbf_selected.db_file_id, 0) > 0 desc, dbf_selected.db_file_id desc");
		   }
		}
		
		// Admins see every file; other users get the permission filter below.
		if ( ! user.isAdmin() )
		{
			// permission check
			String userGroupIds = StringUtil.join( "," , user.getUserGroupIds() );
			// An empty group list becomes " 0 " so "group_id in ( 0 )" stays valid SQL.
			if ( userGroupIds.length() == 0 )
				userGroupIds = " 0 ";
			
			String sqlUserPermissions = "select ref_id from base__user_permission where ref_object = 'file' and (user_id = " + user.getUserId() + " or group_id in ( " + userGroupIds + " ) )";
			
			String sqlPermissions = "";
			
			// Direct grants on ref_object 'file' count whatever their access_method, so "read" and
			// "write" both make a file visible.
			sqlPermissions += "base__db_file.db_file_id IN (" + sqlUserPermissions + ") ";

			// A file is also visible through a permission on a contract it belongs to.
			if ( ErpObjectContainer.CONTRACTS_ENABLED )
			{
				String sqlContractsPermissions =
                  "select f.db_file_id from contract__contract_file f where f.contract_id IN ( " + 
                  "\t\tselect ref_id " + 
                  "\t\tfrom base__user_permission " + 
                  "\t\twhere ref_object = 'contract' and (user_id = " + user.getUserId() + " or group_id in (" + userGroupIds + ")) )";

				sqlPermissions += " OR ";

				sqlPermissions += "base__db_file.db_file_id IN (" + sqlContractsPermissions + ") ";
			}

			// Or through a permission on a work order it belongs to.
			if ( ErpObjectContainer.RTOB_ENABLED )
			{
				String sqlWorkOrderPermissions =
                  "select f.db_file_id " + 
				  "from rtob__work_order_file f " + 
				  "join base__user_permission up on (up.ref_object = 'work_order' and up.ref_id = f.work_order_id) " + 
				  "where up.user_id = " + user.getUserId() + " or group_id in (" + userGroupIds + ")";

				sqlPermissions += " OR ";

				sqlPermissions += "base__db_file.db_file_id IN (" + sqlWorkOrderPermissions + ") ";
			}

			b.addWhere( sqlPermissions );
		}
		
		// customerId restricts to that customer's work-order files or contract files: either one
		// matches.
		QueryBuilder.WhereClause customerFiles = new QueryBuilder.WhereClause("OR");
		if ( ErpObjectContainer.RTOB_ENABLED
			 && opts.containsKey("customerId")
			 && opts.get("customerId") instanceof Integer
			)
		{
			Integer customerId = (Integer) opts.get("customerId");
		
			String sqlCustomerFilter =
				   "select wof.db_file_id from rtob__work_order_file wof " + 
				   "join rtob__work_order wo on (wof.work_order_id = wo.work_order_id) " +
				   "where wo.customer_id =  " + customerId;
				
			customerFiles.addWhere( " base__db_file.db_file_id IN (" + sqlCustomerFilter + ") " );		
		}

		if ( ErpObjectContainer.CONTRACTS_ENABLED
				 && opts.containsKey("customerId")
				 && opts.get("customerId") instanceof Integer
				)
			{
				Integer customerId = (Integer) opts.get("customerId");
			
				String sqlCustomerFilter =
					   "select cf.db_file_id from contract__contract c " + 
					   "join contract__contract_file cf on (c.contract_id = cf.contract_id) " +
					   "where c.customer_id = " + customerId;
					
				customerFiles.addWhere( " base__db_file.db_file_id IN (" + sqlCustomerFilter + ") " );		
			}
		b.addWhere( customerFiles );
		
		// Default newest-first order, unless the selected-files order was set above.
		if ( b.getRawOrderBy() == null )
			b.setRawOrderBy("base__db_file.db_file_id desc");
		
		ResultSet rs = b.queryResultSet();		
	    QueryResult<DbFile> qr = new QueryResult<DbFile>();
		
	    // start and pageSize are set on the result before fill, not on the builder.
	    if ( opts.containsKey("start") )
		   qr.setStart( (Integer) opts.get("start"));
	    
	    if ( opts.containsKey("pageSize") )
		   qr.setPageSize( (Integer) opts.get("pageSize"));
	    
		qr.fill( DbFile.class , rs );

		rs.close();
		
		return qr;
		
	}
	
	public Integer saveFile( User user , DbFile f , boolean log ) throws IOException, SQLException, JTBException 
	{
		DbFile old = null;
		
		// The stored row is read before saving, to tell a new file from an update and to log the
		// old description.
		if ( f.getDbFileId() != null )
		{
			old = this.readFile( f.getDbFileId() );
		}

		// The returned id is used for both the activity entry and the permission grants.
		Integer dbFileId = connection.save( "base__db_file" , "db_file_id" , f );
		
	    Activity a = new Activity();

	    a.setRefObject( DbFile.class.getName() );
	    a.setRefId( dbFileId );
	    
	    if ( old == null )
	    {
	    	a.setShortDescription( "New file: " + f.getOriginalFilename() );
	    	a.setCode( "file-new" );
	    	// For a new file the description is logged against null.
	    	a.addValue( "refDescription" , f.getRefDescription() , null );
	    }
	    else
	    {
	    	a.setShortDescription( "Update file: " + f.getOriginalFilename() );
	    	a.setCode( "file-update" );
	    	a.addValue( "refDescription" , old.getRefDescription() , f.getRefDescription() );
	    }

	    if ( user != null && old == null )
	    	//newly added file: grant write access to the author and the author's groups
	    {
	    	userPermissionService.addUserPermission( user.getUserId(), "file" ,  dbFileId , "write"); 
	    	
		    // Every group the author belongs to also gets write access.
		    for ( UserGroup ug : user.getGroup()) 
		        userPermissionService.addGroupPermission( ug.getUserGroupId(), "file" ,  dbFileId , "write"); 
	    }
	    
	    // The activity is saved after the file row and any grants.
	    this.saveActivity( a );
		
		return dbFileId;
	}
	
	public void deleteFile( DbFile dbf , Integer reqUserId ) throws IOException, SQLException, JTBException 
	{
		// Re-reading from the database means the path, name and description come from the stored
		// row, not from the caller's object.
		dbf = this.readFile( dbf.getDbFileId() );
		
		// The row is deleted first; the disk file is removed only if the path points to an
		// existing regular file.
		connection.query( "delete from base__db_file where db_file_id = ?" , dbf.getDbFileId() );
		File f = new File( ErpObjectContainer.getInstance().getFilesDir() + "/" + dbf.getPath() );
		
		if ( f.exists() && f.isFile() )
			f.delete();		
		
		Activity a = new Activity();
		a.setRefObject( DbFile.class.getName() );
		a.setRefId( dbf.getDbFileId() );
		a.setShortDescription( "Deleting file: " + dbf.getOriginalFilename() );
		a.setCode( "file-delete" );
		// The last description is logged against null, mirroring a new file's entry.
		a.addValue( "refDescription" , dbf.getRefDescription() , null );
		    
		this.saveActivity( a );
		
		// The event carries the deleted record and the id of the user who asked for the deletion.
		EventMessage m = new EventMessage("FileService.deleteFile");
		m.setProp("value" , dbf );
		m.setProp("userId" , reqUserId );
		
		MessageBus.getInstance().sendMessage( m );
	}
		
}
