/*
 * Checks the rules of the portal adapter, its shared default callback, and the calendar-activity
 * and attachment model classes, as the app uses them. The transport tests start a local HttpServer
 * on a free port and answer each path with a fixed status and body. failureCodes calls verifyUser
 * against a given URL and waits, via the inherited idleUntil, until onFailure records a code. An
 * HTTP error arrives as its status, an unreadable body as 0, and a refused connection as -1. The
 * model tests build objects directly and need no server.
 */
package org.lanvalix.mmct.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pccw.hktedu.parentapp.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.lanvalix.mmct.parentapp.model.Activity;
import org.lanvalix.mmct.parentapp.model.Attachment;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules of the classes the first commit called and lacked, as the app uses them. */
public class OwnClassesTest extends AppTest {

    /** What a portal call reports when the transport, not the portal, fails. */
    @Test
    public void transportFailuresReachTheCallbackWithTheirCodes() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/broken", exchange -> reply(exchange, 500, "oops"));
        server.createContext("/text", exchange -> reply(exchange, 200, "not json"));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(Arrays.asList(500), failureCodes(base + "/broken"));
            // A 200 reply whose body cannot be parsed still fails, and its code is 0, not the HTTP
            // status.
            assertEquals(Arrays.asList(0), failureCodes(base + "/text"));
            int closedPort;
            // Binding a ServerSocket and closing it at once yields a port that nothing listens on,
            // so the connection is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            assertEquals(Arrays.asList(-1), failureCodes("http://127.0.0.1:" + closedPort));
        } finally {
            // The server is stopped in finally, so its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /** The screens' shared callback tells the user of a lost connection. */
    @Test
    public void defaultCallbackShowsTheNetworkError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Context context = RuntimeEnvironment.getApplication();
        PortalAdapter adapter = new PortalAdapter("http://127.0.0.1:" + closedPort, "");
        boolean[] done = new boolean[1];
        adapter.verifyUser("parent1", new DefaultPortalCallback<String>(context) {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(int code, String reason) {
                // Calling super keeps the default handling whose toast is checked below; the flag
                // is set only afterwards, so the wait ends after that handling has run.
                super.onFailure(code, reason);
                done[0] = true;
            }
        });
        idleUntil(() -> done[0]);
        assertEquals(context.getString(R.string.alert_network_error), ShadowToast.getTextOfLatestToast());
    }

    /** Calendar activities are listed by start time and shown by their kind. */
    @Test
    public void activitiesSortByStartAndKeepTheirKind() {
        List<Activity> list = new ArrayList<>();
        list.add(new Activity(1, "Sports day", null, "school", 300, 60));
        list.add(new Activity(2, "Class outing", null, "class", 100, 60));
        list.add(new Activity(3, "Piano", null, "personal", 200, 60));
        // The starts are 300, 100 and 200, so sorting by start gives the ids 2, 3, 1.
        Collections.sort(list);
        assertEquals(2, list.get(0).getId());
        assertEquals(3, list.get(1).getId());
        // The kind strings "class", "personal" and "school" map to the matching ActivityType
        // constants.
        assertEquals(Activity.ActivityType.CLASS, list.get(0).getActivityType());
        assertEquals(Activity.ActivityType.PERSONAL, list.get(1).getActivityType());
        assertEquals(Activity.ActivityType.SCHOOL, list.get(2).getActivityType());
    }

    /** An attachment without a name is named, and typed, by its URL's file. */
    @Test
    public void attachmentNamesAndSuffixesComeFromTheFile() {
        // With an empty name, the name is the URL path's last segment without its query,
        // "Report.PDF", and the suffix is the text after its last dot, lower-cased to "pdf".
        Attachment unnamed = new Attachment("http://host/files/Report.PDF?x=1", "", "file", "7");
        assertEquals("Report.PDF", unnamed.getFileName());
        assertEquals("pdf", unnamed.getFileSuffix());
        // A given name wins over the URL, whose last segment has no extension.
        Attachment named = new Attachment("http://host/filedownload?itemid=8", "photo.JPG", "file", "8");
        assertEquals("photo.JPG", named.getFileName());
        assertEquals("jpg", named.getFileSuffix());
        // A file name without a dot gives an empty suffix.
        assertEquals("", new Attachment("http://host/files/readme", "", "file", "9").getFileSuffix());
    }

    /**
     * Returns the codes gathered by the time the first failure arrives, and asserts that onSuccess
     * had not run by then.
     */
    private static List<Integer> failureCodes(String serverUrl) {
        PortalAdapter adapter = new PortalAdapter(serverUrl, "");
        List<Integer> codes = new ArrayList<>();
        // A one-element array lets the anonymous callback record the result.
        Object[] success = new Object[1];
        adapter.verifyUser("parent1", new PortalAdapter.PortalCallback<String>() {
            @Override
            public void onSuccess(String result) {
                success[0] = result;
            }

            @Override
            public void onFailure(int code, String reason) {
                codes.add(code);
            }
        });
        idleUntil(() -> !codes.isEmpty());
        assertNull(success[0]);
        return codes;
    }

    /**
     * Sends the status with a Content-Length equal to the UTF-8 byte count; closing the body
     * stream ends the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
