/*
 * Calls the app's PortalAdapter directly against the portal at the URL in the parentapp.server
 * property. Each call hands a Reply callback to the adapter and runs the main looper until the
 * callback fires, and ok and failure then demand success or failure. Most tests log in first,
 * because the adapter keeps the session between calls, and calls made without one fail with 13.
 * Several tests chain calls, such as signing and then reading the reply back, or pairing a card,
 * paying, and then reading the history. Others fetch URLs with the session's cookies, as the app's
 * image loads do, to check served files such as a PNG and an XLSX workbook.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bumptech.glide.load.model.GlideUrl;
import com.pccw.hktedu.parentapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.lanvalix.mmct.parentapp.gcm.GcmRegistration;
import org.lanvalix.mmct.parentapp.model.AttendanceDetail;
import org.lanvalix.mmct.parentapp.model.AttendanceRecord;
import org.lanvalix.mmct.parentapp.model.CalendarModel;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.ECAReply;
import org.lanvalix.mmct.parentapp.model.Event;
import org.lanvalix.mmct.parentapp.model.EventClass;
import org.lanvalix.mmct.parentapp.model.EventNote;
import org.lanvalix.mmct.parentapp.model.MediaModel;
import org.lanvalix.mmct.parentapp.model.MessageItem;
import org.lanvalix.mmct.parentapp.model.MyAttendanceRecord;
import org.lanvalix.mmct.parentapp.model.MyAttendanceReplyStatistics;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.model.News;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.NoticeReply;
import org.lanvalix.mmct.parentapp.model.PPSOrderInfo;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.PayResult;
import org.lanvalix.mmct.parentapp.model.PaymentHistory;
import org.lanvalix.mmct.parentapp.model.ReplyStatistics;
import org.lanvalix.mmct.parentapp.model.SimpleNoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.SubNotice;
import org.lanvalix.mmct.parentapp.model.TngAuth;
import org.lanvalix.mmct.parentapp.model.UhubSid;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.model.portal.ServerClient;
import org.lanvalix.mmct.parentapp.model.xml.FeatureVideo;
import org.lanvalix.mmct.parentapp.model.xml.FolderList;
import org.lanvalix.mmct.parentapp.model.xml.ImageInfo;
import org.lanvalix.mmct.parentapp.model.xml.ItemInfo;
import org.lanvalix.mmct.parentapp.model.xml.RootFolder;
import org.lanvalix.mmct.parentapp.model.xml.VideoList;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The portal calls of accounts, sessions and notices, of homework, calendar, attendance, campus TV
 * and news, payments and push, through the app's own PortalAdapter as ParentApp builds it (and the
 * push calls of GcmRegistration and ServerClient) against the running stand-in: what the app
 * parses from each reply into its model.
 */
public class PortalCallsTest extends AppTest {

    /** The outcome of one call, as its callback heard it. */
    static class Reply<T> implements PortalAdapter.PortalCallback<T> {
        /**
         * Set last in both callbacks, after the result or the code has been stored, so a waiter
         * that sees done also sees the outcome.
         */
        boolean done;
        T result;
        /**
         * Boxed so that null can mean no failure was heard, since an int would default to 0 and a
         * real failure code could not be told apart from success.
         */
        Integer code;
        String reason;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onFailure(int code, String reason) {
            this.code = code;
            this.reason = reason;
            done = true;
        }
    }

    static PortalAdapter adapter() {
        // This is the app's own adapter, so the login session made in one call carries over to the
        // calls that follow in the same test.
        return ParentApp.getPortalAdapter();
    }

    /** Starts a call and runs the main looper until its callback has been heard. */
    static <T> Reply<T> await(Function<Reply<T>, Boolean> start) {
        Reply<T> reply = new Reply<>();
        // The start function returns whether the adapter accepted the call. A false result fails
        // the test at once instead of waiting for a callback that will never come.
        assertTrue("the call was not started", start.apply(reply));
        idleUntil(() -> reply.done);
        return reply;
    }

    /** The result of a call that must succeed. */
    static <T> T ok(Function<Reply<T>, Boolean> start) {
        Reply<T> reply = await(start);
        // A failure leaves code set and result null. Success is known only by code still being
        // null, because a successful result may itself be null.
        if (reply.code != null) {
            fail("the call failed: " + reply.code + " " + reply.reason);
        }
        return reply.result;
    }

    /** The error code of a call that must fail. */
    static <T> int failure(Function<Reply<T>, Boolean> start) {
        Reply<T> reply = await(start);
        if (reply.code == null) {
            fail("the call succeeded with " + reply.result);
        }
        return reply.code;
    }

    static Parent logIn(String account, String password) {
        return ok((Reply<Parent> r) -> adapter().login(account, password, "0", false, r));
    }

    /** A file in the app's cache directory, as a picked file the app uploads. */
    static File localFile(String name, String text) throws IOException {
        // Lives in the app's cache directory and is overwritten on each call with the text as
        // UTF-8 bytes. The path is what the upload calls are given.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static String server() {
        return System.getProperty("parentapp.server");
    }

    @Test
    public void loginIsParsedIntoTheParentWithItsRoleAndServicesAndAWrongPasswordFailsWith112() {
        Parent parent = logIn("parent1", "Pass1234");
        assertEquals(ParentApp.RoleType.parent, parent.getRole());
        assertEquals("parent1", parent.getLoginName());
        assertEquals(1001, parent.getUserId());
        assertEquals("Chan Tai Man", parent.getEName());
        assertEquals("parent1@example.com", parent.getEmail());
        assertEquals(1, parent.getTngEnabled());
        assertFalse(parent.isChangePassword());

        // A teacher takes its permissions from its own services
        Parent teacher = logIn("tchan@hvps", "Teach1234");
        assertEquals(ParentApp.RoleType.teacher, teacher.getRole());
        assertEquals("tchan@hvps", teacher.getLoginName());
        assertTrue(teacher.hasPermission("staff_attend"));
        assertTrue(teacher.hasPermission("campus_tv"));
        assertFalse(teacher.hasPermission("tapngo"));
        assertTrue(teacher.isDownloadRight());

        // The must-change flag, and a Google sign-in with e-mail and id token
        assertTrue(logIn("parent3", "Temp1234").isChangePassword());
        Parent google = ok((Reply<Parent> r) -> adapter().login("g.wong@example.org", "google-id-token-3002", "0", true, r));
        assertEquals(ParentApp.RoleType.teacher, google.getRole());
        assertEquals(3002, google.getUserId());

        // The wrong password and a mismatched token both fail with the same code, 112.
        assertEquals(112, failure((Reply<Parent> r) -> adapter().login("parent1", "Wrong999", "0", false, r)));
        assertEquals(112, failure((Reply<Parent> r) -> adapter().login("g.wong@example.org", "another-token", "0", true, r)));
    }

    @Test
    public void aCallWithoutASessionFailsWith13() {
        // Runs before any login, so there is no session yet.
        assertEquals(13, failure((Reply<ArrayList<Child>> r) -> adapter().getChildren(r)));
        assertEquals(13, failure((Reply<NoticeQueryResult> r) -> adapter().getNotices(false, 2001, 0, 0, null, r)));

        logIn("parent1", "Pass1234");
        List<Child> children = ok((Reply<ArrayList<Child>> r) -> adapter().getChildren(r));
        assertEquals(2, children.size());
        Child first = children.get(0);
        assertEquals(2001, first.getUserId());
        assertEquals("Harbour View Primary School", first.getSchoolEname());
        // The school URL is built on the same server base that the tests run against.
        assertEquals(server() + "/HVPS", first.getSchoolUrl());
        assertTrue(first.hasPermission("student_activities"));
        assertFalse(children.get(1).hasPermission("campus_tv"));

        ok((Reply<Void> r) -> adapter().logout(r));
        // Logging out ends the session, so the same call fails again with 13.
        assertEquals(13, failure((Reply<ArrayList<Child>> r) -> adapter().getChildren(r)));
    }

    private static Map<Integer, Notice> notices(boolean lastSemester, int start, int limit, String keyword) {
        // Notices of student 2001 come back as a SimpleNoticeQueryResult, and the cast depends on
        // that concrete type. The map keys by notice id, so a duplicate id keeps only its last
        // notice.
        SimpleNoticeQueryResult result = (SimpleNoticeQueryResult) PortalCallsTest.<NoticeQueryResult>ok(
                r -> adapter().getNotices(lastSemester, 2001, start, limit, keyword, r));
        Map<Integer, Notice> byId = new HashMap<>();
        for (Notice notice : result.getResultList()) {
            byId.put(notice.getId(), notice);
        }
        return byId;
    }

    @Test
    public void noticesAreParsedIntoTheAppsNoticesOfEachReplyType() {
        logIn("parent1", "Pass1234");
        // Start 0, limit 0 and no keyword fetch the full current-semester list.
        Map<Integer, Notice> notices = notices(false, 0, 0, null);
        assertTrue(notices.keySet().containsAll(Arrays.asList(101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112)));

        Notice readOnly = notices.get(101);
        assertEquals(Notice.NoticeType.ReadOnly, readOnly.getNoticeType());
        assertTrue(readOnly.isAutoSignReadOnly());
        assertEquals(Notice.NoticeStatus.Signed, readOnly.getNoticeStatus());

        Notice choice = notices.get(102);
        assertEquals(Notice.NoticeType.Choice, choice.getNoticeType());
        assertEquals(Arrays.asList("Will attend", "Will not attend"), choice.getOptions());
        assertEquals(Notice.NoticeStatus.Normal, choice.getNoticeStatus());
        assertTrue(choice.isUnread());

        assertEquals(Notice.NoticeType.Choices, notices.get(103).getNoticeType());
        // Notice 103 already carries a stored reply, which the later readback test reads as
        // choices 0 and 2.
        assertTrue(notices.get(103).isReplied());

        Notice items = notices.get(104);
        assertEquals(Notice.NoticeType.ItemQuantities, items.getNoticeType());
        assertEquals(Arrays.asList("120", "280", "65"), items.getPrices());
        // The limit of the second item of notice 104 is 2.
        assertEquals(2, items.getNumRangeList().get(1).getMax());
        assertEquals(1, items.getHasPayment());
        assertEquals(Notice.NoticeStatus.Payment, items.getNoticeStatus());

        assertEquals(Notice.NoticeType.Comment, notices.get(105).getNoticeType());

        Notice attachment = notices.get(106);
        assertEquals(Notice.NoticeType.Attachment, attachment.getNoticeType());
        assertEquals(server() + "/filedownload?itemid=9001", attachment.getAttachments().get(0).getPath());
        assertEquals("health-form.txt", attachment.getAttachments().get(0).getFileName());

        Notice eca = notices.get(107);
        assertEquals(Notice.NoticeType.ECAEnrollment, eca.getNoticeType());
        assertEquals(3, eca.getECA_activities().size());
        assertEquals("Robotics Club", eca.getECA_activities().get(2).getName());
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO", eca.getECA_activities().get(0).getDatetime().get(0).getRrule());
        assertEquals(2, eca.getECAext().getMax());
        assertEquals(Integer.valueOf(1), eca.getECAext().getLimitedByCategoryMap().get("Sports"));

        List<SubNotice> subNotices = notices.get(108).getSubNotices();
        assertEquals(3, subNotices.size());
        assertEquals(SubNotice.NoticeType.Comment, subNotices.get(0).getNoticeType());
        assertEquals(3, subNotices.get(1).getOptions().size());
        assertEquals(SubNotice.NoticeType.Attachment, subNotices.get(2).getNoticeType());

        Notice sections = notices.get(109);
        assertEquals(5, sections.getSectionsData().get(0).getQuestion().size());
        assertEquals("T-shirt size", sections.getSectionsData().get(0).getQuestion().get(1).getContent());

        assertEquals(Notice.NoticeType.ECAAck, notices.get(110).getNoticeType());
        assertEquals(Notice.NoticeStatus.Overdue, notices.get(111).getNoticeStatus());
        assertEquals(Notice.NoticeStatus.Urgent, notices.get(112).getNoticeStatus());

        // The last semester's notices, paging down by nid, and the title keyword
        assertEquals(new HashSet<>(Arrays.asList(91, 92)), notices(true, 0, 0, null).keySet());
        // Start is an inclusive notice id and the list pages downward. A start of 105 with a limit
        // of 2 returns 105 and then 104.
        assertEquals(new HashSet<>(Arrays.asList(104, 105)), notices(false, 105, 2, null).keySet());
        assertEquals(new HashSet<>(Arrays.asList(104)), notices(false, 0, 0, "uniform").keySet());
    }

    private static NoticeReply sign(int nid, NoticeReply reply) {
        // Signs with -1 as the last argument, then reads the reply back, so each check sees what
        // the portal stored and not the object that was sent.
        ok((Reply<Void> r) -> adapter().signNotice(2001, nid, reply, -1, r));
        return ok((Reply<NoticeReply> r) -> adapter().getNoticeReply(2001, nid, r));
    }

    @Test
    public void aStoredReplyIsReadBackByGetNoticeReplyInItsTypesShape() throws IOException {
        logIn("parent1", "Pass1234");
        NoticeReply given = ok((Reply<NoticeReply> r) -> adapter().getNoticeReply(2001, 103, r));
        assertArrayEquals(new int[] {0, 2}, given.getReplyIntegers());

        // One of the first item and two of the third make 1×120 + 0×280 + 2×65 = 250, the amount
        // that is set and then read back.
        NoticeReply quantities = new NoticeReply(1, 0, 2);
        quantities.setAmount(250);
        NoticeReply stored = sign(104, quantities);
        assertArrayEquals(new int[] {1, 0, 2}, stored.getReplyIntegers());
        assertEquals(250.0, stored.getAmount(), 0.001);
        assertEquals(0, stored.getTransactionStatus());

        NoticeReply comment = new NoticeReply("Shorter races, please");
        assertEquals("Shorter races, please", sign(105, comment).getReplyString());

        // A file reply comes back as the URL of the stored file
        NoticeReply file = new NoticeReply();
        // Sent as a local file path and read back as the portal's download URL for the stored
        // file.
        file.setReplyStrings(localFile("health-form.jpg", "signed form").getPath());
        String[] urls = sign(106, file).getReplyStrings();
        assertTrue(urls[0], urls[0].startsWith(server() + "/filedownload?itemid="));

        NoticeReply eca = new NoticeReply();
        // Each ECAReply pairs an activity id with its priority, and the order in the array is kept
        // on readback.
        eca.setReplyObjects(new Object[] {new ECAReply(7003, 1), new ECAReply(7002, 2)});
        Object[] choices = sign(107, eca).getReplyObjects();
        assertEquals(7003, ((ECAReply) choices[0]).getActivityid());
        assertEquals(2, ((ECAReply) choices[1]).getPriority());

        // Sub-notice replies in list order, the attachment one as a file part
        NoticeReply main = new NoticeReply(0);
        NoticeReply dietary = new NoticeReply("No nuts", "");
        NoticeReply home = new NoticeReply(new int[] {1}, "");
        NoticeReply slip = new NoticeReply();
        slip.setReplyStrings(localFile("slip.png", "consent slip").getPath());
        // Only the attachment sub-reply gets its sub-notice id, and it is sent as a file part.
        slip.setSubNoticeId(8103);
        main.setSubNoticesReply(new ArrayList<>(Arrays.asList(dietary, home, slip)));
        List<NoticeReply> subs = sign(108, main).getSubNoticesReply();
        assertEquals("No nuts", subs.get(0).getReplyString());
        assertArrayEquals(new int[] {1}, subs.get(1).getReplyIntegers());
        assertTrue(subs.get(2).getReplyStrings()[0].startsWith("http"));

        // Section question replies carry their question and section
        NoticeReply join = new NoticeReply(0);
        NoticeReply size = new NoticeReply(2);
        size.setQid(602);
        NoticeReply allergies = new NoticeReply("None");
        allergies.setQid(601);
        // Allergies are given before size, and each answer keeps its question id. The portal also
        // fills in the section id, 501, on readback.
        join.setSectionReply(new ArrayList<>(Arrays.asList(allergies, size)));
        List<NoticeReply> answers = sign(109, join).getSectionReply();
        assertEquals(601, answers.get(0).getQid());
        assertEquals(501, answers.get(0).getSectionId());
        assertEquals("None", answers.get(0).getReplyString());
        assertArrayEquals(new int[] {2}, answers.get(1).getReplyIntegers());

        // A repeat, a notice past its deadline and an unknown notice
        assertEquals(1016, failure((Reply<Void> r) -> adapter().signNotice(2001, 105, new NoticeReply("again"), -1, r)));
        assertEquals(5308419, failure((Reply<Void> r) -> adapter().signNotice(2001, 111, new NoticeReply(0), -1, r)));
        assertEquals(5308418, failure((Reply<Void> r) -> adapter().signNotice(2001, 999, new NoticeReply(0), -1, r)));
    }

    /** Fetches a URL the app builds, with the portal session's cookies as the app's image loads send them. */
    private static byte[] fetch(String url) throws IOException {
        // getCookiesGlide builds the URL with the session cookie headers. Copying them onto a
        // plain HttpURLConnection makes this request carry what the app's image loads carry.
        GlideUrl glideUrl = CommonUtils.getCookiesGlide(url);
        HttpURLConnection connection = (HttpURLConnection) glideUrl.toURL().openConnection();
        for (Map.Entry<String, String> header : glideUrl.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and the loop stops on any result that is
            // not positive.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void theTimetableImageAndTheReplyStatisticsTheAppGetsUnderApiAreServed() throws IOException {
        logIn("parent1", "Pass1234");
        List<EventClass> classes = ok((Reply<List<EventClass>> r) -> adapter().getClassList(2001, r));
        assertEquals(1, classes.size());
        assertEquals(31, classes.get(0).getClassid());
        // As TimetableChildView builds it
        Context context = RuntimeEnvironment.getApplication();
        // The string resource is formatted with the student id, a bracketed list of class ids and
        // the language. Spaces are then removed, so "[31]" stays as it is even when the format
        // adds space.
        String url = adapter().getServerApiUrl() + String.format(context.getString(R.string.url_timetable_download),
                "2001", "[" + classes.get(0).getClassid() + "]", "en").replace(" ", "");
        byte[] png = fetch(url);
        // A served PNG starts with the byte 0x89 followed by "PNG".
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        // As the teacher's notice detail builds it, for its notice number 4 of the current semester
        logIn("tchan@hvps", "Teach1234");
        // Logs in as the teacher, because reply statistics are fetched with a teacher's session.
        // The XLSX workbook that comes back is a ZIP archive.
        byte[] xlsx = fetch(adapter().getServerApiUrl() + String.format(context.getString(R.string.url_reply_statistic_download), 4, 22));
        String sheet = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Only the first worksheet's XML is read. It is read fully before the next entry
                // is requested.
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    sheet = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }
        assertNotNull(sheet);
        assertTrue(sheet, sheet.contains("Chan Siu Ming") && sheet.contains("Lee Siu Wah"));
    }

    /**
     * A fixed offset of +8 with no daylight rules, so "today" in the tests stays the same date
     * that the portal works with.
     */
    private static final ZoneId HONG_KONG = ZoneId.of("GMT+8");

    private static long now() {
        // The portal calls take epoch seconds, not milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    private static int day(LocalDate date) {
        // BASIC_ISO_DATE gives yyyyMMdd digits, read as one int in the same shape as the 20990101
        // upper bound passed below.
        return Integer.parseInt(date.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    private static Map<Integer, NewHomework> homework(int dueStart, String course) {
        Map<Integer, NewHomework> byId = new HashMap<>();
        for (NewHomework hw : PortalCallsTest.<List<NewHomework>>ok(r -> adapter().retrieveHomeworkList(2001, dueStart, 20990101, course, r))) {
            // Photo-only entries are keyed 0 so the test can look them up, and two of them would
            // collapse into one key.
            byId.put(hw.isOnlyPhoto() ? 0 : hw.getId(), hw);
        }
        return byId;
    }

    @Test
    public void theHomeworkListIsParsedIntoNewHomeworkAndCheckingChangesItsStatus() {
        logIn("parent1", "Pass1234");
        Map<Integer, NewHomework> list = homework(day(LocalDate.now(HONG_KONG)), null);
        // Due from today on: the dictation due yesterday is left out; the photo-only entry is kept
        assertEquals(new TreeSet<>(Arrays.asList(0, 8001, 8002, 8003, 8004)), new TreeSet<>(list.keySet()));
        assertTrue(list.get(0).isOnlyPhoto());
        assertEquals("502", list.get(0).getAttachment().getItemId());
        NewHomework worksheet = list.get(8002);
        assertEquals("Worksheet 5B, questions 1 to 10", worksheet.getHwname());
        assertEquals(31, worksheet.getClassid());
        assertEquals(45, worksheet.getWorkload());
        assertTrue(worksheet.isChecked());
        assertTrue(worksheet.getAttachment().getUrl(), worksheet.getAttachment().getUrl().contains("itemid=501&sid="));
        assertFalse(list.get(8001).isChecked());

        // Checking sets 8001 to checked and unchecks 8002, which the refreshed list then shows.
        ok((Reply<String> r) -> adapter().checkHomework(8001, 2001, true, r));
        ok((Reply<String> r) -> adapter().checkHomework(8002, 2001, false, r));
        list = homework(day(LocalDate.now(HONG_KONG)), null);
        assertTrue(list.get(8001).isChecked());
        assertFalse(list.get(8002).isChecked());

        // A due start of 0 takes every due date, and the course filter keeps only the Mathematics
        // worksheet.
        assertEquals(Arrays.asList(8002), new ArrayList<>(homework(0, "Mathematics").keySet()));
    }

    private static CalendarModel events(long start, long end) {
        // The two null filters fetch all events for student 2001 in the window.
        return ok((Reply<CalendarModel> r) -> adapter().getCalEvents(start, end, 2001, null, null, r));
    }

    private static Event event(CalendarModel model, int id) {
        for (Event event : model.getEvent_data()) {
            if (event.getId() == id) {
                return event;
            }
        }
        // Returning null for an absent id lets a test assert that an event is missing, as with the
        // other class's event.
        return null;
    }

    @Test
    public void calendarEventsAreParsedIntoTheCalendarModelAndASavedNoteIsReadBack() throws IOException {
        logIn("parent1", "Pass1234");
        LocalDate today = LocalDate.now(HONG_KONG);
        long start = today.atStartOfDay(HONG_KONG).toEpochSecond();
        // The window is 30 days of 86400 seconds each, 2,592,000 seconds after the start of today
        // in Hong Kong.
        CalendarModel month = events(start, start + 30 * 86400);
        Event outing = event(month, 4003);
        assertEquals("class", outing.getType());
        assertEquals("3A", outing.getClassinfo().get(0).getClassName());
        assertTrue(outing.getUhubfileid(), outing.getUhubfileid().contains("itemid=602&sid="));
        assertFalse(outing.hasNote());
        assertEquals(2, event(month, 4002).getCustomizedTime().getE_detail_time().size());
        assertTrue(event(month, 4004).getRrule().startsWith("FREQ=WEEKLY;UNTIL="));
        assertNull("another class's event", event(month, 4007));
        assertEquals("Harbour Stadium", event(month, 4001).getVenue());
        // Cycle days keyed as the calendar's day cells name themselves
        for (int d = 0; d < 7; d++) {
            LocalDate date = today.plusDays(d);
            // The key has no zero padding, so the third month's ninth day ends in "-3-9", matching
            // how the day cells name themselves.
            String key = date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth();
            // DayOfWeek values 6 and 7 are Saturday and Sunday, which have no cycle day. Each
            // weekday in the next seven days must have one.
            boolean weekend = date.getDayOfWeek().getValue() >= 6;
            assertEquals(key, !weekend, month.getCycle_timetable_data().containsKey(key));
        }

        // A note with a file (class-like events are type 1), then without the file
        EventNote note = new EventNote("Bring a hat", null, localFile("map.png", "map").getPath(), 1);
        ok((Reply<String> r) -> adapter().saveCalNote(4003, 1, 2001, note, false, r));
        EventNote stored = ok((Reply<EventNote> r) -> adapter().getCalNote(4003, 2001, 1, r));
        assertEquals("Bring a hat", stored.getNote());
        assertEquals(1, stored.getNotify());
        assertTrue(stored.getAttachment(), stored.getAttachment().startsWith(server() + "/filedownload?itemid="));
        assertTrue(event(events(start, start + 30 * 86400), 4003).hasNote());

        EventNote textOnly = new EventNote("Bring a hat and water", null, null, -1);
        // The text-only note is saved with the flag set to true, and the attachment then reads
        // back as an empty string.
        ok((Reply<String> r) -> adapter().saveCalNote(4003, 1, 2001, textOnly, true, r));
        stored = ok((Reply<EventNote> r) -> adapter().getCalNote(4003, 2001, 1, r));
        assertEquals("Bring a hat and water", stored.getNote());
        assertEquals("", stored.getAttachment());
        // A note of another type is a successful call whose result is null.
        assertNull("no note of another type", ok((Reply<EventNote> r) -> adapter().getCalNote(4003, 2001, 2, r)));
    }

    @Test
    public void attendanceRecordsAndStatisticsAreParsedForAChildAndForATeacher() {
        logIn("parent1", "Pass1234");
        long end = now();
        // The window covers the 20 days before now, both ends in epoch seconds.
        long start = end - 20 * 86400;
        List<AttendanceRecord> records = ok((Reply<List<AttendanceRecord>> r) ->
                adapter().getAttendanceRecords(CommonUtils.subSchoolCode(server() + "/HVPS"), 2001, start, end, false, r));
        AttendanceRecord late = null;
        AttendanceRecord absent = null;
        for (AttendanceRecord record : records) {
            assertEquals(2001, record.getStudent_id());
            if (record.getStatusDescription().equals("Late")) {
                late = record;
            } else if (record.getRemark().equals("Fever")) {
                absent = record;
            }
        }
        assertNotNull(late);
        assertTrue(late.isBefore_noon());
        assertEquals("Traffic delay", late.getReasonDescription());
        assertEquals("Main gate", late.getReader_name());
        assertNotNull(absent);
        assertEquals("Sick leave", absent.getReasonDescription());
        // The absent record has no card tap, so its tap timestamp is 0.
        assertEquals(0, absent.getTap_timestamp());

        ReplyStatistics statistics = ok((Reply<ReplyStatistics> r) ->
                adapter().getAttendanceReplyStatistics("HVPS", 2001, 0, start, end, r));
        assertEquals("Second Term", statistics.getSemester().getDisplayname());
        // Attendance days can never exceed school days, however many records there are.
        assertTrue(statistics.getResult().getTotal_school_days() >= statistics.getResult().getTotal_attendance_days());
        AttendanceDetail lateDays = null;
        for (AttendanceDetail detail : statistics.getResult().getDetails()) {
            if (detail.getStatusDescription().equals("Late")) {
                lateDays = detail;
            }
        }
        assertNotNull(lateDays);
        assertEquals("#FFB74D", lateDays.getPercentage().get(0).getColour_code());
        assertEquals(1f, lateDays.getPercentage().get(0).getPercentage(), 0.01f);

        // A teacher's own records, with the whole school URL as the school code
        logIn("tchan@hvps", "Teach1234");
        // The teacher login replaces the parent's session, so these calls run as teacher 3001.
        List<MyAttendanceRecord> mine = ok((Reply<List<MyAttendanceRecord>> r) ->
                adapter().getTeacherAttendanceRecords(server() + "/HVPS", 3001, start, end, false, r));
        assertEquals(3001, mine.get(0).getTeacher_id());
        assertEquals(1, mine.get(0).getTime_type());
        assertEquals("15:30:00", mine.get(0).getLeave_time());
        MyAttendanceReplyStatistics myStatistics = ok((Reply<MyAttendanceReplyStatistics> r) ->
                adapter().getTeacherAttendanceReplyStatistics(server() + "/HVPS", 3001, 0, start, end, r));
        assertFalse(myStatistics.getResult().getDetails().isEmpty());
    }

    @Test
    public void campusTvXmlIsReadIntoTheAppsXmlModelAndNewsAndMessagesIntoTheirs() {
        logIn("parent1", "Pass1234");
        // Each student id gets its own session id for the video portal. Only the first student's
        // is valid there, since the second one's folder call fails with 50406.
        List<UhubSid> sids = ok((Reply<ArrayList<UhubSid>> r) -> adapter().getuHubSidsByStudents(new int[] {2001, 2002}, r));
        assertEquals(2001, sids.get(0).getStudentid());
        String sid = sids.get(0).getSid();

        RootFolder root = ok((Reply<RootFolder> r) -> adapter().retrieveCampustvFolder(sid, r));
        assertEquals("100", root.getItem().id);
        FolderList folders = ok((Reply<FolderList> r) -> adapter().campustvFolderList(0, 20, "100", sid, r));
        List<String> folderIds = new ArrayList<>();
        for (FolderList.Item item : folders.getList()) {
            folderIds.add(item.id);
        }
        // The staff folder ("S") is not kept
        assertEquals(Arrays.asList("110", "120"), folderIds);
        assertTrue(folders.getList().get(0).thumbnailUrl.contains("?"));

        FeatureVideo media = ok((Reply<FeatureVideo> r) -> adapter().featureVideoList(0, 20, "100", sid, r));
        assertEquals("207", media.getList().get(0).id);
        assertEquals("PHOTO", media.getList().get(0).mediaType);
        assertEquals(35, media.getList().get(1).videoPlayCount);
        VideoList streams = ok((Reply<VideoList> r) -> adapter().videoStreamList("201", sid, r));
        assertEquals(2, streams.size());
        assertEquals("AOS_P_WIFI", streams.get(0).formatId);
        assertEquals("Principal's welcome", streams.getInfoList().get(0).name);
        ImageInfo photo = ok((Reply<ImageInfo> r) -> adapter().imageItemInfo("203", sid, r));
        // The EXIF fields are filled only by parseExif, so model and width are read after calling
        // it.
        photo.parseExif();
        assertEquals("Camera X100", photo.model);
        assertEquals("16", photo.width);
        assertEquals("TXT", ok((Reply<ItemInfo> r) -> adapter().itemInfo("601", sid, r)).getItem().extension);
        FeatureVideo found = ok((Reply<FeatureVideo> r) -> adapter().searchSchoolChannel(sid, "relay", "100", 0, 20, r));
        assertEquals("Relay final", found.getList().get(0).name);
        assertEquals(50406, failure((Reply<RootFolder> r) -> adapter().retrieveCampustvFolder(sids.get(1).getSid(), r)));

        List<News> news = ok((Reply<List<News>> r) -> adapter().getSchoolNews(2001, 0, 0, 0, null, r));
        assertEquals(2, news.size());
        News sportsDay = news.get(0);
        assertEquals("Sports Day 2026", sportsDay.getTitle());
        assertFalse(sportsDay.isRead());
        assertEquals(MediaModel.MediaType.PHOTO, sportsDay.getPhotoAttachments().get(0).getType());
        assertEquals(MediaModel.MediaType.VIDEO, sportsDay.getPhotoAttachments().get(1).getType());
        assertEquals("Sports day programme.txt", sportsDay.getFileAttachments().get(0).getFileName());
        assertTrue(news.get(1).isRead());
        // Marks news 301 as read, so the refetched list shows its first item as read.
        ok((Reply<String> r) -> adapter().readNews(2001, 301, r));
        assertTrue(PortalCallsTest.<List<News>>ok(r -> adapter().getSchoolNews(2001, 0, 0, 0, null, r)).get(0).isRead());

        List<MessageItem> messages = ok((Reply<List<MessageItem>> r) -> adapter().getMessageList(2001, null, 0, r));
        List<Integer> ids = messageIds(messages);
        // Messages come newest id first: 5003, then 5002, then 5001.
        assertTrue(ids.indexOf(5003) < ids.indexOf(5002) && ids.indexOf(5002) < ids.indexOf(5001));
        MessageItem first = messages.get(ids.indexOf(5001));
        assertEquals(102, first.getRelatedEvent().getNoticeId());
        assertEquals(1, first.getUnread());
        // Reading a message returns true, and its unread count then drops from 1 to 0.
        assertTrue(ok((Reply<Boolean> r) -> adapter().readMessage(2001, 5001, r)));
        messages = PortalCallsTest.<List<MessageItem>>ok(r -> adapter().getMessageList(2001, null, 0, r));
        assertEquals(0, messages.get(messageIds(messages).indexOf(5001)).getUnread());
        Notice linked = ok((Reply<Notice> r) -> adapter().getSingleNoticeEvent(2001, 22, "notice", 102, r));
        assertEquals("Parent-Teacher Meeting Attendance", linked.getTitle());
        assertEquals("Sports Day 2026", ok((Reply<News> r) -> adapter().getSingleNewsEvent(2001, 22, "news", 301, r)).getTitle());
    }

    /** A callback that also hears transaction_data, as the payment screen's does. */
    static class PaymentReply extends Reply<String> implements PortalAdapter.PortalCallbackExtension<String> {
        @Override
        public void onFailure(int code, String reason, JSONObject transaction) {
            onFailure(code, reason);
        }
    }

    private static PaymentReply payWithCard(int nid, String amount) {
        PaymentReply reply = new PaymentReply();
        // The call is made directly instead of through await, because payEnotice needs a
        // PaymentReply. The boolean result still shows whether the call started.
        assertTrue(adapter().payEnotice(nid, 2001, 2, amount, amount, reply));
        idleUntil(() -> reply.done);
        return reply;
    }

    @Test
    public void paymentHistoryIsParsedAndAPairedCardPaysARepliedNotice() {
        logIn("parent1", "Pass1234");
        List<PaymentHistory> history = ok((Reply<ArrayList<PaymentHistory>> r) -> adapter().getPaymentHistory(2001, r));
        assertEquals(2, history.size());
        // Newest first: a refunded Alipay payment, then a Tap & Go one
        assertEquals("Swimming Course Fee", history.get(0).getTitle());
        assertEquals(1, history.get(0).getPaymentType());
        assertEquals(2, history.get(0).getTransactionStatus());
        assertEquals("Course cancelled", history.get(0).getRemark());
        assertTrue(history.get(0).getRefundTime() > 0);
        assertEquals("Textbook Fee", history.get(1).getTitle());
        assertEquals(2, history.get(1).getPaymentType());
        assertEquals("350.00", history.get(1).getAmount());
        assertEquals("3A", history.get(1).getClassName());
        assertNull(history.get(1).getRemark());

        NoticeReply order = new NoticeReply(1, 0, 2);
        order.setAmount(250);
        // The amount without extra subsidy is the same 250, since the order carries no subsidy.
        order.setAmountWithoutExtraSubsidy(250);
        ok((Reply<Void> r) -> adapter().signNotice(2001, 104, order, -1, r));

        // Alipay and PPS orders stay unpaid: nothing here completes them
        String orderInfo = ok((Reply<String> r) -> adapter().getAlipayOrderInfo(104, 2001, "250", "School Uniform Order", "Notice 6", r));
        assertTrue(orderInfo, orderInfo.contains("total_fee=\"250.00\""));
        // Status 4 is what the portal reports while the order has no completed payment. The PPS
        // result below reports the same.
        assertEquals(4, ok((Reply<PayResult> r) -> adapter().getAlipayResult(104, 2001, "", r)).getServerStatusCode());
        // The PPS order info is requested with this static key in place, built from student 2001
        // and notice 104.
        PPSOrderInfo.setTransactionKey("2001_104");
        assertEquals("PPS-HVPS-0001", ok((Reply<PPSOrderInfo> r) -> adapter().getPPSOrderInfo(104, 2001, "250", "250", "250", r)).getMerchantid());
        assertEquals(4, ok((Reply<PayResult> r) -> adapter().getPPSResult(104, 2001, r)).getServerStatusCode());

        // Pairing a card, then paying with it
        TngAuth auth = ok((Reply<TngAuth> r) -> adapter().querySchoolTngAuth(2001,
                ServerClient.getQuerySchoolTngAuthApiUsername(), ServerClient.getQuerySchoolTngAuthApiPassword(), r));
        assertEquals("HVPS-TNG-0001", auth.getMerchantId());
        // Before a card is paired the payment fails with 1003. After pairing it succeeds and
        // returns a TNG- reference, and a third payment of the same notice fails with 1.
        assertEquals(Integer.valueOf(1003), payWithCard(104, "250").code);
        ok((Reply<String> r) -> adapter().registrationRecurrentToken("tng-token-0001", 2001, r));
        // The token status lists the codes of the schools that have a paired card.
        assertEquals("[\"HVPS\"]", ok((Reply<String> r) -> adapter().checkTokenStatus(r)));
        PaymentReply paid = payWithCard(104, "250");
        assertNull(paid.code);
        assertTrue(paid.result.startsWith("TNG-"));
        assertEquals(Integer.valueOf(1), payWithCard(104, "250").code);

        history = ok((Reply<ArrayList<PaymentHistory>> r) -> adapter().getPaymentHistory(2001, r));
        assertEquals(104, history.get(0).getNid());
        assertEquals("250.00", history.get(0).getAmount());
        // The new payment is at the head of the history, and its reference matches the one the
        // payment returned.
        assertEquals(paid.result, history.get(0).getReferenceId());
        NoticeReply reply = ok((Reply<NoticeReply> r) -> adapter().getNoticeReply(2001, 104, r));
        // The notice reply now carries transaction status 1 and the same reference.
        assertEquals(1, reply.getTransactionStatus());
        assertEquals(paid.result, reply.getTransactionData().getReference_id());

        ok((Reply<String> r) -> adapter().unregistrationRecurrentToken(2001, r));
        assertEquals("[]", ok((Reply<String> r) -> adapter().checkTokenStatus(r)));

        // ECA favourites of a notice
        assertEquals("1", ok((Reply<String> r) -> adapter().SaveEcaFavorite(107, 2001, Arrays.asList(2, 0), r)));
        assertEquals(Arrays.asList(2, 0), ok((Reply<List<Integer>> r) -> adapter().GetEcaFavorite(107, 2001, r)));
    }

    /** The push server's answer to an unregistration, as GcmRegistration reads the push server's replies. */
    private static String unregister(String token) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("apiusername", ServerClient.getApiusername());
        params.put("apipassword", ServerClient.getApipassword());
        params.put("token", token);
        params.put("userid", "parent1");
        params.put("devicetypeid", "2");
        params.put("servicename", "hkte_parapp");
        params.put("role", "1");
        // Sends the same parameters as the app, calling the push server's unregister method over
        // HTTPS. The JSON reply carries a "result" string, which GcmRegistration's GetJsonMap
        // parses for the resultCode.
        JSONObject reply = new JSONObject(ServerClient.doHttpsGet(params, "UTF-8", ServerClient.getUnregisterMethod()));
        return GcmRegistration.getInstance().GetJsonMap(reply.getString("result")).get("resultCode");
    }

    @Test
    public void pushTokensAreRegisteredReplacedAndUnregisteredAndTheAppKeepsTheAcceptedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GcmRegistration push = GcmRegistration.getInstance();
        // The first registration has no old token. The second call passes "token-one" as the old
        // token so the server replaces it, and the app stores the accepted token each time.
        push.sendRegistrationIdToBackend("token-one", "parent1", "", context, true);
        assertEquals("token-one", push.getRegistrationId(context));
        push.sendRegistrationIdToBackend("token-two", "parent1", "token-one", context, true);
        assertEquals("token-two", push.getRegistrationId(context));
        // The replaced token is no longer registered, and the app's unregistration removes the new one
        assertEquals("3", unregister("token-one"));
        push.sendUnregisterToBackend("token-two", "parent1", true);
        assertEquals("3", unregister("token-two"));
    }

    private static List<Integer> messageIds(List<MessageItem> messages) {
        // Keeps the list's order, so indexOf positions show the order in which the messages
        // arrived.
        List<Integer> ids = new java.util.ArrayList<>();
        for (MessageItem message : messages) {
            ids.add(message.getMessageId());
        }
        return ids;
    }
}
