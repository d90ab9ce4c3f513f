/*
 * Manages users stored in base__user, together with their group links, general permissions,
 * activity records and password-reset mails. Reads build a User from one user row and then attach
 * groups and permissions through readGroupsByUser and readPermissionsByUser. saveUser and
 * deleteUser change the tables, write an Activity diffed over userLogFields, and then call
 * updateUserLog to bring base__user_log in line with base__user. Password reset runs in two steps:
 * resetPasswordMail stores a random security string in webmail__reset_password and mails a link,
 * and doResetPassword later checks the returned sec value through readPasswordResetBySec before
 * writing the new password. appConfig, emailService and emailTemplateService are set through
 * setters and are used only by the reset-mail path.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.helper.ErpConfig;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailTemplate;
import itx.erp.webmail.model.ResetPassword;
import itx.erp.webmail.service.EmailService;
import itx.erp.webmail.service.EmailTemplateService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.exception.RemoteApiException;
import belnorix.model.BaseStringMap;
import belnorix.util.CryptUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

import org.apache.commons.validator.EmailValidator;

public class UserService extends ErpServiceBase {

    /**
     * Properties that logChange, logNew and logDelete compare or record in the activity entries
     * written by saveUser and deleteUser; the password is not among them and is logged separately.
     */
    final String[] userLogFields = {"activated", "userType", "username", "email", "firstname", "lastname", "userGroupNames"};
    protected ErpConfig appConfig;
    protected EmailService emailService;

    protected EmailTemplateService emailTemplateService;

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }

    public EmailService getEmailService() {
        return emailService;
    }

    public void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    public EmailTemplateService getEmailTemplateService() {
        return emailTemplateService;
    }

    public void setEmailTemplateService(EmailTemplateService emailTemplateService) {
        this.emailTemplateService = emailTemplateService;
    }

    /**
     * Persists the user, its group links and its general permissions, then writes one activity
     * entry. The previous state is read before the save because a non-null userId is what marks
     * the call as an update. If that id has no stored row, old_user stays null and the change is
     * logged as a creation. Example: a user with userId 5 that exists yields code user-updated
     * with a field diff.
     */
    public void saveUser(User u, Integer loggedIn_userId) throws IOException, SQLException {
        User old_user = null;
        if (u.getUserId() != null) {
            old_user = readUser(u.getUserId());
        }
        connection.save("base__user", "user_id", u);
        // Group links are written with whatever userId u holds after the save above.
        connection.saveMTM("base__user_group_link", "user_id", u.getUserId(), "user_group_id", u.getGroup());

        // Collects the value returned by each permission save so that the cleanup below keeps
        // exactly those general rows.
        List<Integer> savedPermissionIds = new ArrayList<>();
        for (UserPermission up : u.getPermissions()) {
            // Looks up an existing general row per user and ref_object so that the save updates it
            // instead of adding a duplicate. General permissions missing from the list are removed
            // below.
            Integer upid = connection.queryValue("select user_permission_id from base__user_permission where user_id = ? and ref_object = ? and ref_id is null and group_id is null", Integer.class, u.getUserId(), up.getRefObject());
            if (upid != null) {
                up.setUserPermissionId(upid);
            }
            up.setUserId(u.getUserId());
            savedPermissionIds.add(connection.save("base__user_permission", "user_permission_id", up));
        }
        // General rows are those with no ref_id and no group_id, and any of them not just saved
        // are deleted. Example: stored ids 3, 4 and 8 with saved ids 3 and 8 leave row 4 to be
        // deleted. Rows scoped by ref_id or group_id are not touched.
        List<BaseStringMap> generalRows = connection.queryList("select user_permission_id from base__user_permission where user_id = ? and ref_id is null and group_id is null", u.getUserId());
        for (BaseStringMap rec : generalRows) {
            if (!savedPermissionIds.contains(rec.getPropertyInt("user_permission_id"))) {
                connection.query("delete from base__user_permission where user_permission_id = ?", rec.getPropertyInt("user_permission_id"));
            }
        }

        Activity a = new Activity();
        a.setRefObject(User.class.getName());
        a.setRefId(u.getUserId());
        if (loggedIn_userId != null) {
            a.setUserId(loggedIn_userId);
        }
        if (old_user != null) {
            a.setCode("user-updated");
            a.setShortDescription("User updated: " + u.getUsername());
            a.logChange(old_user, u, userLogFields);
            // For a non-null password only a placeholder and the word changed are logged, never
            // the value itself.
            if (u.getPassword() != null) {
                a.addValue("password", "?", "changed");
            }
        } else {
            a.setCode("user-created");
            a.setShortDescription("User created: " + u.getUsername());
            a.logNew(u, userLogFields);
        }
        saveActivity(a);
        // Runs after the activity entry so that base__user_log gains a row for a newly created
        // user.
        updateUserLog();
    }

    /**
     * Matches the name case-insensitively by lowering both sides, then delegates to
     * readUser(Integer) for the full object. A null name or no match gives null.
     */
    public User readUser(String username) throws SQLException {
        if (username == null) {
            return null;
        }
        Integer userId = connection.queryValue("select user_id from base__user where lower(username) = ?", Integer.class, username.toLowerCase());
        if (userId != null) {
            return readUser(userId);
        } else {
            return null;
        }
    }

    /**
     * Emails compare case-insensitively. A null or blank email returns an empty list instead of
     * matching users whose email is empty. Each match costs one full readUser call.
     */
    public List<User> readByEmail(String email) throws SQLException {
        if (email == null || email.trim().length() == 0) {
            return new ArrayList<>();
        }
        List<BaseStringMap> recs = connection.queryList("select user_id from base__user where lower(email) = ?", email.toLowerCase());
        List<User> result = new ArrayList<>();
        for (BaseStringMap rec : recs) {
            User u = readUser(rec.getPropertyInt("user_id"));
            result.add(u);
        }
        return result;
    }

    /**
     * The password column is read only here, because readUser does not select it.
     */
    public String readPassword(Integer userId) throws SQLException {
        if (userId == null) {
            return null;
        }
        return connection.queryValue("select password from base__user where user_id = ?", String.class, userId);
    }

    /**
     * Builds the user from one row of base__user and closes the result set on both the found and
     * not-found paths. Two further queries then attach groups and general permissions. Returns
     * null when no row has this id, and the password column is left out.
     */
    public User readUser(Integer userId) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user");
        b.addSelectField("user_id");
        b.addSelectField("username");
        b.addSelectField("user_type");
        b.addSelectField("email");
        b.addSelectField("firstname");
        b.addSelectField("lastname");
        b.addSelectField("activated");
        b.addSelectField("edited");
        b.addSelectField("created");
        b.addWhere("user_id = ?", userId);
        ResultSet rs = b.queryResultSet();
        if (!rs.next()) {
            rs.close();
            return null;
        }

        BaseStringMap bsm = SqlConnection.resultSet2StringMap(rs);
        rs.close();

        User u = new User();
        u.setBaseStringMap(bsm);

        List<UserGroup> ugs = readGroupsByUser(u.getUserId());
        u.setGroups(ugs);

        List<UserPermission> ups = readPermissionsByUser(u.getUserId());
        u.setPermissions(ups);

        return u;
    }

    /**
     * Returns only general permissions, those without ref_id or group_id. This is the same set
     * that saveUser replaces.
     */
    public List<UserPermission> readPermissionsByUser(Integer userId) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user_permission");
        b.addSelectField("user_permission_id");
        b.addSelectField("user_id");
        b.addSelectField("group_id");
        b.addSelectField("ref_object");
        b.addSelectField("ref_id");
        b.addSelectField("access_method");
        b.addWhere("base__user_permission.user_id = ?", userId);
        b.addWhere("base__user_permission.ref_id is null");
        b.addWhere("base__user_permission.group_id is null");
        ResultSet rs = b.queryResultSet();
        QueryResult<UserPermission> t = new QueryResult<>();
        t.fill(UserPermission.class, rs);
        return t.getObjects();
    }

    /**
     * Groups are reached through base__user_group_link. user_group_id is qualified with
     * base__user_group because both joined tables carry that column.
     */
    public List<UserGroup> readGroupsByUser(Integer userId) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user_group");
        b.addJoin("base__user_group_link", "base__user_group_link.user_group_id = base__user_group.user_group_id", null);
        b.addSelectField("base__user_group", "user_group_id");
        b.addSelectField("group_name");
        b.addSelectField("edited");
        b.addSelectField("created");
        b.addWhere("base__user_group_link.user_id = ?", userId);
        ResultSet rs = b.queryResultSet();
        QueryResult<UserGroup> t = new QueryResult<>();
        t.fill(UserGroup.class, rs);
        return t.getObjects();
    }

    /**
     * The user is re-read by id, so the admin check and the activity entry use stored values
     * rather than those passed in. Rows in the capability, permission, group link and session
     * tables are deleted before the base__user row itself. The activity entry is written
     * afterwards from the re-read copy.
     */
    public void deleteUser(User u, Integer loggedIn_userId) throws SQLException, InvalidStateException, IOException {
        u = readUser(u.getUserId());
        // A user named admin is refused with InvalidStateException before any delete runs.
        if ("admin".equals(u.getUsername())) {
            throw new InvalidStateException("Unable to delete admin");
        }
        connection.query("delete from base__capability where user_id = ?", u.getUserId());
        connection.query("delete from base__user_permission where user_id = ?", u.getUserId());
        connection.query("delete from base__user_group_link where user_id = ?", u.getUserId());
        connection.query("delete from base__web_session where user_id = ?", u.getUserId());
        connection.query("delete from base__user where user_id = ?", u.getUserId());

        Activity a = new Activity();
        a.setRefObject(User.class.getName());
        a.setRefId(u.getUserId());
        if (loggedIn_userId != null) {
            a.setUserId(loggedIn_userId);
        }
        a.setCode("user-deleted");
        a.setShortDescription("User deleted: " + u.getUsername());
        a.logDelete(u, userLogFields);
        saveActivity(a);
        updateUserLog();
    }

    /**
     * Both filters are optional. username must match exactly, while q matches as a substring of
     * username, firstname, lastname and email joined by spaces, so q ann matches a firstname
     * Joanne. opts is also passed to fill together with the result set.
     */
    public QueryResult<User> searchUsers(Map<String, Object> opts) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user");
        b.addSelectField("user_id");
        b.addSelectField("username");
        b.addSelectField("email");
        b.addSelectField("firstname");
        b.addSelectField("lastname");
        b.addSelectField("activated");
        b.addSelectField("edited");
        b.addSelectField("created");
        if (opts != null) {
            if (opts.containsKey("username")) {
                b.addWhere("username = ?", opts.get("username").toString());
            }

            // quick search
            if (!StringUtil.isEmpty((String) opts.get("q"))) {
                String q = (String) opts.get("q");
                b.addWhere("concat_ws(' ', username, firstname, lastname, email) LIKE ?", "%" + q + "%");
            }
        }
        ResultSet rs = b.queryResultSet();
        QueryResult<User> t = new QueryResult<>();
        t.fill(User.class, rs, opts);

        return t;
    }

    /**
     * Selects every user column for members of the given group through the link table.
     */
    public List<User> readByGroup(Integer userGroupId) throws SQLException, JTBException {
        String sql = "select u.* from base__user u "
                + "join base__user_group_link ugl on (u.user_id = ugl.user_id) "
                + "where ugl.user_group_id = ? ";
        return super.queryToList(User.class, sql, userGroupId);
    }

    /**
     * A user counts as admin if any one of three checks holds: user_type is admin, username is
     * admin, or user_id is 1, compared as the text 1. A null id or a missing row gives false.
     */
    public boolean isAdmin(Integer userId) throws SQLException {
        if (userId == null) {
            return false;
        }
        BaseStringMap rec = connection.queryBsm("select * from base__user where user_id = ?", userId);
        if (rec == null) {
            return false;
        }
        if ("admin".equals(rec.getProperty("user_type"))) {
            return true;
        }
        if ("admin".equals(rec.getProperty("username"))) {
            return true;
        }
        if ("1".equals(rec.getProperty("user_id"))) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to a label built from the id when no row exists, so id 7 gives user-7.
     */
    public String getUsername(Integer userId) throws SQLException {
        String n = connection.queryValue("select username from base__user where user_id = ?", String.class, userId);
        if (n != null) {
            return n;
        }
        return "user-" + userId;
    }

    /**
     * Uses the same fallback as getUsername, so group 3 without a row gives group-3.
     */
    public String getGroupName(Integer userGroupId) throws SQLException {
        String n = connection.queryValue("select group_name from base__user_group where user_group_id = ?", String.class, userGroupId);
        if (n != null) {
            return n;
        }
        return "group-" + userGroupId;
    }

    /**
     * Tries the input both as a username and as an email and mails every match. The return value
     * is the number of mails sent, so a user whose username and email both equal the input is
     * mailed, and counted, twice.
     */
    public int resetPasswordMail(String usernameOrEmail, String requestIp) throws SQLException, IOException, JTBException, MessagingException, RemoteApiException {
        int resetCount = 0;

        User u = readUser(usernameOrEmail);
        if (u != null) {
            resetPasswordMail(u, requestIp);
            resetCount++;
        }

        List<User> users = readByEmail(usernameOrEmail);
        for (User u2 : users) {
            resetPasswordMail(u2, requestIp);
            resetCount++;
        }

        return resetCount;
    }

    /**
     * Checks the address before storing anything, so an invalid email leaves no reset row. The
     * reset row with its random security string is saved before the template lookup, so a missing
     * RESET_PASSWORD template throws after that row already exists. The mailed link points at the
     * admin URL with the token as its sec parameter.
     */
    public ResetPassword resetPasswordMail(User u, String requestIp) throws SQLException, IOException, JTBException, MessagingException, RemoteApiException {
        if (!EmailValidator.getInstance().isValid(u.getEmail())) {
            throw new InvalidStateException("Invalid e-mailadres");
        }

        ResetPassword p = new ResetPassword();
        p.setUserId(u.getUserId());
        p.setUsername(u.getUsername());
        p.setSecurityString(CryptUtil.randomHash());
        p.setRequestIp(requestIp);
        connection.save("webmail__reset_password", "reset_password_id", p);

        EmailTemplate rp = emailTemplateService.readByCode("RESET_PASSWORD");
        if (rp == null) {
            throw new InvalidStateException("No reset e-mail template");
        }

        String resetLink = appConfig.buildAdminUrl("/resetpassword/?sec=" + p.getSecurityToken());
        Map<String, String> vars = new HashMap<>();
        vars.put("link", resetLink);

        EmailMessage m = rp.buildmessage(vars);
        m.addTo(u.getEmail(), u.getDisplayName());
        emailService.sendMail(m);

        return p;
    }

    /**
     * Parses sec as an id, a dot, then the secret, splitting only at the first dot so the secret
     * may itself contain dots. Example: 17.ab.cd looks up row 17 and compares ab.cd with its
     * stored security string. A null value, a missing dot, no such row or a mismatch each give
     * null.
     */
    public ResetPassword readPasswordResetBySec(String sec) throws SQLException, JTBException {
        if (sec == null || sec.indexOf('.') == -1) {
            return null;
        }
        Integer secid = NumberUtil.tryParseInt(sec.substring(0, sec.indexOf('.')));
        ResetPassword rp = queryToObject(ResetPassword.class, "select * from webmail__reset_password where reset_password_id = ?", secid);
        if (rp == null) {
            return null;
        }
        String str_secret = sec.substring(sec.indexOf('.') + 1);
        if (rp.getSecurityString() == null || !rp.getSecurityString().equals(str_secret)) {
            return null;
        }
        return rp;
    }

    /**
     * The steps run in a fixed order: check the token, check the password length (at least 4
     * characters), check getTokenError on the reset row. Only then is the reset marked used with
     * the request IP and time, and the password written. Each failed check throws
     * InvalidStateException before anything is changed.
     */
    public User doResetPassword(String securityString, String newPassword, String requestIp) throws SQLException, JTBException {
        ResetPassword rp = readPasswordResetBySec(securityString);
        if (rp == null) {
            throw new InvalidStateException("Invalid security token");
        }
        if (newPassword == null || newPassword.length() < 4) {
            throw new InvalidStateException("No valid password set");
        } else {
            String err = rp.getTokenError();
            if (err != null) {
                throw new InvalidStateException(err);
            }

            User u = readUser(rp.getUserId());
            connection.query("update webmail__reset_password set used_ip = ?, used = ? where reset_password_id = ?", requestIp, new Date(), rp.getResetPasswordId());
            // The value getPassword returns after setPasswordHashed is what the update below
            // writes to base__user.
            u.setPasswordHashed(newPassword);

            connection.query("update base__user set password = ? where user_id = ?", u.getPassword(), u.getUserId());

            return u;
        }
    }

    /**
     * Keeps base__user_log in step with base__user. It first inserts a created row for each user
     * that has no log row, then stamps deleted on each log row whose user is gone and that has no
     * deleted date yet. Errors are printed and swallowed, so saveUser and deleteUser do not fail
     * because of the log.
     */
    public void updateUserLog() {
        try {
            String sql1 = "select u.user_id from base__user u left join base__user_log ul on (u.user_id = ul.user_id) where ul.user_id is null";
            List<BaseStringMap> recs = connection.queryBsmList(sql1);
            for (BaseStringMap rec : recs) {
                connection.query("insert into base__user_log (user_id, created) values (?, ?)", rec.getPropertyInt("user_id"), new Date());
            }

            String sql2 = "select ul.user_id from base__user_log ul left join base__user u on (ul.user_id = u.user_id) where u.user_id is null and ul.deleted is null";
            recs = connection.queryBsmList(sql2);
            for (BaseStringMap rec : recs) {
                connection.query("update base__user_log set deleted = ? where user_id = ?", new Date(), rec.getPropertyInt("user_id"));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public List<Integer> listAllIds() throws SQLException {
        List<Integer> ids = new ArrayList<>();
        List<BaseStringMap> recs = connection.queryBsmList("select user_id from base__user");
        for (BaseStringMap rec : recs) {
            Integer id = rec.getPropertyInt("user_id");
            ids.add(id);
        }
        return ids;
    }
}
