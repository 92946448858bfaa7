/*
 * Part of the school-portal stand-in for local runs and tests (replaces the push/upgrade server's
 * version check): GET .../forceupgrade/queryappversion answers
 * {"result":{"resultCode":0, "version":<app_version.version>, "force":<app_version.force>}}
 * from the data file's "app_version".
 */
package portalstub;

import com.alibaba.fastjson.JSONObject;

/** Upgrade-server handler. */
final class UpgradeHandlers {

    private UpgradeHandlers() {
    }

    static void register(PortalStub stub) {
        stub.registerRaw("/forceupgrade/queryappversion", UpgradeHandlers::queryAppVersion);
    }

    static PortalStub.RawReply queryAppVersion(Call c) {
        JSONObject appVersion = c.state.data.getJSONObject("app_version");
        JSONObject result = new JSONObject(true);
        result.put("resultCode", 0);
        result.put("version", appVersion == null ? 0 : appVersion.getIntValue("version"));
        result.put("force", appVersion != null && appVersion.getBooleanValue("force"));
        JSONObject reply = new JSONObject(true);
        reply.put("result", result);
        return PortalStub.RawReply.json(reply);
    }
}
