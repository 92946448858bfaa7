/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): the
 * message centre - GetMessageList, ReadMessage and GetSingleEvent (the notice or news a message
 * links to), from the data file's "messages" section.
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Message centre handlers. Messages are addressed to students or teachers ("recipients") and
 * need the "msg_centre" service; a parent reads those of a linked child. Unread state is kept
 * per recipient.
 */
final class MessageHandlers {

    /** Page size of GetMessageList; the app takes a shorter page as the last one. */
    private static final int PAGE = 40;

    private static final DateTimeFormatter ISSUE_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").withZone(PortalState.ZONE);

    private MessageHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "GetMessageList", true, MessageHandlers::getMessageList);
        stub.register(PortalStub.PARENT3 + "ReadMessage", true, MessageHandlers::readMessage);
        stub.register(PortalStub.PARENT3 + "GetSingleEvent", true, MessageHandlers::getSingleEvent);
    }

    /**
     * {user_id, title?, start} → [message], newest first, PAGE of them from offset start. title
     * matches part of the title.
     */
    static Object getMessageList(Call c) throws PortalError {
        JSONObject viewer = recipient(c);
        int start = Math.max(0, c.data.getIntValue("start"));
        String title = c.strArg("title").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages(c, viewer)) {
            if (message.getString("title").toLowerCase().contains(title)) {
                found.add(message);
            }
        }
        found.sort((a, b) -> Long.compare(b.getLongValue("issued"), a.getLongValue("issued")));
        JSONArray list = new JSONArray();
        for (int i = start; i < found.size() && i < start + PAGE; i++) {
            JSONObject message = found.get(i);
            JSONArray read = message.getJSONArray("read");
            JSONObject entry = new JSONObject(true);
            entry.put("id", message.getIntValue("message_id"));
            entry.put("message_id", message.getIntValue("message_id"));
            entry.put("module_code", message.getString("module_code"));
            entry.put("module_cname", message.getString("module_cname"));
            entry.put("module_ename", message.getString("module_ename"));
            entry.put("module_id", message.getIntValue("module_id"));
            entry.put("issue_date", ISSUE_DATE.format(Instant.ofEpochSecond(message.getLongValue("issued"))));
            entry.put("title", message.getString("title"));
            entry.put("content", message.getString("content"));
            entry.put("linked_event_name", message.getString("linked_event_name") == null ? "" : message.getString("linked_event_name"));
            entry.put("linked_id", message.getString("linked_id") == null ? "" : message.getString("linked_id"));
            entry.put("unread", read != null && read.contains(viewer.getIntValue("user_id")) ? 0 : 1);
            if (message.getJSONObject("related_event") != null) {
                entry.put("related_event", message.getJSONObject("related_event"));
            }
            list.add(entry);
        }
        return list;
    }

    /** {user_id, message_id} → {success:true}: the message is read for that recipient; 22 for another's. */
    static Object readMessage(Call c) throws PortalError {
        JSONObject viewer = recipient(c);
        int messageId = c.intArg("message_id");
        JSONObject found = null;
        for (JSONObject message : messages(c, viewer)) {
            if (message.getIntValue("message_id") == messageId) {
                found = message;
            }
        }
        if (found == null) {
            throw new PortalError(22, "Invalid argument: no such message");
        }
        JSONArray read = found.getJSONArray("read");
        if (read == null) {
            read = new JSONArray();
            found.put("read", read);
        }
        if (!read.contains(viewer.getIntValue("user_id"))) {
            read.add(viewer.getIntValue("user_id"));
        }
        JSONObject result = new JSONObject(true);
        result.put("success", true);
        return result;
    }

    /**
     * {user_id, sem_id, module, notice_id | news_id} → the notice (as in the notice lists) or
     * the news (as in GetSchoolNews). 13 (permission denied) for a notice or news the user does
     * not see.
     */
    static Object getSingleEvent(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        try {
            if (c.data.getIntValue("notice_id") > 0) {
                JSONObject notice = NoticeHandlers.visibleNotice(c, c.intArg("notice_id"), viewer);
                return NoticeHandlers.noticeData(c, notice, viewer);
            }
            if (c.data.getIntValue("news_id") > 0) {
                return NewsHandlers.newsData(c, NewsHandlers.visibleNews(c, c.intArg("news_id"), viewer), viewer);
            }
        } catch (PortalError e) {
            throw new PortalError(13, "Permission denied: the linked item is not accessible");
        }
        throw new PortalError(22, "Invalid argument: notice_id or news_id");
    }

    /** The student or teacher of user_id, which must have the "msg_centre" service (5242887). */
    private static JSONObject recipient(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        JSONArray vas = viewer.getJSONArray("vas");
        if (vas == null || !vas.contains("msg_centre")) {
            throw new PortalError(5242887, "No message centre subscription");
        }
        return viewer;
    }

    /** The messages addressed to the viewer that have been issued. */
    private static List<JSONObject> messages(Call c, JSONObject viewer) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : PortalState.objects(c.state.data.getJSONArray("messages"))) {
            JSONArray recipients = message.getJSONArray("recipients");
            if (recipients != null && recipients.contains(viewer.getIntValue("user_id")) && message.getLongValue("issued") <= c.now) {
                list.add(message);
            }
        }
        return list;
    }
}
