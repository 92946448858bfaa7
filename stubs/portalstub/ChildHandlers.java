/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): a
 * parent's children - GetChildren, LinkChild, UnlinkChild, GetParentAccountChildren and
 * MigStudentPairing (the merge of another parent account's children).
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Parent↔student link handlers. */
final class ChildHandlers {

    private ChildHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "GetChildren", true, ChildHandlers::getChildren);
        stub.register(PortalStub.PARENT3 + "LinkChild", true, ChildHandlers::linkChild);
        stub.register(PortalStub.PARENT3 + "UnlinkChild", true, ChildHandlers::unlinkChild);
        stub.register(PortalStub.PARENT3 + "GetParentAccountChildren", true, ChildHandlers::getParentAccountChildren);
        stub.register(PortalStub.PARENT3 + "MigStudentPairing", true, ChildHandlers::migStudentPairing);
    }

    /** → [child…] of the session's parent (none for other roles). */
    static Object getChildren(Call c) throws PortalError {
        JSONObject user = c.user();
        JSONArray result = new JSONArray();
        for (Object id : c.state.children(user.getIntValue("user_id"))) {
            JSONObject student = c.state.account((Integer) id);
            if (student != null) {
                result.add(childData(c, student));
            }
        }
        return result;
    }

    /**
     * {loginname, password, url (school code)} → the child. 5242889 no such school, 5242883 no
     * such student there, 5242885 wrong password, 5242887 no subscription.
     */
    static Object linkChild(Call c) throws PortalError {
        JSONObject parent = parent(c);
        String code = c.strArg("url");
        while (code.endsWith("/")) {
            code = code.substring(0, code.length() - 1);
        }
        code = code.substring(code.lastIndexOf('/') + 1);
        JSONObject school = c.state.school(code);
        if (school == null) {
            throw new PortalError(5242889, "No such school");
        }
        JSONObject student = c.state.accountByLogin(c.strArg("loginname"));
        if (student == null || !PortalState.ROLE_STUDENT.equals(student.getString("role"))
                || !school.getString("code").equals(student.getString("school"))) {
            throw new PortalError(5242883, "No such student in this school");
        }
        if (!student.getString("password").equals(c.strArg("password"))) {
            throw new PortalError(5242885, "Verification failed");
        }
        JSONArray vas = student.getJSONArray("vas");
        if (vas == null || vas.isEmpty()) {
            throw new PortalError(5242887, "The student has no subscription");
        }
        c.state.link(parent.getIntValue("user_id"), student.getIntValue("user_id"));

        JSONObject result = new JSONObject(true);
        result.put("loginname", student.getString("loginname"));
        result.put("user_id", student.getIntValue("user_id"));
        result.put("cname", student.getString("cname"));
        result.put("ename", student.getString("ename"));
        result.put("email", student.getString("email") == null ? "" : student.getString("email"));
        return result;
    }

    /** {user_id (student)}; 5242888 when not linked. */
    static Object unlinkChild(Call c) throws PortalError {
        JSONObject parent = parent(c);
        int studentId = c.intArg("user_id");
        if (!c.state.isLinked(parent.getIntValue("user_id"), studentId)) {
            throw new PortalError(5242888, "No relation between this account and the student");
        }
        c.state.unlink(parent.getIntValue("user_id"), studentId);
        return null;
    }

    /** {parent_login, parent_password} → {children:[{id, cname, ename}]}; 1013 bad login. */
    static Object getParentAccountChildren(Call c) throws PortalError {
        parent(c);
        JSONObject other = otherParent(c);
        JSONArray children = new JSONArray();
        for (Object id : c.state.children(other.getIntValue("user_id"))) {
            JSONObject student = c.state.account((Integer) id);
            JSONObject child = new JSONObject(true);
            child.put("id", student.getIntValue("user_id"));
            child.put("cname", student.getString("cname"));
            child.put("ename", student.getString("ename"));
            children.add(child);
        }
        JSONObject result = new JSONObject(true);
        result.put("children", children);
        return result;
    }

    /** {parent_login, parent_password}: links every child of that account to the session's parent. */
    static Object migStudentPairing(Call c) throws PortalError {
        JSONObject parent = parent(c);
        JSONObject other = otherParent(c);
        for (Object id : new JSONArray(c.state.children(other.getIntValue("user_id")))) {
            c.state.link(parent.getIntValue("user_id"), (Integer) id);
        }
        return null;
    }

    /** One GetChildren entry; school_url is the call's base URL plus the school code. */
    static JSONObject childData(Call c, JSONObject student) {
        JSONObject school = c.state.school(student.getString("school"));
        JSONObject child = new JSONObject(true);
        child.put("loginname", student.getString("loginname"));
        child.put("user_id", student.getIntValue("user_id"));
        child.put("cname", student.getString("cname"));
        child.put("ename", student.getString("ename"));
        child.put("image", text(c, student, "image"));
        child.put("mobile", text(c, student, "mobile"));
        child.put("school_cname", school.getString("cname"));
        child.put("school_ename", school.getString("ename"));
        child.put("school_url", c.baseUrl + "/" + school.getString("code"));
        child.put("rewards", student.getIntValue("rewards"));
        child.put("lastestNews", latestNews(c, school.getString("code")));
        child.put("download_right", !student.containsKey("download_right") || student.getBooleanValue("download_right"));
        child.put("vas", student.getJSONArray("vas") == null ? new JSONArray() : student.getJSONArray("vas"));
        return child;
    }

    /** The newest timecreated of the data file's "news" entries of the school, up to now; 0 if none. */
    private static long latestNews(Call c, String schoolCode) {
        long latest = 0;
        for (JSONObject news : PortalState.objects(c.state.data.getJSONArray("news"))) {
            long created = news.getLongValue("timecreated");
            if (schoolCode.equals(news.getString("school")) && created <= c.now && created > latest) {
                latest = created;
            }
        }
        return latest;
    }

    /** A string field, "" when missing, with "{base}" replaced by the call's base URL. */
    private static String text(Call c, JSONObject object, String key) {
        String value = object.getString(key);
        return value == null ? "" : (String) PortalState.withBase(value, c.baseUrl);
    }

    /** The session's account, which must be a parent (5242884 otherwise). */
    private static JSONObject parent(Call c) throws PortalError {
        JSONObject user = c.user();
        if (!PortalState.ROLE_PARENT.equals(user.getString("role"))) {
            throw new PortalError(5242884, "Not a parent account");
        }
        return user;
    }

    /** The parent account named by parent_login and parent_password, or error 1013. */
    private static JSONObject otherParent(Call c) throws PortalError {
        JSONObject other = c.state.accountByLogin(c.strArg("parent_login"));
        if (other == null || !PortalState.ROLE_PARENT.equals(other.getString("role"))
                || other.getString("password") == null || !other.getString("password").equals(c.strArg("parent_password"))) {
            throw new PortalError(1013, "Invalid parent login or password");
        }
        return other;
    }
}
