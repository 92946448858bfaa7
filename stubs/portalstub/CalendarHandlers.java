/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): the
 * school calendar - GetCalEvents (with the cycle days), GetCalNote, SaveCalNote (form or
 * multipart with the file "attach"), GetCalTimetable and GetClassList, and the timetable picture
 * the app loads with GET from <server>/api/parent3.php/GetTimetableImage, from the data file's
 * "classes", "events", "cycles" and "timetable" sections; saved notes are kept in
 * "calendar_notes".
 */
package portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Calendar handlers. A student sees its school's events for everyone and those of its class; a
 * teacher sees all events of its school. Notes belong to (user, event type, event).
 */
final class CalendarHandlers {

    /** Longest span, in days, for which cycle days are worked out. */
    private static final int MAX_CYCLE_DAYS = 400;

    private CalendarHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "GetCalEvents", true, CalendarHandlers::getCalEvents);
        stub.register(PortalStub.PARENT3 + "GetCalNote", true, CalendarHandlers::getCalNote);
        stub.register(PortalStub.PARENT3 + "SaveCalNote", true, CalendarHandlers::saveCalNote);
        stub.register(PortalStub.PARENT3 + "GetCalTimetable", true, CalendarHandlers::getCalTimetable);
        stub.register(PortalStub.PARENT3 + "GetClassList", true, CalendarHandlers::getClassList);
        stub.registerRaw("/api/" + PortalStub.PARENT3 + "GetTimetableImage", CalendarHandlers::timetableImage);
    }

    /* ---------- classes (also for other areas) ---------- */

    /** A teacher's classes (those naming it among "teachers"), or a student's own class. */
    static List<JSONObject> classesOf(Call c, JSONObject account) {
        List<JSONObject> list = new ArrayList<>();
        boolean teacher = NoticeHandlers.isTeacher(account);
        for (JSONObject cls : PortalState.objects(c.state.data.getJSONArray("classes"))) {
            if (!cls.getString("school").equals(account.getString("school"))) {
                continue;
            }
            JSONArray teachers = cls.getJSONArray("teachers");
            if (teacher ? teachers != null && teachers.contains(account.getIntValue("user_id"))
                    : cls.getString("classname").equals(account.getString("class_name"))) {
                list.add(cls);
            }
        }
        return list;
    }

    static JSONObject classById(Call c, int id) {
        for (JSONObject cls : PortalState.objects(c.state.data.getJSONArray("classes"))) {
            if (cls.getIntValue("id") == id) {
                return cls;
            }
        }
        return null;
    }

    /** {user_id} → {data:[{id, classid, classname, gradecname, gradeename}]}. */
    static Object getClassList(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        JSONArray list = new JSONArray();
        for (JSONObject cls : classesOf(c, viewer)) {
            list.add(classInfo(cls));
        }
        JSONObject result = new JSONObject(true);
        result.put("data", list);
        return result;
    }

    private static JSONObject classInfo(JSONObject cls) {
        JSONObject info = new JSONObject(true);
        info.put("id", cls.getIntValue("id"));
        info.put("classid", cls.getIntValue("id"));
        info.put("classname", cls.getString("classname"));
        info.put("gradecname", cls.getString("gradecname"));
        info.put("gradeename", cls.getString("gradeename"));
        return info;
    }

    /* ---------- events ---------- */

    /**
     * {start_time, end_time, user_id, wholesy?, key?} → {data:[event], cycle_timetable_data}.
     * end_time 0 or wholesy "y" reaches to the end of the school year. An event is listed once
     * when it (or, with an rrule, its repetition up to UNTIL) overlaps the range; the app splits
     * repetitions itself. key matches name, cname, description and venue.
     */
    static Object getCalEvents(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        long start = c.data.getLongValue("start_time");
        long end = rangeEnd(c, start);
        String key = c.strArg("key").toLowerCase();
        String sid = CampusTvHandlers.sidFor(c, viewer);

        JSONArray events = new JSONArray();
        for (JSONObject event : visibleEvents(c, viewer)) {
            long timestart = event.getLongValue("timestart");
            long last = event.getLongValue("timeend");
            long until = untilTime(rrule(event));
            if (until > last) {
                last = until;
            }
            if (timestart > end || last < start) {
                continue;
            }
            if (!key.isEmpty() && !(text(event, "name") + "\n" + text(event, "cname") + "\n" + text(event, "description")
                    + "\n" + text(event, "venue")).toLowerCase().contains(key)) {
                continue;
            }
            events.add(eventData(c, event, viewer, sid));
        }
        JSONObject result = new JSONObject(true);
        result.put("data", events);
        result.put("cycle_timetable_data", cycleDays(c, viewer, start, end));
        return result;
    }

    private static JSONObject eventData(Call c, JSONObject event, JSONObject viewer, String sid) {
        JSONObject entry = new JSONObject(true);
        entry.put("id", event.getIntValue("id"));
        entry.put("name", text(event, "name"));
        entry.put("cname", text(event, "cname"));
        entry.put("description", text(event, "description"));
        entry.put("timestart", event.getLongValue("timestart"));
        entry.put("displaytimestart", event.containsKey("displaytimestart") ? event.getLongValue("displaytimestart") : event.getLongValue("timestart"));
        entry.put("timeend", event.getLongValue("timeend"));
        entry.put("type", text(event, "type"));
        entry.put("rrule", rrule(event));
        entry.put("iswholeday", event.getIntValue("iswholeday"));
        String attachment = event.getString("attachment");
        entry.put("uhubfileid", attachment == null ? "" : CampusTvHandlers.downloadUrl(c, attachment) + "&sid=" + sid);
        entry.put("venue", text(event, "venue"));
        JSONArray classinfo = new JSONArray();
        JSONArray classIds = event.getJSONArray("classes");
        for (int i = 0; classIds != null && i < classIds.size(); i++) {
            JSONObject cls = classById(c, classIds.getIntValue(i));
            if (cls != null) {
                classinfo.add(classInfo(cls));
            }
        }
        entry.put("classinfo", classinfo);
        entry.put("excludeholiday", event.getIntValue("excludeholiday"));
        entry.put("excludeholidaydates", text(event, "excludeholidaydates"));
        entry.put("excludedates", text(event, "excludedates"));
        if (event.containsKey("customized_time")) {
            entry.put("customized_time", event.getJSONObject("customized_time"));
        }
        entry.put("hasNote", note(c, viewer.getIntValue("user_id"), eventType(event), event.getIntValue("id")) != null ? 1 : 0);
        return entry;
    }

    /** The events of the viewer's school meant for everyone or for one of the viewer's classes (teachers: all). */
    private static List<JSONObject> visibleEvents(Call c, JSONObject viewer) {
        List<Integer> classIds = new ArrayList<>();
        for (JSONObject cls : classesOf(c, viewer)) {
            classIds.add(cls.getIntValue("id"));
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject event : PortalState.objects(c.state.data.getJSONArray("events"))) {
            if (!event.getString("school").equals(viewer.getString("school"))) {
                continue;
            }
            JSONArray classes = event.getJSONArray("classes");
            boolean forViewer = classes == null || classes.isEmpty() || NoticeHandlers.isTeacher(viewer);
            for (int i = 0; !forViewer && i < classes.size(); i++) {
                forViewer = classIds.contains(classes.getIntValue(i));
            }
            if (forViewer) {
                list.add(event);
            }
        }
        return list;
    }

    /** The note type of an event as the app sends it: 1 class-like, 2 activity, 0 other. */
    private static int eventType(JSONObject event) {
        String type = text(event, "type");
        if (type.equals("course") || type.equals("class") || type.equals("grade") || type.equals("personal")) {
            return 1;
        }
        return type.equals("activity") ? 2 : 0;
    }

    /**
     * The event's rrule; an "until" time of the data file becomes its UNTIL part (yyyyMMdd of
     * that day), placed after FREQ.
     */
    private static String rrule(JSONObject event) {
        String rrule = text(event, "rrule");
        if (rrule.isEmpty() || !event.containsKey("until")) {
            return rrule;
        }
        String until = "UNTIL=" + HomeworkHandlers.dayNumber(event.getLongValue("until"));
        int semicolon = rrule.indexOf(';');
        return semicolon < 0 ? rrule + ";" + until : rrule.substring(0, semicolon) + ";" + until + rrule.substring(semicolon);
    }

    /** The end of an rrule's UNTIL day, or 0 without one. */
    private static long untilTime(String rrule) {
        if (rrule == null) {
            return 0;
        }
        for (String part : rrule.split(";")) {
            if (part.startsWith("UNTIL=") && part.length() >= 14) {
                String day = part.substring(6, 14);
                LocalDate date = LocalDate.of(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)),
                        Integer.parseInt(day.substring(6, 8)));
                return date.plusDays(1).atStartOfDay(PortalState.ZONE).toEpochSecond() - 1;
            }
        }
        return 0;
    }

    /** end_time, or the end of the school year when it is 0 or wholesy is "y". */
    private static long rangeEnd(Call c, long start) {
        long end = c.data.getLongValue("end_time");
        if (end > 0 && !"y".equals(c.strArg("wholesy"))) {
            return end;
        }
        long yearEnd = 0;
        for (JSONObject semester : c.state.semesters()) {
            yearEnd = Math.max(yearEnd, semester.getLongValue("end"));
        }
        return Math.max(yearEnd, Math.max(end, start));
    }

    /**
     * {"y-m-d": cycle day} for the school days (Monday to Friday, not a whole-day holiday event)
     * of the range, counted from the school's cycle start in the data file's "cycles".
     */
    private static JSONObject cycleDays(Call c, JSONObject viewer, long start, long end) {
        JSONObject days = new JSONObject(true);
        JSONObject cycle = null;
        for (JSONObject candidate : PortalState.objects(c.state.data.getJSONArray("cycles"))) {
            if (candidate.getString("school").equals(viewer.getString("school"))) {
                cycle = candidate;
            }
        }
        if (cycle == null) {
            return days;
        }
        Set<LocalDate> holidays = holidays(c, viewer.getString("school"));
        LocalDate first = day(start);
        LocalDate last = day(end);
        if (last.isAfter(first.plusDays(MAX_CYCLE_DAYS))) {
            last = first.plusDays(MAX_CYCLE_DAYS);
        }
        int length = cycle.getIntValue("days");
        int count = 0;
        for (LocalDate date = day(cycle.getLongValue("start")); !date.isAfter(last); date = date.plusDays(1)) {
            if (!isSchoolDay(date, holidays)) {
                continue;
            }
            if (!date.isBefore(first)) {
                days.put(date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth(), count % length + 1);
            }
            count++;
        }
        return days;
    }

    static boolean isSchoolDay(LocalDate date, Set<LocalDate> holidays) {
        return date.getDayOfWeek() != DayOfWeek.SATURDAY && date.getDayOfWeek() != DayOfWeek.SUNDAY && !holidays.contains(date);
    }

    /**
     * The days covered by the school's whole-day events of type holiday or publicholiday; a
     * whole-day event ends at the midnight after its last day.
     */
    static Set<LocalDate> holidays(Call c, String school) {
        Set<LocalDate> days = new HashSet<>();
        for (JSONObject event : PortalState.objects(c.state.data.getJSONArray("events"))) {
            String type = text(event, "type");
            if (event.getString("school").equals(school) && event.getIntValue("iswholeday") == 1
                    && (type.equals("holiday") || type.equals("publicholiday"))) {
                for (LocalDate d = day(event.getLongValue("timestart")); d.isBefore(day(event.getLongValue("timeend"))); d = d.plusDays(1)) {
                    days.add(d);
                }
            }
        }
        return days;
    }

    static LocalDate day(long time) {
        return Instant.ofEpochSecond(time).atZone(PortalState.ZONE).toLocalDate();
    }

    /* ---------- notes ---------- */

    /** {eventid, user_id, eventtype} → {note, attachment, notify?}, or {} without a note. */
    static Object getCalNote(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        JSONObject note = note(c, viewer.getIntValue("user_id"), c.intArg("eventtype"), c.intArg("eventid"));
        JSONObject result = new JSONObject(true);
        if (note != null) {
            result.put("note", note.getString("note"));
            String itemId = note.getString("attach");
            result.put("attachment", itemId == null ? "" : c.baseUrl + FileHandlers.DOWNLOAD_PATH + "?itemid=" + itemId);
            if (note.containsKey("notify")) {
                result.put("notify", note.getIntValue("notify"));
            }
        }
        return result;
    }

    /**
     * {eventid, user_id, eventtype, delete_attach, note?, notify?} plus the optional file part
     * "attach": stores the note text (absent = empty), the reminder and the attachment
     * (delete_attach 1 drops the stored one). A note left with neither text nor attachment is
     * removed. 22 for an event the user does not see.
     */
    static Object saveCalNote(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        int userId = viewer.getIntValue("user_id");
        int eventId = c.intArg("eventid");
        int eventType = c.intArg("eventtype");
        boolean known = false;
        for (JSONObject event : visibleEvents(c, viewer)) {
            known |= event.getIntValue("id") == eventId;
        }
        if (!known) {
            throw new PortalError(22, "Invalid argument: no such event");
        }
        JSONObject note = note(c, userId, eventType, eventId);
        if (note == null) {
            note = new JSONObject(true);
            note.put("user_id", userId);
            note.put("eventtype", eventType);
            note.put("eventid", eventId);
            notes(c).add(note);
        }
        note.put("note", c.strArg("note"));
        if (c.data.containsKey("notify")) {
            note.put("notify", c.intArg("notify"));
        } else {
            note.remove("notify");
        }
        if (c.data.getIntValue("delete_attach") == 1) {
            note.remove("attach");
        }
        RequestBody.FilePart file = c.files.get("attach");
        if (file != null) {
            note.put("attach", c.state.storeFile(file.filename, file.contentType, file.bytes));
        }
        if (note.getString("note").isEmpty() && !note.containsKey("attach")) {
            notes(c).remove(note);
        }
        return null;
    }

    private static JSONObject note(Call c, int userId, int eventType, int eventId) {
        for (JSONObject note : PortalState.objects(notes(c))) {
            if (note.getIntValue("user_id") == userId && note.getIntValue("eventtype") == eventType
                    && note.getIntValue("eventid") == eventId) {
                return note;
            }
        }
        return null;
    }

    /** The saved notes, kept with the loaded data. */
    private static JSONArray notes(Call c) {
        JSONArray notes = c.state.data.getJSONArray("calendar_notes");
        if (notes == null) {
            notes = new JSONArray();
            c.state.data.put("calendar_notes", notes);
        }
        return notes;
    }

    /* ---------- timetable ---------- */

    /**
     * {user_id, start_time, end_time, wholesy?} → {start_time, end_time, timetable_data:[lesson]}:
     * one entry per lesson of the viewer's classes on each school day of the range (end as in
     * GetCalEvents).
     */
    static Object getCalTimetable(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        long start = c.data.getLongValue("start_time");
        long end = rangeEnd(c, start);
        Set<LocalDate> holidays = holidays(c, viewer.getString("school"));
        LocalDate last = day(end);
        if (last.isAfter(day(start).plusDays(MAX_CYCLE_DAYS))) {
            last = day(start).plusDays(MAX_CYCLE_DAYS);
        }
        JSONArray lessons = new JSONArray();
        for (LocalDate date = day(start); !date.isAfter(last); date = date.plusDays(1)) {
            if (!isSchoolDay(date, holidays)) {
                continue;
            }
            long midnight = date.atStartOfDay(PortalState.ZONE).toEpochSecond();
            for (JSONObject cls : classesOf(c, viewer)) {
                for (JSONObject lesson : PortalState.objects(c.state.data.getJSONArray("timetable"))) {
                    if (lesson.getIntValue("classid") != cls.getIntValue("id")
                            || lesson.getIntValue("weekday") != date.getDayOfWeek().getValue()) {
                        continue;
                    }
                    long from = midnight + LocalTime.parse(lesson.getString("start")).toSecondOfDay();
                    long to = midnight + LocalTime.parse(lesson.getString("end")).toSecondOfDay();
                    if (to < start || from > end) {
                        continue;
                    }
                    JSONObject entry = new JSONObject(true);
                    entry.put("item_ename", text(lesson, "item_ename"));
                    entry.put("item_cname", text(lesson, "item_cname"));
                    entry.put("timetable_startdate", midnight);
                    entry.put("timetable_enddate", midnight);
                    entry.put("starttime", from);
                    entry.put("endtime", to);
                    JSONArray classInfo = new JSONArray();
                    classInfo.add(classInfo(cls));
                    entry.put("class_info", classInfo);
                    lessons.add(entry);
                }
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("start_time", start);
        result.put("end_time", end);
        result.put("timetable_data", lessons);
        return result;
    }

    /**
     * GET ?user_id, class_ids (a JSON array such as [31]), lang (zh|en) → a PNG of the week's
     * lessons of those of the classes that are the user's: a column per weekday, a row per
     * lesson time. 403 without a session or for another's user, 404 for no class of the user.
     */
    static PortalStub.RawReply timetableImage(Call c) throws IOException {
        List<JSONObject> classes = new ArrayList<>();
        try {
            JSONArray ids = JSON.parseArray(c.fields.get("class_ids"));
            for (JSONObject cls : classesOf(c, c.student(Integer.parseInt(c.fields.get("user_id"))))) {
                if (ids != null && ids.contains(cls.getIntValue("id"))) {
                    classes.add(cls);
                }
            }
        } catch (PortalError | RuntimeException e) {
            return new PortalStub.RawReply(403, "text/plain", "not permitted".getBytes(StandardCharsets.UTF_8));
        }
        if (classes.isEmpty()) {
            return new PortalStub.RawReply(404, "text/plain", "no such class".getBytes(StandardCharsets.UTF_8));
        }
        boolean chinese = "zh".equals(c.fields.get("lang"));
        List<JSONObject> lessons = new ArrayList<>();
        TreeSet<String> times = new TreeSet<>();
        StringBuilder title = new StringBuilder();
        for (JSONObject cls : classes) {
            title.append(title.length() == 0 ? "" : ", ").append(cls.getString("classname"));
            for (JSONObject lesson : PortalState.objects(c.state.data.getJSONArray("timetable"))) {
                if (lesson.getIntValue("classid") == cls.getIntValue("id")) {
                    lessons.add(lesson);
                    times.add(lesson.getString("start") + "-" + lesson.getString("end"));
                }
            }
        }
        List<String> rows = new ArrayList<>(times);
        int cell = 150;
        int line = 40;
        BufferedImage image = new BufferedImage(cell * 6, line * (rows.size() + 2), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.drawString(title.toString(), 8, 24);
        String[] days = chinese ? new String[] {"星期一", "星期二", "星期三", "星期四", "星期五"}
                : new String[] {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};
        for (int day = 0; day < days.length; day++) {
            g.drawString(days[day], cell * (day + 1) + 8, line + 24);
        }
        for (int row = 0; row < rows.size(); row++) {
            int y = line * (row + 2);
            g.drawLine(0, y, image.getWidth(), y);
            g.drawString(rows.get(row), 8, y + 24);
            for (JSONObject lesson : lessons) {
                if (rows.get(row).equals(lesson.getString("start") + "-" + lesson.getString("end"))) {
                    g.drawString(text(lesson, chinese ? "item_cname" : "item_ename"), cell * lesson.getIntValue("weekday") + 8, y + 24);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new PortalStub.RawReply(200, "image/png", png.toByteArray());
    }

    private static String text(JSONObject object, String key) {
        String value = object.getString(key);
        return value == null ? "" : value;
    }
}
