package itx.erp.base.model;

/**
 * Published as "UserPermissionsService.checkAccess" when a user's own permissions give no access
 * to an object. A listener grants access by setting accessMethod to "read" or "write".
 */
public class UserPermissionCheck {
	public User user;
	public String refObject;
	public Integer refId;
	public String accessMethod;

	public UserPermissionCheck(User user, String refObject, Integer refId) {
		this.user = user;
		this.refObject = refObject;
		this.refId = refId;
	}
}
