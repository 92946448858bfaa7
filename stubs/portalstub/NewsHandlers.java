/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): school
 * news - GetSchoolNews and ReadNews, from the data file's "news" section (the news object is
 * also what GetSingleEvent answers for a news link of the message centre).
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * School news handlers. A student or teacher sees the published news of its school (status not
 * 0) once timecreated has come; a teacher also sees its own drafts. "read" is kept per student
 * (or teacher) user_id.
 */
final class NewsHandlers {

    private NewsHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "GetSchoolNews", true, NewsHandlers::getSchoolNews);
        stub.register(PortalStub.PARENT3 + "ReadNews", true, NewsHandlers::readNews);
    }

    /**
     * {user_id, starttime?, endtime?, title?} → [news], the latest change first. starttime and
     * endtime bound timecreated; title matches part of the title.
     */
    static Object getSchoolNews(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        long start = c.data.getLongValue("starttime");
        long end = c.data.getLongValue("endtime");
        String title = c.strArg("title").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject news : PortalState.objects(c.state.data.getJSONArray("news"))) {
            if (!visibleTo(c, news, viewer)) {
                continue;
            }
            long created = news.getLongValue("timecreated");
            if ((start > 0 && created < start) || (end > 0 && created > end)
                    || !news.getString("title").toLowerCase().contains(title)) {
                continue;
            }
            found.add(news);
        }
        found.sort((a, b) -> Long.compare(b.getLongValue("timemodified"), a.getLongValue("timemodified")));
        JSONArray list = new JSONArray();
        for (JSONObject news : found) {
            list.add(newsData(c, news, viewer));
        }
        return list;
    }

    /** {user_id, newsid}: marks the news read for that user; 22 for news the user does not see. */
    static Object readNews(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        JSONObject news = visibleNews(c, c.intArg("newsid"), viewer);
        JSONArray read = news.getJSONArray("read");
        if (read == null) {
            read = new JSONArray();
            news.put("read", read);
        }
        if (!read.contains(viewer.getIntValue("user_id"))) {
            read.add(viewer.getIntValue("user_id"));
        }
        return null;
    }

    /* ---------- shared with the message centre ---------- */

    /** The news the viewer sees, or error 22. */
    static JSONObject visibleNews(Call c, int newsId, JSONObject viewer) throws PortalError {
        for (JSONObject news : PortalState.objects(c.state.data.getJSONArray("news"))) {
            if (news.getIntValue("id") == newsId && visibleTo(c, news, viewer)) {
                return news;
            }
        }
        throw new PortalError(22, "Invalid argument: no such news");
    }

    /** The news object as the app reads it (fastjson News). */
    static JSONObject newsData(Call c, JSONObject news, JSONObject viewer) {
        int viewerId = viewer.getIntValue("user_id");
        JSONObject owner = c.state.account(news.getIntValue("owner"));
        JSONObject entry = new JSONObject(true);
        entry.put("id", news.getIntValue("id"));
        entry.put("seq", news.getIntValue("seq"));
        entry.put("title", news.getString("title"));
        entry.put("content", PortalState.withBase(news.getString("content"), c.baseUrl));
        entry.put("timecreated", news.getLongValue("timecreated"));
        entry.put("timemodified", news.getLongValue("timemodified"));
        entry.put("owner", news.getIntValue("owner"));
        entry.put("owner_role", news.getIntValue("owner_role"));
        entry.put("owner_cname", owner == null ? "" : owner.getString("cname"));
        entry.put("owner_ename", owner == null ? "" : owner.getString("ename"));
        JSONArray read = news.getJSONArray("read");
        entry.put("read", read != null && read.contains(viewerId));
        entry.put("status", news.getIntValue("status"));
        entry.put("myNews", news.getIntValue("owner") == viewerId);
        entry.put("thumbnailpath", owner == null || owner.getString("thumbnailpath") == null ? ""
                : PortalState.withBase(owner.getString("thumbnailpath"), c.baseUrl));
        JSONArray files = new JSONArray();
        JSONArray fileIds = news.getJSONArray("files");
        for (int i = 0; fileIds != null && i < fileIds.size(); i++) {
            JSONObject item = CampusTvHandlers.item(c, fileIds.getString(i));
            if (item != null) {
                JSONObject file = new JSONObject(true);
                file.put("url", CampusTvHandlers.downloadUrl(c, item.getString("id")));
                file.put("name", item.getString("name"));
                file.put("type", CampusTvHandlers.extension(item).toLowerCase());
                file.put("itemId", item.getString("id"));
                files.add(file);
            }
        }
        entry.put("file_attachments", files);
        JSONArray media = new JSONArray();
        JSONArray mediaIds = news.getJSONArray("media");
        for (int i = 0; mediaIds != null && i < mediaIds.size(); i++) {
            JSONObject item = CampusTvHandlers.item(c, mediaIds.getString(i));
            if (item != null) {
                String id = item.getString("id");
                String type = item.getString("mediatype");
                JSONObject model = new JSONObject(true);
                model.put("thumbnailSrc", CampusTvHandlers.thumbnailUrl(c, id));
                model.put("videoSrc", "VIDEO".equals(type) ? CampusTvHandlers.streamUrl(c, id, "AOS_P") : "");
                model.put("itemId", id);
                model.put("type", type);
                media.add(model);
            }
        }
        entry.put("photo_attachments", media);
        return entry;
    }

    private static boolean visibleTo(Call c, JSONObject news, JSONObject viewer) {
        if (!news.getString("school").equals(viewer.getString("school")) || news.getLongValue("timecreated") > c.now) {
            return false;
        }
        return news.getIntValue("status") != 0 || news.getIntValue("owner") == viewer.getIntValue("user_id");
    }
}
