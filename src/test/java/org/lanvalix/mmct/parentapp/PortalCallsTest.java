package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bumptech.glide.load.model.GlideUrl;
import com.pccw.hktedu.parentapp.R;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.ECAReply;
import org.lanvalix.mmct.parentapp.model.EventClass;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.NoticeReply;
import org.lanvalix.mmct.parentapp.model.Parent;
import org.lanvalix.mmct.parentapp.model.SimpleNoticeQueryResult;
import org.lanvalix.mmct.parentapp.model.SubNotice;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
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
 * The portal calls of accounts, sessions and notices, through the app's own PortalAdapter as
 * ParentApp builds it (pointed at the running stand-in): what the app parses from each reply.
 */
public class PortalCallsTest extends AppTest {

    /** The outcome of one call, as its callback heard it. */
    static class Reply<T> implements PortalAdapter.PortalCallback<T> {
        boolean done;
        T result;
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
        return ParentApp.getPortalAdapter();
    }

    /** Starts a call and runs the main looper until its callback has been heard. */
    static <T> Reply<T> await(Function<Reply<T>, Boolean> start) {
        Reply<T> reply = new Reply<>();
        assertTrue("the call was not started", start.apply(reply));
        idleUntil(() -> reply.done);
        return reply;
    }

    /** The result of a call that must succeed. */
    static <T> T ok(Function<Reply<T>, Boolean> start) {
        Reply<T> reply = await(start);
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

        assertEquals(112, failure((Reply<Parent> r) -> adapter().login("parent1", "Wrong999", "0", false, r)));
        assertEquals(112, failure((Reply<Parent> r) -> adapter().login("g.wong@example.org", "another-token", "0", true, r)));
    }

    @Test
    public void aCallWithoutASessionFailsWith13() {
        assertEquals(13, failure((Reply<ArrayList<Child>> r) -> adapter().getChildren(r)));
        assertEquals(13, failure((Reply<NoticeQueryResult> r) -> adapter().getNotices(false, 2001, 0, 0, null, r)));

        logIn("parent1", "Pass1234");
        List<Child> children = ok((Reply<ArrayList<Child>> r) -> adapter().getChildren(r));
        assertEquals(2, children.size());
        Child first = children.get(0);
        assertEquals(2001, first.getUserId());
        assertEquals("Harbour View Primary School", first.getSchoolEname());
        assertEquals(server() + "/HVPS", first.getSchoolUrl());
        assertTrue(first.hasPermission("student_activities"));
        assertFalse(children.get(1).hasPermission("campus_tv"));

        ok((Reply<Void> r) -> adapter().logout(r));
        assertEquals(13, failure((Reply<ArrayList<Child>> r) -> adapter().getChildren(r)));
    }

    private static Map<Integer, Notice> notices(boolean lastSemester, int start, int limit, String keyword) {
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
        assertTrue(notices.get(103).isReplied());

        Notice items = notices.get(104);
        assertEquals(Notice.NoticeType.ItemQuantities, items.getNoticeType());
        assertEquals(Arrays.asList("120", "280", "65"), items.getPrices());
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
        assertEquals(new HashSet<>(Arrays.asList(104, 105)), notices(false, 105, 2, null).keySet());
        assertEquals(new HashSet<>(Arrays.asList(104)), notices(false, 0, 0, "uniform").keySet());
    }

    private static NoticeReply sign(int nid, NoticeReply reply) {
        ok((Reply<Void> r) -> adapter().signNotice(2001, nid, reply, -1, r));
        return ok((Reply<NoticeReply> r) -> adapter().getNoticeReply(2001, nid, r));
    }

    @Test
    public void aStoredReplyIsReadBackByGetNoticeReplyInItsTypesShape() throws IOException {
        logIn("parent1", "Pass1234");
        NoticeReply given = ok((Reply<NoticeReply> r) -> adapter().getNoticeReply(2001, 103, r));
        assertArrayEquals(new int[] {0, 2}, given.getReplyIntegers());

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
        file.setReplyStrings(localFile("health-form.jpg", "signed form").getPath());
        String[] urls = sign(106, file).getReplyStrings();
        assertTrue(urls[0], urls[0].startsWith(server() + "/filedownload?itemid="));

        NoticeReply eca = new NoticeReply();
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
        GlideUrl glideUrl = CommonUtils.getCookiesGlide(url);
        HttpURLConnection connection = (HttpURLConnection) glideUrl.toURL().openConnection();
        for (Map.Entry<String, String> header : glideUrl.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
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
        String url = adapter().getServerApiUrl() + String.format(context.getString(R.string.url_timetable_download),
                "2001", "[" + classes.get(0).getClassid() + "]", "en").replace(" ", "");
        byte[] png = fetch(url);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        // As the teacher's notice detail builds it, for its notice number 4 of the current semester
        logIn("tchan@hvps", "Teach1234");
        byte[] xlsx = fetch(adapter().getServerApiUrl() + String.format(context.getString(R.string.url_reply_statistic_download), 4, 22));
        String sheet = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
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
}
