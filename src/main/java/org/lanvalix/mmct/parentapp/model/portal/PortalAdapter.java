/*
 * Wraps a school portal's parent-facing web API: each public method builds a JSON body (or a
 * parameter map), sends it through one shared NewPortalClient, and turns the reply into model
 * objects handed to a PortalCallback. JSON operations are found by name in portalMethodMap,
 * appended to serverUrl, and answered with an envelope of "success", "data" and "error", which
 * callMethod unpacks before a per-operation SuccessResultHandler builds the result. A second path,
 * callUhubXmlMethod, sends "act"-style parameter maps to uHubServerUrl plus "/xml" and parses the
 * XML reply with Simple XML into the requested result class. Notice and reply parsing is shared by
 * several entry points through parseNotices, fillDeltaNoticeQueryResult, addSubNoticeReply and
 * addSectionQuestionReply. Every public request method returns false when it could not hand a
 * request to the client, and true as soon as it has, whatever the later outcome.
 */
package org.lanvalix.mmct.parentapp.model.portal;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Activity;
import org.lanvalix.mmct.parentapp.model.Attachment;
import org.lanvalix.mmct.parentapp.model.AttendanceRecord;
import org.lanvalix.mmct.parentapp.model.CalendarModel;
import org.lanvalix.mmct.parentapp.model.CalendarTimetable;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.DeltaNoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.ECAReply;
import org.lanvalix.mmct.parentapp.model.ECAext;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.EventClass;
import org.lanvalix.mmct.parentapp.model.EventNote;
import org.lanvalix.mmct.parentapp.model.ExtraCurriculumActivity;
import org.lanvalix.mmct.parentapp.model.Homework;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.MyAttendanceRecord;
import org.lanvalix.mmct.parentapp.model.MyAttendanceReplyStatistics;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeBasicInfo;
import org.lanvalix.mmct.parentapp.model.NoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.NoticeReply;
import org.lanvalix.mmct.parentapp.model.NumRange;
import org.lanvalix.mmct.parentapp.model.PPSOrderInfo;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.PayResult;
import org.lanvalix.mmct.parentapp.model.PaymentHistory;
import org.lanvalix.mmct.parentapp.model.ReplyStatistics;
import org.lanvalix.mmct.parentapp.model.SchoolYear;
import org.lanvalix.mmct.parentapp.model.SectionData;
import org.lanvalix.mmct.parentapp.model.Semester;
import org.lanvalix.mmct.parentapp.model.SimpleNoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.SubNotice;
import org.lanvalix.mmct.parentapp.model.SystemMaintenanceMsg;
import org.lanvalix.mmct.parentapp.model.TngAuth;
import org.lanvalix.mmct.parentapp.model.TransactionData;
import org.lanvalix.mmct.parentapp.model.UhubSid;
import org.lanvalix.mmct.parentapp.model.xml.ActionResult;
import org.lanvalix.mmct.parentapp.model.xml.FeatureVideo;
import org.lanvalix.mmct.parentapp.model.xml.FolderList;
import org.lanvalix.mmct.parentapp.model.xml.ImageInfo;
import org.lanvalix.mmct.parentapp.model.xml.ItemInfo;
import org.lanvalix.mmct.parentapp.model.xml.RootFolder;
import org.lanvalix.mmct.parentapp.model.xml.VideoList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.core.Persister;

public class PortalAdapter {
    private static final String TAG = "PortalAdapter";
    private static final String API_DIR = "/api/";
    /**
     * Appended straight to uHubServerUrl with no trailing slash, so every uHub call goes to one
     * endpoint and is told apart only by the "act" parameter that getParamsHashMap puts in the
     * map.
     */
    private static final String UHUB_API_DIR = "/xml";
    private static final String URL_API_LOOKUP = API_DIR + "parent_api_list.php";
    /**
     * Relative path shared by almost every entry in portalMethodMap; a request URL is serverUrl
     * followed by this and the operation name, e.g. serverUrl plus "/api/parent3.php/Login" for
     * login.
     */
    private static final String URL_API = API_DIR + "parent3.php/";
    /**
     * Second relative root, used only by the attendance entries of portalMethodMap; those requests
     * still go to serverUrl, not to the uHub server.
     */
    private static  final String URL_ATTENDANCE_API = "/eattend_parentapp/api/eattendance.php/";

    /**
     * Every request of this adapter, JSON or XML, goes through this one instance, and getCookies,
     * cancelTasks and the debug cookie print in callMethod all act on the same object, so whatever
     * it keeps between requests is shared by all of them.
     */
    private NewPortalClient client;
    /**
     * Read at the moment each request is built, not cached per method, so a later setServerUrl
     * call redirects all following requests, while requests already passed to the client keep the
     * URL they were given.
     */
    private String serverUrl;
    private String uHubServerUrl;

    /**
     * Keyed by the names that callMethod receives; a name missing from this map makes callMethod
     * return false without sending anything, so a new operation needs both an entry here and a
     * caller.
     */
    private HashMap<String, MethodInfo> portalMethodMap;

    public PortalAdapter(String serverUrl, String uHubServerUrl) {
        this.serverUrl = serverUrl;
        this.uHubServerUrl = uHubServerUrl;
        this.client = new NewPortalClient();

        // Every entry is registered with MIME_JSON for both format arguments of MethodInfo. The
        // key usually equals the last path segment, so the same word appears twice on each line;
        // the attendance entries below are the ones to check when adding a name.
        portalMethodMap = new HashMap<>();
        portalMethodMap.put("ChangePassword", new MethodInfo(URL_API + "ChangePassword", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("VerifyUser", new MethodInfo(URL_API + "VerifyUser", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("changePwdOrEmail", new MethodInfo(URL_API + "changePwdOrEmail", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("VerifyPasscode", new MethodInfo(URL_API + "VerifyPasscode", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("Login", new MethodInfo(URL_API + "Login", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("UserAuth", new MethodInfo(URL_API + "UserAuth", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetChildren", new MethodInfo(URL_API + "GetChildren", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetHomeworks", new MethodInfo(URL_API + "GetHomeworks", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetNoticeData", new MethodInfo(URL_API + "GetNoticeData", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("VerifyLoginname", new MethodInfo(URL_API + "VerifyLoginname", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetHistoryNotices", new MethodInfo(URL_API + "GetHistoryNotices", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("Logout", new MethodInfo(URL_API + "Logout", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("RegisterAccount", new MethodInfo(URL_API + "RegisterAccount", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetNoticeReply", new MethodInfo(URL_API + "GetNoticeReply", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("LinkChild", new MethodInfo(URL_API + "LinkChild", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetCurrentNotices", new MethodInfo(URL_API + "GetCurrentNotices", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetAllNotices", new MethodInfo(URL_API + "GetAllNotices", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetActivities", new MethodInfo(URL_API + "GetActivities", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("SignNotice", new MethodInfo(URL_API + "SignNotice", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("UnlinkChild", new MethodInfo(URL_API + "UnlinkChild", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetNoticesOfLastSemester", new MethodInfo(URL_API + "GetNoticesOfLastSemester", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetDeltaNotices", new MethodInfo(URL_API + "GetDeltaNotices", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetPendingNotices", new MethodInfo(URL_API + "GetPendingNotices", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetHomeworkCounts", new MethodInfo(URL_API + "GetHomeworkCounts", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetPasscode", new MethodInfo(URL_API + "GetPasscode", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("ReadNotice", new MethodInfo(URL_API + "ReadNotice", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetSemesters", new MethodInfo(URL_API + "GetSemesters", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetSchoolNews", new MethodInfo(URL_API + "GetSchoolNews", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("ReadNews", new MethodInfo(URL_API + "ReadNews", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("getAlipayOrderInfo", new MethodInfo(URL_API + "getAlipayOrderInfo", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("getAlipayResult", new MethodInfo(URL_API + "getAlipayResult", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("getPPSOrderInfo", new MethodInfo(URL_API + "getPPSOrderInfo", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("getPPSResult", new MethodInfo(URL_API + "getPPSResult", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("RecurrentTokenRegistration", new MethodInfo(URL_API + "RecurrentTokenRegistration", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("RecurrentTokenUnregistration", new MethodInfo(URL_API + "RecurrentTokenUnregistration", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("PayEnotice", new MethodInfo(URL_API + "PayEnotice", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("PaymentHistory", new MethodInfo(URL_API + "PaymentHistory", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("QuerySchoolTngAuth", new MethodInfo(URL_API + "QuerySchoolTngAuth", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("CheckTokenStatus", new MethodInfo(URL_API + "CheckTokenStatus", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("uHubSid", new MethodInfo(URL_API + "uHubSid", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("uHubSidsByStudents", new MethodInfo(URL_API + "uHubSidsByStudents", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetMerTradeID", new MethodInfo(URL_API + "GetMerTradeID", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("MigStudentPairing", new MethodInfo(URL_API + "MigStudentPairing", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetParentAccountChildren", new MethodInfo(URL_API + "GetParentAccountChildren", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetCampustvRootItemid", new MethodInfo(URL_API + "GetCampustvRootItemid", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetMessageList", new MethodInfo(URL_API + "GetMessageList", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("ReadMessage", new MethodInfo(URL_API + "ReadMessage", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetSingleEvent", new MethodInfo(URL_API + "GetSingleEvent", MIME.MIME_JSON, MIME.MIME_JSON));
        // From here to the end of the attendance block the path starts with URL_ATTENDANCE_API
        // instead of URL_API; note that "get_semesters" here and "GetSemesters" above are separate
        // operations on separate paths.
        portalMethodMap.put("get_attendance_status", new MethodInfo(URL_ATTENDANCE_API + "get_attendance_status", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("get_reasons", new MethodInfo(URL_ATTENDANCE_API + "get_reasons", MIME.MIME_JSON, MIME.MIME_JSON));
        // The only entry whose key differs from its path: callers use "get_tap_n_go_records" but
        // the request goes to "get_user_tap_n_go_records", so searching for one name will not find
        // the other.
        portalMethodMap.put("get_tap_n_go_records", new MethodInfo(URL_ATTENDANCE_API + "get_user_tap_n_go_records", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("get_user_reply_statics", new MethodInfo(URL_ATTENDANCE_API + "get_user_reply_statics", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("get_semesters", new MethodInfo(URL_ATTENDANCE_API + "get_semesters", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("get_teacher_tap_n_go_records", new MethodInfo(URL_ATTENDANCE_API + "get_teacher_tap_n_go_records", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("get_teacher_reply_statics", new MethodInfo(URL_ATTENDANCE_API + "get_teacher_reply_statics", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetCalEvents", new MethodInfo(URL_API + "GetCalEvents", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetCalNote", new MethodInfo(URL_API + "GetCalNote", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("SaveCalNote", new MethodInfo(URL_API + "SaveCalNote", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetCalTimetable", new MethodInfo(URL_API + "GetCalTimetable", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetClassList", new MethodInfo(URL_API + "GetClassList", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("SaveEcaFavorite", new MethodInfo(URL_API + "SaveEcaFavorite", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("GetEcaFavorite", new MethodInfo(URL_API + "GetEcaFavorite", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("RetrieveHomeworkList", new MethodInfo(URL_API + "RetrieveHomeworkList", MIME.MIME_JSON, MIME.MIME_JSON));
        portalMethodMap.put("CheckHomework", new MethodInfo(URL_API + "CheckHomework", MIME.MIME_JSON, MIME.MIME_JSON));
    }

    /**
     * Changes the base for every later JSON request; it does not touch uHubServerUrl, which has
     * its own setter.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Joins the current serverUrl with URL_API, giving the same prefix callMethod builds for the
     * operations under "/api/parent3.php/"; the attendance paths do not share it.
     */
    public String getServerApiUrl(){
        return serverUrl+URL_API;
    }

    /**
     * Only callUhubXmlMethod reads this value, at the moment of each call, so the change affects
     * all later uHub requests.
     */
    public void setuHubServerUrl(String serverUrl) {
        this.uHubServerUrl = serverUrl;
    }

    public String getuHubServerUrl() {
        return this.uHubServerUrl;
    }

    /**
     * Core JSON dispatcher: looks up the operation path, sends data (and any files) to serverUrl
     * plus that path, and in the client callback maps the reply envelope to onSuccess or
     * onFailure. The generic T ties the callback type to the handler's output, so a handler must
     * produce exactly what the caller's callback expects. The boolean only reports whether the
     * request was handed over.
     */
    private <T> boolean callMethod(String methodName, JSONObject data, HashMap<String, String> fileMap, PortalCallback<T> callback, SuccessResultHandler<T> successResultHandler) {
        MethodInfo info = portalMethodMap.get(methodName);
        // Both checks happen before any network work; with a null callback nothing is sent at all,
        // because there would be no way to report the result.
        if (info == null || callback == null) {
            return false;
        }
        // The JSON body travels in the second argument and the upload map in the fifth; the
        // overload below and callUhubXmlMethod use other argument positions, so the argument
        // position decides how the client sends the map.
        client.request(serverUrl + info.url, data, null, null, fileMap, new NewPortalClient.ClientCallback() {
            @Override
            public void handleResult(NewPortalClient.ClientResult result) {
                // A null result ends handling silently: neither onSuccess nor onFailure is called,
                // so a caller waiting on the callback never hears back for such a reply.
                if (result == null) { return; }
                JSONObject obj = result.jsonObj;
                // No parsed JSON means the reply never reached the envelope stage; the client's
                // own errorCode and errorReason are passed on unchanged, which is how transport
                // errors reach callers.
                if (obj == null) {
                    callback.onFailure(result.errorCode, result.errorReason);
                    return;
                }
                try {
                    // getBoolean throws when "success" is absent or not a boolean, which lands in
                    // the catch below and reports the client's error code and reason instead of
                    // the server's.
                    boolean success = obj.getBoolean("success");
                    if (success) {
                        // The handler sees "data" twice, once as an object view and once as an
                        // array view; at most one is non-null, since a JSON value cannot be both.
                        // With no handler the caller gets onSuccess(null), which is how the Void
                        // operations report success.
                        callback.onSuccess(successResultHandler == null ? null :
                                successResultHandler.handle(obj.optJSONObject("data"), obj.optJSONArray("data")));
                    } else {
                        JSONObject errorObj = obj.getJSONObject("error");
                        // Callers that passed a PortalCallbackExtension also receive the
                        // envelope's "transaction_data"; optJSONObject yields null when it is
                        // missing, so that third argument may be null.
                        if (callback instanceof PortalCallbackExtension) {
                            JSONObject transactionObj = obj.optJSONObject("transaction_data");
                            ((PortalCallbackExtension)callback).onFailure(errorObj.getInt("code"), errorObj.getString("reason"),transactionObj);
                        } else {
                            callback.onFailure(errorObj.getInt("code"), errorObj.getString("reason"));
                        }
                        // When the server's error code is 13 the client's cookies are printed for
                        // debugging; this runs after the callback, so it cannot change what the
                        // caller sees.
                        if (errorObj.getInt("code") == 13) {
                            client.debugPrintCookies();
                        }
                        // The error object is logged after the callback, so a callback that throws
                        // stops this line, and the catch below then calls onFailure a second time
                        // with the client's code.
                        Logger.json(errorObj.toString());
                    }
                } catch (Exception e) {
                    // This catch also covers exceptions thrown by a handler (JSONException or any
                    // runtime exception such as an unknown enum name) and by the caller's own
                    // onSuccess, so a callback can receive onSuccess followed by onFailure when
                    // its own code throws.
                    e.printStackTrace();
                    callback.onFailure(result.errorCode, result.errorReason);
                }
            }
        });
        // True means only that the request was given to the client; success or failure arrives
        // later through the callback.
        return true;
    }

    /**
     * Convenience form for requests without uploads; it passes a null file map, so all callers of
     * this form take the same envelope handling as the full method.
     */
    private <T> boolean callMethod(String methodName, JSONObject data, PortalCallback<T> callback, SuccessResultHandler<T> successResultHandler) {
        return callMethod(methodName, data, null, callback, successResultHandler);
    }

    /**
     * This overload sends no JSON body. The map goes in the fourth argument of request, which is a
     * different slot from the fileMap of the JSON overload and from the parameter map of
     * callUhubXmlMethod. getPPSOrderInfo and getPPSResult call it with form-style keys such as
     * data[transaction_key].
     */
    private <T> boolean callMethod(String methodName, HashMap<String, String> fileMap, PortalCallback<T> callback, SuccessResultHandler<T> successResultHandler){

        MethodInfo info = portalMethodMap.get(methodName);
        if (info == null || callback == null) {
            return false;
        }
        // The reply handling below duplicates the envelope logic of the JSON overload line for
        // line, so any change to how "success", "error", code 13 or "transaction_data" are treated
        // must be made in both places.
        client.request(serverUrl + info.url, null, null, fileMap, null, new NewPortalClient.ClientCallback() {
            @Override
            public void handleResult(NewPortalClient.ClientResult result) {
                if (result == null) { return; }
                JSONObject obj = result.jsonObj;
                if (obj == null) {
                    callback.onFailure(result.errorCode, result.errorReason);
                    return;
                }
                try {
                    boolean success = obj.getBoolean("success");
                    if (success) {
                        callback.onSuccess(successResultHandler == null ? null :
                                successResultHandler.handle(obj.optJSONObject("data"), obj.optJSONArray("data")));
                    } else {
                        JSONObject errorObj = obj.getJSONObject("error");
                        if (callback instanceof PortalCallbackExtension) {
                            JSONObject transactionObj = obj.optJSONObject("transaction_data");
                            ((PortalCallbackExtension)callback).onFailure(errorObj.getInt("code"), errorObj.getString("reason"),transactionObj);
                        } else {
                            callback.onFailure(errorObj.getInt("code"), errorObj.getString("reason"));
                        }
                        if (errorObj.getInt("code") == 13) {
                            client.debugPrintCookies();
                        }
                        Logger.json(errorObj.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(result.errorCode, result.errorReason);
                }
            }
        });
        return true;
    }




    /**
     * Sends only the three base parameters from getParamsHashMap; the reply is parsed as
     * RootFolder, so that class must implement ActionResult.OnActionResult for the cast in
     * callUhubXmlMethod to pass.
     */
    public boolean retrieveCampustvFolder(String sid, PortalCallback<RootFolder> callback) {
        return callUhubXmlMethod(RootFolder.class, getParamsHashMap(sid, "retrievecampustvfolder"), callback);
    }

    /**
     * Pages through videos under parentId: start and count are sent as decimal strings, e.g. start
     * 20 and count 10 become "20" and "10". "subfolder" is fixed to "n" and "view" to "private",
     * so callers cannot change either.
     */
    public boolean featureVideoList(int start, int count, String parentId, String sid, PortalCallback<FeatureVideo> callback) {
        HashMap<String, String> map = getParamsHashMap(sid, "featurevideolist");
        map.put("subfolder", "n");
        map.put("view", "private");
        map.put("parentid", parentId);
        map.put("start", String.valueOf(start));
        map.put("count", String.valueOf(count));
        return callUhubXmlMethod(FeatureVideo.class, map, callback);
    }

    /**
     * Same paging scheme as featureVideoList but for folders and without a "subfolder" parameter;
     * the parameter map has no order requirement, so the order of these puts is free.
     */
    public boolean campustvFolderList(int start, int count, String parentId, String sid, PortalCallback<FolderList> callback) {
        HashMap<String, String> map = getParamsHashMap(sid, "campustvfolderlist");
        map.put("parentid", parentId);
        map.put("start", String.valueOf(start));
        map.put("count", String.valueOf(count));
        map.put("view", "private");
        return callUhubXmlMethod(FolderList.class, map, callback);
    }

    /**
     * Needs only the item id on top of the base parameters; the reply is read as VideoList.
     */
    public boolean videoStreamList(String itemId, String sid, PortalCallback<VideoList> callback) {
        HashMap<String, String> map = getParamsHashMap(sid, "videostreamlist");
        map.put("itemid", itemId);
        return callUhubXmlMethod(VideoList.class, map, callback);
    }

    /**
     * Same shape as itemInfo except for the "act" value and the XML class the reply is parsed
     * into, ImageInfo.
     */
    public boolean imageItemInfo(String itemid, String sid, PortalCallback<ImageInfo> callback) {
        HashMap<String, String> map = getParamsHashMap(sid, "imageiteminfo");
        map.put("itemid", itemid);
        return callUhubXmlMethod(ImageInfo.class, map, callback);
    }

    /**
     * Generic item lookup; the reply is parsed as ItemInfo, whose result code decides success as
     * for every uHub call.
     */
    public boolean itemInfo(String itemid, String sid, PortalCallback<ItemInfo> callback) {
        HashMap<String, String> map = getParamsHashMap(sid, "iteminfo");
        map.put("itemid", itemid);
        return callUhubXmlMethod(ItemInfo.class, map, callback);
    }

    /**
     * Keyword search limited to rootItemid, with the same start/count paging and fixed private
     * view as the folder listings; a null keyword is put into the map as it is, with no check
     * here.
     */
    public boolean searchSchoolChannel(String sid, String keyword, String rootItemid, int start, int count, PortalCallback<FeatureVideo> callback) {
        HashMap<String, String> map = getParamsHashMap(sid, "searchschoolchannel");
        map.put("keyword", keyword);
        map.put("rootitemid", rootItemid);
        map.put("start", String.valueOf(start));
        map.put("count", String.valueOf(count));
        map.put("view", "private");
        return callUhubXmlMethod(FeatureVideo.class, map, callback);
    }

    /**
     * Builds a fresh map per call, so the extra keys each caller adds never leak between requests.
     * "channel" is always "android"; "act" picks the uHub operation, since all of them share one
     * URL.
     */
    private HashMap<String, String> getParamsHashMap(String sid, String act) {
        HashMap<String, String> map = new HashMap<>();
        map.put("sid", sid);
        map.put("channel", "android");
        map.put("act", act);
        return map;
    }

    /**
     * uHub dispatcher: sends the parameter map, parses the XML reply into resultClass and reports
     * by the parsed result code. Unlike callMethod it needs no map lookup, so the only early false
     * is a null callback.
     */
    private <T> boolean callUhubXmlMethod(@SuppressWarnings("rawtypes") final Class resultClass, HashMap<String, String> map, PortalCallback<T> callback) {
        if(callback == null){
            return false;
        }
        // The parameter map goes in the third argument and both the JSON body and the file slots
        // are null; the base URL is uHubServerUrl, not serverUrl.
        client.request(uHubServerUrl + UHUB_API_DIR, null, map, null, null, new NewPortalClient.ClientCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleResult(NewPortalClient.ClientResult r) {
                // As in callMethod, a null result produces no callback at all.
                if (r == null) { return; }
                // Defaults reported when parsing fails: -1 and an empty message, e.g. malformed
                // XML yields onFailure(-1, "").
                int resultCode = -1;
                String resultMsg = "";
                String xml = r.xmlResult;
                if (!TextUtils.isEmpty(xml)) {
                    Persister persister = new Persister();
                    try {
                        // Persister.read maps the XML into resultClass; the cast needs that class
                        // to implement ActionResult.OnActionResult, and a class that does not
                        // makes the cast throw, which the catch turns into a failure with code -1.
                        ActionResult.OnActionResult result = (ActionResult.OnActionResult) persister.read(resultClass, xml);
                        // The result code arrives as a string and is parsed here; a non-numeric
                        // code throws before resultMsg is set, so the catch reports -1 with an
                        // empty message rather than the server's text.
                        resultCode = Integer.valueOf(result.getResultCode()).intValue();
                        resultMsg = result.getMessage();
                        // Only code 0 counts as success; any other parsed code, e.g. 5, is passed
                        // to onFailure together with the message read from the XML.
                        if (resultCode == 0) {
                            callback.onSuccess((T) result);
                        } else {
                            callback.onFailure(resultCode, result.getMessage());
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, resultMsg);
                        callback.onFailure(resultCode, resultMsg);
                        return;
                    }
                }
                // Reached only when the reply has no XML text; the client's own error code and
                // reason are reported, as for transport failures.
                callback.onFailure(r.errorCode, r.errorReason);
            }
        });
        return true;
    }



    /**
     * Builds the login body and parses the returned parent profile. isEmailLogin switches both key
     * names, so the same two arguments are sent as email plus id_token or as loginname plus
     * password. Returns false only when building the body throws; otherwise it returns
     * callMethod's result.
     */
    public boolean login(String loginNameOrEmail, String passwordOrToken, String appVersion, boolean isEmailLogin, PortalCallback<Parent> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(isEmailLogin ? "email" : "loginname", loginNameOrEmail);
            obj.put(isEmailLogin ? "id_token" : "password", passwordOrToken);
            obj.put("app_version", appVersion);
            obj.put("os_system", "Android");
            obj.put("osversion", Build.VERSION.RELEASE);
            obj.put("model", Build.MODEL);
            // Device description sent with every login: OS name, release, model and the serial
            // value from Build; none of these come from the caller.
            obj.put("modelnumber", Build.SERIAL);
            return callMethod("Login", obj, callback, new SuccessResultHandler<Parent>() {
                @Override
                public Parent handle(JSONObject data, JSONArray arr) throws JSONException {
                    Parent parent = null;
                    if (data != null) {
                        // loginname, user_id, cname and ename are required: a missing one throws
                        // and is reported as a failure. A JSON null email becomes "". Missing
                        // tng_enabled and version default to 0, and the role text must match a
                        // RoleType constant, otherwise valueOf throws and callMethod reports
                        // failure.
                        parent = new Parent(
                            data.getString("loginname"),
                            data.getInt("user_id"),
                            data.getString("cname"),
                            data.getString("ename"),
                            data.isNull("email") ? "" : data.getString("email"),
                            data.optInt("tng_enabled", 0),
                            (float) data.optDouble("version", 0f),
                            ParentApp.RoleType.valueOf(data.optString("role"))
                        );
                        // optBoolean yields false when the key is missing, whereas getChildren
                        // defaults its children's download right to true.
                        parent.setDownloadRight(data.optBoolean("download_right"));
                        // Value-added services
                        JSONArray arrVas = data.optJSONArray("vas");
                        // Copied into a String array only when non-empty; a missing or empty "vas"
                        // leaves the Parent's services untouched rather than set to an empty
                        // array.
                        if (arrVas != null && arrVas.length() > 0) {
                            String[] array = new String[arrVas.length()];
                            for (int j = 0; j < arrVas.length(); j++) {
                                array[j] = arrVas.getString(j);
                            }
                            parent.setVas(array);
                        }
                        // Hidden services
                        JSONArray arrHidden = data.optJSONArray("hidden_services");
                        // Same copy rule as the services array: a missing or empty
                        // "hidden_services" leaves the Parent's hidden list unset.
                        if (arrHidden != null && arrHidden.length()>0){
                        	String[] array = new String[arrHidden.length()];
                        	for(int i=0; i<arrHidden.length(); i++){
                        		array[i] = arrHidden.getString(i);
							}
                        	parent.setHidden_services(array);
						}

                        // Thumbnails
                        if(!TextUtils.isEmpty(data.optString("thumbnailpath")))
                            parent.setThumbnailpath(data.optString("thumbnailpath"));

                        // Change password
                        String mustChange = data.optString("change_password");
                        // Any non-empty value other than "0" sets the flag, e.g. "1" or "yes" both
                        // mean the password must be changed; a missing key leaves the Parent's
                        // default alone.
                        if(!TextUtils.isEmpty(mustChange)){
                            parent.setChangePassword(!mustChange.equals("0"));
                        }

                        //System in maintenance
                        if(null != data.optJSONObject("system_msg")){
                            parent.setSystemMaintenanceMsg(JSON.parseObject(data.optJSONObject("system_msg").toString(), SystemMaintenanceMsg.class));
                        }

                    }
                    return parent;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put above threw; no request was sent and the callback will not be
        // called.
        return false;
    }

    /**
     * The handler returns the server's "code" string; a missing "data" object yields
     * onSuccess(null), and a "data" object without "code" throws and becomes onFailure.
     */
    public boolean verifyUser(String username, PortalCallback<String> callback) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("username", username);
            return callMethod("VerifyUser", obj, callback, new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr) throws JSONException {
                    return data != null ? data.getString("code") : null;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends an empty JSON object, not null, as the body; success is reported as onSuccess(null)
     * since no handler is given.
     */
    public boolean logout(PortalCallback<Void> callback) {
        return callMethod("Logout", new JSONObject(), callback, (SuccessResultHandler<Void>) null);
    }

    /**
     * The handler reads "passcode" from the data object; a success reply without a data object
     * yields onSuccess(null).
     */
    public boolean getPasscode(String mobilePhone, PortalCallback<String> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("mobile", mobilePhone);
            return callMethod("GetPasscode", obj, callback, new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr) throws JSONException {
                    return data != null ? data.getString("passcode") : null;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pairs the phone number with the passcode the user typed; the outcome is only success or
     * failure, with no data read.
     */
    public boolean verifyPasscode(String mobilePhone, String informedPasscode, PortalCallback<Void> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("mobile", mobilePhone);
            obj.put("passcode", informedPasscode);
            return callMethod("VerifyPasscode", obj, callback, (SuccessResultHandler<Void>) null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the envelope matters here: success means the server accepted the login name, and no
     * data is read.
     */
    public boolean verifyLoginName(String loginname, PortalCallback<Void> callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("loginname", loginname);
            return callMethod("VerifyLoginname", data, callback, (SuccessResultHandler<Void>) null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the full registration form in one request. Unlike login, the parsed reply requires
     * "email" with getString, so a reply whose email is missing makes the handler throw and the
     * registration is reported as a failure even though the server answered success.
     */
    public boolean registerAccount(String loginname, String password, String mobilePhone, String passcode, String email, PortalCallback<Parent> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("loginname", loginname);
            obj.put("password", password);
            obj.put("mobile", mobilePhone);
            obj.put("passcode", passcode);
            obj.put("email", email);
            return callMethod("RegisterAccount", obj, callback, new SuccessResultHandler<Parent>() {
                @Override
                public Parent handle(JSONObject data, JSONArray arr) throws JSONException {
                    Parent parent = null;
                    if (data != null) {
                        parent = new Parent(
                            data.getString("loginname"),
                            data.getInt("user_id"),
                            data.getString("cname"),
                            data.getString("ename"),
                            data.getString("email")
                        );
                    }
                    return parent;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a null body and expects "data" to be an array, so the handler uses the array view; a
     * data object instead of an array yields onSuccess(null). Each child needs all eleven named
     * fields except lastestNews, which defaults to 0, and any missing one fails the whole list.
     */
    public boolean getChildren(PortalCallback<ArrayList<Child>> callback) {
        return callMethod("GetChildren", (JSONObject) null, callback, new SuccessResultHandler<ArrayList<Child>>() {
            @Override
            public ArrayList<Child> handle(JSONObject data, JSONArray arr) throws JSONException {
                ArrayList<Child> result = null;
                if (arr != null) {
                    int length = arr.length();
                    result = new ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        Child child = new Child(
                            obj.getString("loginname"),
                            obj.getInt("user_id"),
                            obj.getString("cname"),
                            obj.getString("ename"),
                            obj.getString("image"),
                            obj.getString("mobile"),
                            obj.getString("school_cname"),
                            obj.getString("school_ename"),
                            obj.getString("school_url"),
                            obj.getInt("rewards"),
                            obj.optLong("lastestNews")
                        );

                        // Defaults to true when the key is missing, the opposite of the Parent
                        // default in login.
                        child.setDownloadRight(obj.optBoolean("download_right", true));
                        // Value-added services
                        JSONArray arrVas = obj.optJSONArray("vas");
                        if (arrVas != null && arrVas.length() > 0) {
                            String[] array = new String[arrVas.length()];
                            for (int i1 = 0; i1 < arrVas.length(); i1++) {
                                array[i1] = arrVas.getString(i1);
                            }
                            child.setVas(array);
                        }
                        result.add(child);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Pairs a student account by its credentials and school URL; the reply becomes a Child built
     * with five fields, and "email" must be present or the handler throws.
     */
    public boolean linkChild(String studentLoginName, String studentPassword, String schoolUrl, PortalCallback<Child> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("loginname", studentLoginName);
            obj.put("password", studentPassword);
            obj.put("url", schoolUrl);
            return callMethod("LinkChild", obj, callback, new SuccessResultHandler<Child>() {
                @Override
                public Child handle(JSONObject data, JSONArray arr) throws JSONException {
                    Child child = null;
                    if (data != null) {
                        child = new Child(
                            data.getString("loginname"),
                            data.getInt("user_id"),
                            data.getString("cname"),
                            data.getString("ename"),
                            data.getString("email")
                        );
                    }
                    return child;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Identifies the child only by its user id; success is reported with a null result.
     */
    public boolean unlinkChild(int studentId, PortalCallback<Void> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", studentId);
            return callMethod("UnlinkChild", obj, callback, (SuccessResultHandler<Void>) null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * newPassword1 goes out as "password" and newPassword2 as "password2"; the email key is added
     * only when non-empty, so an empty string never overwrites a stored email.
     */
    public boolean changePassword(String oldPassword, String newPassword1, String newPassword2, String email, PortalCallback<Void> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("password", newPassword1);
            obj.put("old_password", oldPassword);
            obj.put("password2", newPassword2);
            if (!TextUtils.isEmpty(email)) {
                obj.put("email", email);
            }
            return callMethod("ChangePassword", obj, callback, (SuccessResultHandler<Void>) null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only "old_password" is always sent; the new password and email are each sent only when
     * non-empty, so passing one of them empty changes only the other.
     */
    public boolean changePwdOrEmail(String oldPwd, String newPwd, String email, PortalCallback<Void> callback){
        try {
            JSONObject data = new JSONObject();
            data.put("old_password", oldPwd);
            if(!TextUtils.isEmpty(newPwd))
                data.put("new_password", newPwd);
            if(!TextUtils.isEmpty(email))
                data.put("email", email);
            return callMethod("changePwdOrEmail", data, callback, (SuccessResultHandler<Void>) null);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Every owner, adhoc-user and class name in both languages, plus timecreated and
     * view_reply_statistic, is required; payment_deadline defaults to 0, and a JSON null body or
     * introduction becomes "".
     */
    public boolean getNoticeData(final int nid, PortalCallback<NoticeBasicInfo> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("nid", nid);
            return callMethod("GetNoticeData", obj, callback, new SuccessResultHandler<NoticeBasicInfo>() {
                @Override
                public NoticeBasicInfo handle(JSONObject data, JSONArray arr) throws JSONException {
                    NoticeBasicInfo noticeInfo = null;
                    if (data != null) {
                        noticeInfo = new NoticeBasicInfo(
                            data.getString("en_owner"),
                            data.getString("cn_owner"),
                            data.getString("en_adhoc_user"),
                            data.getString("cn_adhoc_user"),
                            data.getString("en_class"),
                            data.getString("cn_class"),
                            data.getLong("timecreated"),
                            data.optLong("payment_deadline"),
                            data.isNull("body") ? "" : data.getString("body"),
                            data.isNull("introduction") ? "" : data.getString("introduction"),
                            data.getInt("view_reply_statistic")
                        );
                    }
                    return noticeInfo;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shared sender for both public getNotices forms: the flag selects the endpoint, and the
     * reply's "data" object carries its own nested "data" array of notices plus "returntime" (0
     * when missing). Entries that parseNotices rejects, i.e. those without an ntype, are skipped
     * rather than failing the list.
     */
    private boolean getNotices(JSONObject obj, boolean isLastSemester, PortalCallback<NoticeQueryResult> callback) {
        return callMethod(isLastSemester ? "GetNoticesOfLastSemester" : "GetAllNotices", obj, callback, new SuccessResultHandler<NoticeQueryResult>() {
            @Override
            public NoticeQueryResult handle(JSONObject data, JSONArray arr) throws JSONException {
                NoticeQueryResult queryResult = null;
                if (data != null) {
                    SimpleNoticeQueryResult result = new SimpleNoticeQueryResult(data.optLong("returntime"));
                    JSONArray array = data.optJSONArray("data");
                    int length = array != null ? array.length(): 0;
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Notice notice = parseNotices(obj);
                        if (notice != null) {
                            result.putNotice(notice);
                        }
                    }
                    queryResult = result;
                }
                return queryResult;
            }
        });
    }

    /**
     * offset and limit become "start" and "limit", e.g. offset 40 and limit 20 ask for the third
     * page of 20. The keyword is added only when non-empty.
     */
    public boolean getNotices(boolean isLastSemester, int userId, int offset, int limit, String keyword, PortalCallback<NoticeQueryResult> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("start", offset);
            obj.put("limit", limit);
            if (!TextUtils.isEmpty(keyword)) { obj.put("keyword", keyword); }

            return getNotices(obj, isLastSemester, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always uses "GetAllNotices"; a semesterId of 0 leaves "semesterid" out of the body rather
     * than sending 0.
     */
    public boolean getNotices(int semesterId, int userId, int offset, int limit, PortalCallback<NoticeQueryResult> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("start", offset);
            obj.put("limit", limit);
            if (semesterId != 0) {
                obj.put("semesterid", semesterId);
            }
            return getNotices(obj, false, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks for changes between timefrom and timeend; each change kind arrives in its own array and
     * is parsed by fillDeltaNoticeQueryResult into a DeltaNoticeQueryResult stamped with
     * "returntime" (0 when missing).
     */
    public boolean getDeltaNotices(int userId, long timefrom, long timeend, String keyword, PortalCallback<NoticeQueryResult> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("timefrom", timefrom);
            obj.put("timeend", timeend);
            if (!TextUtils.isEmpty(keyword)) { obj.put("keyword", keyword); }
            return callMethod("GetDeltaNotices", obj, callback, new SuccessResultHandler<NoticeQueryResult>() {
                @Override
                public NoticeQueryResult handle(JSONObject data, JSONArray arr) throws JSONException {
                    NoticeQueryResult queryResult = null;
                    if (data != null) {
                        DeltaNoticeQueryResult result = new DeltaNoticeQueryResult(data.optLong("returntime"));

                        // Arrays are filled in the fixed order created, signed, overdue, read,
                        // deleted, and each call tags its notices with its event; a missing array
                        // adds nothing for that event.
                        fillDeltaNoticeQueryResult(result, DeltaNoticeQueryResult.NoticeEvent.CREATED, data.optJSONArray("deltaNotices"));
                        fillDeltaNoticeQueryResult(result, DeltaNoticeQueryResult.NoticeEvent.SIGNED, data.optJSONArray("deltaSign"));
                        fillDeltaNoticeQueryResult(result, DeltaNoticeQueryResult.NoticeEvent.OVERDUE, data.optJSONArray("deltaOverdue"));
                        fillDeltaNoticeQueryResult(result, DeltaNoticeQueryResult.NoticeEvent.READ, data.optJSONArray("deltaRead"));
                        fillDeltaNoticeQueryResult(result, DeltaNoticeQueryResult.NoticeEvent.DELETED, data.optJSONArray("deltaDelete"));

                        queryResult = result;
                    }
                    return queryResult;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses one delta array into notices tagged with noticeEvent. It mirrors parseNotices field
     * by field but differs: no ntype check, read and deleted entries carry only an id, signed
     * entries are never marked unread, and ECA category limits are not filtered.
     */
    private void fillDeltaNoticeQueryResult(DeltaNoticeQueryResult result, DeltaNoticeQueryResult.NoticeEvent noticeEvent, JSONArray array) throws JSONException {
        int length = array != null ? array.length(): 0;
        Notice notice;
        for (int i = 0; i < length; i++) {
            JSONObject obj = array.getJSONObject(i);
            // Read and deleted events carry only "nid"; the optional setters below still run on
            // these minimal notices and fill their defaults, e.g. a status of 0.
            if (noticeEvent.equals(DeltaNoticeQueryResult.NoticeEvent.READ)
            || noticeEvent.equals(DeltaNoticeQueryResult.NoticeEvent.DELETED)) {
                notice = new Notice(
                        obj.getInt("nid")
                );
            } else {
                // The full notice needs ntype, title, sequence, issuestart and both booleans;
                // missing ones throw and fail the whole reply. For SIGNED events the unread flag
                // is forced to false whatever "unread" says.
                notice = new Notice(
                        obj.getInt("nid"),
                        obj.getInt("sequence"),
                        obj.getString("ntype"),
                        obj.getString("title"),
                        obj.isNull("body") ? "" : obj.getString("body"),
                        obj.isNull("introduction") ? "" : obj.getString("introduction"),
                        obj.getLong("issuestart"),
                        obj.optLong("deadline"),
                        obj.optBoolean("replied"),
                        noticeEvent.equals(DeltaNoticeQueryResult.NoticeEvent.SIGNED) ? false : (obj.optInt("unread") == 1),
                        obj.getBoolean("allow_reply_after_deadline"),
                        obj.getBoolean("auto_sign_read_only"),
                        obj.optInt("optional")
                );
            }
            // Counts default to 0 when absent, so a notice with no statistics shows 0 signed out
            // of 0 rather than no value.
            notice.setTotalNumSign(obj.optInt("total_need_sign"));
            notice.setNumSigned(obj.optInt("signed"));
            notice.setTotalNumStudent(obj.optInt("total_num_of_student"));
            notice.setNumPaid(obj.optInt("num_of_paid_student"));
            notice.setStatus(obj.optInt("status"));
            notice.setReleaseDate(obj.optLong("release_date"));
            notice.setPaymentDeadline(obj.optLong("payment_deadline"));

            // Number range list
            JSONArray array_numrange = obj.optJSONArray("numrange");
            // A non-object entry adds null, so the list keeps one item per array element; e.g.
            // [{"min":1},5] gives a range with min 1 and max -1, then null.
            if(array_numrange != null && array_numrange.length()>0){
                for(int j=0; j<array_numrange.length(); j++){
                    JSONObject obj_n = array_numrange.optJSONObject(j);
                    NumRange n = null;
                    if(obj_n!=null)
                        n = new NumRange(obj_n.optInt("min", -1), obj_n.optInt("max", -1));
                    notice.addNumRangeList(n);
                }
            }

            // Payment
            notice.setTransactionStatus(obj.optInt("transaction_status", 0));
            // Transaction status and has_payment default to 0, while subsidy status defaults to
            // -1, the same value that signNotice treats as "no subsidy status to send".
            notice.setHasPayment(obj.optInt("has_payment", 0));

            // Subsidy
            notice.setSubsidyStatus(obj.optInt("subsidy_status", -1));

            // Attachments
            JSONArray array_attachment = obj.optJSONArray("attachments");
            // Each attachment needs url, name, type and itemId; one missing key throws and fails
            // the whole delta reply.
            if (array_attachment != null){
                for(int j=0; j<array_attachment.length(); j++){
                    JSONObject obj_a = array_attachment.getJSONObject(j);
                    notice.addAttachments(new Attachment(obj_a.getString("url"),
                            obj_a.getString("name"), obj_a.getString("type"), obj_a.getString("itemId")));
                }
            }

            // Notice options and prices
            JSONArray array_option = obj.optJSONArray("options");
            if (array_option != null){
                for(int j=0; j<array_option.length(); j++){
                    notice.addOption(array_option.getString(j));
                }
            }
            JSONArray array_price = obj.optJSONArray("prices");
            if (array_price != null){
                for(int j=0; j<array_price.length(); j++){
                    notice.addPrice(array_price.getString(j));
                }
            }

            // ECA
            JSONArray arr_eca_activities = obj.optJSONArray("ECA_activities");
            // Activities and the ECA extension are mapped by fastjson from their JSON text; unlike
            // parseNotices, "limited_by_category" gets no key or value filtering here.
            if(arr_eca_activities != null){
                for(int j=0; j<arr_eca_activities.length(); j++){
                    notice.addECAActivities(JSON.parseObject(arr_eca_activities.getJSONObject(j).toString(), ExtraCurriculumActivity.class));
                }
            }
            JSONObject obj_eca_ext = obj.optJSONObject("ECA_ext");
            if(obj_eca_ext != null){
                notice.setECAext(JSON.parseObject(obj_eca_ext.toString(), ECAext.class));
            }

            // Sections
            JSONArray sections = obj.optJSONArray("sections");
            JSONArray sectionsData = obj.optJSONArray("sectionsData");
            // Section titles and section data are converted separately by fastjson; either may be
            // present without the other.
            if(sections != null){
                notice.setSections((ArrayList<String>) JSON.parseArray(sections.toString(), String.class));
            }
            if(sectionsData != null){
                notice.setSectionsData((ArrayList<SectionData>) JSON.parseArray(sectionsData.toString(), SectionData.class));
            }

            int version = obj.optInt("version");
            notice.setVersion(version);

            // Sub notices
            JSONArray arr_subnotices = obj.optJSONArray("sub_notices");
            // Unlike parseNotices, sub-notices are not filtered by ntype here: getString throws
            // when one lacks it, so the entire delta reply fails instead of the entry being
            // skipped.
            if(arr_subnotices != null){
                ArrayList<SubNotice> subNoticesList = new ArrayList<>();
                for(int j=0; j<arr_subnotices.length(); j++){
                    JSONObject current = arr_subnotices.getJSONObject(j);

                    SubNotice s = new SubNotice(
                            current.getString("ntype"),
                            current.optInt("id", 0),
                            current.isNull("body") ? "" : current.getString("body"),
                            current.optInt("optional", 0));
                    // Sub Notice - number range list
                    JSONArray array_numrange_sub = current.optJSONArray("numrange");
                    if (array_numrange_sub != null && array_numrange_sub.length() > 0) {
                        for (int k = 0; k < array_numrange_sub.length(); k++) {
                            JSONObject obj_n = array_numrange_sub.optJSONObject(k);
                            NumRange n = null;
                            if (obj_n != null)
                                n = new NumRange(obj_n.optInt("min", -1), obj_n.optInt("max", -1));
                            s.addNumRangeList(n);
                        }
                    }


                    // Sub Notice - options
                    JSONArray array_option_sub = current.optJSONArray("options");
                    if (array_option_sub != null) {
                        for (int k = 0; k < array_option_sub.length(); k++) {
                            s.addOption(array_option_sub.getString(k));
                        }
                    }

                    // Sub Notice - Price
                    JSONArray array_price_sub = current.optJSONArray("prices");
                    if (array_price_sub != null) {
                        for (int k = 0; k < array_price_sub.length(); k++) {
                            s.addPrice(array_price_sub.getString(k));
                        }
                    }


                    // Sub Notice - attachments
                    JSONArray array_attachment_sub = current.optJSONArray("attachments");
                    if (array_attachment_sub != null) {
                        for (int k = 0; k < array_attachment_sub.length(); k++) {
                            JSONObject obj_a = array_attachment_sub.getJSONObject(k);
                            s.addAttachments(new Attachment(obj_a.getString("url"),
                                    obj_a.getString("name"), obj_a.getString("type"), obj_a.getString("itemId")));
                        }
                    }

                    // Sub Notice - sections
                    JSONArray array_sections_sub = current.optJSONArray("sections");
                    if (array_sections_sub != null) {
                        s.setSections((ArrayList<String>) JSON.parseArray(array_sections_sub.toString(), String.class));
                    }

                    subNoticesList.add(s);
                }
                notice.setSubNotices(subNoticesList);
            }

            // The notice is stored under the event that produced it; the same nid can arrive in
            // several arrays and is passed once for each.
            result.putNotice(noticeEvent, notice);
        }
    }

    /**
     * Sends a parent's reply to a notice. The main answer is written in one of three forms,
     * followed by comment, amounts, sub-notice and section answers; file answers are then
     * collected, and their presence decides which callMethod form sends the request.
     */
    public boolean signNotice(int userId, int nid, NoticeReply reply, int subsidyStatus, PortalCallback<Void> callback) {
        try {
            // The body always holds user_id, nid, reply, amount and amount_without_extra_subsidy;
            // subsidy_status is added only when subsidyStatus is not -1, so -1 means "do not
            // send".
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("nid", nid);

            // Subsidy
            if(subsidyStatus != -1)
                obj.put("subsidy_status", subsidyStatus);

            // ECA replies are sent as objects
            if (reply.getReplyObjects() != null) {
                // Each reply object is serialised by fastjson and re-read by org.json, so an ECA
                // reply goes out as an array of JSON objects shaped by the reply classes' own
                // fields.
                Object[] replyObj = reply.getReplyObjects();
                JSONArray array_reply = new JSONArray();
                for (int i = 0; i < replyObj.length; i++) {
                    String replyObjStr = com.alibaba.fastjson.JSONObject.toJSONString(replyObj[i]);
                    array_reply.put(i, new JSONObject(replyObjStr));
                }
                obj.put("reply", array_reply);
            } else {
                // Without integers the reply is a string, with null turned into "". With integers
                // it becomes a JSON array, e.g. [2, 0, 1] for three chosen options.
                if (reply.getReplyIntegers() == null) {
                    String reply_string = reply.getReplyString();
                    obj.put("reply", TextUtils.isEmpty(reply_string) ? "" : reply_string);
                } else {
                    int[] replyStringList = reply.getReplyIntegers();
                    JSONArray array_reply = new JSONArray();
                    for (int i = 0; i < replyStringList.length; i++) {
                        array_reply.put(i, replyStringList[i]);
                    }
                    obj.put("reply", array_reply);
                }
            }

            // A null comment leaves the key out, whereas an empty string is sent as it is.
            if (reply.getComment() != null) {
                obj.put("comment", reply.getComment());
            }


            // Both amounts are sent on every reply, even when the notice has no payment; their
            // values come straight from NoticeReply.
            obj.put("amount", reply.getAmount());

            obj.put("amount_without_extra_subsidy", reply.getAmountWithoutExtraSubsidy());

            // Sub notice replies
            if(reply.getSubNoticesReply() != null && reply.getSubNoticesReply().size() > 0){
                // Each sub-notice answer becomes its own object in order, so position i in
                // "sub_notices" matches position i of getSubNoticesReply.
                JSONArray arr_subnotices = new JSONArray();
                for(int i=0; i<reply.getSubNoticesReply().size(); i++){
                    NoticeReply s = reply.getSubNoticesReply().get(i);
                    HashMap<String, Object> subnotice = new HashMap<>();

                    String reply_string = s.getReplyString();
                    // A null reply string falls back to integers; an integer array that is null or
                    // empty is stored as a null "reply", while a non-null string, even "", is sent
                    // as a string.
                    if (reply_string == null) {
                        int[] replyStringList = s.getReplyIntegers();
                        if (replyStringList != null && replyStringList.length != 0) {
                            JSONArray array_reply = new JSONArray();
                            for (int j = 0; j < replyStringList.length; j++) {
                                array_reply.put(j, replyStringList[j]);
                            }
                            subnotice.put("reply", array_reply);
                        } else {
                            subnotice.put("reply", null);
                        }
                    } else {
                        subnotice.put("reply", TextUtils.isEmpty(reply_string) ? "" : reply_string);
                    }

                    if (s.getComment() != null) {
                        subnotice.put("comment", s.getComment());
                    }
                    arr_subnotices.put(new JSONObject(subnotice));
                }
                obj.put("sub_notices", arr_subnotices);
            }

            // Section question replies
            if(reply.getSectionReply() != null && reply.getSectionReply().size() > 0){
                // Same encoding as the sub-notice loop but every entry also carries its question
                // id "qid", which is how the server tells the section answers apart.
                JSONArray arr_section_replies = new JSONArray();
                for(int i=0; i<reply.getSectionReply().size(); i++){
                    NoticeReply s = reply.getSectionReply().get(i);
                    HashMap<String, Object> section_reply = new HashMap<>();

                    String reply_string = s.getReplyString();
                    if (reply_string == null) {
                        int[] replyStringList = s.getReplyIntegers();
                        if (replyStringList != null && replyStringList.length != 0) {
                            JSONArray array_reply = new JSONArray();
                            for (int j = 0; j < replyStringList.length; j++) {
                                array_reply.put(j, replyStringList[j]);
                            }
                            section_reply.put("qid", s.getQid());
                            section_reply.put("reply", array_reply);
                        } else {
                            section_reply.put("qid", s.getQid());
                            section_reply.put("reply", null);
                        }
                    } else {
                        section_reply.put("qid", s.getQid());
                        section_reply.put("reply", TextUtils.isEmpty(reply_string) ? "" : reply_string);
                    }
                    arr_section_replies.put(new JSONObject(section_reply));
                }
                obj.put("section_reply", arr_section_replies);
            }

            // Files to upload with the request
            HashMap<String, String> fileMap = new HashMap<>();

            // Sub notice attachments
            if(reply.getSubNoticesReply() != null && reply.getSubNoticesReply().size() > 0) {

                // Only the first entry of each getReplyStrings array is uploaded, under "sub_"
                // plus the sub-notice id, e.g. sub-notice 7 gives the key "sub_7".
                for (int i = 0; i < reply.getSubNoticesReply().size(); i++) {
                    NoticeReply s = reply.getSubNoticesReply().get(i);
                    if (s.getReplyStrings() != null) {
                        if (!TextUtils.isEmpty(s.getReplyStrings()[0])) {
                            fileMap.put("sub_" + s.getSubNoticeId(), s.getReplyStrings()[0]);
                        }
                    }
                }
            }

            // Section question attachments
            if(reply.getSectionReply() != null && reply.getSectionReply().size() > 0) {

                // Section file answers are keyed by the bare question id, e.g. qid 12 gives "12";
                // two answers with the same qid leave only the later path in the map.
                for (int i = 0; i < reply.getSectionReply().size(); i++) {
                    NoticeReply s = reply.getSectionReply().get(i);
                    if (s.getReplyStrings() != null) {
                        if (!TextUtils.isEmpty(s.getReplyStrings()[0])) {
                            fileMap.put(String.valueOf(s.getQid()), s.getReplyStrings()[0]);
                        }
                    }
                }
            }

            // The notice's own file uses the fixed key "attach"; like the loops above it takes
            // only element 0 and skips an empty path.
            if(reply.getReplyStrings() != null){
                if(!TextUtils.isEmpty(reply.getReplyStrings()[0])) {
                    fileMap.put("attach", reply.getReplyStrings()[0]);
                }
            }

            // Any collected file switches to the upload form of callMethod; with an empty map the
            // plain form is used, so no file fields are sent.
            if(fileMap.size()>0){
                return callMethod("SignNotice", obj, fileMap, callback, null);
            }

            return callMethod("SignNotice", obj, callback, (SuccessResultHandler<Void>) null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Marks one notice as read for one user; no data is read from the reply.
     */
    public boolean readNotice(int userId, int nid, PortalCallback<Void> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("nid", nid);
            return callMethod("ReadNotice", obj, callback, (SuccessResultHandler<Void>) null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds a stored reply into a NoticeReply, choosing the constructor by the shape of the
     * "reply" value, then attaches transaction data, sub-notice answers and section answers.
     */
    public boolean getNoticeReply(int userId, int nid, PortalCallback<NoticeReply> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("nid", nid);

            return callMethod("GetNoticeReply", obj, callback, new SuccessResultHandler<NoticeReply>() {
                @Override
                public NoticeReply handle(JSONObject data, JSONArray arr) throws JSONException {
                    NoticeReply noticeReply = new NoticeReply();
                    if (data != null) {
                        // replytime and comment are required; missing either throws and the call
                        // is reported as a failure. amount defaults to NaN via optDouble, and
                        // remark to "".
                        long replyTime = data.getLong("replytime");
                        String comment = data.getString("comment");
                        JSONArray replyArr = data.optJSONArray("reply");

                        double amount = data.optDouble("amount");
                        int transactionStatus = data.optInt("transaction_status",0);

                        String remark = data.optString("remark","");

                        JSONObject transacptionData = data.optJSONObject("transaction_data");

                        // The shape is taken from element 0 alone: an object means ECA replies, a
                        // value that does not read as an int means strings, anything else means
                        // integers. An empty array has neither, so it becomes an empty String
                        // array.
                        if (replyArr != null) {
                            int size = replyArr.length();
                            JSONObject jsonObject = replyArr.optJSONObject(0);
                            int jsonInt = replyArr.optInt(0,-999);

                            // ECA replies
                            if(jsonObject != null){
                                Object[] eca = new Object[size];
                                for (int j = 0; j < size; j++)
                                    eca[j] = JSON.parseObject(replyArr.getJSONObject(j).toString(), ECAReply.class);

                                noticeReply = new NoticeReply("", comment,replyTime, amount, transactionStatus, remark);
                                noticeReply.setReplyObjects(eca);
                            }else if(jsonInt == -999) {
                                String[] reply = new String[size];
                                for (int j = 0; j < size; j++)
                                    reply[j] = replyArr.getString(j);
                                noticeReply = new NoticeReply(reply, comment,replyTime, amount, transactionStatus, remark);
                            }else{
                                int[] reply = new int[size];
                                for (int j = 0; j < size; j++)
                                    reply[j] = replyArr.getInt(j);
                                noticeReply = new NoticeReply(reply, comment,replyTime, amount, transactionStatus, remark);
                            }
                            // Transaction data is converted by fastjson into TransactionData only
                            // when present; both branches do this before adding sub-notice and
                            // section answers.
                            if(transacptionData != null)
                                noticeReply.setTransactionData(com.alibaba.fastjson.JSONObject.parseObject(transacptionData.toString(), TransactionData.class));
                            return addSubNoticeReply(data, noticeReply);
                        } else {
                            // Without a reply array the value is taken as text; optString yields
                            // "" when the key is missing.
                            String reply = data.optString("reply");
                            noticeReply = new NoticeReply(reply, comment, replyTime, amount, transactionStatus, remark);
                            if(transacptionData != null)
                                noticeReply.setTransactionData(com.alibaba.fastjson.JSONObject.parseObject(transacptionData.toString(), TransactionData.class));

                            return addSubNoticeReply(data, noticeReply);
                        }
                    }
                    // With a success reply but no data object the caller receives an empty
                    // NoticeReply from the no-argument constructor, not null.
                    return noticeReply;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    // Adds sub notice replies, then section question replies
    private NoticeReply addSubNoticeReply(JSONObject data, NoticeReply noticeReply) throws JSONException {
        // Fills sub-notice answers in server order using the same element-0 rule as
        // getNoticeReply, then always continues to the section answers, so both lists are read
        // from the same data object.
        JSONArray sub_notices = data.optJSONArray("sub_notices");
        if(sub_notices != null && sub_notices.length()>0){
            ArrayList<NoticeReply> sub_notice_reply = new ArrayList<>();
            int length = sub_notices.length();
            for(int i=0;i<length;i++){
                String comment = sub_notices.optJSONObject(i).optString("comment","");
                JSONArray replyArr = sub_notices.optJSONObject(i).optJSONArray("reply");
                if(replyArr != null){
                    int size = replyArr.length();
                    int jsonInt = replyArr.optInt(0, -999);
                    if(jsonInt == -999) {
                        String[] reply = new String[size];
                        for (int j = 0; j < size; j++)
                            reply[j] = replyArr.getString(j);
                        sub_notice_reply.add(new NoticeReply(reply, comment));
                    }else{
                        int[] reply = new int[size];
                        for (int j = 0; j < size; j++)
                            reply[j] = replyArr.getInt(j);
                        sub_notice_reply.add(new NoticeReply(reply, comment));
                    }
                }else{
                    String reply = sub_notices.optJSONObject(i).optString("reply");
                    sub_notice_reply.add(new NoticeReply(reply, comment));
                }
            }
            noticeReply.setSubNoticesReply(sub_notice_reply);
        }

        return addSectionQuestionReply(data, noticeReply);
    }

    // Section question replies
    private NoticeReply addSectionQuestionReply(JSONObject data, NoticeReply noticeReply) throws JSONException {
        // Reads "sectionReplies" (note: not "section_reply", the key signNotice writes). Each
        // entry keeps its qid and sectionid, both 0 when missing, and uses the element-0 rule to
        // choose string or integer answers.
        JSONArray sectionReplies = data.optJSONArray("sectionReplies");
        if(sectionReplies != null && sectionReplies.length()>0){
            ArrayList<NoticeReply> sectionReply = new ArrayList<>();
            int length = sectionReplies.length();
            for(int i=0;i<length;i++){

                NoticeReply temp = new NoticeReply();

                JSONObject replyObject = sectionReplies.optJSONObject(i);
                int qid = replyObject.optInt("qid");
                int sectionid = replyObject.optInt("sectionid");
                JSONArray replyArr = replyObject.optJSONArray("reply");

                if(replyArr != null){
                    int size = replyArr.length();
                    int jsonInt = replyArr.optInt(0, -999);
                    if(jsonInt == -999) {
                        String[] reply = new String[size];
                        for (int j = 0; j < size; j++)
                            reply[j] = replyArr.getString(j);
                        temp.setReplyStrings(reply);
                    }else{
                        int[] reply = new int[size];
                        for (int j = 0; j < size; j++)
                            reply[j] = replyArr.getInt(j);
                        temp.setReplyIntegers(reply);
                    }
                }else{
                    if(replyObject.optString("reply") != null)
                        temp.setReplyString(replyObject.optString("reply"));
                }
                temp.setQid(qid);
                temp.setSectionId(sectionid);
                sectionReply.add(temp);
            }
            noticeReply.setSectionReply(sectionReply);
        }
        return noticeReply;
    }

    /**
     * The range bounds go out as "start_time" and "end_time"; the handler reads the nested "data"
     * array inside the data object, and an empty or missing array gives an empty list, not null.
     */
    public boolean getActivities(int userId, long starttime, long endtime, PortalCallback<ArrayList<Activity>> callback){
        try{
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("start_time", starttime);
            obj.put("end_time", endtime);
            return callMethod("GetActivities", obj, callback, new SuccessResultHandler<ArrayList<Activity>>() {
                @Override
                public ArrayList<Activity> handle(JSONObject data, JSONArray arr) throws JSONException {
                    ArrayList<Activity> activityList = null;
                    if (data != null) {
                        JSONArray array = data.optJSONArray("data");
                        int length = array!=null ? array.length():0;
                        activityList = new ArrayList<>(length);

                        for (int i = 0; i < length; i++) {
                            JSONObject obj = array.getJSONObject(i);
                            Activity activity = new Activity(
                                    obj.getInt("id"),
                                    obj.getString("name"),
                                    obj.isNull("description") ? null : obj.getString("description"),
                                    obj.getString("type"),
                                    obj.getLong("timestart"),
                                    obj.getLong("timeduration")
                            );
                            activityList.add(activity);
                        }
                    }
                    return activityList;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists school news, optionally limited by a time window and a title filter; the reply's
     * "data" is a bare array, so the handler uses the array view.
     */
    public boolean getSchoolNews(int userId, int order, long begintime, long endtime, String name, PortalCallback<List<News>> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            if(order > 0){
                obj.put("user_id", userId);
            }
            // The window is sent only when both bounds are positive; one bound of 0 drops both.
            if(begintime > 0 && endtime > 0){
                obj.put("starttime", begintime);
                obj.put("endtime", endtime);
            }

            if(!TextUtils.isEmpty(name)){
                obj.put("title", name);
            }
            return callMethod("GetSchoolNews", obj, callback, new SuccessResultHandler<List<News>>() {
                @Override
                public List<News> handle(JSONObject data, JSONArray arr) throws JSONException {
                    // A success reply without an array gives an empty immutable list; an unknown
                    // media type inside one item makes parseSchoolNews throw, which fails the
                    // whole list.
                    if (arr != null) {
                        List<News> newsList = new ArrayList<>();
                        for (int i=0; i<arr.length(); i++) {
                            JSONObject object = arr.getJSONObject(i);
                            if (object != null) {
                                News news = parseSchoolNews(object);
                                if (news != null) {
                                    newsList.add(news);
                                }
                            }
                        }
                        return newsList;
                    } else {
                        return Collections.emptyList();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The handler ignores the reply data and returns "", so success always carries an empty
     * string.
     */
    public boolean readNews(final int userId, final int newsid, PortalCallback<String> callback){
        try{
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            obj.put("newsid",newsid);
            return callMethod("ReadNews", obj, callback, new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr) throws JSONException {
                    return "";
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always sends "overdue" as 1. Every field of each homework entry is required, and one missing
     * field fails the whole list.
     */
    public boolean getHomeworks(final int userId, PortalCallback<ArrayList<Homework>> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);

            obj.put("overdue", 1);
            return callMethod("GetHomeworks", obj, callback, new SuccessResultHandler<ArrayList<Homework>>() {
                @Override
                public ArrayList<Homework> handle(JSONObject data, JSONArray arr) throws JSONException {
                    ArrayList<Homework> hwList = null;
                    if (data != null) {
                        JSONArray array = data.optJSONArray("data");
                        int length = array != null ? array.length() : 0;
                        hwList = new ArrayList<>(length);
                        for (int i = 0; i < length; i++) {
                            JSONObject obj = array.getJSONObject(i);
                            Homework hw = new Homework(
                                    obj.getInt("subject_id"),
                                    obj.getString("subject_cname"),
                                    obj.getString("subject_ename"),
                                    obj.getString("subject_name"),
                                    obj.getString("name"),
                                    obj.getLong("deadline"),
                                    obj.getInt("totalmark"),
                                    obj.getInt("submitted"),
                                    obj.getInt("overdue"),
                                    obj.getInt("urgent"),
                                    obj.getString("module"),
                                    obj.getInt("visible")
                            );
                            hwList.add(hw);
                        }
                    }
                    return hwList;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Short form that leaves out the creation-date range by passing 0, which the full method
     * treats as "not sent".
     */
    public boolean retrieveHomeworkList(int userId, int due_startTime, int due_endTime, String course, PortalCallback<List<NewHomework>> callback) {
        return retrieveHomeworkList(userId, 0, 0, due_startTime, due_endTime, course, callback);
    }

    /**
     * Each time bound is sent only when non-zero, e.g. due_startTime 0 with due_endTime set
     * filters only by the latest due date. The values are int, and the course text is sent as
     * "keyword".
     */
    public boolean retrieveHomeworkList(int userId, int startTime, int endTime, int due_startTime, int due_endTime, String course, PortalCallback<List<NewHomework>> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userId);
            if(startTime != 0) obj.put("startdate", startTime);
            if(endTime != 0) obj.put("enddate", endTime);
            if(due_startTime != 0) obj.put("due_startdate", due_startTime);
            if(due_endTime != 0) obj.put("due_enddate", due_endTime);

            if(!TextUtils.isEmpty(course)) obj.put("keyword",course);
            return callMethod("RetrieveHomeworkList", obj, callback, new SuccessResultHandler<List<NewHomework>>() {
                @Override
                public List<NewHomework> handle(JSONObject data, JSONArray arr) throws JSONException {
                    if(data != null){
                        JSONArray hwArr = data.optJSONArray("hwlist");
                        JSONArray hwPhotoArr = data.optJSONArray("hwphoto");

                        List photoHomeworkList = hwPhotoArr != null ? JSON.parseArray(hwPhotoArr.toString(), NewHomework.class): null;
                        List homeworkList = hwArr != null ? JSON.parseArray(hwArr.toString(), NewHomework.class): null;

                        // Regular homework comes first, photo homework is appended after it, e.g.
                        // 3 plus 2 entries give a list of 5; with only one array that list is
                        // returned, and with neither the result is null.
                        if (photoHomeworkList != null && homeworkList != null){
                            homeworkList.addAll(photoHomeworkList);
                            return homeworkList;
                        }else if (homeworkList != null){
                            return homeworkList;
                        }else if (photoHomeworkList != null){
                            return photoHomeworkList;
                        }
                    }
                    return null;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The flag is inverted into "status": an overdue homework sends 0, any other sends 1.
     */
    public boolean checkHomework(int homeworkId, int userId, boolean isOverDue, PortalCallback<String> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("homework_id", homeworkId);
            obj.put("user_id", userId);

            obj.put("status", isOverDue ? 0 : 1);
            return callMethod("CheckHomework", obj, callback, new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr) throws JSONException {
                    return "";
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads "transaction_records" from the data object; nid, payment_type and transaction_status
     * are required per record, text fields turn JSON null into null, and times default to 0.
     */
    public boolean getPaymentHistory(int userId, PortalCallback<ArrayList<PaymentHistory>> callback) {
        try{
            JSONObject d = new JSONObject();
            d.put("user_id", userId);
            return callMethod("PaymentHistory", d, callback, new SuccessResultHandler<ArrayList<PaymentHistory>>() {
                @Override
                public ArrayList<PaymentHistory> handle(JSONObject data, JSONArray arr) throws JSONException {
                    ArrayList<PaymentHistory> historyList = null;
                    if (data != null) {
                        JSONArray array = data.optJSONArray("transaction_records");
                        int length = array != null ? array.length() : 0;
                        historyList = new ArrayList<>(length);

                        for (int i = 0; i < length; i++) {
                            JSONObject obj = array.getJSONObject(i);
                            PaymentHistory ph = new PaymentHistory(
                                    obj.getInt("nid"),
                                    obj.isNull("title") ? null : obj.getString("title"),
                                    obj.getInt("payment_type"),
                                    obj.getInt("transaction_status"),
                                    obj.isNull("remark")? null: obj.getString("remark"),
                                    obj.isNull("amount")? null: obj.getString("amount"),
                                    obj.isNull("tng_reference_id") ? null : obj.getString("tng_reference_id"),
                                    obj.isNull("tng_transaction_id") ? null : obj.getString("tng_transaction_id"),
                                    obj.optLong("paid_time", 0),
                                    obj.optLong("refund_time", 0)
                            );
                            ph.setNoticeNo(obj.optInt("notice_no", 0));
                            if(!obj.isNull("class_name"))
                                ph.setClassName(obj.getString("class_name"));

                            // The school name arrives as a nested object whose cname and ename are
                            // both required when it is present.
                            if(!obj.isNull("school_name")){
                                JSONObject school_name = obj.getJSONObject("school_name");
                                ph.setSchoolCname(school_name.getString("cname"));
                                ph.setSchoolEname(school_name.getString("ename"));
                            }
                            historyList.add(ph);
                        }
                    }
                    return historyList;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike most methods here, a failure while building the body is only logged and the request
     * is still sent with whatever was put; success carries null because no handler is given.
     */
    public boolean registrationRecurrentToken(String token, int user_id, final PortalCallback<String> callback){
        JSONObject object = new JSONObject();
        try {
            object.put("tng_token", token);
            object.put("user_id", user_id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return callMethod("RecurrentTokenRegistration", object, callback,null);
    }

    /**
     * Same build-then-send pattern as registrationRecurrentToken, with only the user id in the
     * body.
     */
    public boolean unregistrationRecurrentToken(int user_id, final PortalCallback<String> callback){
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", user_id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return callMethod("RecurrentTokenUnregistration", object, callback,null);
    }

    /**
     * Takes a PortalCallbackExtension, so on failure callMethod also passes the envelope's
     * "transaction_data". Amounts are sent as the given strings; success yields
     * "tng_reference_id", or "" when missing.
     */
    public boolean payEnotice(int nid, int user_id, int type, String amount, String amountWithoutExtraSubsidy, final PortalCallbackExtension<String> callback){
        JSONObject object = new JSONObject();
        try {
            object.put("nid", nid);
            object.put("user_id", user_id);
            object.put("type", type);
            object.put("amount", amount);
            object.put("amount_without_extra_subsidy",amountWithoutExtraSubsidy);
            return callMethod("PayEnotice", object, callback, new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr) throws JSONException {
                    return data != null ? data.optString("tng_reference_id","") : null;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All five order fields go in one JSON body; the handler returns "order_info" as text, "" when
     * missing, and null when the reply has no data object.
     */
    public boolean getAlipayOrderInfo(final int nid, final int user_id, final String amount, final String subject, final String body, final PortalCallback<String> callback){
        JSONObject object = new JSONObject();
        try{
            object.put("user_id", user_id);
            object.put("nid", nid);
            object.put("amount", amount);
            object.put("subject", subject);
            object.put("body", body);
            return callMethod("getAlipayOrderInfo", object, callback,new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr) throws JSONException {
                    return data != null ? data.optString("order_info","") : null;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Converts the payment status into a PayResult: status_code defaults to -1, message and
     * reference to "", and the last field is always "".
     */
    public boolean getAlipayResult(final int nid, final int user_id, String trade_info, final PortalCallback<PayResult> callback){
        JSONObject object = new JSONObject();
        try{
            object.put("nid", nid);
            object.put("user_id", user_id);
            object.put("trade_info",trade_info);
            return callMethod("getAlipayResult",object,callback,new SuccessResultHandler<PayResult>(){
                @Override
                public PayResult handle(JSONObject data, JSONArray arr) {
                    return data != null ? new PayResult(data.optInt("status_code", -1),data.optString("status_msg",""), data.optString("reference_id",""), "") :null ;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sent through the map form of callMethod rather than a JSON body: the key comes from
     * PPSOrderInfo.getTransactionKey() and total_amount goes out as "data[amount]". The reply's
     * three fields default to "".
     */
    public boolean getPPSOrderInfo(final int nid, final int user_id, final String total_amount, final String amount, final String amountWithoutExtraSubsidy, final PortalCallback<PPSOrderInfo> callback){
        HashMap<String,String> fileMap = new HashMap<>();
        fileMap.put("data[transaction_key]", PPSOrderInfo.getTransactionKey());
        fileMap.put("data[amount]", total_amount);

        return callMethod("getPPSOrderInfo",fileMap, callback, new SuccessResultHandler<PPSOrderInfo>(){
            @Override
            public PPSOrderInfo handle(JSONObject data,JSONArray arr) throws JSONException{
                if(data != null)
                    return new PPSOrderInfo(data.optString("merchantid",""), data.optString("referenceno",""), data.optString("uniquetoken",""));

                return null;
            }
        });
    }

    /**
     * Looks up the payment result with the same stored transaction key as getPPSOrderInfo, so that
     * value must be set before this call; the PayResult defaults match getAlipayResult.
     */
    public boolean getPPSResult(final int nid, final int user_id, final PortalCallback<PayResult> callback){
        HashMap<String,String> fileMap = new HashMap<>();
        fileMap.put("data[transaction_key]", PPSOrderInfo.getTransactionKey());
        return callMethod("getPPSResult",fileMap,callback, new SuccessResultHandler<PayResult>(){
            @Override
            public PayResult handle(JSONObject data, JSONArray arr){
                if(data!=null)
                    return new PayResult(data.optInt("status_code", -1),data.optString("status_msg",""), data.optString("reference_id",""), "");

                return null;
            }
        });
    }


    /**
     * Static and independent of this adapter's client: it builds a new OkHttpClient whose connect,
     * read and write timeouts all equal the given number of seconds, e.g. 30 gives 30 seconds for
     * each phase.
     */
    public static OkHttpClient getOkHttpClient(int timeout) {
        // Uses the platform's default certificate and hostname checks
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
        return client;
    }

    /**
     * The API credentials go in the body; each of the four returned fields is required, so a reply
     * missing any of them is reported as a failure.
     */
    public boolean querySchoolTngAuth(int userID, String username, String password, final PortalCallback<TngAuth> callback){
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userID);
            json.put("apiusername", username);
            json.put("apipassword", password);
            return callMethod("QuerySchoolTngAuth", json, callback, new SuccessResultHandler<TngAuth>() {
                @Override
                public TngAuth handle(JSONObject data, JSONArray arr) throws JSONException {
                    return data != null ? new TngAuth(data.getString("merchant_id"), data.getString("app_id"),data.getString("public_key"),data.getString("app_key"))  : null ;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the "scodes" array as its JSON text; getJSONArray throws when the key is missing or
     * not an array, which becomes onFailure.
     */
    public boolean checkTokenStatus(final PortalCallback<String> callback){
        return callMethod("CheckTokenStatus", new JSONObject(), callback, new SuccessResultHandler<String>() {
            @Override
            public String handle(JSONObject data, JSONArray arr) throws JSONException {
                return data != null ? data.getJSONArray("scodes").toString() : null ;
            }
        });
    }

    /**
     * A null uids array leaves "studentid" out of the body altogether. The handler returns an
     * empty list when data is missing but null when "sids" is missing; studentid and sid default
     * to 0 and "".
     */
    public boolean getuHubSidsByStudents(int[] uids, final PortalCallback<ArrayList<UhubSid>> callback){
        JSONObject object = new JSONObject();

        try{
            if(uids != null){
                JSONArray arr = new JSONArray();
                for(int i=0; i<uids.length; i++) arr.put(uids[i]);
                object.put("studentid", arr);
            }
            return callMethod("uHubSidsByStudents", object, callback, new SuccessResultHandler<ArrayList<UhubSid>>() {
                @Override
                public ArrayList<UhubSid> handle(JSONObject data, JSONArray arr) throws JSONException {
                    if(data != null){
                        JSONArray sids_arr = data.optJSONArray("sids");
                        if(sids_arr == null) return null;

                        ArrayList<UhubSid> uhubSidList = new ArrayList<>();
                        for(int i=0; i<sids_arr.length(); i++){
                            JSONObject current = sids_arr.optJSONObject(i);
                            UhubSid u =  new UhubSid(current.optInt("studentid"), current.optString("sid"));
                            uhubSidList.add(u);
                        }
                        return uhubSidList;
                    }
                    return new ArrayList<UhubSid>();
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the session id as text: "" when there is no data object, and a failure when the
     * object lacks "sid".
     */
    public boolean getuHubSid(int userId, final PortalCallback<String> callback){
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            return callMethod("uHubSid", json, callback, new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr) throws JSONException {
                    return data != null ? data.getString("sid") : "";
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same shape as getuHubSid: the item id or "" without data, and a failure when "itemid" is
     * missing.
     */
    public boolean getCampustvRootItemid(final PortalCallback<String> callback){
        return callMethod("GetCampustvRootItemid", new JSONObject(), callback , new SuccessResultHandler<String>() {
            @Override
            public String handle(JSONObject data, JSONArray arr) throws JSONException {
                return data != null ? data.getString("itemid") :
                        "" ;
            }
        });
    }

    /**
     * Reads "tng_mertrade_id"; the fallback and failure cases follow the same pattern as
     * getuHubSid.
     */
    public boolean getMerTradeID(int userId, final PortalCallback<String> callback){
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            return callMethod("GetMerTradeID", json, callback, new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr) throws JSONException {
                    return data!=null ? data.getString("tng_mertrade_id"): "";
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the credentials of another parent account; with no handler, success is reported as
     * null.
     */
    public boolean migStudentPairing(String parentLogin, String parentPassword, final PortalCallback<String> callback){
        JSONObject json = new JSONObject();
        try {
            json.put("parent_login", parentLogin);
            json.put("parent_password", parentPassword);
            return callMethod("MigStudentPairing", json, callback, null);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when "children" is missing or empty. Each child gets "" for
     * login name and email, and only id, cname and ename from the reply.
     */
    public boolean getParentAccountChildren(String parentLogin, String parentPassword, final PortalCallback<ArrayList<Child>> callback){
        JSONObject json = new JSONObject();
        try {
            json.put("parent_login", parentLogin);
            json.put("parent_password", parentPassword);
            return callMethod("GetParentAccountChildren", json, callback, new SuccessResultHandler<ArrayList<Child>>() {
                @Override
                public ArrayList<Child> handle(JSONObject data, JSONArray arr) throws JSONException {
                    ArrayList<Child> childrenList = null;
                    if(data!=null){
                        JSONArray children = data.optJSONArray("children");
                        if(children== null || children.length() <=0) return null;
                        childrenList = new ArrayList<>();
                        for(int i=0; i< children.length(); i++){
                            JSONObject current = children.getJSONObject(i);
                            childrenList.add(new Child("",current.getInt("id"),current.getString("cname"),current.getString("ename"),""));
                        }
                    }
                    return childrenList;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * data.get throws when "semes" is missing, so that case becomes onFailure rather than null.
     * The list is converted by fastjson and null entries are dropped, e.g. three items with one
     * null give two semesters.
     */
    public boolean getNoticeSemesters(final PortalCallback<List<Semester>> callback) {
        return callMethod("GetSemesters", new JSONObject(), callback, new SuccessResultHandler<List<Semester>>() {
            @Override
            public List<Semester> handle(JSONObject data, JSONArray arr) throws JSONException {
                if(data==null || data.get("semes") == null)	return null;
                List<Semester> semesterList = JSON.parseArray(data.get("semes").toString(), Semester.class);

                List<Semester> result = new ArrayList<>();
                if(semesterList != null) {
                    for (int i=0; i<semesterList.size(); i++) {
                        if (semesterList.get(i) != null) {
                            result.add(semesterList.get(i));
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Sends the notification flag as "Y" or "N". getJSONArray throws when "records" is missing; an
     * empty array gives null. Each record is converted by fastjson with InitStringFieldAsEmpty, so
     * string fields start as "" instead of null.
     */
    public boolean getAttendanceRecords(String schoolCode, int studentId, long start_timestamp, long end_timestamp, boolean sendNotificationInt, final PortalCallback<List<AttendanceRecord>> callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("schoolcode", schoolCode);
            object.put("start_timestamp", start_timestamp);
            object.put("end_timestamp", end_timestamp);
            object.put("student_id", studentId);
            object.put("send_notificationint", sendNotificationInt?"Y":"N");
            return callMethod("get_tap_n_go_records", object, callback , new SuccessResultHandler<List<AttendanceRecord>>() {
                @Override
                public List<AttendanceRecord> handle(JSONObject data, JSONArray arr) throws JSONException {
                    if(null == data) return null;
                    JSONArray records = data.getJSONArray("records");
                    if (null == records || records.length()<=0) return null;

                    List<AttendanceRecord> recordList = new ArrayList<>();
                    for (int j=0; j<records.length(); j++){
                        recordList.add(JSON.parseObject(records.getString(j), AttendanceRecord.class, Feature.InitStringFieldAsEmpty));
                    }

                    return recordList;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A semester_id of 0 leaves "semester_id" out of the body. The whole data object is converted
     * by fastjson into ReplyStatistics.
     */
    public boolean getAttendanceReplyStatistics(String schoolCode, int studentId, int semester_id, long start_timestamp, long end_timestamp, final PortalCallback<ReplyStatistics> callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("schoolcode", schoolCode);
            object.put("student_id", studentId);
            if (semester_id!=0) {
                object.put("semester_id", semester_id);
            }
            object.put("start_timestamp", start_timestamp);
            object.put("end_timestamp", end_timestamp);
            return callMethod("get_user_reply_statics", object, callback, new SuccessResultHandler<ReplyStatistics>() {
                @Override
                public ReplyStatistics handle(JSONObject data, JSONArray arr) throws JSONException {
                    if (data != null) {
                        ReplyStatistics statistics = JSON.parseObject(data.toString(), ReplyStatistics.class);
                        return statistics;
                    }
                    return null;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * data.get throws when "items" is missing, turning that reply into a failure; otherwise the
     * object is converted into a SchoolYear.
     */
    public boolean getSemesters(String schoolCode, final PortalCallback<SchoolYear> callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("schoolcode", schoolCode);
            return callMethod("get_semesters", object, callback, new SuccessResultHandler<SchoolYear>() {
                @Override
                public SchoolYear handle(JSONObject data, JSONArray arr) throws JSONException {
                    if (data==null || data.get("items") == null)    return null;
                    return JSON.parseObject(data.get("items").toString(), SchoolYear.class);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the teacher id instead of a student id; the records are converted into
     * MyAttendanceRecord with the same empty-string default for string fields.
     */
    public boolean getTeacherAttendanceRecords(String schoolCode, int teacherId, long start_timestamp, long end_timestamp, boolean sendNotificationInt, final PortalCallback<List<MyAttendanceRecord>> callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("schoolcode", schoolCode);
            object.put("start_timestamp", start_timestamp);
            object.put("end_timestamp", end_timestamp);
            object.put("teacher_id", teacherId);
            return callMethod("get_teacher_tap_n_go_records", object, callback , new SuccessResultHandler<List<MyAttendanceRecord>>() {
                @Override
                public List<MyAttendanceRecord> handle(JSONObject data, JSONArray arr) throws JSONException {
                    if(null == data) return null;
                    String records_string = data.getString("records");
                    // A JSON null "records" reads as the text "null" and gives an empty list,
                    // while an empty array further down gives null, so the two cases reach the
                    // caller differently.
                    if (null == records_string || records_string.equals("null"))  {
                        return new ArrayList<>() ;
                    }
                    JSONArray records = data.getJSONArray("records");
                    if (null == records || records.length()<=0) return null;

                    List<MyAttendanceRecord> recordList = new ArrayList<>();
                    for (int j=0; j<records.length(); j++){
                        recordList.add(JSON.parseObject(records.getString(j), MyAttendanceRecord.class, Feature.InitStringFieldAsEmpty));
                    }

                    return recordList;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the student version, no semester id is sent; the data object is converted into
     * MyAttendanceReplyStatistics as a whole.
     */
    public boolean getTeacherAttendanceReplyStatistics(String schoolCode, int teacherId, int semester_id, long start_timestamp, long end_timestamp, final PortalCallback<MyAttendanceReplyStatistics> callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("schoolcode", schoolCode);
            object.put("start_timestamp", start_timestamp);
            object.put("end_timestamp", end_timestamp);
            object.put("teacher_id", teacherId);
            return callMethod("get_teacher_reply_statics", object, callback, new SuccessResultHandler<MyAttendanceReplyStatistics>() {
                @Override
                public MyAttendanceReplyStatistics handle(JSONObject data, JSONArray arr) throws JSONException {
                    if (data != null) {
                        MyAttendanceReplyStatistics statistics = JSON.parseObject(data.toString(), MyAttendanceReplyStatistics.class);
                        return statistics;
                    }
                    return null;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * wholesy and key are added only when non-empty. The start and end of the request are logged
     * at warning level with the current time for timing.
     */
    public boolean getCalEvents(long start_time, long end_time, int user_id, String wholesy, String key, final PortalCallback<CalendarModel> callback) {

        Log.w("Time count API", user_id+ "  getEvent Start: " + System.currentTimeMillis());
        JSONObject object = new JSONObject();

        try {
            object.put("start_time", start_time);
            object.put("end_time", end_time);
            object.put("user_id", user_id);
            if (!TextUtils.isEmpty(wholesy)) {
                object.put("wholesy", wholesy);
            }
            if (!TextUtils.isEmpty(key)) {
                object.put("key", key);
            }

            return callMethod("GetCalEvents", object, callback, new SuccessResultHandler<CalendarModel>() {
                @Override
                public CalendarModel handle(JSONObject data, JSONArray arr) throws JSONException {

                    Log.w("Time count API", "  getEvent End: " + System.currentTimeMillis());

                    if (data != null) {
                        CalendarModel model = new CalendarModel();
                        // Events are converted by fastjson from the "data" array; without that
                        // array the model keeps no event list, while the cycle table below is
                        // still read.
                        if (data.optJSONArray("data") != null) {
                            ArrayList<Event> event_data = (ArrayList<Event>) JSON.parseArray(data.optJSONArray("data").toString(), Event.class);
                            model.setEvent_data(event_data);
                        }

                        if (data.optJSONObject("cycle_timetable_data") != null) {
                            JSONObject cycle_timetable_obj = data.optJSONObject("cycle_timetable_data");
                            HashMap<String, Integer> cycle_timetable_data = new HashMap<>();

                            // The loop's local key shadows the method's key parameter, which was
                            // already put into the body. Each value goes through optInt, so a
                            // non-numeric entry is stored as 0.
                            Iterator<String> iter = cycle_timetable_obj.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                cycle_timetable_data.put(key, cycle_timetable_obj.optInt(key));
                            }
                            model.setCycle_timetable_data(cycle_timetable_data);
                        }
                        return model;
                    }
                    return null;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An empty data object gives null, the same as no data, so a missing note reaches the caller
     * as null rather than an empty EventNote.
     */
    public boolean getCalNote(int eventid, int user_id, int eventtype, final PortalCallback<EventNote> callback){

        JSONObject object = new JSONObject();
        try {
            object.put("eventid", eventid);
            object.put("user_id", user_id);
            object.put("eventtype", eventtype);
            return callMethod("GetCalNote", object, callback, new SuccessResultHandler<EventNote>() {
                @Override
                public EventNote handle(JSONObject data, JSONArray arr) throws JSONException {
                    if (data != null && data.length()>0)    return JSON.parseObject(data.toString(), EventNote.class);
                    return null;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * delete_attach is 1 or 0. With a note, text is sent only when non-empty and notify only when
     * not -1. A non-null note always uses the upload form of callMethod, even when it has no local
     * path and the file map is empty.
     */
    public boolean saveCalNote(int eventid, int eventtype, int user_id, EventNote note, boolean deleteAttach, final PortalCallback<String> callback){

        JSONObject object = new JSONObject();
        try {
            object.put("eventid", eventid);
            object.put("user_id", user_id);
            object.put("eventtype", eventtype);
            object.put("delete_attach", deleteAttach?1:0);

            if(null != note){
                if (!TextUtils.isEmpty(note.getNote())) {
                    object.put("note", note.getNote());
                }
                if (note.getNotify() != -1) {
                    object.put("notify", note.getNotify());
                }

                HashMap<String, String> fileMap = new HashMap<>();
                if (!TextUtils.isEmpty(note.getLocalPath())) {
                    fileMap.put("attach", note.getLocalPath());
                }
                return callMethod("SaveCalNote", object, fileMap, callback, null);
            }
            // Reached only when note is null; the request then holds just the ids, type and delete
            // flag.
            return callMethod("SaveCalNote", object, callback, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * wholesy is sent only when non-empty; the whole data object is converted by fastjson into a
     * CalendarTimetable.
     */
    public boolean getCalTimetable(int user_id, long start_time, long end_time, String wholesy, final PortalCallback<CalendarTimetable> callback){
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", user_id);
            object.put("start_time", start_time);
            object.put("end_time", end_time);
            if (!TextUtils.isEmpty(wholesy)) {
                object.put("wholesy", wholesy);
            }
            return callMethod("GetCalTimetable", object, callback, new SuccessResultHandler<CalendarTimetable>() {
                @Override
                public CalendarTimetable handle(JSONObject data, JSONArray arr) {
                    if (data != null) {
                        return JSON.parseObject(data.toString(), CalendarTimetable.class);
                    }
                    return null;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The nested "data" value is read as text and converted by fastjson, so it works whether the
     * server sends it as an array or as a string holding one.
     */
    public boolean getClassList(int user_id, final PortalCallback<List<EventClass>> callback){
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", user_id);
            return callMethod("GetClassList", object, callback, new SuccessResultHandler<List<EventClass>>() {
                @Override
                public List<EventClass> handle(JSONObject data, JSONArray arr)  {
                    if (data != null && data.has("data")) {
                        return JSON.parseArray(data.optString("data"), EventClass.class) ;
                    }
                    return null;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null selection still sends an empty "selection" array; the integers keep the caller's
     * order. Success carries the reply's "version" text, "" when missing.
     */
    public boolean SaveEcaFavorite(int noticeid, int user_id, List<Integer> selection, final PortalCallback<String> callback){
        JSONObject object = new JSONObject();
        try {
            object.put("noticeid", noticeid);
            object.put("user_id", user_id);
            JSONArray selection_jarray = new JSONArray();
            if (null != selection) {
                for(int i=0;i<selection.size();i++){
                    selection_jarray.put(selection.get(i));
                }
            }

            object.put("selection", selection_jarray);

            return callMethod("SaveEcaFavorite", object, callback, new SuccessResultHandler<String>() {
                @Override
                public String handle(JSONObject data, JSONArray arr)  {
                    if(null != data){
                        return data.optString("version");
                    }
                    return null;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A missing data object, a missing selection or an empty selection all give an immutable empty
     * list, never null.
     */
    public boolean GetEcaFavorite(int noticeid, int user_id, final PortalCallback<List<Integer>> callback){
        JSONObject object = new JSONObject();
        try {
            object.put("noticeid", noticeid);
            object.put("user_id", user_id);

            return callMethod("GetEcaFavorite", object, callback, new SuccessResultHandler<List<Integer>>() {
                @Override
                public List<Integer> handle(JSONObject data, JSONArray arr) throws JSONException {
                    if(null != data){
                        JSONArray selection_jarray = data.optJSONArray("selection");
                        if (null != selection_jarray && selection_jarray.length()>0) {
                            List<Integer> selectionList = new ArrayList<>(selection_jarray.length());
                            for (int i = 0; i < selection_jarray.length(); i++) {
                                selectionList.add(selection_jarray.getInt(i));
                            }
                            return selectionList;
                        }
                        return Collections.emptyList();
                    }
                    return Collections.emptyList();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same profile parsing as login, except that the login name is taken from the argument rather
     * than the reply, and no download right or maintenance message is read.
     */
    public boolean UserAuth(final String loginname, String password, PortalCallback<Parent> callback){
        try{
            JSONObject obj = new JSONObject();
            obj.put("loginname", loginname);
            obj.put("password", password);
            return callMethod("UserAuth", obj, callback, new SuccessResultHandler<Parent>() {
                @Override
                public Parent handle(JSONObject data, JSONArray arr) throws JSONException {
                    Parent parent = null;
                    if(data != null){
                        parent = new Parent(
                                loginname,
                                data.getInt("user_id"),
                                data.getString("cname"),
                                data.getString("ename"),
                                data.isNull("email") ? "" : data.getString("email"),
                                data.optInt("tng_enabled", 0),
                                (float)data.optDouble("version", 0d),
                                ParentApp.RoleType.valueOf(data.optString("role"))
                        );
                        JSONArray arrVas = data.optJSONArray("vas");
                        if (arrVas != null && arrVas.length() > 0) {
                            String[] array = new String[arrVas.length()];
                            for (int j = 0; j < arrVas.length(); j++) {
                                array[j] = arrVas.getString(j);
                            }
                            parent.setVas(array);
                        }
                        // Copied only when non-empty, as in login; otherwise the hidden services
                        // stay unset.
                        JSONArray arrHidden = data.optJSONArray("hidden_services");
                        if (arrHidden != null && arrHidden.length()>0){
                            String[] array = new String[arrHidden.length()];
                            for(int i=0; i<arrHidden.length(); i++){
                                array[i] = arrHidden.getString(i);
                            }
                            parent.setHidden_services(array);
                        }

                        // Thumbnails
                        if(!TextUtils.isEmpty(data.optString("thumbnailpath")))
                            parent.setThumbnailpath(data.optString("thumbnailpath"));

                        // Change password
                        String mustChange = data.optString("change_password");
                        if(!TextUtils.isEmpty(mustChange)){
                            parent.setChangePassword(!mustChange.equals("0"));
                        }
                    }
                    return parent;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }
    // message module
    public boolean getMessageList(final int parentid, String keyword, int oldParentMessageId, PortalCallback<List<MessageItem>> callback){
        try{
            // The user id and the start marker are always sent; the keyword goes out as "title"
            // only when non-empty.
            JSONObject data = new JSONObject();
            data.put("user_id", parentid);
            if(!TextUtils.isEmpty(keyword)){
                data.put("title", keyword);
            }
            // The caller's message id is the paging marker "start", so passing the id of the
            // oldest message already shown asks the server for the next batch.
            data.put("start",oldParentMessageId);
            return callMethod("GetMessageList", data, callback,new SuccessResultHandler<List<MessageItem>>() {
                @Override
                public List<MessageItem> handle(JSONObject data, JSONArray arr) throws JSONException {
                    // "data" must be an array for a result; a data object or no data gives null.
                    // The items are converted by fastjson into MessageItem.
                    if (arr != null) {
                        return com.alibaba.fastjson.JSONObject.parseArray(arr.toString(),MessageItem.class);
                    }
                    return null;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The reported Boolean is the "success" field inside the data object, defaulting to false, not
     * the envelope's own success flag; no data object gives null.
     */
    public boolean readMessage(int parentid, int parentMessageId, PortalCallback<Boolean> callback){
        try{
            JSONObject data = new JSONObject();
            data.put("user_id", parentid);
            data.put("message_id",parentMessageId);
            return callMethod("ReadMessage", data, callback, new SuccessResultHandler<Boolean>() {
                @Override
                public Boolean handle(JSONObject data, JSONArray arr) throws JSONException {
                    if (data != null) {
                        return data.optBoolean("success", false);
                    }
                    return null;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Shares the "GetSingleEvent" operation with getSingleNoticeEvent; this form sends "news_id",
     * and the data object is parsed like one school-news item.
     */
    public boolean getSingleNewsEvent (final int userid, int sem_id,String ntype, final int id, final PortalCallback<News> callback) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id",userid);
            obj.put("sem_id",sem_id);
            obj.put("module", ntype);
            obj.put("news_id",id);

            return callMethod("GetSingleEvent", obj, callback,new SuccessResultHandler<News>() {
                @Override
                public News handle(JSONObject data, JSONArray arr) throws JSONException {
                    if (data != null) {
                        return parseSchoolNews(data);
                    }
                    return null;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends "notice_id" to the same operation as getSingleNewsEvent. A non-positive id gives null
     * whatever the reply holds; otherwise parseNotices may also give null when the notice has no
     * ntype.
     */
    public boolean getSingleNoticeEvent(final int userid, int sem_id,String ntype, final int id, final PortalCallback<Notice> callback) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id",userid);
            obj.put("sem_id",sem_id);
            obj.put("module", ntype);
            obj.put("notice_id",id);

            return callMethod("GetSingleEvent", obj, callback,new SuccessResultHandler<Notice>() {
                @Override
                public Notice handle(JSONObject data, JSONArray arr) throws JSONException {
                    if (data != null && id>0) {
                        return parseNotices(data);
                    }
                    return null;
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds one Notice from a notice object; shared by getNotices and getSingleNoticeEvent.
     * Returns null when "ntype" is missing or empty so callers can skip the entry. Other required
     * fields throw and fail the caller's whole reply.
     */
    private Notice parseNotices(JSONObject obj) throws JSONException {
        if(TextUtils.isEmpty(obj.optString("ntype", null))) return null;
        int nid = obj.getInt("nid");
        int sequence = obj.getInt("sequence");
        String ntype = obj.getString("ntype");
        String title = obj.getString("title");
        String body = obj.isNull("body") ? "" : obj.getString("body");
        String introduction = obj.isNull("introduction") ? "" : obj.getString("introduction");
        long start = obj.getLong("issuestart");
        long deadline = obj.optLong("deadline");
        boolean replied = obj.optBoolean("replied");
        // Only an "unread" value of exactly 1 marks the notice as new; a missing value defaults to
        // 0, i.e. not new.
        boolean isNew = obj.optInt("unread") == 1;
        boolean allowReplyAfterDeadline = obj.getBoolean("allow_reply_after_deadline");
        boolean isReadNotice = obj.getBoolean("auto_sign_read_only");
        int optional = obj.optInt("optional");

        Notice n = new Notice(nid, sequence, ntype, title, body, introduction,
                start, deadline, replied, isNew, allowReplyAfterDeadline, isReadNotice, optional);
        // These counts default to 0 when absent, as in the delta parser.
        n.setTotalNumSign(obj.optInt("total_need_sign"));
        n.setNumSigned(obj.optInt("signed"));
        n.setTotalNumStudent(obj.optInt("total_num_of_student"));
        n.setNumPaid(obj.optInt("num_of_paid_student"));
        n.setStatus(obj.optInt("status"));
        n.setReleaseDate(obj.optLong("release_date"));
        n.setPaymentDeadline(obj.optLong("payment_deadline"));

        JSONArray array_numrange = obj.optJSONArray("numrange");
        // A non-object entry adds null so the list keeps one item per array element; missing min
        // or max become -1.
        if (array_numrange != null && array_numrange.length() > 0) {
            for (int j = 0; j < array_numrange.length(); j++) {
                JSONObject obj_n = array_numrange.optJSONObject(j);
                NumRange numRange = null;
                if (obj_n != null) {
                    int min = obj_n.optInt("min", -1);
                    int max = obj_n.optInt("max", -1);
                    numRange = new NumRange(min, max);
                }
                n.addNumRangeList(numRange);
            }
        }

        n.setTransactionStatus(obj.optInt("transaction_status", 0));
        // has_payment defaults to 0 and subsidy status to -1, matching the defaults of the delta
        // parser.
        n.setHasPayment(obj.optInt("has_payment"));
        n.setSubsidyStatus(obj.optInt("subsidy_status", -1));

        JSONArray array_attachment = obj.optJSONArray("attachments");
        if (array_attachment != null) {
            for (int j = 0; j < array_attachment.length(); j++) {
                JSONObject obj_a = array_attachment.getJSONObject(j);
                String url = obj_a.getString("url");
                String name = obj_a.getString("name");
                String attacType = obj_a.getString("type");
                String itemid = obj_a.getString("itemId");
                n.addAttachments(new Attachment(url, name, attacType, itemid));
            }
        }

        JSONArray array_option = obj.optJSONArray("options");
        if (array_option != null) {
            for (int j = 0; j < array_option.length(); j++) {
                n.addOption(array_option.getString(j));
            }
        }

        JSONArray array_price = obj.optJSONArray("prices");
        if (array_price != null) {
            for (int j = 0; j < array_price.length(); j++) {
                n.addPrice(array_price.getString(j));
            }
        }

        JSONArray arr_eca_activities = obj.optJSONArray("ECA_activities");
        if (arr_eca_activities != null) {
            for (int j = 0; j < arr_eca_activities.length(); j++) {
                n.addECAActivities(JSON.parseObject(arr_eca_activities.getJSONObject(j).toString(), ExtraCurriculumActivity.class));
            }
        }
        JSONObject obj_eca_ext = obj.optJSONObject("ECA_ext");
        // After fastjson converts the extension, "limited_by_category" is rebuilt by hand and
        // replaces whatever fastjson put there.
        if (obj_eca_ext != null) {
            ECAext e = JSON.parseObject(obj_eca_ext.toString(), ECAext.class);
            // Per-category limits, keeping only named categories with a positive limit
            JSONObject obj_limited_category = obj_eca_ext.optJSONObject("limited_by_category");
            if (obj_limited_category != null) {
                try {
                    HashMap<String, Integer> limited_by_category = null;
                    // The map is created on the first key, so an empty "limited_by_category"
                    // object leaves the limit as null rather than an empty map.
                    for (Iterator<String> iter = obj_limited_category.keys(); iter.hasNext(); ) {
                        if (limited_by_category == null)
                            limited_by_category = new HashMap<>();
                        String key = iter.next();
                        int value = obj_limited_category.getInt(key);
                        // Keeps only non-empty names with a positive limit, e.g.
                        // {"Sports":2,"Art":0} gives {"Sports":2}.
                        if (!limited_by_category.containsKey(key) && !TextUtils.isEmpty(key) && value > 0)
                            limited_by_category.put(key, obj_limited_category.getInt(key));
                    }
                    e.setLimitedByCategory(limited_by_category);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            n.setECAext(e);
        }

        JSONArray sections = obj.optJSONArray("sections");
        JSONArray sectionsDatas = obj.optJSONArray("sectionsData");
        if (sections != null) {
            n.setSections((ArrayList<String>) JSON.parseArray(sections.toString(), String.class));
        }
        if (sectionsDatas != null) {
            n.setSectionsData((ArrayList<SectionData>) JSON.parseArray(sectionsDatas.toString(), SectionData.class));
        }

        int version = obj.optInt("version");
        n.setVersion(version);

        JSONArray arr_subnotices = obj.optJSONArray("sub_notices");
        // Sub-notices without an ntype are skipped here, so the list can be shorter than the
        // server array, unlike the delta parser, which fails on them.
        if (arr_subnotices != null) {
            ArrayList<SubNotice> subNoticesList = new ArrayList<>();
            for (int j = 0; j < arr_subnotices.length(); j++) {
                JSONObject current = arr_subnotices.getJSONObject(j);
                if (!TextUtils.isEmpty(current.optString("ntype", null))) {
                    SubNotice s = new SubNotice(
                            current.getString("ntype"),
                            current.optInt("id", 0),
                            current.isNull("body") ? "" : current.getString("body"),
                            current.optInt("optional", 0));

                    JSONArray array_numrange_sub = current.optJSONArray("numrange");
                    if (array_numrange_sub != null && array_numrange_sub.length() > 0) {
                        for (int k = 0; k < array_numrange_sub.length(); k++) {
                            JSONObject obj_n = array_numrange_sub.optJSONObject(k);
                            NumRange numRange = null;
                            if (obj_n != null) {
                                int min = obj_n.optInt("min", -1);
                                int max = obj_n.optInt("max", -1);
                                numRange = new NumRange(min, max);
                            }
                            s.addNumRangeList(numRange);
                        }
                    }


                    JSONArray array_option_sub = current.optJSONArray("options");
                    if (array_option_sub != null) {
                        for (int k = 0; k < array_option_sub.length(); k++) {
                            s.addOption(array_option_sub.getString(k));
                        }
                    }

                    JSONArray array_price_sub = current.optJSONArray("prices");
                    if (array_price_sub != null) {
                        for (int k = 0; k < array_price_sub.length(); k++) {
                            s.addPrice(array_price_sub.getString(k));
                        }
                    }


                    JSONArray array_attachment_sub = current.optJSONArray("attachments");
                    if (array_attachment_sub != null) {
                        for (int k = 0; k < array_attachment_sub.length(); k++) {
                            JSONObject obj_a = array_attachment_sub.getJSONObject(k);
                            String url = obj_a.getString("url");
                            String name = obj_a.getString("name");
                            String type = obj_a.getString("type");
                            String itemId = obj_a.getString("itemId");
                            s.addAttachments(new Attachment(url,name,type,itemId));
                        }
                    }

                    JSONArray array_sections_sub = current.optJSONArray("sections");
                    if (array_sections_sub != null) {
                        s.setSections((ArrayList<String>) JSON.parseArray(array_sections_sub.toString(), String.class));
                    }

                    subNoticesList.add(s);
                }
            }
            n.setSubNotices(subNoticesList);
        }
        return n;
    }

    /**
     * fastjson maps the plain fields into News, then "photo_attachments" is rebuilt by hand into
     * MediaModel objects and replaces what fastjson set.
     */
    private News parseSchoolNews(final JSONObject object) throws JSONException {
        News news = JSON.parseObject(object.toString(), News.class);
        JSONArray photo_attachments = object.optJSONArray("photo_attachments");
        if (photo_attachments != null) {
			ArrayList<MediaModel> mediaModelList = new ArrayList<>();
			for (int i=0; i<photo_attachments.length(); i++) {
				JSONObject json_MediaModel = photo_attachments.getJSONObject(i);
				if (json_MediaModel != null) {
					MediaModel media = new MediaModel();
					media.setThumbnailSrc(json_MediaModel.optString("thumbnailSrc"));
					media.setVideoSrc(json_MediaModel.optString("videoSrc"));
					media.setItemId(json_MediaModel.optString("itemId"));
					// valueOf throws for a missing or unknown type, which fails the whole request
					// through callMethod's catch.
					media.setType(MediaModel.MediaType.valueOf(json_MediaModel.optString("type")));
					mediaModelList.add(media);
				}
			}
			news.setPhotoAttachments(mediaModelList);
		}
        return news;
    }

    /**
     * Returns whatever the shared client reports, covering all requests made through this adapter.
     */
    public List<Cookie> getCookies() {
        return client.getCookies();
    }

    /**
     * Delegates to the shared client, so it affects requests from every method of this adapter at
     * once.
     */
    public void cancelTasks() {
        client.cancelTasks();
    }

    /**
     * Supplies the single format value passed for both MethodInfo arguments of every
     * portalMethodMap entry.
     */
    public static class MIME {
        public static final String MIME_JSON = "json";
    }

    /**
     * Result channel for every request. onSuccess receives the handler's output, which may be
     * null; onFailure receives either the server's error code and reason or the client's own error
     * values.
     */
    public static interface PortalCallback<V> {
        void onSuccess(V result);
        void onFailure(int code, String reason);
    }

    /**
     * When the callback passed to callMethod implements this, failures go to the three-argument
     * form with the envelope's "transaction_data", which is null when the reply has none; the
     * two-argument form is then not called.
     */
    public static interface PortalCallbackExtension<V> extends PortalCallback<V> {
        void onFailure(int code, String reason, JSONObject transact_obj);
    }

    /**
     * Converts the envelope's "data" into a result: obj is the object view and arr the array view
     * of the same value, so at most one is non-null. A thrown exception becomes onFailure through
     * callMethod's catch.
     */
    private static interface SuccessResultHandler<T> {
        T handle(JSONObject obj, JSONArray arr) throws JSONException;
    }
}
