/*
 * Brings the app to a quiet state, then calls each plugin action once and prints a transcript
 * instead of asserting. Before the calls, the library has loaded, the activities it started are
 * forgotten and the hits of the start are sent. All three plugins share one CordovaInterface over
 * that activity and one empty CordovaWebView. call counts the hits before execute and consumes the
 * started intent, so each printed block shows only its own step.
 */
package com.ixvorix.investorrelationscore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvorix.investorrelationscore.plugins.CalendarPlugin;
import com.ixvorix.investorrelationscore.plugins.IRCordovaTracker;
import com.ixvorix.investorrelationscore.plugins.OWMLibraryWrapper;
import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.ixvorix.investorrelationscore.ui.activities.WebViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The Cordova example (README): plays the Cordova host for the app's plugins. It initializes each
 * plugin with a CordovaInterface over the running LibraryActivity, calls execute with JSON
 * arguments as the web page would, and prints the callback's answer and what followed: the intent
 * started (and the screen it shows), or the hit the tracking stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {

    private StubServer server;

    @Test
    public void run() throws Exception {
        server = StubServer.start();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppDriver.waitForLibrary();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // the hits of the start go out first, so that each call below shows its own
        IRTrackingHelper.getInstance().getTrackerInstance().flushBuffer();
        // Blocks until the hits of the start reach the server, before any count is taken.
        AppDriver.waitFor(() -> !server.hits().isEmpty());

        // The lambda supplies the interface's only method with this activity; the web view
        // overrides nothing.
        CordovaInterface cordova = () -> activity;
        CordovaWebView webView = new CordovaWebView() { };
        CalendarPlugin calendar = new CalendarPlugin();
        IRCordovaTracker tracker = new IRCordovaTracker();
        OWMLibraryWrapper library = new OWMLibraryWrapper();
        calendar.initialize(cordova, webView);
        tracker.initialize(cordova, webView);
        library.initialize(cordova, webView);

        // Full arguments; the next line gives only the title, which the tests expect to answer an
        // error.
        call(calendar, "createEvent", "['Annual General Meeting', 'Munich', 'Investor Relations', '2026-05-06 10:00:00']");
        call(calendar, "createEvent", "['Annual General Meeting']");
        call(tracker, "trackPageView", "[{pagePath: 'Financial calendar'}]");
        call(tracker, "trackButtonClick", "[{buttonPath: 'Contact mail'}]");
        call(tracker, "trackContactInteraction", "[{contactItem: 'Jane Doe'}]");
        call(tracker, "trackCalendarInteraction", "[{calendarItem: {headline: 'AGM', displaydate: '06.05.2026'}}]");
        // Not an action of the tracker: execute returns false and answers an error whose message
        // is a JSON object.
        call(tracker, "trackEverything", "[]");
        // The news item is fetched in the background, so its WebViewActivity intent appears only
        // during the polling in call.
        call(library, "showNewsDetails", "[{weblink: 'https://localhost:8443/news/q3_2026_en.plist'}]");
        call(library, "showURLInNativeWebView", "['https://localhost:8443/contact.html']");
        // Unknown to the wrapper: execute returns false and gives no answer, so the transcript
        // prints none.
        call(library, "openSomething", "[]");
    }

    private void call(CordovaPlugin plugin, String action, String args) throws Exception {
        // org.json writes each slash as \/ when serializing; the replace shows the arguments as
        // the page would write them.
        System.out.println(">>> " + plugin.getClass().getSimpleName() + ".execute(\"" + action + "\", " + new JSONArray(args).toString().replace("\\/", "/") + ")");
        CallbackContext answer = new CallbackContext();
        // Hits already received before execute; only those after this index are printed.
        int hits = server.hits().size();
        boolean handled = plugin.execute(action, new JSONArray(args), answer);
        System.out.println("    returned " + handled + ", answer: "
                + (!answer.isAnswered() ? "none" : answer.isSuccess() ? "success" : "error " + answer.getMessage()));

        // Tracker hits wait in a buffer; flushing sends them now, for the loop below.
        if (plugin instanceof IRCordovaTracker) {
            IRTrackingHelper.getInstance().getTrackerInstance().flushBuffer();
        }
        // Polls for at most 3 s until a new hit arrives or an activity is started; each round
        // moves the main looper's clock on by 100 ms and sleeps 50 ms of real time for the
        // background threads.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && server.hits().size() == hits
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
            AppDriver.idleFor(100);
            Thread.sleep(50);
        }
        for (String hit : server.hits().subList(hits, server.hits().size())) {
            System.out.println("    hit at the tracking stand-in: " + hit);
        }
        // getNextStartedActivity removes the intent, so the next call starts from an empty queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null) {
            String component = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            System.out.println("    intent:" + (intent.getAction() != null ? " " + intent.getAction() : "") + (component != null ? " " + component : "")
                    + (intent.getType() != null ? " " + intent.getType() : "") + (intent.getData() != null ? " " + intent.getData() : ""));
            if (WebViewActivity.class.getName().equals(component)) {
                System.out.println("    screen:");
                for (String text : AppDriver.texts(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get())) {
                    System.out.println("      " + text);
                }
            } else if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    System.out.println("      " + key + " = " + intent.getExtras().get(key));
                }
            }
        }
    }
}
