/*
 * Each test starts from a stub server and a loaded LibraryActivity whose started activities are
 * cleared, so any intent a test sees came from the plugin. execute plays the Cordova host and
 * leaves the callback in the answer field. Tests then check the returned flag, the answer, and
 * either the next started intent or a hit at the server. Tracking checks go through assertTracked,
 * which flushes the tracker and waits for a hit that contains the expected fragment.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.ixvorix.investorrelationscore.plugins.CalendarPlugin;
import com.ixvorix.investorrelationscore.plugins.IRCordovaTracker;
import com.ixvorix.investorrelationscore.plugins.OWMLibraryWrapper;
import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.ixvorix.investorrelationscore.ui.activities.WebViewActivity;

import de.briritra.tracker.NMAppTracker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stubserver.StubServer;

/** Job 20: the Cordova plugins, called by the host (played here) as a web page would. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {

    private StubServer server;
    private Application app;
    private LibraryActivity activity;
    private CallbackContext answer;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // a fresh process: no tracking session left open by an earlier test's activity
        NMAppTracker.getInstance().endSession(app, false);
        activity = AppDriver.startLibrary();
    }

    @Test
    public void calendarCreateEventInsertsAllDayEvent() throws Exception {
        assertTrue(execute(new CalendarPlugin(), "createEvent",
                "['Annual General Meeting', 'Munich', 'Investor Relations', '2026-05-06 10:00:00']"));
        assertTrue(answer.isSuccess());
        Intent event = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Annual General Meeting", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Investor Relations", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertTrue(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        // The expected millis are the argument text read as local time in the same pattern;
        // because the event is all-day, begin and end must both equal it.
        long begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2026-05-06 10:00:00").getTime();
        assertEquals(begin, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(begin, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void calendarBadArgumentsAnswerAnErrorWithoutEvent() throws Exception {
        // A title alone lacks the place, the description and the date, and the second call's date
        // is not in yyyy-MM-dd HH:mm:ss. Both are recognised actions, so execute returns true, yet
        // each answers an error.
        assertTrue(execute(new CalendarPlugin(), "createEvent", "['Annual General Meeting']"));
        assertFalse(answer.isSuccess());
        assertTrue(execute(new CalendarPlugin(), "createEvent", "['AGM', '', 'IR', '06.05.2026']"));
        assertFalse(answer.isSuccess());
        // Covers both calls: neither started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void trackPageViewReachesTracker() throws Exception {
        // pagePath ends up as the document.path value of the hit.
        assertTracked("trackPageView", "[{pagePath: 'Financial calendar'}]", "\"document.path\":[\"Financial calendar\"]");
    }

    @Test
    public void trackButtonClickReachesTracker() throws Exception {
        assertTracked("trackButtonClick", "[{buttonPath: 'Contact mail'}]", "\"document.container.clicked\":[\"Contact mail\"]");
    }

    @Test
    public void trackContactInteractionReachesTracker() throws Exception {
        // %3D is the percent-encoded '=', so the hit carries Person=<contact name>.
        assertTracked("trackContactInteraction", "[{contactItem: 'Jane Doe'}]", "Person%3DJane Doe");
    }

    @Test
    public void trackCalendarInteractionReachesTracker() throws Exception {
        // The headline and the display date are joined with ' - ' after 'Calendar Item='.
        assertTracked("trackCalendarInteraction", "[{calendarItem: {headline: 'AGM', displaydate: '06.05.2026'}}]",
                "Calendar Item%3DAGM - 06.05.2026");
    }

    @Test
    public void trackerErrorsAnswerTheirMessage() throws Exception {
        IRCordovaTracker tracker = new IRCordovaTracker();
        // An unknown action returns false, and its message is a JSON object.
        assertFalse(execute(tracker, "trackEverything", "[]"));
        assertEquals("unknown Error", ((JSONObject) answer.getMessage()).getString("message"));

        // For an argument object without buttonPath, the answer is the plain string of org.json's
        // missing-key error.
        assertFalse(execute(tracker, "trackButtonClick", "[{}]"));
        assertEquals("No value for buttonPath", answer.getMessage());

        // With the session ended, even a well-formed click answers an error.
        IRTrackingHelper.getInstance().stopTracker();
        assertFalse(execute(tracker, "trackButtonClick", "[{buttonPath: 'contact/mail'}]"));
        assertFalse(answer.isSuccess());
        assertEquals("No session started", ((JSONObject) answer.getMessage()).getString("message"));
    }

    @Test
    public void showNewsDetailsOpensNewsItem() throws Exception {
        assertTrue(execute(new OWMLibraryWrapper(), "showNewsDetails", "[{weblink: 'https://localhost:8443/news/q3_2026_en.plist'}]"));
        // The news item is loaded off the main thread, so the intent appears only after the looper
        // has run.
        AppDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent news = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
        assertTrue(news.getStringExtra(WebViewActivity.NEWS_HTML_TAG).contains("Operating profit rose by 8 percent."));
    }

    @Test
    public void showURLInNativeWebViewOpensAddress() throws Exception {
        assertTrue(execute(new OWMLibraryWrapper(), "showURLInNativeWebView", "['https://localhost:8443/contact.html']"));
        // Opening an address starts its intent within execute, so no waiting is needed here.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://localhost:8443/contact.html"), view.getData());
    }

    @Test
    public void libraryWrapperUnknownActionAnswersFalse() throws Exception {
        assertFalse(execute(new OWMLibraryWrapper(), "openSomething", "['https://localhost:8443/contact.html']"));
        // An unrecognised action leaves the callback untouched.
        assertFalse(answer.isAnswered());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void assertTracked(String action, String args, String inHit) throws Exception {
        assertTrue(execute(new IRCordovaTracker(), action, args));
        assertTrue(answer.isSuccess());
        // Flushing sends the buffered hits now; the wait then passes once any hit contains inHit,
        // or fails after 20 s.
        IRTrackingHelper.getInstance().getTrackerInstance().flushBuffer();
        AppDriver.waitFor(() -> server.hits().stream().anyMatch(hit -> hit.contains(inHit)));
    }

    /** What the Cordova host does for a page's call: initializes the plugin, then executes. */
    private boolean execute(CordovaPlugin plugin, String action, String args) throws Exception {
        // Each call initializes the plugin again with a CordovaInterface whose only method returns
        // the activity. A fresh CallbackContext goes into answer so the test can read it
        // afterwards.
        plugin.initialize(() -> activity, new CordovaWebView() { });
        answer = new CallbackContext();
        return plugin.execute(action, new JSONArray(args), answer);
    }
}
