/*
 * Checks that the app's own tracking events reach StubServer as hits. setUp ends any session an
 * earlier test left open, sending what it held, and then resets the server, so each test sees only
 * its own hits. The test opens the library and taps the status icon of the first downloadable
 * document. The download event is held in the buffer until the activity pauses, and it arrives
 * then together with the page view. Destroying the activity ends the session. hit() finds a hit by
 * key and value, wrapping the value in a one-element JSON array as the app sends it.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixvorix.investorrelationscore.controller.DocumentState;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;

import de.briritra.tracker.NMAppResult;
import de.briritra.tracker.NMAppTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Job 18: the app's tracking events reach the tracking stand-in as hits. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // A new process has no tracking session: end one a former test left (sending what it held).
        NMAppTracker.getInstance().endSession(app, true);
        // The reset comes after endSession, so the hits sent by that end are cleared too.
        server.reset();
    }

    @Test
    public void pageViewAndDownloadArriveWhenPausedAndDestroyEndsTheSession() throws Exception {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        AppDriver.waitForLibrary();
        String file = tapFirstDownloadableStatusIcon(controller.get());
        AppDriver.idleFor(1000);
        // The hits are used as the failure message, so a failure shows what did arrive.
        assertFalse(server.hits().toString(), server.hits().toString().contains(file)); // kept in the buffer

        // Pausing triggers a transmission, so the wait below ends once the download hit has
        // arrived.
        controller.pause();
        AppDriver.waitFor(() -> hit("document.container.clicked", "download|" + file) != null);
        JSONObject pageView = hit("document.path", "Library");
        // The page view's values are checked as sent: plain for nm.view and nm.customerId, and as
        // one-element arrays for the app name and version.
        assertEquals("native", pageView.getString("nm.view"));
        assertEquals("irapp", pageView.getString("nm.customerId"));
        assertEquals("[\"Investor Relations\"]", pageView.getString("om.app.universalName"));
        assertEquals("[\"1.0\"]", pageView.getString("om.app.universalVersion"));

        controller.stop().destroy();
        // After destroy no session remains, so a flush is refused with InvalidState.
        assertEquals(NMAppResult.InvalidState, NMAppTracker.getInstance().flush(false));
    }

    /** Opens the category list's first category with a downloadable document and taps its status icon. */
    private String tapFirstDownloadableStatusIcon(LibraryActivity activity) throws Exception {
        ListView categories = activity.findViewById(R.id.listView);
        // Categories are scanned in adapter order and documents in list order, so the first
        // downloadable document found is the one tapped.
        for (int c = 0; c < categories.getAdapter().getCount(); c++) {
            IRCategoryObject category = (IRCategoryObject) categories.getAdapter().getItem(c);
            for (IRDocumentObject document : MainController.getInstance().getDocumentListForCategory(category)) {
                if (MainController.getInstance().getDocumentState(document) == DocumentState.DOWNLOADABLE) {
                    // The click uses position c and id c to open the category's document list.
                    categories.performItemClick(null, c, c);
                    AppDriver.waitFor(() -> activity.findViewById(R.id.list_view) != null);
                    ListView documents = activity.findViewById(R.id.list_view);
                    // The text gathering forces a layout, so that the list has child views for
                    // getChildAt to return.
                    AppDriver.texts(activity); // lays the list out
                    // The row index comes from the same document list the adapter shows, so row
                    // matches document.
                    int row = MainController.getInstance().getDocumentListForCategory(category).indexOf(document);
                    View icon = documents.getChildAt(row).findViewById(R.id.statusIcon);
                    // A down and an up event at (1, 1) tap the icon through its touch handling.
                    icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                    return document.getLink().substring(document.getLink().lastIndexOf('/') + 1);
                }
            }
        }
        throw new AssertionError("no downloadable document");
    }

    /** The first hit whose key holds value (the app's values come as one-element arrays). */
    private JSONObject hit(String key, String value) throws Exception {
        for (String hit : server.hits()) {
            JSONObject json = new JSONObject(hit);
            // Builds ["value"] and compares it with the key's value as a string. A missing key
            // gives "null" and never matches.
            if (new JSONArray().put(value).toString().equals(String.valueOf(json.opt(key)))) {
                return json;
            }
        }
        return null;
    }
}
