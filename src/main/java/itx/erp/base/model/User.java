package itx.erp.base.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * User row of base__user. The groups and permissions are plain lists outside the map, so
 * setBaseStringMap leaves them untouched. Both lists are never null.
 */
public class User implements BaseStringMapObject {
	protected BaseStringMap bsm = new BaseStringMap();
	protected List<UserGroup> groups = new ArrayList<>();
	protected List<UserPermission> permissions = new ArrayList<>();

	/**
	 * The groups removed by the last clearGroups. enableGroup takes a group back from here, so a
	 * group that stays selected keeps its name.
	 */
	protected List<UserGroup> clearedGroups = new ArrayList<>();

	/**
	 * The password hash: SHA-256 of the UTF-8 bytes, as 64 lowercase hex digits, without salt. A
	 * password matches a stored hash when hashPassword(password) equals it. Null gives null.
	 */
	public static String hashPassword(String password) {
		if (password == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-256.
			throw new IllegalStateException(e);
		}
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public String getUsername() {
		return bsm.getProperty("username");
	}

	public void setUsername(String n) {
		bsm.setProperty("username", n);
	}

	/**
	 * The stored hash. Null when the user was read without the password column.
	 */
	public String getPassword() {
		return bsm.getProperty("password");
	}

	/**
	 * Stores hashPassword(plain) as the password.
	 */
	public void setPasswordHashed(String plain) {
		bsm.setProperty("password", hashPassword(plain));
	}

	public String getUserType() {
		return bsm.getProperty("user_type");
	}

	public void setUserType(String t) {
		bsm.setProperty("user_type", t);
	}

	public String getEmail() {
		return bsm.getProperty("email");
	}

	public void setEmail(String e) {
		bsm.setProperty("email", e);
	}

	public String getFirstname() {
		return bsm.getProperty("firstname");
	}

	public void setFirstname(String n) {
		bsm.setProperty("firstname", n);
	}

	public String getLastname() {
		return bsm.getProperty("lastname");
	}

	public void setLastname(String n) {
		bsm.setProperty("lastname", n);
	}

	/**
	 * Stored as "1" or "0"; missing reads as false.
	 */
	public boolean getActivated() {
		return bsm.getPropertyBool("activated");
	}

	/**
	 * Null counts as not activated.
	 */
	public void setActivated(Boolean b) {
		bsm.setProperty("activated", b != null && b);
	}

	/**
	 * Same three rules as UserService.isAdmin: user_type "admin", username "admin" or user_id 1.
	 */
	public boolean isAdmin() {
		if ("admin".equals(getUserType())) {
			return true;
		}
		if ("admin".equals(getUsername())) {
			return true;
		}
		Integer id = getUserId();
		return id != null && id == 1;
	}

	/**
	 * "firstname lastname" with blank parts left out, e.g. "Jan Jansen" or "Jan". Without either
	 * name the username.
	 */
	public String getDisplayName() {
		StringBuilder sb = new StringBuilder();
		if (getFirstname() != null && getFirstname().trim().length() > 0) {
			sb.append(getFirstname().trim());
		}
		if (getLastname() != null && getLastname().trim().length() > 0) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(getLastname().trim());
		}
		if (sb.length() == 0) {
			return getUsername();
		}
		return sb.toString();
	}

	/**
	 * The groups of this user, as the list itself (not a copy).
	 */
	public List<UserGroup> getGroup() {
		return groups;
	}

	/**
	 * Keeps a copy of the list; null gives an empty list.
	 */
	public void setGroups(List<UserGroup> groups) {
		this.groups = groups != null ? new ArrayList<>(groups) : new ArrayList<>();
	}

	public void clearGroups() {
		clearedGroups = groups;
		groups = new ArrayList<>();
	}

	/**
	 * Adds the group with this id unless the user is already in it. A group removed by the last
	 * clearGroups is put back as it was; any other group is added with only its id.
	 */
	public void enableGroup(Integer userGroupId) {
		if (userGroupId == null || inGroup(userGroupId)) {
			return;
		}
		for (UserGroup ug : clearedGroups) {
			if (userGroupId.equals(ug.getUserGroupId())) {
				groups.add(ug);
				return;
			}
		}
		UserGroup ug = new UserGroup();
		ug.setUserGroupId(userGroupId);
		groups.add(ug);
	}

	public boolean inGroup(Integer userGroupId) {
		if (userGroupId == null) {
			return false;
		}
		for (UserGroup ug : groups) {
			if (userGroupId.equals(ug.getUserGroupId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The ids of the user's groups in list order; empty without groups.
	 */
	public List<Integer> getUserGroupIds() {
		List<Integer> ids = new ArrayList<>();
		for (UserGroup ug : groups) {
			if (ug.getUserGroupId() != null) {
				ids.add(ug.getUserGroupId());
			}
		}
		return ids;
	}

	/**
	 * The group names sorted and joined with ", ", e.g. "Admins, Sales". A group without a known
	 * name shows as "group-<id>". Sorted so that the activity log does not see a changed order as
	 * a change.
	 */
	public String getUserGroupNames() {
		List<String> names = new ArrayList<>();
		for (UserGroup ug : groups) {
			String n = ug.getGroupName();
			if (n == null || n.trim().length() == 0) {
				n = "group-" + ug.getUserGroupId();
			}
			names.add(n);
		}
		Collections.sort(names);
		return String.join(", ", names);
	}

	/**
	 * The list itself, so callers may add to it.
	 */
	public List<UserPermission> getPermissions() {
		return permissions;
	}

	/**
	 * Keeps a copy of the list, so getPermissions can always be added to; null gives an empty
	 * list.
	 */
	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions != null ? new ArrayList<>(permissions) : new ArrayList<>();
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
