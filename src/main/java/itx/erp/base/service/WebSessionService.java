/*
 * Stores web sessions in base__web_session, each found by a numeric id plus a random session code,
 * with timestamp and expiry counted in Unix seconds. createSession writes a row, readSession
 * resolves an id.code string, updateTimestamp refreshes activity, and the destroy methods and
 * cleanupSessions remove rows. getLocalAdminSession keeps one non-expiring local session for user
 * 1, reusing it while it survives cleanup.
 */
package itx.erp.base.service;

import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.util.CryptUtil;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

public class WebSessionService extends ErpServiceBase {

    /**
     * Expiry durations in seconds: 7 × 86400 and 31 × 86400.
     */
    public static final int EXPIRY_1_WEEK = 604800;
    public static final int EXPIRY_1_MONTH = 2678400;

    /**
     * The left join keeps sessions whose user row is missing, showing them with a null username. q
     * filters on a username substring, and results come newest first.
     */
    public QueryResult<WebSession> searchSession(Map<String, Object> opts) throws SQLException {

        QueryBuilder b = new QueryBuilder(connection);

        b.setTable("base__web_session");
        b.addLeftJoin("base__user", "base__user.user_id = base__web_session.user_id");

        b.addSelectField("base__web_session", "web_session_id");
        b.addSelectField("base__web_session", "user_id");
        b.addSelectField("base__web_session", "expiry");
        b.addSelectField("base__web_session", "timestamp");
        b.addSelectField("base__user", "username");

        if (MapUtil.hasProperty(opts, "q")) {
            b.addWhere("username LIKE ?", "%" + opts.get("q").toString() + "%");
        }

        b.setRawOrderBy("timestamp desc");

        ResultSet rs = b.queryResultSet();

        QueryResult<WebSession> t = new QueryResult<>();
        t.fill(WebSession.class, rs, opts);

        return t;
    }

    public WebSession readSessionById(Integer webSessionId) throws SQLException, JTBException {
        return super.queryToObject(WebSession.class, "select * from base__web_session where web_session_id = ?", webSessionId);
    }

    /**
     * Expects exactly one dot: 42.abc finds row 42 only if its session_code is abc. A string with
     * no dot or with more dots returns null, and both the id and the code must match.
     */
    public WebSession readSession(String code) throws SQLException, JTBException {
        if (code == null) {
            return null;
        }
        String[] tokens = code.split("\\.");
        if (tokens.length != 2) {
            return null;
        }

        Integer webSessionId = NumberUtil.tryParseInt(tokens[0]);
        String webSessionCode = tokens[1];

        return super.queryToObject(WebSession.class, "select * from base__web_session where web_session_id = ? and session_code = ?", webSessionId, webSessionCode);
    }

    /**
     * Deletes in two passes. The first removes any session whose timestamp is older than 30 days
     * (2592000 seconds), whatever its expiry. The second removes sessions past timestamp plus
     * expiry, skipping those with expiry -1. Example: timestamp 1000 with expiry 43200 is removed
     * once now exceeds 44200.
     */
    public void cleanupSessions() throws IOException, SQLException {
        int t = DateUtil.unixTimestamp() - 30 * 24 * 60 * 60;
        connection.query("delete from base__web_session where timestamp < ?", t);

        int now = DateUtil.unixTimestamp();
        connection.query("delete from base__web_session where timestamp+expiry < ? and expiry <> -1", now);
    }

    public WebSession createSession(User user, Integer expiry) throws IOException, SQLException {
        return createSession(user, expiry, null);
    }

    /**
     * A null expiry defaults to 12 hours (43200 seconds). The timestamp starts at now, so expiry
     * counts from creation until updateTimestamp moves it forward.
     */
    public WebSession createSession(User user, Integer expiry, String note) throws IOException, SQLException {
        if (expiry == null) {
            expiry = 12 * 60 * 60;
        }
        WebSession s = new WebSession();
        s.setUserId(user.getUserId());
        s.setExpiry(expiry);
        s.setSessionCode(CryptUtil.randomHash());
        s.setTimestamp(DateUtil.unixTimestamp());
        s.setNote(note);
        connection.save("base__web_session", "web_session_id", s.getBaseStringMap());
        return s;
    }
    
    public void updateTimestamp(WebSession ws) throws IOException, SQLException {
        if(ws == null || ws.getWebSessionId() == null) {
            return;
        }
        int now = DateUtil.unixTimestamp();
        connection.query("update base__web_session set timestamp = ? where web_session_id = ?", now, ws.getWebSessionId());
    }

    public void destroySession(Integer webSessionId) throws SQLException {
        if (webSessionId == null) {
            return;
        }
        connection.query("delete from base__web_session where web_session_id = ?", webSessionId);
    }

    public void destroySession(WebSession s) throws SQLException {
        if (s == null) {
            return;
        }
        connection.query("delete from base__web_session where web_session_id = ?", s.getWebSessionId());
    }

    public void destroySessionsForUser(Integer userId) throws SQLException {
        if (userId == null) {
            return;
        }
        connection.query("delete from base__web_session where user_id = ?", userId);
    }

    /**
     * Cleans up first, then reuses the local session of user 1 or creates one with expiry -1,
     * which the expiry pass in cleanupSessions skips. Its timestamp is set here only at creation,
     * so once it is older than 30 days the first cleanup pass removes it and the next call creates
     * a new one with a new code.
     */
    public WebSession getLocalAdminSession() throws IOException, SQLException, JTBException {
        cleanupSessions();
        WebSession ws = queryToObject(WebSession.class, "select * from base__web_session where user_id = 1 and session_type='local'");
        if(ws == null) {
            ws = new WebSession();
        ws.setUserId(1);
        ws.setExpiry(-1);
        ws.setSessionCode(CryptUtil.randomHash());
        ws.setSessionType("local");
        ws.setTimestamp(DateUtil.unixTimestamp());
        connection.save("base__web_session", "web_session_id", ws.getBaseStringMap());
        }
        return ws;
    }
}
