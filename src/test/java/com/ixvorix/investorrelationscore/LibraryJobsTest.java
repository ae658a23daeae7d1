/*
 * Robolectric tests of the phone library screen, run against StubServer in a fresh process for
 * each test. launch() builds LibraryActivity and waits until the library has loaded; the tests
 * then compare the visible texts from AppDriver.texts with expected lists, or read the
 * controller's categories. The server field lets a test go offline or replace a feed between
 * refreshes. pullDown() fakes a finger drag on the list's parent to start a refresh, and
 * openCategory() taps a row and waits for its document list.
 */
package com.ixvorix.investorrelationscore;

import static com.ixvorix.investorrelationscore.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The phone library's jobs (3, 4, 10, 11 of jobs.md), each from LibraryActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Visible texts of the English library in order; the first is the language button's label,
     * "de" here and "en" in German.
     */
    private static final List<String> ENGLISH_LIBRARY = Arrays.asList("de", "Investor Relations",
            "Investor relations releases", "Analyst presentations", "Annual and interim reports",
            "Financial supplement", "Videos", "Podcasts", "Investor presentations",
            "SFCR and MCEV Reports", "Non-financial reports", "Sustainability Reports");
    /**
     * Index among the categories only: releases 0, analyst presentations 1, annual and interim
     * reports 2.
     */
    private static final int REPORTS_ROW = 2;

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a fresh process and its own server.
        server = AppDriver.newProcess();
    }

    @Test
    public void firstLoadShowsTheLibraryFromTheFeeds() throws Exception {
        LibraryActivity activity = launch();

        assertOverlayWasShown(activity, R.string.firstStartLoadingTextEnglish);
        assertEquals(ENGLISH_LIBRARY, texts(activity));
        List<IRCategoryObject> categories = MainController.getInstance().getCategoryList();
        // Category 0 holds the releases and category 4 the videos, each listed newest first.
        assertEquals(Arrays.asList("Results Q3 2026", "Capital Markets Day 2026"), titles(categories.get(0)));
        assertEquals(Arrays.asList("Results Q3 2026 – CFO interview", "Capital Markets Day 2026 – CEO keynote"),
                titles(categories.get(4)));
    }

    @Test
    public void aNewAppVersionUpdatesTheLibrary() throws Exception {
        // Loaded today by version 0 (so no daily update is due), but nothing stored yet.
        PersistenceManager.saveLastUpdateTimestampForLanguage(RuntimeEnvironment.getApplication(), "en");
        long loaded = PersistenceManager.getLastUpdateTimestampForLanguage(RuntimeEnvironment.getApplication(), "en");
        // Registration stored for version 0, so the running app is a newer version with no library
        // stored yet.
        PersistenceManager.storeRegistrationInfo(RuntimeEnvironment.getApplication(), "token", 0);

        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView categories = activity.findViewById(R.id.listView);
        // The update's end stores a new timestamp; the list fills earlier, while the update still runs.
        AppDriver.waitFor(() -> categories.getAdapter().getCount() > 0
                && PersistenceManager.getLastUpdateTimestampForLanguage(RuntimeEnvironment.getApplication(), "en") > loaded);

        assertEquals(ENGLISH_LIBRARY, texts(activity));
    }

    @Test
    public void aCategoryOpensItsDocumentsNewestFirstAndBackReturns() throws Exception {
        LibraryActivity activity = launch();

        openCategory(activity, REPORTS_ROW);

        // Each document shows its date above its title, newest first.
        assertEquals(Arrays.asList("Investor Relations", "Annual and interim reports",
                "Nov 6, 2026", "Quarterly Statement Q3 2026", "Aug 7, 2026", "Half-year Financial Report 2026",
                "Mar 12, 2026", "Annual Report 2025"), texts(activity));
        ListView documents = activity.findViewById(R.id.list_view);
        ImageView noCover = documents.getChildAt(0).findViewById(R.id.preview);
        ImageView cover = documents.getChildAt(1).findViewById(R.id.preview);
        // A document without a cover shows the shelf_report resource; a loaded cover is not
        // created from a resource, so its id reads -1.
        assertEquals(R.drawable.shelf_report, shadowOf(noCover.getDrawable()).getCreatedFromResId());
        assertEquals(-1, shadowOf(cover.getDrawable()).getCreatedFromResId());

        activity.onBackPressed();
        // Waits with a condition that always holds.
        AppDriver.waitFor(() -> true);
        assertEquals(ENGLISH_LIBRARY, texts(activity));
    }

    @Test
    public void theLanguageButtonReloadsTheLibraryInGerman() throws Exception {
        LibraryActivity activity = launch();

        activity.findViewById(R.id.language_switch_text).performClick();
        TextView overlay = activity.findViewById(R.id.laodingOverlayDescription);
        // The overlay is up right after the click, before the German library has loaded.
        assertTrue(overlay.isShown());
        AppDriver.waitForLibrary();

        assertOverlayWasShown(activity, R.string.firstStartLoadingTextGerman);
        assertEquals(Arrays.asList("en", "Investor Relations", "Investor-Relations-Mitteilungen",
                "Analystenpräsentationen", "Geschäfts- und Halbjahresberichte", "Financial supplement", "Videos",
                "Podcasts", "Investorenpräsentationen", "SFCR und MCEV-Berichte", "Nichtfinanzielle Berichte",
                "Nachhaltigkeitsberichte"), texts(activity));
    }

    @Test
    public void pullToRefreshUpdatesAfterAFailedOneAndOfflineShowsTheError() throws Exception {
        LibraryActivity activity = launch();
        // An offline refresh keeps the stored library: the reports still start with Q3.
        server.setOffline(true);
        pullDown(activity);
        AppDriver.waitForLibrary();
        openCategory(activity, REPORTS_ROW);
        assertEquals("Quarterly Statement Q3 2026", texts(activity).get(3));
        activity.onBackPressed();
        AppDriver.waitFor(() -> true);

        server.setOffline(false);
        String feed = new String(Files.readAllBytes(StubServer.DATA.resolve("documents_en.plist")), StandardCharsets.UTF_8);
        // Adds a report dated 2027 at the start of the feed; as the newest, it must come first in
        // the reports row.
        server.put("documents_en.plist", feed.replace("<array>", "<array><dict><key>category</key><string>Finanzberichte</string>"
                + "<key>headline</key><string>Annual Report 2026</string><key>date</key><string>2027-03-11 07:00:00</string>"
                + "<key>documentlink</key><string>https://localhost:8443/docs/annual_report_2026.pdf</string></dict>"));

        pullDown(activity);
        // The refresh flag is already set right after the drag.
        assertTrue(MainController.isRefreshing());
        AppDriver.waitForLibrary();
        assertEquals(ENGLISH_LIBRARY, texts(activity));
        openCategory(activity, REPORTS_ROW);
        assertEquals("Annual Report 2026", texts(activity).get(3));

        activity.onBackPressed();
        AppDriver.waitFor(() -> true);
        // With no active network, a refresh shows the error toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pullDown(activity);
        AppDriver.waitForLibrary();
        assertEquals(activity.getString(R.string.errorMessage),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    private static LibraryActivity launch() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppDriver.waitForLibrary();
        return activity;
    }

    /**
     * The overlay carries the text for the language and is hidden once loading ends.
     */
    private static void assertOverlayWasShown(LibraryActivity activity, int text) {
        TextView overlay = activity.findViewById(R.id.laodingOverlayDescription);
        assertEquals(activity.getString(text), overlay.getText().toString());
        assertFalse("the overlay hides when done", overlay.isShown());
    }

    private static List<String> titles(IRCategoryObject category) {
        List<String> titles = new ArrayList<>();
        for (IRDocumentObject document : MainController.getInstance().getDocumentListForCategory(category)) {
            titles.add(document.getTitle());
        }
        return titles;
    }

    private static void openCategory(LibraryActivity activity, int row) throws Exception {
        ListView categories = activity.findViewById(R.id.listView);
        // Clicks the row with no view; only the position and id are passed.
        categories.performItemClick(null, row, row);
        // Waits for the document list, then lets 500 ms pass.
        AppDriver.waitFor(() -> activity.findViewById(R.id.list_view) != null);
        AppDriver.idleFor(500);
    }

    /** A finger drags the category list down by the list's height. */
    private static void pullDown(LibraryActivity activity) {
        // Touches go to the list's parent, the view that handles the pull.
        View pull = (View) activity.findViewById(R.id.listView).getParent();
        long now = SystemClock.uptimeMillis();
        // Down at y=10, a move of 10 px, then a move down by the parent's full height, all with
        // the same timestamp.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 20, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 20 + pull.getHeight(), 0));
    }
}
