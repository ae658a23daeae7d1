/*
 * Checks the rules the document jobs rely on, one per test: how MainController derives a
 * document's state from its stored path and download progress, how DocumentManager filters
 * progress updates, cancelling, failing and retrying a download, the file provider's reads, writes
 * and path checks, the HTML a news item becomes, a cover file gone from storage, an unreadable
 * news item and a video id ending in .mp4. Most tests start a fresh process and the library,
 * change what the stub server serves by calling put before the library loads, then drive the
 * screen through DocumentList. The provider test uses the provider's directory and the content
 * resolver directly, with no process started. Failures show up as a toast with the app's error
 * text, checked through ShadowToast.
 */
package com.ixvorix.investorrelationscore;

import static com.ixvorix.investorrelationscore.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.controller.DocumentState;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.ui.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;
import java.util.Map;

import stubserver.StubServer;

/** The rules the document jobs rest on: state, progress, cancel, failure, provider, news page, .mp4. */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {

    /**
     * Title of the report in "Annual and interim reports" that most tests act on.
     */
    private static final String REPORT = "Annual Report 2025";

    @Test
    public void stateIsStoredFileThenRunningProgressThenType() throws Exception {
        AppDriver.newProcess();
        DocumentList screen = DocumentList.startLibrary();
        MainController controller = MainController.getInstance();
        screen.openCategory("Financial supplement");
        // A document never touched, with no stored path and no progress set, is DOWNLOADABLE.
        assertEquals(DocumentState.DOWNLOADABLE, controller.getDocumentState(screen.document("Financial Supplement Q3 2026")));
        screen.back();
        screen.openCategory("Annual and interim reports");
        IRDocumentObject report = screen.document(REPORT);
        // Progress 0 and 100 both count as downloading, so the running range includes both ends.
        report.setDownloadProgress(0);
        assertEquals(DocumentState.DOWNLOADING, controller.getDocumentState(report));
        report.setDownloadProgress(100);
        assertEquals(DocumentState.DOWNLOADING, controller.getDocumentState(report));
        // 100.5 lies past that range and reads as not downloading again.
        report.setDownloadProgress(100.5f);
        assertEquals(DocumentState.DOWNLOADABLE, controller.getDocumentState(report));
        report.setDownloadProgress(50);
        // Once a stored path is set the document is DOWNLOADED whatever the progress, here 50.
        report.setPath("en_annual_report_2025.pdf");
        assertEquals(DocumentState.DOWNLOADED, controller.getDocumentState(report));
    }

    @Test
    public void progressIsShownOnlyFromTheNextWholePercent() throws Exception {
        AppDriver.newProcess();
        DocumentList.startLibrary();
        DocumentManager manager = DocumentManager.getInstance();
        // A bare document not in any list is enough, as only its progress field is checked.
        IRDocumentObject document = new IRDocumentObject();
        manager.didWriteDataForDocument(document, 12.3f);
        // 12.8 is in the same whole percent as 12.3, so it is dropped and 12.3 stays.
        manager.didWriteDataForDocument(document, 12.8f);
        assertEquals(12.3f, document.getDownloadProgress(), 0f);
        // 13 reaches the next whole percent and is taken.
        manager.didWriteDataForDocument(document, 13f);
        assertEquals(13f, document.getDownloadProgress(), 0f);
    }

    @Test
    public void secondTapWhileDownloadingCancelsWithoutError() throws Exception {
        AppDriver.newProcess();
        DocumentList screen = DocumentList.startLibrary();
        screen.openCategory("Annual and interim reports");
        IRDocumentObject report = screen.document(REPORT);
        screen.tapStatusIcon(REPORT);
        // The second tap comes before the download finishes, so it cancels it.
        screen.tapStatusIcon(REPORT);
        // A negative progress marks the download as stopped.
        waitFor(() -> report.getDownloadProgress() < 0);
        // Gives late callbacks of the cancelled download a second to run before the checks.
        AppDriver.idleFor(1000);
        assertEquals("", report.getPath());
        assertTrue(report.wasDeletedByUser());
        assertEquals(DocumentState.DOWNLOADABLE, MainController.getInstance().getDocumentState(report));
        // A cancel must not be reported as an error.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedDownloadShowsTheErrorAndATapRetries() throws Exception {
        StubServer server = AppDriver.newProcess();
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/data/documents_en.plist")), StandardCharsets.UTF_8);
        // Adds one entry to the feed's array whose link the server does not serve yet; the next
        // lines expect it in the "Annual and interim reports" list, so the first download fails.
        server.put("documents_en.plist", feed.replace("</array>", "<dict><key>category</key><string>Finanzberichte</string>"
                + "<key>headline</key><string>Missing Report</string><key>date</key><string>2026-12-01 07:00:00</string>"
                + "<key>documentlink</key><string>https://localhost:8443/docs/missing_report.pdf</string></dict></array>"));
        DocumentList screen = DocumentList.startLibrary();
        screen.openCategory("Annual and interim reports");
        IRDocumentObject missing = screen.document("Missing Report");
        screen.tapStatusIcon("Missing Report");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.errorMessage), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // After the failure the document falls back to DOWNLOADABLE, so the icon offers the
        // download again.
        assertEquals(DocumentState.DOWNLOADABLE, MainController.getInstance().getDocumentState(missing));

        // Now the server has the file, so tapping the same icon again retries and succeeds.
        server.put("docs/missing_report.pdf", "%PDF-1.4 now there");
        screen.tapStatusIcon("Missing Report");
        waitFor(() -> MainController.getInstance().getDocumentState(missing) == DocumentState.DOWNLOADED);
    }

    @Test
    public void providerServesItsDirectoryReadOnlyAndRefusesPathsLeavingIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The directory named by the canonical_path string is the one the provider serves; it is
        // created because this test starts no process.
        File dir = new File(app.getString(R.string.canonical_path));
        dir.mkdirs();
        File file = new File(dir, "provider_test.pdf");
        Files.write(file.toPath(), "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8));
        String base = app.getString(R.string.content_provider_path);
        // A content URI is the provider's base path plus the file name.
        Uri uri = Uri.parse(base + file.getName());
        ContentResolver resolver = app.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The file holds 13 bytes, yet the provider reports SIZE as -1.
            assertEquals(-1L, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/pdf", resolver.getType(uri));
        // The streams stay open: closing a descriptor under Robolectric on Java 17 needs java.io opened.
        assertArrayEquals(Files.readAllBytes(file.toPath()), resolver.openInputStream(uri).readAllBytes());
        OutputStream out = resolver.openOutputStream(uri);
        // Opening for output succeeds, but any write through it fails.
        assertThrows(IOException.class, () -> out.write(1));
        file.delete();
        // The sibling directory's path begins with the served directory's path, so it differs from
        // it only by what follows that prefix.
        File sibling = new File(dir.getPath() + "_other", "x.pdf");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // Each path is encoded into one segment and climbs out of the served directory; opening it
        // must fail with IllegalArgumentException rather than return the file.
        for (String outside : new String[]{"../../x.pdf", "../files_other/x.pdf"}) {
            assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(Uri.parse(base + Uri.encode(outside))));
        }
        sibling.delete();
        sibling.getParentFile().delete();
    }

    @Test
    public void newsPageBuildsEachKindOfParagraphEscaped() throws Exception {
        StubServer server = AppDriver.newProcess();
        // One paragraph of each kind: an empty dict, a headline with text, an image with a
        // caption, a link, and plain text holding escaped markup.
        server.put("news/q3_2026_en.plist", "<plist version=\"1.0\"><dict>"
                + "<key>headline</key><string>Q&amp;A</string><key>intro</key><string>Profit up/Dividend raised</string>"
                + "<key>date</key><string>2026-11-06T07:00:00Z</string><key>paragraphs</key><array><dict/>"
                + "<dict><key>headline</key><string>Outlook</string><key>text</key><string>not shown</string></dict>"
                + "<dict><key>imagelink</key><string>https://localhost:8443/covers/cmd_2026.png</string><key>text</key><string>Chart</string></dict>"
                + "<dict><key>link</key><string>https://localhost:8443/more</string><key>text</key><string>More</string></dict>"
                + "<dict><key>text</key><string>a &lt;b&gt; b</string></dict></array></dict></plist>");
        DocumentList screen = DocumentList.startLibrary();
        screen.openCategory("Investor relations releases");
        screen.tapRow("Results Q3 2026");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, DocumentList.startedActivity()).setup().get();
        String html = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // The date 2026-11-06 from the feed, formatted like the page's locale; month 10 is
        // November because GregorianCalendar counts months from zero.
        String date = DateFormat.getDateFormat(page).format(new GregorianCalendar(2026, 10, 6).getTime());
        assertTrue(html, html.startsWith("<!DOCTYPE html><html lang=\"en\">"));
        // The intro is split at "/" into bullet lines; the XML entities decoded from the feed are
        // escaped again; the empty dict gives no output; a headline paragraph shows only its
        // headline, dropping its text; an image with a caption becomes a centred paragraph.
        assertTrue(html, html.endsWith("<body><article><h1>Q&amp;A</h1><h2>\u2022 Profit up<br>\u2022Dividend raised</h2>"
                + "<h3>" + date + "</h3><h2>Outlook</h2>"
                + "<p class='center'><img src='https://localhost:8443/covers/cmd_2026.png'><br>Chart</p>"
                + "<p><a href='https://localhost:8443/more'>More</a></p><p>a &lt;b&gt; b</p></article></body></html>"));
    }

    @Test
    public void aCoverFileGoneFromStorageIsAnsweredWithoutCover() throws Exception {
        AppDriver.newProcess();
        DocumentList screen = DocumentList.startLibrary();
        screen.openCategory("Annual and interim reports");
        // Deletes the stored cover file itself; the document still names it in getImagePath.
        assertTrue(new File(DocumentList.filesDir(), screen.document(REPORT).getImagePath()).delete());
        screen.back();
        // A library update after the deletion, awaited before the category is opened again.
        MainController.getInstance().triggerLibraryUpdate();
        AppDriver.waitForLibrary();

        screen.openCategory("Annual and interim reports");
        // The map of pending preview requests is private, so it is read through reflection.
        Field previews = MainController.class.getDeclaredField("mPreviews");
        previews.setAccessible(true);
        // a cover thread that dies never answers, and its view stays waiting
        waitFor(((Map<?, ?>) previews.get(MainController.getInstance()))::isEmpty);
        ImageView preview = screen.row(REPORT).findViewById(R.id.preview);
        // With the cover gone, the row falls back to the shelf drawable.
        assertEquals(R.drawable.shelf_report, shadowOf(preview.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aNewsItemThatCannotBeReadShowsTheError() throws Exception {
        StubServer server = AppDriver.newProcess();
        // The plist is cut off inside the headline, so it cannot be parsed.
        server.put("news/q3_2026_en.plist", "<plist version=\"1.0\"><dict><key>headline</key><string>Q3");
        DocumentList screen = DocumentList.startLibrary();
        screen.openCategory("Investor relations releases");
        screen.tapRow("Results Q3 2026");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorMessage),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // On that error no page is opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void videoWithAnMp4LinkOnlyShowsTheToast() throws Exception {
        StubServer server = AppDriver.newProcess();
        // A playlist with one video whose id ends in .mp4.
        server.put("playlist.json", "{\"items\": [{\"snippet\": {\"title\": \"Old clip\", \"publishedAt\": \"2026-01-05T10:00:00Z\","
                + " \"thumbnails\": {\"high\": {\"url\": \"https://localhost:8443/covers/cmd_2026.png\"}},"
                + " \"resourceId\": {\"videoId\": \"old_clip.mp4\"}}}]}");
        DocumentList screen = DocumentList.startLibrary();
        screen.openCategory("Videos");
        screen.tapRow("Old clip");
        AppDriver.idleFor(1000);
        // Such a video shows the update_video_list_text toast and starts no activity.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_video_list_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
