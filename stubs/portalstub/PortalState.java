/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): all of
 * the stand-in's state, in memory, loaded from a plain data file (see portal-data.json, whose
 * "_format" entry describes the file). Nothing is written back to the file.
 */
package portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Accounts, links, notices and their per-student receipts, sessions, passcodes, files, change log. */
public class PortalState {

    public static final String ROLE_PARENT = "parent";
    public static final String ROLE_TEACHER = "teacher";
    public static final String ROLE_STUDENT = "student";

    /** The app sets GMT+8 as its time zone; "today" in the data file is midnight there. */
    public static final ZoneId ZONE = ZoneId.of("GMT+8");

    public static final String EVENT_CREATED = "created";
    public static final String EVENT_DELETED = "deleted";
    public static final String EVENT_READ = "read";
    public static final String EVENT_SIGNED = "signed";

    private static final Pattern RELATIVE_TIME = Pattern.compile("^(now|today)((?:[+-]\\d+[smhdw])*)$");
    private static final Pattern TIME_OFFSET = Pattern.compile("([+-])(\\d+)([smhdw])");

    /** One entry of the change log, read by GetDeltaNotices. student 0 means every recipient. */
    public static class Change {
        public final long time;
        public final int student;
        public final int nid;
        public final String event;

        Change(long time, int student, int nid, String event) {
            this.time = time;
            this.student = student;
            this.nid = nid;
            this.event = event;
        }
    }

    /** A student's state of one notice: read, the stored reply, the payment state. */
    public static class Receipt {
        public boolean read;
        /** The reply as GetNoticeReply sends it (without transaction fields), or null. */
        public JSONObject reply;
        public int transactionStatus;
        public JSONObject transactionData;
        public String remark = "";
    }

    /** A stored file (an uploaded reply file or one declared in the data file). */
    public static class StoredFile {
        public final String name;
        public final String contentType;
        public final byte[] bytes;

        StoredFile(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static class Passcode {
        final String code;
        final long expires;

        Passcode(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    /** The data file as loaded, relative times resolved. Areas read their own sections from it. */
    public final JSONObject data;
    /** The data file's directory; files the data names by relative path (files/...) are found there. */
    public Path dataDir;

    private final Map<Integer, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> schools = new LinkedHashMap<>();
    private final List<JSONObject> semesters = new ArrayList<>();
    private final Map<Integer, JSONObject> notices = new LinkedHashMap<>();
    private final Map<String, Receipt> receipts = new HashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Passcode> passcodes = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;
    private int nextItemId = 1;

    private PortalState(JSONObject data) {
        this.data = data;
        for (JSONObject school : objects(data.getJSONArray("schools"))) {
            schools.put(school.getString("code"), school);
        }
        for (JSONObject semester : objects(data.getJSONArray("semesters"))) {
            semesters.add(semester);
        }
        semesters.sort((a, b) -> Long.compare(a.getLongValue("start"), b.getLongValue("start")));
        for (JSONObject account : objects(data.getJSONArray("accounts"))) {
            addAccount(account);
        }
        for (JSONObject file : objects(data.getJSONArray("files"))) {
            byte[] bytes = file.containsKey("base64") ? Base64.getDecoder().decode(file.getString("base64"))
                    : file.getString("text").getBytes(StandardCharsets.UTF_8);
            files.put(file.getString("itemid"), new StoredFile(file.getString("name"), file.getString("type"), bytes));
        }
        for (JSONObject notice : objects(data.getJSONArray("notices"))) {
            loadNotice(notice);
        }
    }

    /** Reads the data file, resolving "now±N[smhdw]" and "today±..." strings to Unix seconds. */
    public static PortalState load(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        resolveTimes(data, System.currentTimeMillis() / 1000);
        PortalState state = new PortalState(data);
        state.dataDir = Paths.get(path).toAbsolutePath().getParent();
        return state;
    }

    public long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void loadNotice(JSONObject notice) {
        int nid = notice.getIntValue("nid");
        notices.put(nid, notice);
        long created = noticeStatus(notice) == 1 ? notice.getLongValue("release_date") : notice.getLongValue("issuestart");
        if (noticeStatus(notice) != 0) {
            log(created, 0, nid, EVENT_CREATED);
        }
        if (notice.containsKey("deleted")) {
            log(notice.getLongValue("deleted"), 0, nid, EVENT_DELETED);
        }
        JSONArray read = notice.getJSONArray("read");
        if (read != null) {
            for (int i = 0; i < read.size(); i++) {
                receipt(nid, read.getIntValue(i)).read = true;
                log(created, read.getIntValue(i), nid, EVENT_READ);
            }
        }
        for (JSONObject reply : objects(notice.getJSONArray("replies"))) {
            int student = reply.getIntValue("user_id");
            Receipt receipt = receipt(nid, student);
            receipt.read = true;
            receipt.transactionStatus = reply.getIntValue("transaction_status");
            receipt.transactionData = reply.getJSONObject("transaction_data");
            if (reply.containsKey("remark")) {
                receipt.remark = reply.getString("remark");
            }
            JSONObject stored = new JSONObject(true);
            for (Map.Entry<String, Object> entry : reply.entrySet()) {
                if (!entry.getKey().equals("user_id") && !entry.getKey().equals("transaction_status")
                        && !entry.getKey().equals("transaction_data") && !entry.getKey().equals("remark")) {
                    stored.put(entry.getKey(), entry.getValue());
                }
            }
            receipt.reply = stored;
            log(reply.getLongValue("replytime"), student, nid, EVENT_SIGNED);
        }
    }

    /* ---------- accounts and links ---------- */

    public JSONObject account(int userId) {
        return accounts.get(userId);
    }

    public JSONObject accountByLogin(String loginname) {
        for (JSONObject account : accounts.values()) {
            if (account.getString("loginname") != null && account.getString("loginname").equalsIgnoreCase(loginname)) {
                return account;
            }
        }
        // Teachers and students also sign in as name@school (see AccountHandlers.loginName).
        int at = loginname == null ? -1 : loginname.indexOf('@');
        if (at > 0) {
            JSONObject account = accountByLogin(loginname.substring(0, at));
            if (account != null && loginname.substring(at + 1).equalsIgnoreCase(account.getString("school"))) {
                return account;
            }
        }
        return null;
    }

    public JSONObject accountByGoogleEmail(String email) {
        for (JSONObject account : accounts.values()) {
            if (account.getString("google_email") != null && account.getString("google_email").equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    public JSONObject parentByMobile(String mobile) {
        for (JSONObject account : accounts.values()) {
            if (ROLE_PARENT.equals(account.getString("role")) && mobile.equals(account.getString("mobile"))) {
                return account;
            }
        }
        return null;
    }

    /** Adds an account; one without user_id gets the next free id. */
    public JSONObject addAccount(JSONObject account) {
        if (!account.containsKey("user_id")) {
            account.put("user_id", nextUserId);
        }
        int id = account.getIntValue("user_id");
        nextUserId = Math.max(nextUserId, id + 1);
        if (ROLE_PARENT.equals(account.getString("role")) && account.getJSONArray("children") == null) {
            account.put("children", new JSONArray());
        }
        accounts.put(id, account);
        return account;
    }

    /** The linked children's user ids of a parent, in link order (a live list). */
    public JSONArray children(int parentId) {
        JSONObject parent = accounts.get(parentId);
        JSONArray children = parent == null ? null : parent.getJSONArray("children");
        return children == null ? new JSONArray() : children;
    }

    public boolean isLinked(int parentId, int studentId) {
        return children(parentId).contains(studentId);
    }

    public void link(int parentId, int studentId) {
        if (!isLinked(parentId, studentId)) {
            children(parentId).add(studentId);
        }
    }

    public void unlink(int parentId, int studentId) {
        children(parentId).remove(Integer.valueOf(studentId));
    }

    public JSONObject school(String code) {
        for (Map.Entry<String, JSONObject> school : schools.entrySet()) {
            if (school.getKey().equalsIgnoreCase(code)) {
                return school.getValue();
            }
        }
        return null;
    }

    /* ---------- sessions and passcodes ---------- */

    public String newSession(int userId) {
        String token = token(16);
        sessions.put(token, userId);
        return token;
    }

    public Integer sessionUser(String token) {
        return token == null ? null : sessions.get(token);
    }

    public void endSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    /** Makes a new 6-digit passcode for the mobile, valid for passcode_ttl seconds. */
    public String newPasscode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        passcodes.put(mobile, new Passcode(code, now() + data.getLongValue("passcode_ttl")));
        return code;
    }

    /** Checks a passcode: 6291461 none sent, 6291458 wrong, 6291459 expired. */
    public void checkPasscode(String mobile, String code) throws PortalError {
        Passcode passcode = passcodes.get(mobile);
        if (passcode == null) {
            throw new PortalError(6291461, "No passcode was sent to this mobile number");
        }
        if (!passcode.code.equals(code)) {
            throw new PortalError(6291458, "Invalid passcode");
        }
        if (now() > passcode.expires) {
            throw new PortalError(6291459, "Passcode expired");
        }
    }

    /** The passcode last sent to the mobile, as its SMS would bring it; null when none was sent. */
    public String sentPasscode(String mobile) {
        Passcode passcode = passcodes.get(mobile);
        return passcode == null ? null : passcode.code;
    }

    public void dropPasscode(String mobile) {
        passcodes.remove(mobile);
    }

    /* ---------- semesters ---------- */

    /** Semesters sorted by start time. */
    public List<JSONObject> semesters() {
        return semesters;
    }

    /** The semester holding the time, else the last one started before it, else null. */
    public JSONObject semesterAt(long time) {
        JSONObject found = null;
        for (JSONObject semester : semesters) {
            if (semester.getLongValue("start") <= time) {
                found = semester;
            }
        }
        return found;
    }

    /** The semester before the given one, or null. */
    public JSONObject semesterBefore(JSONObject semester) {
        int index = semesters.indexOf(semester);
        return index > 0 ? semesters.get(index - 1) : null;
    }

    /* ---------- notices ---------- */

    /** Notice definitions by nid, in file order. */
    public Map<Integer, JSONObject> notices() {
        return notices;
    }

    public JSONObject notice(int nid) {
        return notices.get(nid);
    }

    /** A notice's status: 0 draft, 1 scheduled until release_date, 2 (the default) sent. */
    public static int noticeStatus(JSONObject notice) {
        return notice.containsKey("status") ? notice.getIntValue("status") : 2;
    }

    /** The student's receipt of a notice, created empty on first use. */
    public Receipt receipt(int nid, int student) {
        return receipts.computeIfAbsent(nid + "/" + student, k -> new Receipt());
    }

    public void log(long time, int student, int nid, String event) {
        changes.add(new Change(time, student, nid, event));
    }

    /** Changes with from < time <= to, in log order. */
    public List<Change> changes(long from, long to) {
        List<Change> result = new ArrayList<>();
        for (Change change : changes) {
            if (change.time > from && change.time <= to) {
                result.add(change);
            }
        }
        return result;
    }

    /* ---------- files ---------- */

    /** Stores a file and returns its item id. */
    public String storeFile(String name, String contentType, byte[] bytes) {
        while (files.containsKey(String.valueOf(nextItemId))) {
            nextItemId++;
        }
        String itemId = String.valueOf(nextItemId++);
        files.put(itemId, new StoredFile(name, contentType, bytes));
        return itemId;
    }

    public StoredFile file(String itemId) {
        return itemId == null ? null : files.get(itemId);
    }

    /* ---------- helpers ---------- */

    /** A copy of a JSON value with "{base}" in its strings replaced by the call's base URL. */
    public static Object withBase(Object value, String baseUrl) {
        if (value instanceof String) {
            return ((String) value).replace("{base}", baseUrl);
        }
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject(true);
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                copy.put(entry.getKey(), withBase(entry.getValue(), baseUrl));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object item : (JSONArray) value) {
                copy.add(withBase(item, baseUrl));
            }
            return copy;
        }
        return value;
    }

    /** The objects of a JSON array (none for null). */
    public static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void resolveTimes(Object value, long now) {
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                Object resolved = resolveTime(entry.getValue(), now);
                if (resolved != entry.getValue()) {
                    entry.setValue(resolved);
                } else {
                    resolveTimes(entry.getValue(), now);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                Object resolved = resolveTime(array.get(i), now);
                if (resolved != array.get(i)) {
                    array.set(i, resolved);
                } else {
                    resolveTimes(array.get(i), now);
                }
            }
        }
    }

    private static Object resolveTime(Object value, long now) {
        if (!(value instanceof String)) {
            return value;
        }
        Matcher m = RELATIVE_TIME.matcher((String) value);
        if (!m.matches()) {
            return value;
        }
        long time = m.group(1).equals("now") ? now : LocalDate.now(ZONE).atStartOfDay(ZONE).toEpochSecond();
        Matcher offset = TIME_OFFSET.matcher(m.group(2));
        while (offset.find()) {
            long n = Long.parseLong(offset.group(2));
            switch (offset.group(3)) {
                case "m": n *= 60; break;
                case "h": n *= 3600; break;
                case "d": n *= 86400; break;
                case "w": n *= 7 * 86400; break;
                default: break;
            }
            time += offset.group(1).equals("-") ? -n : n;
        }
        return time;
    }
}
