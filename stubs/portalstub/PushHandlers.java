/*
 * Part of the school-portal stand-in for local runs and tests (replaces the push server's token
 * registry): GET .../push_notification/registertoken, replacetoken and unregistertoken with the
 * query apiusername, apipassword, token, userid, devicetypeid, servicename, role (and oldtoken
 * to replace), answering {"result":"{\"resultCode\":\"<code>\"}"}. The registrations are kept
 * in the data file's "push" section.
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Push-server handlers. Result codes: 0 done, 1 wrong API credentials, 2 a parameter missing,
 * 3 no such token (unregister).
 */
final class PushHandlers {

    private static final String[] REGISTRATION_FIELDS = {"token", "userid", "devicetypeid", "servicename", "role"};

    private PushHandlers() {
    }

    static void register(PortalStub stub) {
        stub.registerRaw("/push_notification/registertoken", c -> reply(c, register(c, false)));
        stub.registerRaw("/push_notification/replacetoken", c -> reply(c, register(c, true)));
        stub.registerRaw("/push_notification/unregistertoken", c -> reply(c, unregister(c)));
    }

    /** Registers the token for the user (replacing oldtoken when asked); a known token moves to the user. */
    private static String register(Call c, boolean replace) {
        String check = check(c);
        if (check != null) {
            return check;
        }
        if (replace && isEmpty(c.fields.get("oldtoken"))) {
            return "2";
        }
        JSONArray registrations = registrations(c);
        for (JSONObject registration : PortalState.objects(registrations)) {
            String token = registration.getString("token");
            if (token.equals(c.fields.get("token")) || (replace && token.equals(c.fields.get("oldtoken")))) {
                registrations.remove(registration);
            }
        }
        JSONObject registration = new JSONObject(true);
        for (String field : REGISTRATION_FIELDS) {
            registration.put(field, c.fields.get(field));
        }
        registration.put("time", c.now);
        registrations.add(registration);
        return "0";
    }

    private static String unregister(Call c) {
        String check = check(c);
        if (check != null) {
            return check;
        }
        JSONArray registrations = registrations(c);
        for (JSONObject registration : PortalState.objects(registrations)) {
            if (registration.getString("token").equals(c.fields.get("token"))) {
                registrations.remove(registration);
                return "0";
            }
        }
        return "3";
    }

    /** The result code of a call with wrong credentials or a missing field, or null when fine. */
    private static String check(Call c) {
        boolean known = false;
        for (JSONObject account : PortalState.objects(push(c).getJSONArray("api_accounts"))) {
            known |= account.getString("apiusername").equals(c.fields.get("apiusername"))
                    && account.getString("apipassword").equals(c.fields.get("apipassword"));
        }
        if (!known) {
            return "1";
        }
        for (String field : REGISTRATION_FIELDS) {
            if (isEmpty(c.fields.get(field))) {
                return "2";
            }
        }
        return null;
    }

    private static PortalStub.RawReply reply(Call c, String code) {
        JSONObject result = new JSONObject(true);
        result.put("resultCode", code);
        JSONObject reply = new JSONObject(true);
        reply.put("result", result.toJSONString());
        return PortalStub.RawReply.json(reply);
    }

    private static JSONObject push(Call c) {
        JSONObject push = c.state.data.getJSONObject("push");
        if (push == null) {
            push = new JSONObject(true);
            c.state.data.put("push", push);
        }
        return push;
    }

    private static JSONArray registrations(Call c) {
        JSONArray registrations = push(c).getJSONArray("registrations");
        if (registrations == null) {
            registrations = new JSONArray();
            push(c).put("registrations", registrations);
        }
        return registrations;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
