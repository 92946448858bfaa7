/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): account
 * calls - VerifyUser, Login, UserAuth, Logout, changePwdOrEmail and the registration steps
 * VerifyLoginname, GetPasscode, VerifyPasscode, RegisterAccount - and the forget-password page.
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/** Login, session and account handlers. */
final class AccountHandlers {

    private AccountHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "VerifyUser", false, AccountHandlers::verifyUser);
        stub.register(PortalStub.PARENT3 + "Login", false, AccountHandlers::login);
        stub.register(PortalStub.PARENT3 + "UserAuth", false, AccountHandlers::userAuth);
        stub.register(PortalStub.PARENT3 + "Logout", false, AccountHandlers::logout);
        stub.register(PortalStub.PARENT3 + "changePwdOrEmail", true, AccountHandlers::changePwdOrEmail);
        stub.register(PortalStub.PARENT3 + "VerifyLoginname", false, AccountHandlers::verifyLoginname);
        stub.register(PortalStub.PARENT3 + "GetPasscode", false, AccountHandlers::getPasscode);
        stub.register(PortalStub.PARENT3 + "VerifyPasscode", false, AccountHandlers::verifyPasscode);
        stub.register(PortalStub.PARENT3 + "RegisterAccount", false, AccountHandlers::registerAccount);
        stub.registerRaw("/forget_password.php", AccountHandlers::forgetPasswordPage);
    }

    /** The forget-password page the app opens in the browser: a plain page. */
    static PortalStub.RawReply forgetPasswordPage(Call c) {
        String page = "<html><head><title>Forget password</title></head><body><h1>Forget password</h1>"
                + "<p>Please contact your school to reset the password of your account.</p></body></html>";
        return new PortalStub.RawReply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** {username} → {code}: "1" password account, "2" Google account, "3" no such account. */
    static Object verifyUser(Call c) {
        String username = c.strArg("username");
        JSONObject account = c.state.accountByLogin(username);
        if (account == null) {
            account = c.state.accountByGoogleEmail(username);
        }
        String code = "3";
        if (account != null) {
            code = account.getString("google_email") != null && account.getString("password") == null ? "2" : "1";
        }
        JSONObject result = new JSONObject(true);
        result.put("code", code);
        return result;
    }

    /** {loginname, password} or {email, id_token} → the user; opens the session. 112 on failure. */
    static Object login(Call c) throws PortalError {
        JSONObject account = authenticate(c);
        c.startSession(account.getIntValue("user_id"));
        JSONObject result = userData(account);
        if (account.containsKey("download_right")) {
            result.put("download_right", account.getBooleanValue("download_right"));
        }
        JSONObject systemMsg = c.state.data.getJSONObject("system_msg");
        if (systemMsg != null) {
            result.put("system_msg", systemMsg);
        }
        return result;
    }

    /**
     * {loginname, password} → the user, as Login. Opens a session only when the call has none,
     * so checking a second account leaves the current session in place.
     */
    static Object userAuth(Call c) throws PortalError {
        JSONObject account = authenticate(c);
        if (c.sessionUser() == null) {
            c.startSession(account.getIntValue("user_id"));
        }
        return userData(account);
    }

    static Object logout(Call c) {
        c.endSession();
        return null;
    }

    /** {old_password, new_password?, email?}; 196622 when old_password is wrong. */
    static Object changePwdOrEmail(Call c) throws PortalError {
        JSONObject account = c.user();
        String password = account.getString("password");
        if (password == null || !password.equals(c.strArg("old_password"))) {
            throw new PortalError(196622, "Invalid password");
        }
        if (!c.strArg("new_password").isEmpty()) {
            account.put("password", c.strArg("new_password"));
        }
        if (!c.strArg("email").isEmpty()) {
            account.put("email", c.strArg("email"));
        }
        account.put("change_password", false);
        return null;
    }

    /** {loginname}; 5242886 when the name is taken. */
    static Object verifyLoginname(Call c) throws PortalError {
        String loginname = c.strArg("loginname");
        if (loginname.isEmpty()) {
            throw new PortalError(22, "Invalid argument: loginname");
        }
        if (c.state.accountByLogin(loginname) != null) {
            throw new PortalError(5242886, "Login name already used");
        }
        return null;
    }

    /** {mobile} → {passcode}; 6291457 unknown mobile, 6291460 already registered. */
    static Object getPasscode(Call c) throws PortalError {
        String mobile = registrableMobile(c).getString("mobile");
        JSONObject result = new JSONObject(true);
        result.put("passcode", c.state.newPasscode(mobile));
        return result;
    }

    /** {mobile, passcode}; 6291458 invalid, 6291459 expired, 6291461 none sent. */
    static Object verifyPasscode(Call c) throws PortalError {
        String mobile = registrableMobile(c).getString("mobile");
        c.state.checkPasscode(mobile, c.strArg("passcode"));
        return null;
    }

    /** {loginname, password, mobile, passcode, email} → the new parent; opens the session. */
    static Object registerAccount(Call c) throws PortalError {
        String loginname = c.strArg("loginname");
        if (loginname.isEmpty() || c.strArg("password").isEmpty()) {
            throw new PortalError(22, "Invalid argument: loginname or password");
        }
        if (c.state.accountByLogin(loginname) != null) {
            throw new PortalError(5242886, "Login name already used");
        }
        JSONObject entry = registrableMobile(c);
        String mobile = entry.getString("mobile");
        c.state.checkPasscode(mobile, c.strArg("passcode"));
        c.state.dropPasscode(mobile);

        JSONObject account = new JSONObject(true);
        account.put("loginname", loginname);
        account.put("password", c.strArg("password"));
        account.put("role", PortalState.ROLE_PARENT);
        account.put("cname", entry.getString("cname"));
        account.put("ename", entry.getString("ename"));
        account.put("email", c.strArg("email"));
        account.put("mobile", mobile);
        account.put("change_password", false);
        account.put("children", new JSONArray());
        c.state.addAccount(account);
        c.startSession(account.getIntValue("user_id"));

        JSONObject result = new JSONObject(true);
        result.put("loginname", loginname);
        result.put("user_id", account.getIntValue("user_id"));
        result.put("cname", account.getString("cname"));
        result.put("ename", account.getString("ename"));
        result.put("email", account.getString("email"));
        return result;
    }

    /** The account the call's credentials name, or error 112. */
    private static JSONObject authenticate(Call c) throws PortalError {
        JSONObject account;
        if (c.data.containsKey("id_token")) {
            account = c.state.accountByGoogleEmail(c.strArg("email"));
            String token = account == null ? null : account.getString("google_id_token");
            if (token == null || !token.equals(c.strArg("id_token"))) {
                throw new PortalError(112, "Login failed");
            }
        } else {
            account = c.state.accountByLogin(c.strArg("loginname"));
            String password = account == null ? null : account.getString("password");
            if (password == null || !password.equals(c.strArg("password"))) {
                throw new PortalError(112, "Login failed");
            }
        }
        return account;
    }

    /**
     * The login name the portal hands out: a teacher's or a student's is name@school, from which
     * the app takes the school.
     */
    static String loginName(JSONObject account) {
        String role = account.getString("role");
        if (("teacher".equals(role) || "student".equals(role)) && account.getString("school") != null) {
            return account.getString("loginname") + "@" + account.getString("school").toLowerCase();
        }
        return account.getString("loginname");
    }

    /** The user fields Login and UserAuth share. */
    private static JSONObject userData(JSONObject account) {
        JSONObject result = new JSONObject(true);
        result.put("loginname", loginName(account));
        result.put("user_id", account.getIntValue("user_id"));
        result.put("cname", account.getString("cname"));
        result.put("ename", account.getString("ename"));
        result.put("email", account.getString("email") == null ? "" : account.getString("email"));
        result.put("role", account.getString("role"));
        result.put("change_password", account.getBooleanValue("change_password") ? "1" : "0");
        result.put("tng_enabled", account.getIntValue("tng_enabled"));
        if (account.getJSONArray("vas") != null) {
            result.put("vas", account.getJSONArray("vas"));
        }
        if (account.getJSONArray("hidden_services") != null) {
            result.put("hidden_services", account.getJSONArray("hidden_services"));
        }
        if (account.getString("thumbnailpath") != null) {
            result.put("thumbnailpath", account.getString("thumbnailpath"));
        }
        return result;
    }

    /**
     * The data file's "registration" entry for the call's mobile: 6291460 when a parent account
     * already uses the number, 6291457 when the schools know no such number.
     */
    private static JSONObject registrableMobile(Call c) throws PortalError {
        String mobile = c.strArg("mobile");
        if (c.state.parentByMobile(mobile) != null) {
            throw new PortalError(6291460, "Mobile number already registered");
        }
        JSONObject entry = null;
        for (JSONObject candidate : PortalState.objects(c.state.data.getJSONArray("registration"))) {
            if (candidate.getString("mobile").equals(mobile)) {
                entry = candidate;
            }
        }
        if (entry == null) {
            throw new PortalError(6291457, "No such mobile number");
        }
        return entry;
    }
}
