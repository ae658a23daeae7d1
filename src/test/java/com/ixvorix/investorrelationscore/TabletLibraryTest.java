/*
 * Checks the tablet library (sw600dp) whose category rows subscribe to their documents when
 * tapped. Each test gets a fresh process and the StubServer from AppDriver.newProcess; the
 * server's recorded GET paths show which PDFs the app downloaded. publishNewReport serves an
 * altered documents feed, triggers a library update and waits for it. In this way the tests show
 * that new documents are fetched while a row is subscribed and left downloadable once the
 * subscription ends.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.ixvorix.investorrelationscore.controller.DocumentState;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/** Job 12 of jobs.md: the tablet library's category rows and their subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletLibraryTest {

    private static final int REPORTS_ROW = 2;
    private static final int SUSTAINABILITY_ROW = 9;

    @Test
    public void tappingARowSubscribesToItsNewestDocumentsTappingAgainStopsThat() throws Exception {
        StubServer server = AppDriver.newProcess();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppDriver.waitForLibrary();
        LinearLayout rows = activity.findViewById(R.id.categoryList);
        assertEquals(10, rows.getChildCount());
        // Joining the texts with ", " lets a single substring check confirm the row shows its
        // category name followed by date and title pairs in this order.
        assertTrue(String.join(", ", AppDriver.texts(activity)).contains("Annual and interim reports, "
                + "Nov 6, 2026, Quarterly Statement Q3 2026, Aug 7, 2026, Half-year Financial Report 2026, "
                + "Mar 12, 2026, Annual Report 2025, Financial supplement, "));

        // The first tap subscribes, and the row's newest document is downloaded at once without a
        // further tap.
        rows.getChildAt(REPORTS_ROW).performClick();
        AppDriver.waitFor(() -> server.gets().contains("docs/quarterly_statement_q3_2026.pdf"));

        // While the subscription holds, a report that appears through a library update is
        // downloaded automatically.
        publishNewReport(server, "Bonds overview", "bonds_overview.pdf");
        AppDriver.waitFor(() -> server.gets().contains("docs/bonds_overview.pdf"));

        // The second tap ends the subscription, so the report published next must stay
        // DOWNLOADABLE rather than be fetched.
        rows.getChildAt(REPORTS_ROW).performClick();
        publishNewReport(server, "SFCR 2026", "sfcr_2025.pdf");
        // Index 0 is the category's newest document, which is the entry publishNewReport inserted.
        IRDocumentObject newest = MainController.getInstance().getDocumentListForCategory(
                MainController.getInstance().getCategoryList().get(REPORTS_ROW)).get(0);
        assertEquals("SFCR 2026", newest.getTitle());
        assertEquals(DocumentState.DOWNLOADABLE, MainController.getInstance().getDocumentState(newest));
    }

    @Test
    public void anEmptyCategoryCanBeSubscribedAndGetsItsFirstDocument() throws Exception {
        StubServer server = AppDriver.newProcess();
        // Renaming that category key in the served feed leaves the sustainability row with no
        // documents when the library loads.
        String feed = new String(Files.readAllBytes(StubServer.DATA.resolve("documents_en.plist")), StandardCharsets.UTF_8);
        server.put("documents_en.plist", feed.replace("Nachhaltigkeitsberichte", "Archiv"));
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppDriver.waitForLibrary();

        ((LinearLayout) activity.findViewById(R.id.categoryList)).getChildAt(SUSTAINABILITY_ROW).performClick();
        // The row is subscribed while it is still empty. Restoring the original feed and updating
        // again then gives it its first document, which the subscription must download.
        MainController.getInstance().triggerLibraryUpdate();
        AppDriver.waitForLibrary();
        server.put("documents_en.plist", feed);
        MainController.getInstance().triggerLibraryUpdate();
        AppDriver.waitFor(() -> server.gets().contains("docs/sustainability_report_2025.pdf"));
    }

    /** Puts a newer report into the documents feed and lets the library update. */
    private static void publishNewReport(StubServer server, String headline, String file) throws Exception {
        // Each call starts from the file in StubServer.DATA, not from the feed currently served.
        // The second call in the first test therefore drops "Bonds overview" and serves only "SFCR
        // 2026" as new.
        String feed = new String(Files.readAllBytes(StubServer.DATA.resolve("documents_en.plist")), StandardCharsets.UTF_8);
        // The plist dict goes right after the opening array tag, under the reports category's key
        // "Finanzberichte", and is dated 2027 so it sorts ahead of the 2026 reports.
        server.put("documents_en.plist", feed.replace("<array>", "<array><dict><key>category</key><string>Finanzberichte</string>"
                + "<key>headline</key><string>" + headline + "</string><key>date</key><string>2027-01-01 07:00:00</string>"
                + "<key>documentlink</key><string>https://localhost:8443/docs/" + file + "</string></dict>"));
        MainController.getInstance().triggerLibraryUpdate();
        AppDriver.waitForLibrary();
        // Waiting only for the library leaves any download the update started still running, so
        // this extra second of idle time lets it reach the server.
        AppDriver.idleFor(1000);
    }
}
