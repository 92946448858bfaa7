/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal's
 * attendance API and pages): /eattend_parentapp/api/eattendance.php/<method> for the Tap & Go
 * attendance records and reply statistics of a student (get_user_tap_n_go_records,
 * get_user_reply_statics) and of a teacher (get_teacher_tap_n_go_records,
 * get_teacher_reply_statics) and get_semesters, plus the teachers' roll-call pages the app opens
 * in a WebView (<server>/eattend/mainPage?function=teachereyeball and
 * <server>/eattend/teachereyeball), from the data file's "attendance" section.
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attendance handlers. Every school day (Monday to Friday, not a whole-day holiday event) from
 * the school's "since" day up to now, each member is present, tapping in and out at the
 * school's usual times, unless an exception of the data file says otherwise for that day. A
 * day is split into a morning and an afternoon half, each with its own status.
 */
final class AttendanceHandlers {

    /** Route key prefix of the attendance API. */
    private static final String API = "eattendance.php/";
    /** Category of a status that counts as absent. */
    private static final int CATEGORY_ABSENT = 1;
    /** Category of a status that concerns the morning arrival. */
    private static final int CATEGORY_LATE = 2;
    /** Category of a status that concerns the afternoon departure. */
    private static final int CATEGORY_EARLY_LEAVE = 4;

    /** One half day of a member. */
    private static class Half {
        LocalDate date;
        long midnight;
        boolean morning;
        boolean noSchoolDay;
        JSONObject status;
        JSONObject reason;
        String remark = "";
        /** The tap time ("HH:mm:ss") or null without a tap. */
        String tap;
        int recordId;
    }

    private AttendanceHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(API + "get_user_tap_n_go_records", true, AttendanceHandlers::getUserRecords);
        stub.register(API + "get_user_reply_statics", true, AttendanceHandlers::getUserStatistics);
        stub.register(API + "get_teacher_tap_n_go_records", true, AttendanceHandlers::getTeacherRecords);
        stub.register(API + "get_teacher_reply_statics", true, AttendanceHandlers::getTeacherStatistics);
        stub.register(API + "get_semesters", true, AttendanceHandlers::getSemesters);
        stub.registerRaw("/eattend/mainPage", AttendanceHandlers::rollCallPage);
        stub.registerRaw("/eattend/teachereyeball", AttendanceHandlers::rollCallPage);
    }

    /* ---------- API ---------- */

    /** {schoolcode, start_timestamp, end_timestamp, student_id, send_notificationint} → {records:[record]}. */
    static Object getUserRecords(Call c) throws PortalError {
        JSONObject student = member(c, c.intArg("student_id"));
        JSONArray records = new JSONArray();
        for (Half half : halves(c, student, c.data.getLongValue("start_timestamp"), c.data.getLongValue("end_timestamp"))) {
            records.add(record(c, student, half));
        }
        JSONObject result = new JSONObject(true);
        result.put("records", records);
        return result;
    }

    /** {schoolcode, start_timestamp, end_timestamp, teacher_id} → {records:[record with time_type]}. */
    static Object getTeacherRecords(Call c) throws PortalError {
        JSONObject teacher = member(c, c.intArg("teacher_id"));
        JSONArray records = new JSONArray();
        for (Half half : halves(c, teacher, c.data.getLongValue("start_timestamp"), c.data.getLongValue("end_timestamp"))) {
            records.add(record(c, teacher, half));
        }
        JSONObject result = new JSONObject(true);
        result.put("records", records);
        return result;
    }

    /**
     * {schoolcode, student_id, semester_id?, start_timestamp, end_timestamp} →
     * {result:{details, total_attendance_days, total_school_days}, semester, total, returntime,
     * version}. With semester_id the semester's dates are used.
     */
    static Object getUserStatistics(Call c) throws PortalError {
        return statistics(c, member(c, c.intArg("student_id")));
    }

    /** {schoolcode, start_timestamp, end_timestamp, teacher_id} → as get_user_reply_statics. */
    static Object getTeacherStatistics(Call c) throws PortalError {
        return statistics(c, member(c, c.intArg("teacher_id")));
    }

    /** {schoolcode} → {items:{school_year_name, semesters:[{id, name, start_time, end_time, enable}]}}. */
    static Object getSemesters(Call c) throws PortalError {
        String code = c.strArg("schoolcode");
        if (c.state.school(code.substring(code.lastIndexOf('/') + 1)) == null) {
            throw new PortalError(22, "Invalid argument: schoolcode");
        }
        JSONArray semesters = new JSONArray();
        String yearName = "";
        for (JSONObject semester : c.state.semesters()) {
            JSONObject entry = new JSONObject(true);
            entry.put("id", semester.getIntValue("id"));
            entry.put("name", semester.getString("name"));
            entry.put("start_time", semester.getLongValue("start"));
            entry.put("end_time", semester.getLongValue("end"));
            entry.put("enable", semester.getLongValue("start") <= c.now);
            semesters.add(entry);
            yearName = semester.getString("schoolyearname");
        }
        JSONObject items = new JSONObject(true);
        items.put("school_year_name", yearName);
        items.put("semesters", semesters);
        JSONObject result = new JSONObject(true);
        result.put("items", items);
        return result;
    }

    private static Object statistics(Call c, JSONObject account) throws PortalError {
        long start = c.data.getLongValue("start_timestamp");
        long end = c.data.getLongValue("end_timestamp");
        JSONObject semester = null;
        int semesterId = c.data.getIntValue("semester_id");
        for (JSONObject candidate : c.state.semesters()) {
            if (semesterId != 0 ? candidate.getIntValue("id") == semesterId
                    : candidate.getLongValue("start") <= start && start <= candidate.getLongValue("end")) {
                semester = candidate;
            }
        }
        if (semesterId != 0) {
            if (semester == null) {
                throw new PortalError(22, "Invalid argument: semester_id");
            }
            start = semester.getLongValue("start");
            end = semester.getLongValue("end");
        }

        // The halves of each school day, and each day's statuses (present only when both halves are)
        Map<LocalDate, List<Half>> days = new LinkedHashMap<>();
        for (Half half : halves(c, account, start, end)) {
            if (!half.noSchoolDay) {
                days.computeIfAbsent(half.date, k -> new ArrayList<>()).add(half);
            }
        }
        Map<Integer, List<Half>> byStatus = new LinkedHashMap<>();
        Map<Integer, JSONObject> statuses = new LinkedHashMap<>();
        int attended = 0;
        for (List<Half> halves : days.values()) {
            boolean allAbsent = true;
            List<Half> abnormal = new ArrayList<>();
            for (Half half : halves) {
                int category = half.status.getIntValue("category");
                allAbsent &= category == CATEGORY_ABSENT;
                if (half.status.getIntValue("code") != presentStatus(c).getIntValue("code")) {
                    abnormal.add(half);
                }
            }
            if (!allAbsent) {
                attended++;
            }
            if (abnormal.isEmpty()) {
                abnormal.add(halves.get(0));
            }
            for (Half half : abnormal) {
                int code = half.status.getIntValue("code");
                statuses.put(code, half.status);
                byStatus.computeIfAbsent(code, k -> new ArrayList<>()).add(half);
            }
        }

        JSONArray details = new JSONArray();
        for (Map.Entry<Integer, List<Half>> entry : byStatus.entrySet()) {
            JSONObject status = statuses.get(entry.getKey());
            List<Half> halves = entry.getValue();
            JSONArray records = new JSONArray();
            List<LocalDate> statusDays = new ArrayList<>();
            Map<Integer, Integer> reasonCounts = new LinkedHashMap<>();
            for (Half half : halves) {
                records.add(record(c, account, half));
                if (!statusDays.contains(half.date)) {
                    statusDays.add(half.date);
                }
                if (half.reason != null) {
                    reasonCounts.merge(half.reason.getIntValue("code"), 1, Integer::sum);
                }
            }
            JSONArray percentage = new JSONArray();
            for (Map.Entry<Integer, Integer> reasonCount : reasonCounts.entrySet()) {
                JSONObject reason = reason(c, reasonCount.getKey());
                JSONObject share = new JSONObject(true);
                share.put("reason_code", reasonCount.getKey());
                share.put("colour_code", reason.getString("colour"));
                // The share of the status's half days, as a fraction (0.5 = half)
                share.put("percentage", Math.round(reasonCount.getValue() * 10000f / halves.size()) / 10000f);
                share.put("reason", description(reason));
                percentage.add(share);
            }
            JSONObject detail = new JSONObject(true);
            detail.put("records", records);
            detail.put("percentage", percentage);
            detail.put("attendance_status_code", status.getIntValue("code"));
            detail.put("total_days", statusDays.size());
            detail.put("attendance_category_id", status.getIntValue("category"));
            detail.put("attendance_status", description(status));
            details.add(detail);
        }

        JSONObject result = new JSONObject(true);
        result.put("details", details);
        result.put("total_attendance_days", attended);
        result.put("total_school_days", days.size());
        JSONObject reply = new JSONObject(true);
        reply.put("result", result);
        if (semester != null) {
            JSONObject info = new JSONObject(true);
            info.put("semesterid", semester.getIntValue("id"));
            info.put("displayname", semester.getString("name"));
            info.put("seq", c.state.semesters().indexOf(semester) + 1);
            info.put("starttime", semester.getLongValue("start"));
            info.put("endtime", semester.getLongValue("end"));
            reply.put("semester", info);
        }
        reply.put("total", days.size());
        reply.put("returntime", c.now);
        reply.put("version", "1");
        return reply;
    }

    /* ---------- the days ---------- */

    /**
     * The halves of the account's school days in [from, to], up to now, oldest first. Today's
     * morning half appears once its tap time has passed, the afternoon half once the
     * departure time has.
     */
    private static List<Half> halves(Call c, JSONObject account, long from, long to) throws PortalError {
        JSONObject school = settings(c, account.getString("school"));
        List<Half> list = new ArrayList<>();
        if (!members(c).contains(account.getIntValue("user_id"))) {
            return list;
        }
        Set<LocalDate> holidays = CalendarHandlers.holidays(c, account.getString("school"));
        LocalDate today = CalendarHandlers.day(c.now);
        // Weekdays from "since" up to today, and those of them that are school days: the last
        // school day is school day 0, the one before it -1, and so on
        List<LocalDate> weekdays = new ArrayList<>();
        List<LocalDate> schoolDays = new ArrayList<>();
        for (LocalDate d = CalendarHandlers.day(school.getLongValue("since")); !d.isAfter(today); d = d.plusDays(1)) {
            if (CalendarHandlers.isSchoolDay(d, Collections.emptySet())) {
                weekdays.add(d);
                if (!holidays.contains(d)) {
                    schoolDays.add(d);
                }
            }
        }
        for (LocalDate date : weekdays) {
            long midnight = date.atStartOfDay(PortalState.ZONE).toEpochSecond();
            if (midnight + 86399 < from || midnight > to) {
                continue;
            }
            int recordBase = account.getIntValue("user_id") * 100000 + weekdays.indexOf(date) * 10;
            if (holidays.contains(date)) {
                Half half = new Half();
                half.date = date;
                half.midnight = midnight;
                half.morning = true;
                half.noSchoolDay = true;
                half.status = presentStatus(c);
                half.recordId = recordBase + 1;
                list.add(half);
                continue;
            }
            JSONObject exception = exception(c, account.getIntValue("user_id"), schoolDays.indexOf(date) - (schoolDays.size() - 1));
            for (boolean morning : new boolean[] {true, false}) {
                String usual = school.getString(morning ? "arrive" : "depart");
                if (date.equals(today) && midnight + LocalTime.parse(usual).toSecondOfDay() > c.now) {
                    // This half has not happened yet
                    break;
                }
                Half half = new Half();
                half.date = date;
                half.midnight = midnight;
                half.morning = morning;
                half.status = presentStatus(c);
                half.tap = usual;
                half.recordId = recordBase + (morning ? 1 : 2);
                if (exception != null) {
                    JSONObject status = status(c, exception.getIntValue("status"));
                    int category = status.getIntValue("category");
                    // Lateness concerns the morning, an early leave the afternoon, anything else both
                    boolean applies = category == CATEGORY_LATE ? morning : category != CATEGORY_EARLY_LEAVE || !morning;
                    if (applies) {
                        half.status = status;
                        half.reason = exception.containsKey("reason") ? reason(c, exception.getIntValue("reason")) : null;
                        half.remark = exception.getString("remark") == null ? "" : exception.getString("remark");
                        String tap = exception.getString(morning ? "arrive" : "depart");
                        half.tap = category == CATEGORY_ABSENT ? null : tap != null ? tap : usual;
                    }
                }
                list.add(half);
            }
        }
        return list;
    }

    /** A half day as the app's AttendanceRecord (students) or MyAttendanceRecord (teachers). */
    private static JSONObject record(Call c, JSONObject account, Half half) throws PortalError {
        JSONObject school = settings(c, account.getString("school"));
        boolean teacher = NoticeHandlers.isTeacher(account);
        JSONObject record = new JSONObject(true);
        record.put("attendance_timestamp", half.midnight + LocalTime.parse(school.getString(half.morning ? "start" : "leave")).toSecondOfDay());
        record.put(teacher ? "teacher_id" : "student_id", account.getIntValue("user_id"));
        record.put("tap_timestamp", half.tap == null ? 0 : half.midnight + LocalTime.parse(half.tap).toSecondOfDay());
        record.put("reader_name", half.tap == null ? "" : school.getString("reader"));
        record.put("attendance_time", school.getString("start"));
        record.put("lunch_start_time", school.getString("lunch_start"));
        record.put("lunch_end_time", school.getString("lunch_end"));
        record.put("depart_time", school.getString("leave"));
        record.put("record_id", half.recordId);
        record.put("send_notification", false);
        record.put("remark", half.remark);
        record.put("attendance_status_code", half.status.getIntValue("code"));
        record.put("reason_code", half.reason == null ? -1 : half.reason.getIntValue("code"));
        record.put("date", half.date.toString());
        record.put("before_noon", half.morning);
        record.put("no_school_day", half.noSchoolDay);
        record.put("attendance_category_id", half.status.getIntValue("category"));
        record.put("is_dummy", true);
        record.put("attendance_status", description(half.status));
        if (half.reason != null) {
            record.put("reason", description(half.reason));
        }
        if (teacher) {
            // 1 morning arrival, 4 afternoon departure
            record.put("time_type", half.morning ? 1 : 4);
            record.put("school_start_time", school.getString("start"));
            record.put("leave_time", school.getString("leave"));
        }
        return record;
    }

    /* ---------- data ---------- */

    private static JSONObject attendance(Call c) {
        JSONObject attendance = c.state.data.getJSONObject("attendance");
        return attendance == null ? new JSONObject() : attendance;
    }

    private static JSONArray members(Call c) {
        JSONArray members = attendance(c).getJSONArray("members");
        return members == null ? new JSONArray() : members;
    }

    /**
     * The account the session may see (see Call.student) that takes part in attendance:
     * 5242887 without the "eattend" service; 22 when schoolcode names another school.
     */
    private static JSONObject member(Call c, int userId) throws PortalError {
        JSONObject account = c.student(userId);
        JSONArray vas = account.getJSONArray("vas");
        if (vas == null || !vas.contains("eattend")) {
            throw new PortalError(5242887, "No eAttendance subscription");
        }
        checkSchoolCode(c, account);
        settings(c, account.getString("school"));
        return account;
    }

    /** 22 unless the call's schoolcode (its last path segment) names the account's school. */
    private static void checkSchoolCode(Call c, JSONObject account) throws PortalError {
        String code = c.strArg("schoolcode");
        code = code.substring(code.lastIndexOf('/') + 1);
        if (!code.equalsIgnoreCase(account.getString("school"))) {
            throw new PortalError(22, "Invalid argument: schoolcode");
        }
    }

    /** The attendance settings of a school; 22 when it has none. */
    private static JSONObject settings(Call c, String schoolCode) throws PortalError {
        for (JSONObject school : PortalState.objects(attendance(c).getJSONArray("schools"))) {
            if (school.getString("school").equals(schoolCode)) {
                return school;
            }
        }
        throw new PortalError(22, "Invalid argument: the school has no attendance records");
    }

    private static JSONObject exception(Call c, int userId, int schoolDay) {
        for (JSONObject exception : PortalState.objects(attendance(c).getJSONArray("exceptions"))) {
            if (exception.getIntValue("user_id") == userId && exception.getIntValue("schoolday") == schoolDay) {
                return exception;
            }
        }
        return null;
    }

    /** The first status of the data file, the one of a normal half day. */
    private static JSONObject presentStatus(Call c) {
        return PortalState.objects(attendance(c).getJSONArray("statuses")).get(0);
    }

    private static JSONObject status(Call c, int code) {
        for (JSONObject status : PortalState.objects(attendance(c).getJSONArray("statuses"))) {
            if (status.getIntValue("code") == code) {
                return status;
            }
        }
        return presentStatus(c);
    }

    private static JSONObject reason(Call c, int code) {
        for (JSONObject reason : PortalState.objects(attendance(c).getJSONArray("reasons"))) {
            if (reason.getIntValue("code") == code) {
                return reason;
            }
        }
        return null;
    }

    private static JSONObject description(JSONObject entry) {
        JSONObject description = new JSONObject(true);
        description.put("desc", entry.getString("desc"));
        description.put("cdesc", entry.getString("cdesc"));
        return description;
    }

    /* ---------- roll-call pages ---------- */

    /**
     * The teacher's roll call, for the session of the cookie: mainPage and teachereyeball list the
     * teacher's classes with today's counts, teachereyeball?classid=<id> lists the class's
     * students with today's morning status. Without a session it redirects to the login host
     * (which the app intercepts); 403 for an account without the "eattend" service.
     */
    static PortalStub.RawReply rollCallPage(Call c) {
        Integer userId = c.sessionUser();
        if (userId == null) {
            String here = "http://" + c.exchange.getRequestHeaders().getFirst("Host") + c.exchange.getRequestURI();
            PortalStub.RawReply redirect = new PortalStub.RawReply(302, "text/plain", new byte[0]);
            redirect.headers.put("Location", "https://login.portal.example/cas/login?service=" + encode(here));
            return redirect;
        }
        JSONObject teacher = c.state.account(userId);
        JSONArray vas = teacher.getJSONArray("vas");
        if (!NoticeHandlers.isTeacher(teacher) || vas == null || !vas.contains("eattend")) {
            return page(403, "Roll call", "<p>This account cannot take the roll call.</p>", 0);
        }
        boolean chinese = cookie(c, "lang").startsWith("zh");
        String classId = c.fields.get("classid");
        StringBuilder html = new StringBuilder();
        html.append("<h1>").append(escape(chinese ? teacher.getString("cname") : teacher.getString("ename"))).append("</h1>");
        html.append("<p>").append(CalendarHandlers.day(c.now)).append("</p>");
        if (classId == null) {
            html.append("<ul>");
            for (JSONObject cls : CalendarHandlers.classesOf(c, teacher)) {
                int present = 0;
                int total = 0;
                for (JSONObject student : classStudents(c, cls)) {
                    total++;
                    Half half = todayMorning(c, student);
                    if (half != null && half.tap != null) {
                        present++;
                    }
                }
                html.append("<li><a href=\"").append(c.baseUrl).append("/eattend/teachereyeball?classid=").append(cls.getIntValue("id"))
                        .append("\">").append(escape(cls.getString("classname"))).append("</a> ")
                        .append(present).append(" / ").append(total).append("</li>");
            }
            html.append("</ul>");
            return page(200, "Roll call", html.toString(), 1);
        }
        JSONObject cls = null;
        for (JSONObject candidate : CalendarHandlers.classesOf(c, teacher)) {
            if (String.valueOf(candidate.getIntValue("id")).equals(classId)) {
                cls = candidate;
            }
        }
        if (cls == null) {
            return page(404, "Roll call", "<p>No such class.</p>", 1);
        }
        html.append("<h2>").append(escape(cls.getString("classname"))).append("</h2><table>");
        for (JSONObject student : classStudents(c, cls)) {
            Half half = todayMorning(c, student);
            String status = half == null ? "-" : chinese ? half.status.getString("cdesc") : half.status.getString("desc");
            html.append("<tr><td>").append(escape(chinese ? student.getString("cname") : student.getString("ename")))
                    .append("</td><td>").append(escape(status)).append("</td><td>")
                    .append(half == null || half.tap == null ? "" : half.tap).append("</td></tr>");
        }
        html.append("</table>");
        return page(200, "Roll call", html.toString(), 2);
    }

    private static List<JSONObject> classStudents(Call c, JSONObject cls) {
        List<JSONObject> students = new ArrayList<>();
        for (JSONObject account : PortalState.objects(c.state.data.getJSONArray("accounts"))) {
            if (PortalState.ROLE_STUDENT.equals(account.getString("role")) && cls.getString("school").equals(account.getString("school"))
                    && cls.getString("classname").equals(account.getString("class_name"))) {
                students.add(account);
            }
        }
        return students;
    }

    /** The student's morning half of today, or null (none yet, or no attendance records). */
    private static Half todayMorning(Call c, JSONObject student) {
        long midnight = CalendarHandlers.day(c.now).atStartOfDay(PortalState.ZONE).toEpochSecond();
        try {
            for (Half half : halves(c, student, midnight, midnight + 86399)) {
                if (half.morning && !half.noSchoolDay) {
                    return half;
                }
            }
        } catch (PortalError e) {
            // the school keeps no attendance records
        }
        return null;
    }

    private static PortalStub.RawReply page(int status, String title, String body, int pageIndex) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body>" + body
                + "<input type=\"hidden\" class=\"page_index\" value=\"" + pageIndex + "\"></body></html>\n";
        return new PortalStub.RawReply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String cookie(Call c, String name) {
        List<String> headers = c.exchange.getRequestHeaders().get("Cookie");
        for (int i = 0; headers != null && i < headers.size(); i++) {
            for (String pair : headers.get(i).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        return "";
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
