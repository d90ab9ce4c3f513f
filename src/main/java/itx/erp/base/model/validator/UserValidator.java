/*
 * Registers per-field checks for User with BaseValidator. Username must be non-blank and not used
 * by another user found through UserService; email is optional but must look like an address; a
 * password is required only for a user without an id. Rules that pass write trimmed username and
 * email back onto the user, and a null result means the field passes. "password" is registered
 * twice, first with no check and then with a rule.
 */
package itx.erp.base.model.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;
import itx.erp.base.service.UserService;

import java.util.Objects;

import belnorix.db.common.QueryResult;
import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.MapUtil;

public class UserValidator extends BaseValidator<User>
{
	protected UserService userService = ErpObjectContainer.getInstance().getUserService();

	public UserValidator() throws ContainerException
	{
		super();
		// These fields are registered with no check attached.
		super.addValidator( "userId", null );
		super.addValidator( "firstname", null );
		super.addValidator( "lastname", null );
		super.addValidator( "activated", null );
		super.addValidator( "password", null );
		super.addValidator( "userType", null );
		super.addValidator
		   (
				"username", 
				u ->
				{
					String n = u.getUsername();
					
					if ( n == null )
						return new ValidatorResult( false , "verplicht" );
					
					// Trimming first makes a name of only spaces count as missing.
					n = n.trim();
					
					if ( n.length() == 0 )
						return new ValidatorResult( false , "verplicht" );

					{
						try
						{
						     // The lookup uses the trimmed name. Any match rejects a new user
						     // (no id). An existing user is rejected only by a match with a
						     // different id. Lookup errors are printed and the name passes
						     // unchecked.
						     QueryResult<User> qr = userService.searchUsers( MapUtil.createStringObjectMap( "username" , n ) );

		   		             for ( User u2 : qr.getObjects() )
							 {   
						    	 if ( u.getUserId() == null )
									return new ValidatorResult( false , "gebruikersnaam reeds in gebruik (1)" );
							
							   	 if ( Objects.equals( u.getUserId(), u2.getUserId() ) )
									continue;
							
							   	 return new ValidatorResult( false , "gebruikersnaam reeds in gebruik (2)" );
							 }
						}
						catch ( Exception ex )
						{
						 	ex.printStackTrace();
						}
					}

					// Only reached when no conflicting user was found or the lookup failed, so a
					// rejected user keeps the untrimmed name.
					u.setUsername( n );
					
					return null; // ok
				}
			);
		
		super.addValidator( "email",
						 u ->
						 {
							 String e = u.getEmail();
							 
							 // Email is optional: null or blank passes without being stored back.
							 if ( e == null )
								return null;
							 
							 e = e.trim();
							 
							 if ( e.length() == 0 )
								 return null;
						 	  
							 if ( !e.matches("^[^@ ]+@[^@ ]+\\.[^@ ]+$") )
							    return new ValidatorResult( false , "ongeldig adres" );
							 
							 u.setEmail( e );

							 return null; //ok
						 }					 
					   );
		
		super.addValidator( "password", 
							u -> {
								   // An existing user passes without a password, so editing a user
								   // does not force the password to be entered again.
								   if ( u.getUserId() != null )
									  return null;
								   
								   if ( u.getPassword() == null || u.getPassword().trim().length() == 0 )
									  return new ValidatorResult( false, "required" );  
								   
								   return null;
								 }							
					       );
	}
}
