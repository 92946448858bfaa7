/*
 * Part of the school-portal stand-in for local runs and tests (replaces the campus TV storage
 * server "uHub" and the portal calls that lead to it): the XML API at <server>/cloud/xml, the
 * files at <server>/cloud/filedownload, /cloud/thumbnail and /cloud/videostream, the uHub session
 * ids of the portal calls uHubSid and uHubSidsByStudents, and GetCampustvRootItemid. The items
 * come from the data file's "uhub" section, their contents from the files it names in the data
 * file's directory (stubs/portalstub/files/).
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * uHub handlers. A uHub session id (sid) stands for one student or teacher account; it sees the
 * items of that account's school. Items under a school's campus TV root need the school's
 * subscription and the account's "campus_tv" service; downloading them needs the account's
 * download right.
 */
final class CampusTvHandlers {

    /** Path of the uHub server under the portal's base URL. */
    static final String CLOUD = "/cloud";

    /** uHub result code: the school or the user has no campus TV subscription. */
    private static final int NO_SUBSCRIPTION = 50406;
    /** uHub result code: unknown or expired session id. */
    private static final int INVALID_SESSION = 50401;
    /** uHub result code: no such item, or not one this session may see. */
    private static final int NO_SUCH_ITEM = 50404;
    /** uHub result code: a missing or unknown parameter. */
    private static final int INVALID_PARAMETER = 50400;

    private static final String FOLDER = "FOLDER";
    private static final String PHOTO = "PHOTO";
    private static final String VIDEO = "VIDEO";
    /** Stream formats of every video; the app keeps those containing "AOS". */
    private static final String[] VIDEO_FORMATS = {"AOS_P_WIFI", "AOS_P", "IOS_P"};

    private static final DateTimeFormatter COMPACT_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(PortalState.ZONE);
    private static final DateTimeFormatter EXIF_TIME = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss").withZone(PortalState.ZONE);

    private CampusTvHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "uHubSid", true, CampusTvHandlers::uHubSid);
        stub.register(PortalStub.PARENT3 + "uHubSidsByStudents", true, CampusTvHandlers::uHubSidsByStudents);
        stub.register(PortalStub.PARENT3 + "GetCampustvRootItemid", true, CampusTvHandlers::getCampustvRootItemid);
        stub.registerRaw(CLOUD + "/xml", CampusTvHandlers::xml);
        stub.registerRaw(CLOUD + "/filedownload", CampusTvHandlers::fileDownload);
        stub.registerRaw(CLOUD + "/thumbnail", CampusTvHandlers::thumbnail);
        stub.registerRaw(CLOUD + "/videostream", CampusTvHandlers::videoStream);
    }

    /* ---------- portal calls ---------- */

    /** {user_id} → {sid} for that student (or the session's own account). */
    static Object uHubSid(Call c) throws PortalError {
        JSONObject account = c.student(c.intArg("user_id"));
        JSONObject result = new JSONObject(true);
        result.put("sid", sidFor(c, account));
        return result;
    }

    /** {studentid:[id…]} → {sids:[{studentid, sid}]}. */
    static Object uHubSidsByStudents(Call c) throws PortalError {
        JSONArray sids = new JSONArray();
        JSONArray ids = c.data.getJSONArray("studentid");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject account = c.student(ids.getIntValue(i));
            JSONObject entry = new JSONObject(true);
            entry.put("studentid", account.getIntValue("user_id"));
            entry.put("sid", sidFor(c, account));
            sids.add(entry);
        }
        JSONObject result = new JSONObject(true);
        result.put("sids", sids);
        return result;
    }

    /** {} → {itemid} of the campus TV root of the session account's school; 50406 without subscription. */
    static Object getCampustvRootItemid(Call c) throws PortalError {
        JSONObject user = c.user();
        String root = campusTvRoot(c, user);
        if (root == null) {
            throw new PortalError(NO_SUBSCRIPTION, "No campus TV subscription");
        }
        JSONObject result = new JSONObject(true);
        result.put("itemid", root);
        return result;
    }

    /* ---------- sessions and URLs (also for other areas) ---------- */

    /** The uHub session id of a student or teacher account, made on first use. */
    static String sidFor(Call c, JSONObject account) {
        JSONObject sessions = sessions(c);
        int userId = account.getIntValue("user_id");
        for (Map.Entry<String, Object> entry : sessions.entrySet()) {
            if (((Number) entry.getValue()).intValue() == userId) {
                return entry.getKey();
            }
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, userId);
        return sid;
    }

    /** The base URL of the uHub server for this call. */
    static String uhubUrl(Call c) {
        return c.baseUrl + CLOUD;
    }

    /** An item's download URL, without sid (the app adds it). */
    static String downloadUrl(Call c, String itemId) {
        return uhubUrl(c) + "/filedownload?itemid=" + itemId;
    }

    /** An item's thumbnail URL, without sid (the app adds it). */
    static String thumbnailUrl(Call c, String itemId) {
        return uhubUrl(c) + "/thumbnail?itemid=" + itemId;
    }

    /** A video item's stream URL in one format, without sid (the app adds it). */
    static String streamUrl(Call c, String itemId, String format) {
        return uhubUrl(c) + "/videostream?itemid=" + itemId + "&formatid=" + format;
    }

    /** The item of the data file's "uhub" section, or null. */
    static JSONObject item(Call c, String id) {
        for (JSONObject item : items(c)) {
            if (item.getString("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** An item's file name extension, upper case: that of its name, else that of its file ("" when neither has one). */
    static String extension(JSONObject item) {
        for (String name : new String[] {item.getString("name"), text(item.getString("file"))}) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                return name.substring(dot + 1).toUpperCase();
            }
        }
        return "";
    }

    /* ---------- the XML API ---------- */

    static PortalStub.RawReply xml(Call c) {
        String act = text(c.fields.get("act"));
        StringBuilder body = new StringBuilder();
        int code = 0;
        String message = "OK";
        try {
            JSONObject account = sidAccount(c);
            switch (act) {
                case "retrievecampustvfolder":
                    retrieveCampustvFolder(c, account, body);
                    break;
                case "campustvfolderlist":
                    campustvFolderList(c, account, body);
                    break;
                case "featurevideolist":
                    featureVideoList(c, account, body);
                    break;
                case "searchschoolchannel":
                    searchSchoolChannel(c, account, body);
                    break;
                case "videostreamlist":
                    videoStreamList(c, account, body);
                    break;
                case "imageiteminfo":
                    imageItemInfo(c, account, body);
                    break;
                case "iteminfo":
                    itemInfo(c, account, body);
                    break;
                default:
                    throw new PortalError(INVALID_PARAMETER, "Unknown action: " + act);
            }
        } catch (PortalError e) {
            code = e.code;
            message = e.reason;
            body.setLength(0);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<spaceapi>");
        xml.append("<actionresult>");
        element(xml, "action", act);
        element(xml, "message", message);
        element(xml, "resultcode", String.valueOf(code));
        xml.append("</actionresult>").append(body).append("</spaceapi>\n");
        return new PortalStub.RawReply(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The root folder of the account's campus TV as <clouditem>; 50406 without subscription. */
    private static void retrieveCampustvFolder(Call c, JSONObject account, StringBuilder body) throws PortalError {
        String root = campusTvRoot(c, account);
        if (root == null) {
            throw new PortalError(NO_SUBSCRIPTION, "No campus TV subscription");
        }
        folderItem(c, item(c, root), body);
    }

    /** parentid, start, count → the folders in that folder. */
    private static void campustvFolderList(Call c, JSONObject account, StringBuilder body) throws PortalError {
        JSONObject folder = visibleItem(c, account, c.fields.get("parentid"));
        if (!FOLDER.equals(folder.getString("mediatype"))) {
            throw new PortalError(NO_SUCH_ITEM, "Not a folder");
        }
        List<JSONObject> folders = new ArrayList<>();
        for (JSONObject item : children(c, folder.getString("id"))) {
            if (FOLDER.equals(item.getString("mediatype"))) {
                folders.add(item);
            }
        }
        body.append("<itemlist><list>");
        for (JSONObject item : page(c, folders)) {
            folderItem(c, item, body);
        }
        body.append("</list></itemlist>");
    }

    /** parentid, start, count (0 = all) → the photos and videos in that folder, newest first. */
    private static void featureVideoList(Call c, JSONObject account, StringBuilder body) throws PortalError {
        JSONObject folder = visibleItem(c, account, c.fields.get("parentid"));
        if (!FOLDER.equals(folder.getString("mediatype"))) {
            throw new PortalError(NO_SUCH_ITEM, "Not a folder");
        }
        List<JSONObject> media = new ArrayList<>();
        for (JSONObject item : children(c, folder.getString("id"))) {
            if (!FOLDER.equals(item.getString("mediatype"))) {
                media.add(item);
            }
        }
        mediaList(c, media, body);
    }

    /** keyword, rootitemid, start, count → the photos and videos below the root whose name or description holds the keyword. */
    private static void searchSchoolChannel(Call c, JSONObject account, StringBuilder body) throws PortalError {
        JSONObject root = visibleItem(c, account, c.fields.get("rootitemid"));
        String keyword = text(c.fields.get("keyword")).toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items(c)) {
            if (FOLDER.equals(item.getString("mediatype")) || !isBelow(c, item, root.getString("id"))) {
                continue;
            }
            if (text(item.getString("name")).toLowerCase().contains(keyword)
                    || text(item.getString("description")).toLowerCase().contains(keyword)) {
                found.add(item);
            }
        }
        mediaList(c, found, body);
    }

    /** itemid of a video → its streams and its file information. */
    private static void videoStreamList(Call c, JSONObject account, StringBuilder body) throws PortalError {
        JSONObject item = visibleItem(c, account, c.fields.get("itemid"));
        if (!VIDEO.equals(item.getString("mediatype"))) {
            throw new PortalError(NO_SUCH_ITEM, "Not a video");
        }
        String id = item.getString("id");
        body.append("<metadatavideostreamlist><metadatavideostreamlist>");
        for (int i = 0; i < VIDEO_FORMATS.length; i++) {
            // Each lower format halves the picture size
            int scale = 1 << i;
            body.append("<metadatavideostream><metadatavideostreampk>");
            element(body, "itemid", id);
            element(body, "formatid", VIDEO_FORMATS[i]);
            body.append("</metadatavideostreampk>");
            element(body, "width", String.valueOf(item.getIntValue("width") / scale));
            element(body, "height", String.valueOf(item.getIntValue("height") / scale));
            element(body, "videostream", "h264");
            element(body, "path", logicalPath(c, item));
            element(body, "videostreamencodedurl", streamUrl(c, id, VIDEO_FORMATS[i]));
            body.append("</metadatavideostream>");
        }
        body.append("</metadatavideostreamlist><clouditemlist><clouditem>");
        element(body, "logicalpath", logicalPath(c, item));
        element(body, "userid", owner(c, item));
        element(body, "filesize", String.valueOf(fileSize(c, item)));
        element(body, "name", item.getString("name"));
        element(body, "createdate", COMPACT_TIME.format(Instant.ofEpochSecond(item.getLongValue("created"))));
        body.append("</clouditem></clouditemlist></metadatavideostreamlist>");
    }

    /** itemid of a photo → its size, shooting date and exif text, and its file information. */
    private static void imageItemInfo(Call c, JSONObject account, StringBuilder body) throws PortalError {
        JSONObject item = visibleItem(c, account, c.fields.get("itemid"));
        if (!PHOTO.equals(item.getString("mediatype"))) {
            throw new PortalError(NO_SUCH_ITEM, "Not a photo");
        }
        Instant shot = Instant.ofEpochSecond(item.containsKey("shootingdate") ? item.getLongValue("shootingdate") : item.getLongValue("created"));
        JSONObject exif = item.getJSONObject("exif");
        StringBuilder exifText = new StringBuilder();
        if (exif != null) {
            for (Map.Entry<String, Object> entry : exif.entrySet()) {
                exifText.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            exifText.append("Date Time Original=").append(EXIF_TIME.format(shot)).append('\n');
        }
        body.append("<metadataphoto>");
        element(body, "width", String.valueOf(item.getIntValue("width")));
        element(body, "height", String.valueOf(item.getIntValue("height")));
        element(body, "shootingdate", COMPACT_TIME.format(shot));
        element(body, "exif", exifText.toString());
        body.append("</metadataphoto><clouditem>");
        element(body, "logicalpath", logicalPath(c, item));
        element(body, "userid", owner(c, item));
        element(body, "filesize", String.valueOf(fileSize(c, item)));
        element(body, "name", item.getString("name"));
        body.append("</clouditem>");
    }

    /** itemid → name, id, extension, file size and media type. */
    private static void itemInfo(Call c, JSONObject account, StringBuilder body) throws PortalError {
        JSONObject item = visibleItem(c, account, c.fields.get("itemid"));
        body.append("<clouditem>");
        element(body, "name", item.getString("name"));
        element(body, "id", item.getString("id"));
        element(body, "extension", extension(item));
        element(body, "filesize", String.valueOf(fileSize(c, item)));
        element(body, "mediatype", item.getString("mediatype"));
        body.append("</clouditem>");
    }

    private static void folderItem(Call c, JSONObject item, StringBuilder body) {
        body.append("<clouditem>");
        element(body, "id", item.getString("id"));
        element(body, "name", item.getString("name"));
        if (newestMedia(c, item.getString("id")) != null) {
            element(body, "thumbnailencodedurl", thumbnailUrl(c, item.getString("id")));
        }
        element(body, "mediatype", FOLDER);
        // The root folder has no parent; the app requires the element to hold a value
        element(body, "parentid", text(item.getString("parent")).isEmpty() ? "0" : item.getString("parent"));
        element(body, "logicalpath", logicalPath(c, item));
        element(body, "accessibility", text(item.getString("accessibility")));
        body.append("</clouditem>");
    }

    /** The photos and videos, newest first, paged by start and count, as <itemlist>. */
    private static void mediaList(Call c, List<JSONObject> media, StringBuilder body) {
        media.sort((a, b) -> Long.compare(b.getLongValue("created"), a.getLongValue("created")));
        body.append("<itemlist><list>");
        for (JSONObject item : page(c, media)) {
            boolean photo = PHOTO.equals(item.getString("mediatype"));
            int views = item.getIntValue("views");
            body.append("<clouditem>");
            element(body, "id", item.getString("id"));
            element(body, "name", item.getString("name"));
            element(body, "count", String.valueOf(views));
            long shot = item.containsKey("shootingdate") ? item.getLongValue("shootingdate") : item.getLongValue("created");
            element(body, "shootingdate", COMPACT_TIME.format(Instant.ofEpochSecond(shot)));
            element(body, "thumbnailencodedurl", thumbnailUrl(c, item.getString("id")));
            element(body, "mediatype", item.getString("mediatype"));
            element(body, "photocount", String.valueOf(photo ? views : 0));
            element(body, "videocount", String.valueOf(photo ? 0 : views));
            if (item.getString("description") != null) {
                element(body, "description", item.getString("description"));
            }
            if (item.getString("duration") != null) {
                element(body, "duration", item.getString("duration"));
            }
            body.append("</clouditem>");
        }
        body.append("</list></itemlist>");
    }

    /* ---------- files ---------- */

    /** itemid, sid → the item's file; campus TV items need the download right (403 otherwise). */
    static PortalStub.RawReply fileDownload(Call c) throws IOException {
        JSONObject account;
        JSONObject item;
        try {
            account = sidAccount(c);
            item = visibleItem(c, account, c.fields.get("itemid"));
        } catch (PortalError e) {
            return plain(e.code == INVALID_SESSION ? 401 : 404, e.reason);
        }
        if (FOLDER.equals(item.getString("mediatype"))) {
            return plain(404, "Not a file");
        }
        if (isCampusTv(c, item) && !downloadRight(account)) {
            return plain(403, "No download right");
        }
        byte[] bytes = fileBytes(c, item.getString("file"));
        PortalStub.RawReply reply = range(c, bytes, contentType(item.getString("file")));
        reply.headers.put("Content-Disposition", "attachment;filename=\"" + item.getString("name") + "\"");
        return reply;
    }

    /** itemid, sid → the picture of a photo, of a video's thumbnail, or of a folder's newest item. */
    static PortalStub.RawReply thumbnail(Call c) throws IOException {
        JSONObject item;
        try {
            item = visibleItem(c, sidAccount(c), c.fields.get("itemid"));
        } catch (PortalError e) {
            return plain(e.code == INVALID_SESSION ? 401 : 404, e.reason);
        }
        if (FOLDER.equals(item.getString("mediatype"))) {
            item = newestMedia(c, item.getString("id"));
            if (item == null) {
                return plain(404, "Empty folder");
            }
        }
        String file = PHOTO.equals(item.getString("mediatype")) ? item.getString("file") : item.getString("thumbnail");
        if (file == null) {
            return plain(404, "No thumbnail");
        }
        return new PortalStub.RawReply(200, contentType(file), fileBytes(c, file));
    }

    /** itemid, formatid, sid → a video's file. */
    static PortalStub.RawReply videoStream(Call c) throws IOException {
        JSONObject item;
        try {
            item = visibleItem(c, sidAccount(c), c.fields.get("itemid"));
        } catch (PortalError e) {
            return plain(e.code == INVALID_SESSION ? 401 : 404, e.reason);
        }
        if (!VIDEO.equals(item.getString("mediatype")) || !Arrays.asList(VIDEO_FORMATS).contains(c.fields.get("formatid"))) {
            return plain(404, "No such stream");
        }
        return range(c, fileBytes(c, item.getString("file")), contentType(item.getString("file")));
    }

    /** The whole file, or from the offset of a "Range: bytes=<n>[-]" header. */
    private static PortalStub.RawReply range(Call c, byte[] bytes, String contentType) {
        String range = c.exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=")) {
            String spec = range.trim().substring(6);
            int dash = spec.indexOf('-');
            try {
                int from = Integer.parseInt(spec.substring(0, dash < 0 ? spec.length() : dash).trim());
                if (from > 0 && from < bytes.length) {
                    PortalStub.RawReply reply = new PortalStub.RawReply(206, contentType, Arrays.copyOfRange(bytes, from, bytes.length));
                    reply.headers.put("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                    return reply;
                }
            } catch (NumberFormatException e) {
                // an unreadable range sends the whole file
            }
        }
        return new PortalStub.RawReply(200, contentType, bytes);
    }

    private static byte[] fileBytes(Call c, String file) throws IOException {
        return Files.readAllBytes(filePath(c, file));
    }

    private static long fileSize(Call c, JSONObject item) {
        try {
            return item.getString("file") == null ? 0 : Files.size(filePath(c, item.getString("file")));
        } catch (IOException e) {
            return 0;
        }
    }

    private static Path filePath(Call c, String file) {
        return c.state.dataDir.resolve("files").resolve(file);
    }

    private static String contentType(String file) {
        String name = file.toLowerCase();
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".pdf")) {
            return "application/pdf";
        } else if (name.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    private static PortalStub.RawReply plain(int status, String text) {
        return new PortalStub.RawReply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /* ---------- items and access ---------- */

    private static JSONObject uhub(Call c) {
        JSONObject uhub = c.state.data.getJSONObject("uhub");
        return uhub == null ? new JSONObject() : uhub;
    }

    private static List<JSONObject> items(Call c) {
        return PortalState.objects(uhub(c).getJSONArray("items"));
    }

    /** sid → user_id of the sessions handed out so far (kept with the loaded data). */
    private static JSONObject sessions(Call c) {
        JSONObject sessions = c.state.data.getJSONObject("uhub_sessions");
        if (sessions == null) {
            sessions = new JSONObject(true);
            c.state.data.put("uhub_sessions", sessions);
        }
        return sessions;
    }

    /** The account of the call's sid; 50401 when unknown. */
    private static JSONObject sidAccount(Call c) throws PortalError {
        Object userId = sessions(c).get(text(c.fields.get("sid")));
        JSONObject account = userId == null ? null : c.state.account(((Number) userId).intValue());
        if (account == null) {
            throw new PortalError(INVALID_SESSION, "Invalid session");
        }
        return account;
    }

    /**
     * The item the account may see: one of its school; below a campus TV root only with the
     * subscription (50406). 50404 otherwise.
     */
    private static JSONObject visibleItem(Call c, JSONObject account, String id) throws PortalError {
        JSONObject item = id == null ? null : item(c, id);
        if (item == null || !item.getString("school").equals(account.getString("school"))) {
            throw new PortalError(NO_SUCH_ITEM, "No such item");
        }
        if (isCampusTv(c, item) && campusTvRoot(c, account) == null) {
            throw new PortalError(NO_SUBSCRIPTION, "No campus TV subscription");
        }
        return item;
    }

    /**
     * The campus TV root item id of the account's school, or null when the school has no
     * subscription or the account lacks the "campus_tv" service.
     */
    private static String campusTvRoot(Call c, JSONObject account) {
        JSONArray vas = account.getJSONArray("vas");
        if (vas == null || !vas.contains("campus_tv")) {
            return null;
        }
        for (JSONObject entry : PortalState.objects(uhub(c).getJSONArray("campus_tv"))) {
            if (entry.getString("school").equals(account.getString("school"))) {
                return entry.getString("root");
            }
        }
        return null;
    }

    /** Whether the item lies below (or is) a school's campus TV root. */
    private static boolean isCampusTv(Call c, JSONObject item) {
        for (JSONObject entry : PortalState.objects(uhub(c).getJSONArray("campus_tv"))) {
            if (isBelow(c, item, entry.getString("root"))) {
                return true;
            }
        }
        return false;
    }

    /** A teacher's download right is granted explicitly; a student's unless refused. */
    private static boolean downloadRight(JSONObject account) {
        if (NoticeHandlers.isTeacher(account)) {
            return account.getBooleanValue("download_right");
        }
        return !account.containsKey("download_right") || account.getBooleanValue("download_right");
    }

    private static boolean isBelow(Call c, JSONObject item, String ancestorId) {
        JSONObject current = item;
        while (current != null) {
            if (current.getString("id").equals(ancestorId)) {
                return true;
            }
            String parent = current.getString("parent");
            current = parent == null || parent.isEmpty() ? null : item(c, parent);
        }
        return false;
    }

    private static List<JSONObject> children(Call c, String parentId) {
        List<JSONObject> children = new ArrayList<>();
        for (JSONObject item : items(c)) {
            if (parentId.equals(item.getString("parent"))) {
                children.add(item);
            }
        }
        return children;
    }

    /** The newest photo or video below the folder, or null. */
    private static JSONObject newestMedia(Call c, String folderId) {
        JSONObject newest = null;
        for (JSONObject item : items(c)) {
            if (!FOLDER.equals(item.getString("mediatype")) && isCampusTvMedia(item) && isBelow(c, item, folderId)
                    && (newest == null || item.getLongValue("created") > newest.getLongValue("created"))) {
                newest = item;
            }
        }
        return newest;
    }

    private static boolean isCampusTvMedia(JSONObject item) {
        return PHOTO.equals(item.getString("mediatype")) || VIDEO.equals(item.getString("mediatype"));
    }

    /** "/SPACE/CLOUD/uHub Share/<school>/<folder>/…/<name>". */
    private static String logicalPath(Call c, JSONObject item) {
        StringBuilder path = new StringBuilder();
        JSONObject current = item;
        while (current != null) {
            path.insert(0, "/" + current.getString("name"));
            String parent = current.getString("parent");
            current = parent == null || parent.isEmpty() ? null : item(c, parent);
        }
        return "/SPACE/CLOUD/uHub Share/" + item.getString("school") + path;
    }

    /** The login name of the item's owner, else the school's code (the owner of the school's share). */
    private static String owner(Call c, JSONObject item) {
        JSONObject account = item.containsKey("owner") ? c.state.account(item.getIntValue("owner")) : null;
        return account == null ? item.getString("school") : account.getString("loginname");
    }

    /** The list's items from the "start" field on, at most "count" of them (0 = all). */
    private static List<JSONObject> page(Call c, List<JSONObject> list) {
        int start = Math.max(0, number(c.fields.get("start")));
        int count = number(c.fields.get("count"));
        int end = count > 0 ? Math.min(list.size(), start + count) : list.size();
        return start >= end ? new ArrayList<>() : list.subList(start, end);
    }

    private static int number(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>');
        for (char ch : text(value).toCharArray()) {
            switch (ch) {
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '&': xml.append("&amp;"); break;
                default: xml.append(ch); break;
            }
        }
        xml.append("</").append(name).append('>');
    }
}
