/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal):
 * homework and activities - RetrieveHomeworkList, CheckHomework, GetHomeworks (the e-learning
 * tasks of the old homework tab) and GetActivities, from the data file's "homework",
 * "elearning" and "activities" sections.
 */
package portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Homework handlers. A student sees the homework of its class; a teacher that of the classes
 * it teaches (see CalendarHandlers.classesOf).
 */
final class HomeworkHandlers {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(PortalState.ZONE);

    private HomeworkHandlers() {
    }

    static void register(PortalStub stub) {
        stub.register(PortalStub.PARENT3 + "RetrieveHomeworkList", true, HomeworkHandlers::retrieveHomeworkList);
        stub.register(PortalStub.PARENT3 + "CheckHomework", true, HomeworkHandlers::checkHomework);
        stub.register(PortalStub.PARENT3 + "GetHomeworks", true, HomeworkHandlers::getHomeworks);
        stub.register(PortalStub.PARENT3 + "GetActivities", true, HomeworkHandlers::getActivities);
    }

    /** A time as the yyyyMMdd number of its day in the app's time zone. */
    static int dayNumber(long time) {
        return Integer.parseInt(DAY.format(Instant.ofEpochSecond(time)));
    }

    /**
     * {user_id, startdate?, enddate?, due_startdate?, due_enddate?, keyword?} (dates yyyyMMdd) →
     * {hwlist:[homework], hwphoto:[photo-only entries]}. startdate/enddate select by the day the
     * homework was given, due_startdate/due_enddate by its deadline (photo-only entries, which
     * have none, by the day given); keyword matches the subject names and the homework name.
     */
    static Object retrieveHomeworkList(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        int viewerId = viewer.getIntValue("user_id");
        int startDate = c.data.getIntValue("startdate");
        int endDate = c.data.getIntValue("enddate");
        int dueStart = c.data.getIntValue("due_startdate");
        int dueEnd = c.data.getIntValue("due_enddate");
        String keyword = c.strArg("keyword").toLowerCase();
        String sid = CampusTvHandlers.sidFor(c, viewer);

        JSONArray hwlist = new JSONArray();
        JSONArray hwphoto = new JSONArray();
        for (JSONObject hw : visibleHomework(c, viewer)) {
            boolean photo = hw.getBooleanValue("photo");
            int given = dayNumber(hw.getLongValue("hwdate"));
            int due = photo ? given : dayNumber(hw.getLongValue("deadline"));
            if ((startDate != 0 && given < startDate) || (endDate != 0 && given > endDate)
                    || (dueStart != 0 && due < dueStart) || (dueEnd != 0 && due > dueEnd)) {
                continue;
            }
            if (!keyword.isEmpty() && !(text(hw, "csubjectname") + "\n" + text(hw, "esubjectname") + "\n" + text(hw, "hwname"))
                    .toLowerCase().contains(keyword)) {
                continue;
            }
            JSONObject cls = CalendarHandlers.classById(c, hw.getIntValue("classid"));
            JSONObject entry = new JSONObject(true);
            entry.put("classid", hw.getIntValue("classid"));
            entry.put("syid", cls == null ? 0 : cls.getIntValue("syid"));
            entry.put("id", photo ? 0 : hw.getIntValue("id"));
            entry.put("deadline", hw.getLongValue("deadline"));
            entry.put("hwname", text(hw, "hwname"));
            entry.put("csubjectname", text(hw, "csubjectname"));
            entry.put("esubjectname", text(hw, "esubjectname"));
            entry.put("hwdate", String.valueOf(given));
            JSONObject attachment = attachment(c, hw.getString("attachment"), sid);
            if (attachment != null) {
                entry.put("attachment", attachment);
            }
            JSONArray checked = hw.getJSONArray("checked");
            entry.put("status", checked != null && checked.contains(viewerId) ? 0 : 1);
            entry.put("lastmodifiedtime", hw.getLongValue("lastmodified"));
            entry.put("workload", hw.getIntValue("workload"));
            (photo ? hwphoto : hwlist).add(entry);
        }
        JSONObject result = new JSONObject(true);
        result.put("hwlist", hwlist);
        result.put("hwphoto", hwphoto);
        return result;
    }

    /** {homework_id, user_id, status}: status 0 marks the homework checked for the student, 1 unchecked. */
    static Object checkHomework(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        int homeworkId = c.intArg("homework_id");
        int status = c.intArg("status");
        JSONObject found = null;
        for (JSONObject hw : visibleHomework(c, viewer)) {
            if (!hw.getBooleanValue("photo") && hw.getIntValue("id") == homeworkId) {
                found = hw;
            }
        }
        if (found == null) {
            throw new PortalError(22, "Invalid argument: no such homework");
        }
        JSONArray checked = found.getJSONArray("checked");
        if (checked == null) {
            checked = new JSONArray();
            found.put("checked", checked);
        }
        Integer viewerId = viewer.getIntValue("user_id");
        if (status == 0 && !checked.contains(viewerId)) {
            checked.add(viewerId);
        } else if (status != 0) {
            checked.remove(viewerId);
        }
        return null;
    }

    /**
     * {user_id, overdue} → {data:[task]}: the e-learning tasks of the student's class, by
     * deadline, with its own submitted/overdue/urgent state; overdue tasks only when overdue = 1.
     */
    static Object getHomeworks(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        boolean withOverdue = c.data.getIntValue("overdue") == 1;
        List<Integer> classIds = classIds(c, viewer);
        List<JSONObject> tasks = new ArrayList<>();
        for (JSONObject task : PortalState.objects(c.state.data.getJSONArray("elearning"))) {
            if (classIds.contains(task.getIntValue("classid"))) {
                tasks.add(task);
            }
        }
        tasks.sort((a, b) -> Long.compare(a.getLongValue("deadline"), b.getLongValue("deadline")));

        JSONArray list = new JSONArray();
        for (JSONObject task : tasks) {
            JSONArray submittedBy = task.getJSONArray("submitted");
            boolean submitted = submittedBy != null && submittedBy.contains(viewer.getIntValue("user_id"));
            long deadline = task.getLongValue("deadline");
            boolean overdue = !submitted && deadline < c.now;
            if (overdue && !withOverdue) {
                continue;
            }
            JSONObject entry = new JSONObject(true);
            entry.put("subject_id", task.getIntValue("subject_id"));
            entry.put("subject_cname", text(task, "subject_cname"));
            entry.put("subject_ename", text(task, "subject_ename"));
            entry.put("subject_name", text(task, "subject_ename"));
            entry.put("name", text(task, "name"));
            entry.put("deadline", deadline);
            entry.put("totalmark", task.getIntValue("totalmark"));
            entry.put("submitted", submitted ? 1 : 0);
            entry.put("overdue", overdue ? 1 : 0);
            entry.put("urgent", !submitted && deadline >= c.now && deadline - c.now < 86400 ? 1 : 0);
            entry.put("module", text(task, "module"));
            entry.put("visible", task.containsKey("visible") ? task.getIntValue("visible") : 1);
            list.add(entry);
        }
        JSONObject result = new JSONObject(true);
        result.put("data", list);
        return result;
    }

    /**
     * {user_id, start_time, end_time} → {data:[activity]}: the activities of the student's school
     * (all of it, its class, or the student by name) that overlap the time range.
     */
    static Object getActivities(Call c) throws PortalError {
        JSONObject viewer = c.student(c.intArg("user_id"));
        long start = c.data.getLongValue("start_time");
        long end = c.data.getLongValue("end_time");
        List<Integer> classIds = classIds(c, viewer);
        JSONArray list = new JSONArray();
        for (JSONObject activity : PortalState.objects(c.state.data.getJSONArray("activities"))) {
            if (!activity.getString("school").equals(viewer.getString("school"))) {
                continue;
            }
            if (activity.containsKey("classid") && !classIds.contains(activity.getIntValue("classid"))) {
                continue;
            }
            JSONArray students = activity.getJSONArray("students");
            if (students != null && !NoticeHandlers.isTeacher(viewer) && !students.contains(viewer.getIntValue("user_id"))) {
                continue;
            }
            long timestart = activity.getLongValue("timestart");
            long duration = activity.getLongValue("timeduration");
            if (timestart >= end || timestart + duration <= start) {
                continue;
            }
            JSONObject entry = new JSONObject(true);
            entry.put("id", activity.getIntValue("id"));
            entry.put("name", text(activity, "name"));
            entry.put("description", activity.getString("description"));
            entry.put("type", text(activity, "type"));
            entry.put("timestart", timestart);
            entry.put("timeduration", duration);
            list.add(entry);
        }
        JSONObject result = new JSONObject(true);
        result.put("data", list);
        return result;
    }

    /** The homework entries of the viewer's classes, in file order. */
    private static List<JSONObject> visibleHomework(Call c, JSONObject viewer) {
        List<Integer> classIds = classIds(c, viewer);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject hw : PortalState.objects(c.state.data.getJSONArray("homework"))) {
            if (classIds.contains(hw.getIntValue("classid"))) {
                list.add(hw);
            }
        }
        return list;
    }

    private static List<Integer> classIds(Call c, JSONObject viewer) {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject cls : CalendarHandlers.classesOf(c, viewer)) {
            ids.add(cls.getIntValue("id"));
        }
        return ids;
    }

    /** {url (with itemid and sid), name, type, itemId} of a uHub item, or null. */
    static JSONObject attachment(Call c, String itemId, String sid) {
        JSONObject item = itemId == null ? null : CampusTvHandlers.item(c, itemId);
        if (item == null) {
            return null;
        }
        JSONObject attachment = new JSONObject(true);
        attachment.put("url", CampusTvHandlers.downloadUrl(c, itemId) + "&sid=" + sid);
        attachment.put("name", item.getString("name"));
        attachment.put("type", CampusTvHandlers.extension(item).toLowerCase());
        attachment.put("itemId", itemId);
        return attachment;
    }

    private static String text(JSONObject object, String key) {
        String value = object.getString(key);
        return value == null ? "" : value;
    }
}
