/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): one
 * incoming call as its handler sees it (JSON data, fields, files, session, base URL, time).
 */
package portalstub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/** The request a handler answers, with the session it belongs to. */
public class Call {
    public final PortalState state;
    /** The call's JSON ("data"), {} when none was sent. */
    public final JSONObject data;
    /** Text fields of the query and body. */
    public final Map<String, String> fields;
    /** File parts of a multipart body, by field name. */
    public final Map<String, RequestBody.FilePart> files;
    /** The HTTP exchange, for headers such as Range. */
    public final HttpExchange exchange;
    /** "http://host[:port]" plus the path prefix in front of /api (or of a raw route's path). */
    public final String baseUrl;
    /** The server's current time, in Unix seconds, fixed for the call. */
    public final long now;

    private final String sessionToken;
    String newSessionToken;
    boolean sessionEnded;

    Call(PortalState state, HttpExchange exchange, String prefix, RequestBody request,
         JSONObject data, String sessionToken) {
        this.state = state;
        this.exchange = exchange;
        this.data = data;
        this.fields = request.fields;
        this.files = request.files;
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        this.baseUrl = "http://" + host + prefix;
        this.now = state.now();
        this.sessionToken = sessionToken;
    }

    /** The user id of this call's session, or null without a valid session. */
    public Integer sessionUser() {
        if (newSessionToken != null) {
            return state.sessionUser(newSessionToken);
        }
        return sessionEnded ? null : state.sessionUser(sessionToken);
    }

    /** The account of this call's session (routes registered with needsSession always have one). */
    public JSONObject user() throws PortalError {
        Integer id = sessionUser();
        JSONObject account = id == null ? null : state.account(id);
        if (account == null) {
            throw new PortalError(13, "Permission denied: not logged in");
        }
        return account;
    }

    /** Opens a new session for the user; the reply sets its cookie. */
    public void startSession(int userId) {
        newSessionToken = state.newSession(userId);
        sessionEnded = false;
    }

    /** Ends this call's session, if any. */
    public void endSession() {
        state.endSession(sessionToken);
        if (newSessionToken != null) {
            state.endSession(newSessionToken);
            newSessionToken = null;
        }
        sessionEnded = true;
    }

    /**
     * The student account whose data the session user asks for by user_id: the session user
     * itself, or a child linked to the session's parent. Error 5242888 (no relation) otherwise.
     */
    public JSONObject student(int userId) throws PortalError {
        JSONObject user = user();
        if (user.getIntValue("user_id") == userId) {
            return user;
        }
        if (PortalState.ROLE_PARENT.equals(user.getString("role")) && state.isLinked(user.getIntValue("user_id"), userId)) {
            return state.account(userId);
        }
        throw new PortalError(5242888, "No relation between this account and the student");
    }

    /** A required int of data, error 22 when missing or not a number. */
    public int intArg(String key) throws PortalError {
        Object value = data.get(key);
        try {
            if (value != null) {
                return data.getIntValue(key);
            }
        } catch (RuntimeException e) {
            // falls through to the error below
        }
        throw new PortalError(22, "Invalid argument: " + key);
    }

    /** An optional string of data, "" when missing. */
    public String strArg(String key) {
        String value = data.getString(key);
        return value == null ? "" : value;
    }
}
