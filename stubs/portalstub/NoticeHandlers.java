/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal):
 * eNotices - GetAllNotices, GetNoticesOfLastSemester, GetDeltaNotices, GetNoticeData,
 * GetSemesters, ReadNotice, SignNotice (form or multipart with files), GetNoticeReply and the
 * reply statistics spreadsheet a teacher downloads with GET from
 * <server>/api/parent3.php/DownloadReplyStatistic.
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Notice handlers. A parent asks for a linked child's notices (user_id = child), a student or a
 * teacher for their own (user_id = self). Students see the notices they receive once released;
 * teachers see every notice of their school, with reply statistics.
 */
final class NoticeHandlers {

    /** Keys of a notice definition that are sent as they are. */
    private static final String[] NOTICE_KEYS = {
            "nid", "sequence", "ntype", "title", "body", "introduction", "issuestart", "deadline",
            "optional", "release_date", "payment_deadline", "numrange", "has_payment", "subsidy_status",
            "attachments", "options", "prices", "ECA_activities", "ECA_ext", "sections", "sectionsData",
            "version", "sub_notices"
    };

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(PortalState.ZONE);

    private NoticeHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "GetAllNotices", true, c -> listNotices(c, false));
        stub.register(PortalStub.PARENT3 + "GetNoticesOfLastSemester", true, c -> listNotices(c, true));
        stub.register(PortalStub.PARENT3 + "GetDeltaNotices", true, NoticeHandlers::getDeltaNotices);
        stub.register(PortalStub.PARENT3 + "GetNoticeData", true, NoticeHandlers::getNoticeData);
        stub.register(PortalStub.PARENT3 + "GetSemesters", true, NoticeHandlers::getSemesters);
        stub.register(PortalStub.PARENT3 + "ReadNotice", true, NoticeHandlers::readNotice);
        stub.register(PortalStub.PARENT3 + "SignNotice", true, NoticeHandlers::signNotice);
        stub.register(PortalStub.PARENT3 + "GetNoticeReply", true, NoticeHandlers::getNoticeReply);
        stub.registerRaw("/api/" + PortalStub.PARENT3 + "DownloadReplyStatistic", NoticeHandlers::replyStatistic);
    }

    /* ---------- shared helpers (also for other areas) ---------- */

    static boolean isTeacher(JSONObject account) {
        return PortalState.ROLE_TEACHER.equals(account.getString("role"));
    }

    /** Whether the viewer (a student or a teacher account) sees the notice now. */
    static boolean visibleTo(JSONObject notice, JSONObject viewer, long now) {
        if (notice.containsKey("deleted") && notice.getLongValue("deleted") <= now) {
            return false;
        }
        if (isTeacher(viewer)) {
            return viewer.getString("school") != null && viewer.getString("school").equals(notice.getString("school"));
        }
        int status = PortalState.noticeStatus(notice);
        if (status == 0 || (status == 1 && notice.getLongValue("release_date") > now)) {
            return false;
        }
        return notice.getLongValue("issuestart") <= now && isRecipient(notice, viewer.getIntValue("user_id"));
    }

    static boolean isRecipient(JSONObject notice, int studentId) {
        JSONArray recipients = notice.getJSONArray("recipients");
        return recipients != null && recipients.contains(studentId);
    }

    /** The notice visible to the viewer, or error 5308418. */
    static JSONObject visibleNotice(Call c, int nid, JSONObject viewer) throws PortalError {
        JSONObject notice = c.state.notice(nid);
        if (notice == null || !visibleTo(notice, viewer, c.now)) {
            throw new PortalError(5308418, "No such notice");
        }
        return notice;
    }

    /** The notice object of the lists and deltas, as the viewer sees it. */
    static JSONObject noticeData(Call c, JSONObject notice, JSONObject viewer) {
        JSONObject result = new JSONObject(true);
        for (String key : NOTICE_KEYS) {
            if (notice.containsKey(key)) {
                result.put(key, notice.get(key));
            }
        }
        result.put("allow_reply_after_deadline", notice.getBooleanValue("allow_reply_after_deadline"));
        result.put("auto_sign_read_only", notice.getBooleanValue("auto_sign_read_only"));
        result.put("status", PortalState.noticeStatus(notice));
        int nid = notice.getIntValue("nid");
        if (isTeacher(viewer)) {
            JSONArray recipients = notice.getJSONArray("recipients");
            int total = recipients == null ? 0 : recipients.size();
            int signed = 0;
            int paid = 0;
            for (int i = 0; i < total; i++) {
                PortalState.Receipt receipt = c.state.receipt(nid, recipients.getIntValue(i));
                if (receipt.reply != null) {
                    signed++;
                }
                if (receipt.transactionStatus == 1) {
                    paid++;
                }
            }
            result.put("replied", false);
            result.put("unread", 0);
            result.put("total_need_sign", total);
            result.put("signed", signed);
            result.put("total_num_of_student", total);
            result.put("num_of_paid_student", paid);
        } else {
            PortalState.Receipt receipt = c.state.receipt(nid, viewer.getIntValue("user_id"));
            result.put("replied", receipt.reply != null);
            result.put("unread", receipt.read ? 0 : 1);
            result.put("transaction_status", receipt.transactionStatus);
        }
        return (JSONObject) PortalState.withBase(result, c.baseUrl);
    }

    private static boolean matches(JSONObject notice, String keyword) {
        return keyword.isEmpty() || notice.getString("title").toLowerCase().contains(keyword.toLowerCase());
    }

    /* ---------- lists ---------- */

    /**
     * {user_id, start, limit, keyword?, semesterid?} → {returntime, data:[notice…]}, newest nid
     * first. start > 0 keeps nid ≤ start; limit 0 means no limit. Without semesterid the current
     * semester is listed, or for GetNoticesOfLastSemester the one before it.
     */
    static Object listNotices(Call c, boolean lastSemester) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        int start = c.data.getIntValue("start");
        int limit = c.data.getIntValue("limit");
        String keyword = c.strArg("keyword");
        int semesterId = c.data.getIntValue("semesterid");

        boolean bySemester = !c.state.semesters().isEmpty();
        JSONObject semester = null;
        if (semesterId != 0) {
            for (JSONObject candidate : c.state.semesters()) {
                if (candidate.getIntValue("id") == semesterId) {
                    semester = candidate;
                }
            }
        } else {
            semester = c.state.semesterAt(c.now);
            if (lastSemester && semester != null) {
                semester = c.state.semesterBefore(semester);
            }
        }

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject notice : c.state.notices().values()) {
            if (!visibleTo(notice, viewer, c.now) || !matches(notice, keyword)) {
                continue;
            }
            if (start > 0 && notice.getIntValue("nid") > start) {
                continue;
            }
            if (bySemester && (semester == null || c.state.semesterAt(notice.getLongValue("issuestart")) != semester)) {
                continue;
            }
            found.add(notice);
        }
        found.sort((a, b) -> Integer.compare(b.getIntValue("nid"), a.getIntValue("nid")));

        JSONArray list = new JSONArray();
        for (JSONObject notice : found) {
            if (limit > 0 && list.size() >= limit) {
                break;
            }
            list.add(noticeData(c, notice, viewer));
        }
        JSONObject result = new JSONObject(true);
        result.put("returntime", c.now);
        result.put("data", list);
        return result;
    }

    /**
     * {user_id, timefrom, timeend (0 = now), keyword?} → the changes of the change log in
     * [timefrom, timeend]: deltaNotices (released; for a teacher also re-counted), deltaSign
     * (signed or paid by this student), deltaOverdue (deadline passed unsigned), deltaRead and
     * deltaDelete (nid only).
     */
    static Object getDeltaNotices(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        int userId = viewer.getIntValue("user_id");
        boolean teacher = isTeacher(viewer);
        long from = c.data.getLongValue("timefrom");
        long timeend = c.data.getLongValue("timeend");
        long to = timeend > 0 ? Math.min(timeend, c.now) : c.now;
        String keyword = c.strArg("keyword");

        Set<Integer> created = new LinkedHashSet<>();
        Set<Integer> signed = new LinkedHashSet<>();
        Set<Integer> read = new LinkedHashSet<>();
        Set<Integer> deleted = new LinkedHashSet<>();
        // Times are whole seconds: a change made in the second of the last returntime is sent
        // again rather than lost.
        for (PortalState.Change change : c.state.changes(from - 1, to)) {
            JSONObject notice = c.state.notice(change.nid);
            if (notice == null) {
                continue;
            }
            boolean concerned = teacher ? viewer.getString("school").equals(notice.getString("school"))
                    : isRecipient(notice, userId);
            if (!concerned) {
                continue;
            }
            if (change.event.equals(PortalState.EVENT_DELETED)) {
                deleted.add(change.nid);
            } else if (change.event.equals(PortalState.EVENT_CREATED)) {
                created.add(change.nid);
            } else if (change.event.equals(PortalState.EVENT_READ)) {
                if (!teacher && change.student == userId) {
                    read.add(change.nid);
                }
            } else if (teacher) {
                created.add(change.nid);
            } else if (change.student == userId) {
                signed.add(change.nid);
            }
        }

        JSONArray deltaNotices = new JSONArray();
        JSONArray deltaSign = new JSONArray();
        JSONArray deltaOverdue = new JSONArray();
        JSONArray deltaRead = new JSONArray();
        JSONArray deltaDelete = new JSONArray();
        for (JSONObject notice : c.state.notices().values()) {
            int nid = notice.getIntValue("nid");
            if (deleted.contains(nid)) {
                deltaDelete.add(nidOnly(nid));
                continue;
            }
            if (!visibleTo(notice, viewer, c.now) || !matches(notice, keyword)) {
                continue;
            }
            if (created.contains(nid)) {
                deltaNotices.add(noticeData(c, notice, viewer));
            }
            if (signed.contains(nid)) {
                deltaSign.add(noticeData(c, notice, viewer));
            }
            if (read.contains(nid)) {
                deltaRead.add(nidOnly(nid));
            }
            long deadline = notice.getLongValue("deadline");
            if (!teacher && deadline > from && deadline <= to && c.state.receipt(nid, userId).reply == null) {
                deltaOverdue.add(noticeData(c, notice, viewer));
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("returntime", c.now);
        result.put("deltaNotices", deltaNotices);
        result.put("deltaSign", deltaSign);
        result.put("deltaOverdue", deltaOverdue);
        result.put("deltaRead", deltaRead);
        result.put("deltaDelete", deltaDelete);
        return result;
    }

    private static JSONObject nidOnly(int nid) {
        JSONObject entry = new JSONObject(true);
        entry.put("nid", nid);
        return entry;
    }

    /* ---------- teacher ---------- */

    /** {nid} → the teacher's notice details; 5308418 outside the teacher's school. */
    static Object getNoticeData(Call c) throws PortalError {
        JSONObject user = c.user();
        JSONObject notice = visibleNotice(c, c.intArg("nid"), user);
        JSONObject owner = notice.containsKey("owner") ? c.state.account(notice.getIntValue("owner")) : null;

        Set<String> classes = new LinkedHashSet<>();
        JSONArray recipients = notice.getJSONArray("recipients");
        for (int i = 0; recipients != null && i < recipients.size(); i++) {
            JSONObject student = c.state.account(recipients.getIntValue(i));
            if (student != null && student.getString("class_name") != null) {
                classes.add(student.getString("class_name"));
            }
        }
        String classList = String.join(", ", classes);

        JSONObject result = new JSONObject(true);
        result.put("en_owner", owner == null ? "" : owner.getString("ename"));
        result.put("cn_owner", owner == null ? "" : owner.getString("cname"));
        result.put("en_adhoc_user", text(notice, "en_adhoc_user"));
        result.put("cn_adhoc_user", text(notice, "cn_adhoc_user"));
        result.put("en_class", classList);
        result.put("cn_class", classList);
        result.put("timecreated", notice.containsKey("timecreated") ? notice.getLongValue("timecreated") : notice.getLongValue("issuestart"));
        result.put("payment_deadline", notice.getLongValue("payment_deadline"));
        result.put("body", notice.getString("body"));
        result.put("introduction", notice.getString("introduction"));
        result.put("view_reply_statistic", owner != null && owner.getIntValue("user_id") == user.getIntValue("user_id") ? 1 : 0);
        return PortalState.withBase(result, c.baseUrl);
    }

    /** {} → {semes:[{id, name, schoolyearname}]}: the current semester first, then older ones. */
    static Object getSemesters(Call c) {
        JSONObject current = c.state.semesterAt(c.now);
        JSONArray semes = new JSONArray();
        List<JSONObject> semesters = c.state.semesters();
        for (int i = semesters.indexOf(current); i >= 0; i--) {
            JSONObject semester = semesters.get(i);
            JSONObject entry = new JSONObject(true);
            entry.put("id", semester.getIntValue("id"));
            entry.put("name", semester.getString("name"));
            entry.put("schoolyearname", semester.getString("schoolyearname"));
            semes.add(entry);
        }
        JSONObject result = new JSONObject(true);
        result.put("semes", semes);
        return result;
    }

    /* ---------- reading and replying ---------- */

    /** {user_id, nid}: marks the notice read for that student. */
    static Object readNotice(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        JSONObject notice = visibleNotice(c, c.intArg("nid"), viewer);
        if (!isTeacher(viewer)) {
            PortalState.Receipt receipt = c.state.receipt(notice.getIntValue("nid"), viewer.getIntValue("user_id"));
            if (!receipt.read) {
                receipt.read = true;
                c.state.log(c.now, viewer.getIntValue("user_id"), notice.getIntValue("nid"), PortalState.EVENT_READ);
            }
        }
        return null;
    }

    /**
     * {user_id, nid, reply, comment?, amount, amount_without_extra_subsidy, subsidy_status?,
     * sub_notices?:[{reply, comment?}], section_reply?:[{qid, reply}]} plus file parts "attach",
     * "sub_<id>" and "<qid>". Stores the reply (files as download URLs). 5308418 unknown notice,
     * 1016 already replied, 5308419 past the deadline, 1014 missing attachment.
     */
    static Object signNotice(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        if (isTeacher(viewer)) {
            throw new PortalError(5242881, "Operation not permitted");
        }
        JSONObject notice = visibleNotice(c, c.intArg("nid"), viewer);
        int nid = notice.getIntValue("nid");
        int studentId = viewer.getIntValue("user_id");
        PortalState.Receipt receipt = c.state.receipt(nid, studentId);
        if (receipt.reply != null) {
            throw new PortalError(1016, "The notice has already been replied");
        }
        long deadline = notice.getLongValue("deadline");
        if (deadline > 0 && deadline < c.now && !notice.getBooleanValue("allow_reply_after_deadline")) {
            throw new PortalError(5308419, "The deadline has passed");
        }
        boolean attachmentType = "Attachment".equals(notice.getString("ntype"));
        if (attachmentType && notice.getIntValue("optional") == 0 && !c.files.containsKey("attach")) {
            throw new PortalError(1014, "Missing attachment");
        }

        JSONObject stored = new JSONObject(true);
        stored.put("replytime", c.now);
        Object reply = c.data.get("reply");
        if (c.files.containsKey("attach")) {
            reply = fileReply(c, c.files.get("attach"));
        }
        stored.put("reply", reply == null ? "" : reply);
        stored.put("comment", c.strArg("comment"));
        for (String key : new String[] {"amount", "amount_without_extra_subsidy", "subsidy_status"}) {
            if (c.data.containsKey(key)) {
                stored.put(key, c.data.get(key));
            }
        }

        JSONArray subReplies = c.data.getJSONArray("sub_notices");
        if (subReplies != null) {
            List<JSONObject> subNotices = new ArrayList<>();
            for (JSONObject sub : PortalState.objects(notice.getJSONArray("sub_notices"))) {
                if (sub.getString("ntype") != null && !sub.getString("ntype").isEmpty()) {
                    subNotices.add(sub);
                }
            }
            JSONArray subs = new JSONArray();
            for (int i = 0; i < subReplies.size(); i++) {
                JSONObject sent = subReplies.getJSONObject(i);
                Object subReply = sent.get("reply");
                if (i < subNotices.size()) {
                    RequestBody.FilePart file = c.files.get("sub_" + subNotices.get(i).getIntValue("id"));
                    if (file != null) {
                        subReply = fileReply(c, file);
                    }
                }
                JSONObject sub = new JSONObject(true);
                sub.put("reply", subReply == null ? "" : subReply);
                sub.put("comment", sent.getString("comment") == null ? "" : sent.getString("comment"));
                subs.add(sub);
            }
            stored.put("sub_notices", subs);
        }

        JSONArray sectionReply = c.data.getJSONArray("section_reply");
        if (sectionReply != null) {
            Map<Integer, Integer> sectionOfQuestion = new LinkedHashMap<>();
            for (JSONObject section : PortalState.objects(notice.getJSONArray("sectionsData"))) {
                for (JSONObject question : PortalState.objects(section.getJSONArray("question"))) {
                    sectionOfQuestion.put(question.getIntValue("id"), section.getIntValue("id"));
                }
            }
            JSONArray sections = new JSONArray();
            for (int i = 0; i < sectionReply.size(); i++) {
                JSONObject sent = sectionReply.getJSONObject(i);
                int qid = sent.getIntValue("qid");
                Object answer = sent.get("reply");
                RequestBody.FilePart file = c.files.get(String.valueOf(qid));
                if (file != null) {
                    answer = fileReply(c, file);
                }
                JSONObject entry = new JSONObject(true);
                entry.put("qid", qid);
                entry.put("sectionid", sectionOfQuestion.containsKey(qid) ? sectionOfQuestion.get(qid) : 0);
                entry.put("reply", answer == null ? "" : answer);
                sections.add(entry);
            }
            stored.put("sectionReplies", sections);
        }

        receipt.reply = stored;
        receipt.read = true;
        c.state.log(c.now, studentId, nid, PortalState.EVENT_SIGNED);
        return null;
    }

    /** Stores an uploaded file; the reply keeps [its download URL]. */
    private static JSONArray fileReply(Call c, RequestBody.FilePart file) {
        String itemId = c.state.storeFile(file.filename, file.contentType, file.bytes);
        JSONArray reply = new JSONArray();
        reply.add(c.baseUrl + FileHandlers.DOWNLOAD_PATH + "?itemid=" + itemId);
        return reply;
    }

    /**
     * {user_id, nid} → {replytime, comment, reply, amount?, transaction_status, remark,
     * transaction_data?, sub_notices?, sectionReplies?}; 22 when not replied.
     */
    static Object getNoticeReply(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        JSONObject notice = visibleNotice(c, c.intArg("nid"), viewer);
        PortalState.Receipt receipt = isTeacher(viewer) ? null
                : c.state.receipt(notice.getIntValue("nid"), viewer.getIntValue("user_id"));
        if (receipt == null || receipt.reply == null) {
            throw new PortalError(22, "The notice has not been replied");
        }
        JSONObject result = new JSONObject(true);
        result.putAll(receipt.reply);
        if (result.getString("comment") == null) {
            result.put("comment", "");
        }
        result.put("transaction_status", receipt.transactionStatus);
        result.put("remark", receipt.remark);
        if (receipt.transactionData != null) {
            result.put("transaction_data", receipt.transactionData);
        }
        return PortalState.withBase(result, c.baseUrl);
    }

    /* ---------- reply statistics ---------- */

    /**
     * GET ?sequence, semester_id → an .xlsx sheet of the replies to the session teacher's notice
     * of that number and semester: a row per recipient with class, name, reply time, reply and
     * payment. 403 without a teacher's session or for another teacher's notice, 404 for none.
     */
    static PortalStub.RawReply replyStatistic(Call c) throws IOException {
        Integer userId = c.sessionUser();
        JSONObject teacher = userId == null ? null : c.state.account(userId);
        if (teacher == null || !isTeacher(teacher)) {
            return new PortalStub.RawReply(403, "text/plain", "not permitted".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject notice = null;
        for (JSONObject candidate : c.state.notices().values()) {
            JSONObject semester = c.state.semesterAt(candidate.getLongValue("issuestart"));
            if (visibleTo(candidate, teacher, c.now) && String.valueOf(candidate.getIntValue("sequence")).equals(c.fields.get("sequence"))
                    && semester != null && String.valueOf(semester.getIntValue("id")).equals(c.fields.get("semester_id"))) {
                notice = candidate;
            }
        }
        if (notice == null) {
            return new PortalStub.RawReply(404, "text/plain", "no such notice".getBytes(StandardCharsets.UTF_8));
        }
        if (notice.getIntValue("owner") != userId) {
            return new PortalStub.RawReply(403, "text/plain", "not the notice's owner".getBytes(StandardCharsets.UTF_8));
        }
        List<List<String>> rows = new ArrayList<>();
        rows.add(Arrays.asList("Class", "Student", "Reply time", "Reply", "Comment", "Paid"));
        JSONArray recipients = notice.getJSONArray("recipients");
        for (int i = 0; recipients != null && i < recipients.size(); i++) {
            JSONObject student = c.state.account(recipients.getIntValue(i));
            PortalState.Receipt receipt = c.state.receipt(notice.getIntValue("nid"), recipients.getIntValue(i));
            JSONObject reply = receipt.reply;
            rows.add(Arrays.asList(text(student, "class_name"), text(student, "ename"),
                    reply == null ? "" : TIME.format(Instant.ofEpochSecond(reply.getLongValue("replytime"))),
                    reply == null ? "" : replyText(notice, reply.get("reply")),
                    reply == null ? "" : text(reply, "comment"),
                    notice.getIntValue("has_payment") == 1 ? (receipt.transactionStatus == 1 ? "Yes" : "No") : ""));
        }
        byte[] sheet = spreadsheet(rows);
        PortalStub.RawReply raw = new PortalStub.RawReply(200,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", sheet);
        raw.headers.put("Content-Disposition", "attachment; filename=\"notice-" + notice.getIntValue("sequence") + ".xlsx\"");
        return raw;
    }

    /** A stored reply as text: chosen options by name, quantities after the item's name, else as sent. */
    private static String replyText(JSONObject notice, Object reply) {
        JSONArray options = notice.getJSONArray("options");
        if (!(reply instanceof JSONArray) || options == null || "ECAEnrollment".equals(notice.getString("ntype"))) {
            return reply instanceof JSONArray ? ((JSONArray) reply).toJSONString() : String.valueOf(reply);
        }
        List<String> parts = new ArrayList<>();
        JSONArray values = (JSONArray) reply;
        boolean quantities = "ItemQuantities".equals(notice.getString("ntype"));
        for (int i = 0; i < values.size(); i++) {
            if (quantities) {
                parts.add(options.getString(i) + " x " + values.getIntValue(i));
            } else if (values.getIntValue(i) >= 0 && values.getIntValue(i) < options.size()) {
                parts.add(options.getString(values.getIntValue(i)));
            }
        }
        return String.join(", ", parts);
    }

    /** A one-sheet .xlsx workbook of text cells. */
    private static byte[] spreadsheet(List<List<String>> rows) throws IOException {
        StringBuilder sheet = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (int r = 0; r < rows.size(); r++) {
            sheet.append("<row r=\"").append(r + 1).append("\">");
            for (int col = 0; col < rows.get(r).size(); col++) {
                sheet.append("<c r=\"").append((char) ('A' + col)).append(r + 1).append("\" t=\"inlineStr\"><is><t>")
                        .append(rows.get(r).get(col).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        sheet.append("</sheetData></worksheet>");
        String relations = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        String[][] parts = {
                {"[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                        + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                        + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                        + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
                        + "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>"
                        + "</Types>"},
                {"_rels/.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                        + "<Relationship Id=\"rId1\" Type=\"" + relations + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>"},
                {"xl/workbook.xml", "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"" + relations + "\">"
                        + "<sheets><sheet name=\"Replies\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>"},
                {"xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                        + "<Relationship Id=\"rId1\" Type=\"" + relations + "/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>"},
                {"xl/worksheets/sheet1.xml", sheet.toString()}
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] part : parts) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String text(JSONObject object, String key) {
        String value = object.getString(key);
        return value == null ? "" : value;
    }
}
