/*
 * Drives the phone library as a user would, through the DocumentList helper, and checks what
 * tapping a document row or its status icon does: downloading with a running state, opening
 * through the content provider, deleting after a dialog, showing a news page, and starting the
 * video or audio player. Each test gets a fresh app process and stub server from the @Before
 * method, opens a category, then taps. Background work is awaited with waitFor or idleFor before
 * asserting. Download state is always read back through MainController's singleton, and stored
 * files through the app's files directory.
 */
package com.ixvorix.investorrelationscore;

import static com.ixvorix.investorrelationscore.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvorix.investorrelationscore.controller.DocumentState;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.ui.activities.IRYoutubePlayer;
import com.ixvorix.investorrelationscore.ui.activities.MediaStreamActivity;
import com.ixvorix.investorrelationscore.ui.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import stubserver.StubServer;

/** Jobs 5 to 9: a user taps the rows of a category's document list (phone). */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

    /**
     * Stub server of the current process; kept so a test can check which paths the app requested.
     */
    private StubServer server;
    private DocumentList screen;

    @Before
    public void startApp() throws Exception {
        // A new process per test, so singletons, stored files and the stub server start empty for
        // each test.
        server = AppDriver.newProcess();
        screen = DocumentList.startLibrary();
    }

    @Test
    public void statusIconDownloadsTheDocumentWithAProgressRing() throws Exception {
        screen.openCategory("Annual and interim reports");
        IRDocumentObject report = screen.document("Annual Report 2025");
        screen.tapStatusIcon("Annual Report 2025");
        // The state changes as soon as the tap is handled, before any bytes arrive, so it is
        // checked without waiting.
        assertEquals(DocumentState.DOWNLOADING, MainController.getInstance().getDocumentState(report));

        // The stored name is the server file name with the "en_" language prefix, and
        // report.getPath() holds only that name, not a full path.
        File stored = new File(DocumentList.filesDir(), "en_annual_report_2025.pdf");
        waitFor(() -> MainController.getInstance().getDocumentState(report) == DocumentState.DOWNLOADED);
        assertEquals(stored.getName(), report.getPath());
        // The stored file must match the served stub byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/docs/annual_report_2025.pdf")),
                Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void rowTapDownloadsAndOpensTheDocumentThroughTheProvider() throws Exception {
        screen.openCategory("Annual and interim reports");
        screen.tapRow("Half-year Financial Report 2026");

        // A row tap on a document not yet stored both downloads it and asks to view it, so the
        // intent only appears once the download is done.
        Intent view = DocumentList.startedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.ixvorix.investorrelationscore.provider/en_halfyear_report_2026.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The URI's authority has to resolve to the app's own provider class, or the viewing app
        // could not read the file.
        assertEquals("com.ixvorix.investorrelationscore.documents.FileContentProvider", RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider(view.getData().getAuthority(), 0).name);
        assertTrue(new File(DocumentList.filesDir(), view.getData().getLastPathSegment()).isFile());
    }

    @Test
    public void statusIconOfADownloadedDocumentAsksThenDeletes() throws Exception {
        screen.openCategory("Annual and interim reports");
        IRDocumentObject report = screen.document("Annual Report 2025");
        screen.tapStatusIcon("Annual Report 2025");
        waitFor(() -> MainController.getInstance().getDocumentState(report) == DocumentState.DOWNLOADED);
        File stored = new File(DocumentList.filesDir(), report.getPath());

        screen.tapStatusIcon("Annual Report 2025");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete document", shadowOf(ask).getTitle().toString());
        // Cancelling the dialog must leave the stored file in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idleFor(0);
        assertTrue(stored.isFile());

        screen.tapStatusIcon("Annual Report 2025");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleFor(0);
        assertFalse(stored.exists());
        assertTrue(report.wasDeletedByUser());
        // The stored category list is read back: the deleted document keeps its row, flagged as
        // deleted by the user and with an empty path, while other rows are untouched.
        for (IRDocumentObject kept : DocumentManager.getInstance().getDBManager().getAllDocumentObjectsOrdered("en").get(report.getCategoryID())) {
            assertTrue(kept.getID() != report.getID() || kept.wasDeletedByUser() && kept.getPath().isEmpty());
        }
        assertEquals(DocumentState.DOWNLOADABLE, MainController.getInstance().getDocumentState(report));
    }

    @Test
    public void coverFetchedAtImportReplacesTheShelfImage() throws Exception {
        screen.openCategory("Annual and interim reports");
        // Both images are compared by one pixel at (10, 10), so both bitmaps must be at least 11
        // by 11 pixels.
        int cover = BitmapFactory.decodeFile("stubs/server/data/covers/annual_2025.png").getPixel(10, 10);
        int shelf = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.shelf_report).getPixel(10, 10);
        waitFor(() -> previewPixel("Annual Report 2025") == cover);
        // A document without a cover at import keeps the shelf drawable.
        assertEquals(shelf, previewPixel("Quarterly Statement Q3 2026"));
    }

    @Test
    public void newsItemShowsItsPageAndItsLinksLeaveTheApp() throws Exception {
        screen.openCategory("Investor relations releases");
        screen.tapRow("Results Q3 2026");

        Intent news = DocumentList.startedActivity();
        // Opening a news item first fetches its plist from the server.
        assertTrue(server.gets().contains("news/q3_2026_en.plist"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, news).setup().get();
        WebView web = page.findViewById(R.id.webView);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // GregorianCalendar months count from zero, so month 10 is November: 6 November 2026,
        // formatted the way the page's locale formats dates.
        String date = DateFormat.getDateFormat(page).format(new GregorianCalendar(2026, 10, 6).getTime());
        assertTrue(html, html.contains("<h1>Results Q3 2026</h1><h2>Strong third quarter: operating profit up.</h2><h3>"
                + date + "</h3><h2>Overview</h2><p>Operating profit rose by 8 percent.</p><p><a href='"
                + "https://localhost:8443/docs/quarterly_statement_q3_2026.pdf'>"));

        String link = "https://localhost:8443/docs/quarterly_statement_q3_2026.pdf";
        // Returning true means the WebView does not load the link itself; the app hands it to
        // another app with ACTION_VIEW.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse(link), out.getData());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app for the link: the page stays
        // Without a matching app the link is still consumed, so the page is not replaced.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void videoOpensTheYoutubePlayerAndAudioTheStream() throws Exception {
        screen.openCategory("Videos");
        screen.tapRow("Capital Markets Day 2026 – CEO keynote");
        Intent player = DocumentList.startedActivity();
        assertEquals(IRYoutubePlayer.class.getName(), player.getComponent().getClassName());
        // The player receives only the video id, under the key "video_id_extra".
        assertEquals("aBcDeFgHiJk", player.getStringExtra("video_id_extra"));

        // Back returns to the category list, so the next category can be opened.
        screen.back();
        screen.openCategory("Podcasts");
        screen.tapRow("Conference call Q3 2026");
        Intent stream = DocumentList.startedActivity();
        assertEquals(MediaStreamActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("https://localhost:8443/audio/q3_2026_call.mp3", stream.getStringExtra("URL"));
    }

    @Test
    public void openingADocumentWithNoAppForItsTypeKeepsTheLibrary() throws Exception {
        screen.openCategory("Annual and interim reports");
        IRDocumentObject report = screen.document("Annual Report 2025");
        screen.tapStatusIcon("Annual Report 2025");
        waitFor(() -> MainController.getInstance().getDocumentState(report) == DocumentState.DOWNLOADED);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app views PDFs here
        screen.tapRow("Annual Report 2025");
        AppDriver.idleFor(0);
        // Nothing is started, and the test getting past this tap shows the missing viewer does not
        // end the library.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void recycledRowStopsWatchingItsEarlierDocument() throws Exception {
        screen.openCategory("Annual and interim reports");
        IRDocumentObject earlier = screen.document("Annual Report 2025");
        // Counted before the row is reused, so the later check is relative to it.
        int watchers = earlier.countObservers();
        ListView list = screen.library.findViewById(R.id.list_view);
        int other = 0;
        // Finds the first position that holds some other document: if the report is at 0, other
        // becomes 1.
        while (list.getItemAtPosition(other) == earlier) {
            other++;
        }
        // Hands the report's row to the adapter as the convertView for another position; rebinding
        // it must detach the row from the report.
        list.getAdapter().getView(other, screen.row("Annual Report 2025"), list);
        assertEquals(watchers - 1, earlier.countObservers());
    }

    private int previewPixel(String title) {
        ImageView preview = screen.row(title).findViewById(R.id.preview);
        // The preview must hold a BitmapDrawable, and the pixel read matches the one used for the
        // cover and shelf images.
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(10, 10);
    }
}
