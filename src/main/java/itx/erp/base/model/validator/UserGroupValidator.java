/*
 * Registers per-field checks for UserGroup with BaseValidator, where only group_name carries a
 * rule. That rule rejects a missing or blank name, rejects a name already used by another group
 * found through GroupService, and otherwise stores the trimmed name back on the group. A null
 * result from a rule means the field passes.
 */
package itx.erp.base.model.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.UserGroup;
import itx.erp.base.service.GroupService;

import java.util.Objects;

import belnorix.db.common.QueryResult;
import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.MapUtil;

public class UserGroupValidator extends BaseValidator<UserGroup>
{
	/**
	 * Fetched from ErpObjectContainer when the validator is built, before the constructor
	 * registers the rules that use it.
	 */
	protected GroupService groupService = ErpObjectContainer.getInstance().getGroupService();

	public UserGroupValidator() throws ContainerException
	{
		super();
		// These fields are registered with no check attached.
		super.addValidator( "userGroupId", null );
		super.addValidator( "default_selected", null );
		super.addValidator( "group_name",
							ug ->
							{
								String n = ug.getGroupName();
								
								if ( n == null )
									return new ValidatorResult( false , "verplicht" );
								
								// Trimming before the length test makes a name of only spaces
								// count as missing.
								n = n.trim();
								
								if ( n.length() == 0 )
									return new ValidatorResult( false , "verplicht" );

								// The lookup uses the trimmed name. Any match rejects a new
								// group (no id). An existing group is rejected only by a match
								// with a different id. Lookup errors are printed and the name
								// passes unchecked.
								optional : {
									try
									{
								      	QueryResult<UserGroup> qr = groupService.searchGroups( MapUtil.createStringObjectMap( "group_name" , n ) );
							
							   		    for ( UserGroup ug2 : qr.getObjects() )
									    {   
								    	    if ( ug.getUserGroupId() == null )
								    	    	return new ValidatorResult( false , "groepsnaam reeds in gebruik (1)" );
							
								    	    if ( Objects.equals( ug.getUserGroupId(), ug2.getUserGroupId() ) )
									    		continue;
							
								    	   	return new ValidatorResult( false , "groepsnaam reeds in gebruik (2)" );
									    }
									}
									catch ( Exception ex )
									{
										ex.printStackTrace();
									}
								}

								// The name is only replaced by its trimmed form once every check
								// has passed, so a rejected group keeps its original text.
								ug.setGroupName( n );
								
								return null; // ok
							}
							);
	}
}
