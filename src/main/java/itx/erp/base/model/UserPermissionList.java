package itx.erp.base.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions on one object (refObject, refId): its own rows, the inherited ones (e.g. from
 * contracts holding a file) and the access method that results for the asking user.
 * Published as "UserPermissionService.getPermissions". The lists are never null.
 */
public class UserPermissionList {
	protected String refObject;
	protected Integer refId;
	protected List<UserPermission> permissions = new ArrayList<>();
	protected List<UserPermission> inheritedPermissions = new ArrayList<>();
	protected String accessMethod;

	public UserPermissionList(String refObject, Integer refId) {
		this.refObject = refObject;
		this.refId = refId;
	}

	public String getRefObject() {
		return refObject;
	}

	public Integer getRefId() {
		return refId;
	}

	public List<UserPermission> getPermissions() {
		return permissions;
	}

	/**
	 * Null gives an empty list.
	 */
	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions != null ? permissions : new ArrayList<>();
	}

	/**
	 * The list itself, so callers may add to it.
	 */
	public List<UserPermission> getInheritedPermissions() {
		return inheritedPermissions;
	}

	public String getAccessMethod() {
		return accessMethod;
	}

	public void setAccessMethod(String accessMethod) {
		this.accessMethod = accessMethod;
	}
}
