/*
 * Exercises the tracker SDK's public calls against StubServer at URL. Sessions are started,
 * resumed, ended, buffered, flushed and handed to and from a WebView, and the tests check what the
 * server receives. A file the server puts at tracker/sdk/nmtrack.cfg is read as the session's
 * config. setUp starts the server for each test. Any test that stores a session in tracker has it
 * ended in tearDown without sending, so no session carries over to the next test. Assertions read
 * the server's recorded posts, gets and hits; views() reduces the hits to their action names in
 * order.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.ixvorix.azapptrackingkit.tracker.AZAppTracker;

import de.briritra.tracker.INMAppTracker;
import de.briritra.tracker.NMAppResult;
import de.briritra.tracker.NMAppTracker;
import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.param.INMAppParameters;
import de.briritra.tracker.param.NMAppParameters;
import de.briritra.tracker.session.NMSessionStore;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;
import de.briritra.tracker.util.js.NMAppSessionState;
import de.briritra.tracker.util.js.NMJavascriptBridge;
import de.briritra.tracker.util.js.NMJavascriptSessionBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Job 19: the tracker SDK's public calls, as a caller uses them, against the tracking stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackerSdkTest {

    /**
     * The tracker base URL: config and hits are requested below it, for example
     * tracker/sdk/nmtrack.cfg.
     */
    private static final String URL = "https://localhost:8443/tracker/sdk/";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private INMAppTracker tracker;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        if (tracker != null) {
            // false ends the session without sending the buffered actions, whereas TrackingTest's
            // setUp passes true to send them.
            tracker.endSession(app, false);
        }
    }

    @Test
    public void sessionsStartSendEndAndResume() throws Exception {
        tracker = start();
        // A second start on a running session is refused with InvalidState and leaves the first
        // session in place.
        assertEquals(NMAppResult.InvalidState, tracker.startSession(app, false));
        assertEquals(NMAppResult.Success, tracker.sendAction(app, "home", true));
        assertEquals(List.of("home"), views());
        NMAppSessionState state = tracker.getState();
        assertEquals("1-2-3-4", state.netmindSID); // from the answer's NETMIND_SID cookie
        assertEquals("1-2-3-4", state.netmindPermSID);
        // One action has been sent, so the sequence stands at 1.
        assertEquals(1, state.actionSequence);

        assertEquals(NMAppResult.Success, tracker.endSession(app, true));
        // Once the session has ended, sends are refused until a session is started or resumed.
        assertEquals(NMAppResult.InvalidState, tracker.sendAction(app, "after end", true));

        assertEquals(NMAppResult.Success, tracker.resumeSession(app, "5-6-7-8", "perm", null, null, 41));
        assertEquals(NMAppResult.Success, tracker.sendAction(app, "resumed", true));
        assertEquals(List.of("home", "resumed"), views());
        assertEquals(41, new JSONObject(server.hits().get(1)).getInt("nm.appclick.seq"));
    }

    @Test
    public void actionsWaitInTheBufferUntilFlushedOrTheBufferIsFull() throws Exception {
        server.put("tracker/sdk/nmtrack.cfg", "BufferSize=3\n");
        tracker = start();
        tracker.sendAction(app, "immediate", true);
        Thread.sleep(500); // the transmission thread, started by the first send, goes idle
        // false keeps the action in the buffer. The 500 ms pause lets the transmission thread go
        // idle first, so it cannot pick the action up early.
        assertEquals(NMAppResult.Success, tracker.sendAction(app, "buffered", false));
        assertEquals(NMAppResult.Success, tracker.sendError(app, "failed", "IOException", "disk full", false));
        Thread.sleep(500);
        // Only the immediate send has arrived; the buffered action and the error are still held.
        assertEquals(List.of("immediate"), views());

        // flush(true) sends the buffer in the order the actions were added, so the error arrives
        // as the third hit.
        assertEquals(NMAppResult.Success, tracker.flush(true));
        assertEquals(List.of("immediate", "buffered", "failed"), views());
        assertEquals("{\"code\":\"IOException\",\"text\":\"disk full\"}",
                new JSONObject(server.hits().get(2)).getJSONObject("nm.apperror").toString());

        for (String view : new String[] {"a", "b", "c"}) {
            tracker.sendAction(app, view, false);
        }
        // After the flush the buffer is empty, so a, b and c fill it to its size of 3 and go out
        // by themselves, giving 3 + 3 = 6 hits.
        AppDriver.waitFor(() -> views().size() == 6); // a full buffer is sent without a flush
    }

    @Test
    public void gzipEncodingFromTheServerConfigCompressesTheHits() throws Exception {
        server.put("tracker/sdk/nmtrack.cfg", "ActionEncoding=gzip\n");
        tracker = start();
        for (String view : new String[] {"one", "two", "three"}) {
            tracker.sendAction(app, view, false);
        }
        tracker.flush(true);
        String body = server.posts().get(server.posts().size() - 1).body;
        // enc=1 marks the compressed body. views() still returns the three names, so the server
        // decodes it before recording the hits.
        assertTrue(body, body.startsWith("enc=1&nmappclick=H4sI")); // base64 of the gzip magic
        assertEquals(List.of("one", "two", "three"), views());
    }

    @Test
    public void refusedBufferedHitsAreSentAgainAndRequiredConfigMustBeServed() throws Exception {
        tracker = start();
        server.setPostStatus(500);
        // an immediate send is not kept when refused, and says so
        assertEquals(NMAppResult.TransmissionFailed, tracker.sendAction(app, "lost", true));
        Thread.sleep(500); // the transmission thread, started by the first send, goes idle
        tracker.sendAction(app, "kept", false);
        // The buffered action survives the refused flush, and the 401 flush that follows sends it
        // again.
        assertEquals(NMAppResult.TransmissionFailed, tracker.flush(true));
        server.setPostStatus(401);
        assertEquals(NMAppResult.TransmissionFailed, tracker.flush(true));
        server.setPostStatus(404); // below 500 and not 401: delivered
        // The 404 flush sends "kept" a third time and counts as delivered, which empties the
        // buffer. That is why the next flush adds no hit. The server records even the hits it
        // refuses, giving one "lost" and three "kept".
        assertEquals(NMAppResult.Success, tracker.flush(true));
        tracker.flush(true);
        assertEquals(List.of("lost", "kept", "kept", "kept"), views());

        // A second tracker built from a config string, which requires nmtrack.cfg to be served
        // before a session may start.
        INMAppTracker strict = NMAppTracker.newInstance(new NMAppConfig("TrackerURL = " + URL + "\nRequireTrackerConfig = 1\n"));
        assertEquals(NMAppResult.TransmissionFailed, strict.startSession(app, true)); // no nmtrack.cfg here: 404
    }

    @Test
    public void webViewSessionBridgeHandsTheSessionOverBothWays() throws Exception {
        tracker = start();
        WebView webView = new WebView(app);
        NMJavascriptBridge bridge = new NMJavascriptBridge(webView);
        // The object the bridge registered on the WebView under this name. The test calls it
        // directly, as the page's script would.
        NMJavascriptSessionBridge page = (NMJavascriptSessionBridge) shadowOf(webView)
                .getJavascriptInterface(NMJavascriptBridge.JAVASCRIPT_SESSION_BRIDGE_VAR);

        // resumeSessionFromWebView waits for the page to answer, so it runs on its own thread
        // while this thread answers in the page's place.
        FutureTask<NMAppResult> fromPage = new FutureTask<>(() -> bridge.resumeSessionFromWebView(tracker));
        new Thread(fromPage).start();
        AppDriver.waitFor(() -> "javascript:NMAppTracker.transferSession();".equals(shadowOf(webView).getLastLoadedUrl()));
        page.setSessionState(URL, "5-6-7-8", "perm", 0, 1234, 7);
        assertEquals(NMAppResult.Success, fromPage.get(10, TimeUnit.SECONDS));
        NMAppSessionState state = tracker.getState();
        assertEquals("5-6-7-8", state.netmindSID);
        assertEquals("perm", state.netmindPermSID);
        assertNull(state.lastTransmittedAction);
        assertEquals(Long.valueOf(1234), state.lastAction);
        assertEquals(7, state.actionSequence);

        // resumeSessionInWebView waits until the page reports that it has taken the session, so it
        // also runs on its own thread.
        FutureTask<Void> toPage = new FutureTask<>(() -> {
            bridge.resumeSessionInWebView(tracker);
            return null;
        });
        new Thread(toPage).start();
        AppDriver.waitFor(() -> shadowOf(webView).getLastLoadedUrl().contains("resumeSession"));
        // The null lastTransmittedAction is written as undefined in the script call.
        assertEquals("javascript:NMAppTracker.resumeSession('5-6-7-8','perm',undefined,1234,7);",
                shadowOf(webView).getLastLoadedUrl());
        // Once the page takes the lock, the call returns and the app's tracker no longer holds a
        // session.
        page.notifySessionLock();
        toPage.get(10, TimeUnit.SECONDS);
        assertEquals(NMAppResult.InvalidState, tracker.flush(false)); // the page carries the session on
    }

    @Test
    public void azAppTrackerChecksItsArguments() {
        AZAppTracker az = new AZAppTracker();
        assertFails("No tracking specified", () -> az.startTracking("irapp", "", "nmtrack.cfg", app));
        assertFails("No tracking specified", () -> az.startTracking("irapp", "no url", "nmtrack.cfg", app));
        assertFails("No customer id specified", () -> az.startTracking("", URL, "nmtrack.cfg", app));
        assertFails("A required parameter is missing", () -> az.trackProcess(app, "Order", "", "a", "c"));
        String empty = new String(); // built at run time, not the interned literal
        // A string built at run time passes only if the empty check compares content, not the
        // reference of the literal.
        assertFails("No customer id specified", () -> az.startTracking(empty, URL, "nmtrack.cfg", app));
        assertFails("A required parameter is missing", () -> az.trackProcess(app, "Order", empty, "a", "c"));
        // Without startTracking, page views and flushes are refused with this message.
        assertFails("No session started", () -> az.trackPageView(app, "Library"));
        assertFails("No session started", az::flushBuffer);
    }

    /**
     * Starts a new tracker on URL. The config is optional, so starting succeeds whether or not the
     * test served nmtrack.cfg.
     */
    private INMAppTracker start() {
        INMAppTracker started = NMAppTracker.newInstance(URL);
        assertEquals(NMAppResult.Success, started.startSession(app, true));
        return started;
    }

    /** The action names of the hits received, in order. */
    private List<String> views() throws Exception {
        List<String> views = new ArrayList<>();
        for (String hit : server.hits()) {
            views.add(new JSONObject(hit).getString("nm.view"));
        }
        return views;
    }

    /**
     * Any Exception subtype passes, but its message must match exactly.
     */
    private static void assertFails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        // A loopback socket that never accepts, so the tracker's request gets no answer. Its
        // backlog of 1 is enough for the single connection.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            INMAppTracker waiting = NMAppTracker.newInstance(new NMAppConfig(
                    "TrackerURL=http://localhost:" + silent.getLocalPort() + "/\nTransmissionTimeout=1\n"));
            FutureTask<NMAppResult> started = new FutureTask<>(() -> waiting.startSession(app, true));
            new Thread(started).start();
            // TransmissionTimeout=1 ends the unanswered config request. The 10-second limit on
            // get() makes the test fail rather than hang if it does not.
            assertEquals(NMAppResult.Success, started.get(10, TimeUnit.SECONDS)); // the config is optional
        }
    }

    @Test
    public void anActionSentWhileTheSessionEndsIsRefused() throws Exception {
        INMAppTracker ending = start();
        FutureTask<NMAppResult> late = new FutureTask<>(() -> ending.sendAction(app, "late", false));
        Thread sender = new Thread(late);
        // endSession reads SharedPreferences through this context while storing its buffer. The
        // wrapper uses that moment to start the sender and then spins until the sender has
        // finished or is blocked. This places sendAction in the middle of the session's end. The
        // NEW check makes this happen only on the first call.
        Context storing = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                if (sender.getState() == Thread.State.NEW) { // the transmitter stores its buffer: send now
                    sender.start();
                    while (!late.isDone() && sender.getState() != Thread.State.BLOCKED) {
                        Thread.yield();
                    }
                }
                return super.getSharedPreferences(name, mode);
            }
        };
        // The end succeeds, and the action that came in while it ran is refused instead of joining
        // the stored buffer.
        assertEquals(NMAppResult.Success, ending.endSession(storing, false));
        assertEquals(NMAppResult.InvalidState, late.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void emptyListsAndNullValuesAreSent() throws Exception {
        tracker = start();
        NMAppParameters parameters = new NMAppParameters();
        parameters.setCustom01(new ArrayList<String>());
        parameters.setCustom02((String) null);
        assertEquals(NMAppResult.Success, tracker.sendAction(app, "form", parameters, true));
        JSONObject hit = new JSONObject(server.hits().get(0));
        assertEquals("form", hit.getString("nm.view"));
        assertEquals("[]", hit.getJSONArray(INMAppParameters.CUSTOM01).toString());
        assertEquals("[null]", hit.getJSONArray(INMAppParameters.CUSTOM02).toString());
    }

    @Test
    public void anAppLabelGivenAsTextNamesTheApp() throws Exception {
        // The label is set on both the application's own ApplicationInfo and the package manager's
        // copy. Setting labelRes to 0 leaves the text label as the only name to read from either.
        for (ApplicationInfo info : new ApplicationInfo[] {app.getApplicationInfo(),
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo}) {
            info.labelRes = 0;
            info.nonLocalizedLabel = "IR App";
        }
        tracker = start(); // its HTTP client is made now, with the app's name in its user agent
        assertEquals(NMAppResult.Success, tracker.sendAction(app, "home", true));
        // The user agent ends with the text label and the version in parentheses.
        assertTrue(server.posts().get(0).headers.getFirst("User-Agent").endsWith(" - IR App(1.0)"));

        // The static instance is ended before AZAppTracker starts its own session.
        NMAppTracker.getInstance().endSession(app, false);
        AZAppTracker az = new AZAppTracker(new String()); // no universal app name: the label is sent
        assertTrue(az.startTracking("irapp", URL, "nmtrack.cfg", app));
        az.trackPageView(app, "Library");
        az.stopTracking(app);
        JSONObject pageView = null;
        for (String hit : server.hits()) {
            // The loop keeps the last hit whose document.path is ["Library"].
            if ("[\"Library\"]".equals(new JSONObject(hit).optString("document.path"))) {
                pageView = new JSONObject(hit);
            }
        }
        assertEquals("[\"IR App\"]", pageView.getString("om.app.universalName"));
    }

    @Test
    public void aNewProcessStoringSessionsKeepsTheStoredOnes() throws Exception {
        tracker = start();
        tracker.sendAction(app, "home", true); // the answer gives the session id
        tracker.endSession(app, false);
        tracker = null;
        // A new store that saves before it has read anything must keep the stored session, so a
        // second new store still reads back id 1-2-3-4.
        new NMSessionStore().storeSessions(app); // a new process's store, nothing read yet
        assertEquals("1-2-3-4", new NMSessionStore().getSession(app, URL).getNetmindSID());
    }

    @Test
    public void theSessionCookieAndUserAgentCarryLatinDigitsInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // In Egyptian Arabic, locale-aware formatting can produce non-Latin digits. The checks
        // below require ASCII digits in the cookie and in the user agent's version.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            tracker = start();
            tracker.sendAction(app, "first", true); // the answer gives the session id
            tracker.sendAction(app, "second", true);
        } finally {
            Locale.setDefault(locale);
        }
        // The second post is used because only the answer to the first send supplies the session
        // id for the cookie.
        String cookie = server.posts().get(1).headers.getFirst("Cookie");
        assertTrue(cookie, cookie.matches("NETMIND_SID=1-2-3-4-[0-9]{10}(; .*)?"));
        assertTrue(server.posts().get(1).headers.getFirst("User-Agent").startsWith("NMAppTracker(Android,V1.2.4,1) - "));
    }

    @Test
    public void getHitsKeepTheActionPathWhenItHasAQuery() throws Exception {
        server.put("tracker/sdk/nmtrack.cfg", "TransmissionMethod=get\nTrackerActionPath=nm_track.gif?site=ir\n");
        tracker = start();
        tracker.sendAction(app, "home", true);
        // The recorded path must still end in nm_track.gif, so the query in the configured path
        // must not displace it.
        assertEquals("tracker/sdk/nm_track.gif", server.gets().get(server.gets().size() - 1));
    }

    @Test
    public void aStateForAnotherPageDoesNotLengthenTheWait() throws Exception {
        NMJavascriptSessionBridge page = new NMJavascriptSessionBridge();
        ScheduledExecutorService other = Executors.newSingleThreadScheduledExecutor();
        other.schedule(() -> page.setSessionState("https://localhost:8443/other/", "9", "9", 0, 0, 1),
                600, TimeUnit.MILLISECONDS);
        long begin = System.currentTimeMillis();
        assertNull(page.getSessionState(URL, 1000));
        long waited = System.currentTimeMillis() - begin;
        other.shutdown();
        assertTrue("waited " + waited + " ms", waited < 1500);
    }

    @Test
    public void aMutedLogTagLogsNothing() {
        // Setting a tag's level to NONE mutes it even for errors. Removing the entry in finally
        // returns the tag to its default for later tests.
        NMLogger.TagLevel.put(NMLogTag.Session, NMLogger.NONE);
        try {
            assertFalse(NMLogger.isLoggable(NMLogTag.Session, NMLogger.ERROR));
        } finally {
            NMLogger.TagLevel.remove(NMLogTag.Session);
        }
    }
}
