/*
 * Tests of the rules behind the library: plist, podcast and date conversion run directly on
 * strings, while identifier, removal and order rules run through a library update against
 * StubServer. For those tests, plist(), document() and news() build the feeds, the server serves
 * them, and documents() reads the result from MainController's category list by index. Each such
 * test starts a fresh process and the activity, and waits for the library before it checks
 * anything.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.dataimport.AudioXMLToHashMapConverter;
import com.ixvorix.investorrelationscore.dataimport.VideoXMLToHashMapConverter;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.tools.IRStringUtils;
import com.ixvorix.investorrelationscore.tools.PListToHashMapConverter;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The rules the library jobs rest on: plist conversion, identifiers, obsolete removal, date order. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /**
     * Indices into MainController's category list.
     */
    private static final int NEWS = 0;
    private static final int REPORTS = 2;

    @Test
    public void plistBecomesListsMapsStringsNumbersAndBooleans() throws Exception {
        Object root = new PListToHashMapConverter().convertPListToMap("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n<array>\n\t<dict>\n\t\t<key>headline</key>\n\t\t<string>A &amp; B</string>\n"
                + "\t\t<key>intro</key><string/>\n\t\t<key>id</key><integer>394972</integer>\n"
                + "\t\t<key>size</key><integer>4000000000</integer>\n\t\t<key>ratio</key><real>1.5</real>\n"
                + "\t\t<key>new</key><true/>\n\t\t<key>old</key><false/>\n"
                + "\t\t<key>paragraphs</key>\n\t\t<array>\n\t\t\t<dict><key>text</key><string>t</string></dict>\n\t\t</array>\n"
                + "\t</dict>\n\t<string>second</string>\n</array>\n</plist>\n");

        Map<String, Object> item = new HashMap<>();
        item.put("headline", "A & B");
        item.put("intro", "");
        // 394972 fits an int and stays Integer; 4000000000 exceeds 2147483647, so it becomes Long,
        // and map equality needs the exact boxed types.
        item.put("id", 394972);
        item.put("size", 4000000000L);
        item.put("ratio", 1.5);
        item.put("new", true);
        item.put("old", false);
        item.put("paragraphs", Arrays.asList(Map.of("text", "t")));
        // The root array becomes a list of the dict and the string, with entities decoded and the
        // empty <string/> becoming "".
        assertEquals(Arrays.asList(item, "second"), root);
        assertTrue(((List<?>) root).get(0) instanceof HashMap);
        // A plist with date, data or set elements is rejected as a whole.
        assertThrows(XmlPullParserException.class,
                () -> new PListToHashMapConverter().convertPListToMap("<plist><array><date>x</date><data/><set/></array></plist>"));
    }

    @Test
    public void updatesKeepDocumentsByIdentifierAndRemoveObsoleteOnes() throws Exception {
        StubServer server = AppDriver.newProcess();
        // Spaces around the category, headline and link, and an escaped ampersand.
        server.put("documents_en.plist", plist(
                document(" Finanzberichte ", " Q1 &amp; Q2 ", "2026-05-01 07:00:00", " https://localhost:8443/docs/sfcr_2025.pdf "),
                document("Finanzberichte", "Old report", "2026-04-01 07:00:00", "https://localhost:8443/docs/annual_report_2025.pdf")));
        server.put("news_en.plist", plist(news(" A &amp; B ", "https://localhost:8443/news/q3_2026_en"),
                news("Old news", "https://localhost:8443/news/cmd_2026_en")));
        Robolectric.buildActivity(LibraryActivity.class).setup();
        AppDriver.waitForLibrary();
        IRDocumentObject kept = documents(REPORTS).get(0);
        IRDocumentObject obsolete = documents(REPORTS).get(1);
        // The title is trimmed and unescaped.
        assertEquals("Q1 & Q2", kept.getTitle());
        // Identifier is the MD5 hex of language, trimmed title and trimmed link: "en" + "Q1 & Q2"
        // + the pdf URL.
        assertEquals(md5("enQ1 & Q2https://localhost:8443/docs/sfcr_2025.pdf"), kept.getIdentifier());
        // News identifiers have no language prefix: headline + weblink.
        assertEquals(md5("A & Bhttps://localhost:8443/news/q3_2026_en"), documents(NEWS).get(0).getIdentifier());
        // Downloads the document that is about to become obsolete, so its local file must be
        // removed later.
        MainController.getInstance().onStatusIconClick(obsolete);
        AppDriver.waitFor(obsolete::isOfflineAvailable);
        File obsoleteFile = RuntimeEnvironment.getApplication().getFileStreamPath(obsolete.getPath());
        assertTrue(obsoleteFile.exists());

        // The same report without the spaces and without the old one; it trims to the same
        // identifier.
        server.put("documents_en.plist", plist(
                document("Finanzberichte", "Q1 &amp; Q2", "2026-05-01 07:00:00", "https://localhost:8443/docs/sfcr_2025.pdf")));
        server.put("news_en.plist", plist(news("A &amp; B", "https://localhost:8443/news/q3_2026_en")));
        MainController.getInstance().triggerLibraryUpdate();
        AppDriver.waitForLibrary();

        assertEquals(1, documents(REPORTS).size());
        // The kept report keeps its database ID across the update.
        assertEquals(kept.getID(), documents(REPORTS).get(0).getID());
        assertEquals(1, documents(NEWS).size());
        // The removed document's downloaded file is deleted.
        AppDriver.waitFor(() -> !obsoleteFile.exists());
    }

    @Test
    public void documentsAreOrderedNewestFirst() throws Exception {
        StubServer server = AppDriver.newProcess();
        // "12.03.2026" is not in the feed's date format and so has no date.
        server.put("documents_en.plist", plist(
                document("Finanzberichte", "undated", "12.03.2026", "https://localhost:8443/docs/a.pdf"),
                document("Finanzberichte", "9 o'clock", "2026-01-01 09:00:00", "https://localhost:8443/docs/b.pdf"),
                document("Finanzberichte", "October", "2026-10-01 00:00:00", "https://localhost:8443/docs/c.pdf"),
                document("Finanzberichte", "New Year's Eve", "2025-12-31 23:00:00", "https://localhost:8443/docs/d.pdf"),
                document("Finanzberichte", "10 o'clock", "2026-01-01 10:00:00", "https://localhost:8443/docs/e.pdf")));
        Robolectric.buildActivity(LibraryActivity.class).setup();
        AppDriver.waitForLibrary();

        List<String> titles = new ArrayList<>();
        for (IRDocumentObject document : documents(REPORTS)) {
            titles.add(document.getTitle());
        }
        // Newest first by date and time; the document without a date comes last.
        assertEquals(Arrays.asList("October", "10 o'clock", "9 o'clock", "New Year's Eve", "undated"), titles);
    }

    @Test
    public void dateFormatsOfTheFeedsAndTheDatabase() {
        TimeZone zone = TimeZone.getDefault();
        // A non-UTC default zone makes sure "Z" times are read as UTC; the old zone is restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 1268400160000 is the instant of the Z time, whatever the default zone.
            assertEquals(1268400160000L, IRStringUtils.dateFromXMLString("2010-03-12T13:22:40Z").getTime());
            // The video JSON's publishedAt goes through the same parsing.
            assertEquals(1268400160000L, new VideoXMLToHashMapConverter().convertJsonToMap("{\"items\": [{\"snippet\": {\"title\": \"t\","
                    + " \"publishedAt\": \"2010-03-12T13:22:40Z\", \"thumbnails\": {\"high\": {\"url\": \"u\"}},"
                    + " \"resourceId\": {\"videoId\": \"v\"}}}]}").get(0).date.getTime());
            // Database strings survive a round trip unchanged.
            assertEquals("2026-11-06 07:00:00", IRStringUtils.stringFromDate(IRStringUtils.dateFromString("2026-11-06 07:00:00")));
            String[] chronological = new String[4];
            // Four instants in increasing order; their strings must sort the same way as text.
            long[] times = {1262318399000L, 1262354400000L, 1262358000000L, 1285905600000L};
            for (int i = 0; i < times.length; i++) {
                chronological[i] = IRStringUtils.stringFromDate(new Date(times[i]));
            }
            String[] sorted = chronological.clone();
            Arrays.sort(sorted);
            assertEquals(Arrays.asList(chronological), Arrays.asList(sorted));
            assertNull(IRStringUtils.stringFromDate(null));
            assertNull(IRStringUtils.dateFromString(null));
            // A string in another format gives null, not an exception.
            assertNull(IRStringUtils.dateFromString("12.03.2026"));
            assertNull(IRStringUtils.dateFromXMLString(null));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cutOffFeedsEndTheUpdateAndKeepTheStoredNewsAndDocuments() throws Exception {
        StubServer server = AppDriver.newProcess();
        Robolectric.buildActivity(LibraryActivity.class).setup();
        AppDriver.waitForLibrary();
        List<IRDocumentObject> news = documents(NEWS);
        List<IRDocumentObject> reports = documents(REPORTS);

        // Cuts the feed after 90 characters, inside the first dict's closing key tag.
        String cutOff = plist(document("Finanzberichte", "Q1", "2026-05-01 07:00:00", "https://localhost:8443/docs/q1.pdf")).substring(0, 90);
        server.put("documents_en.plist", cutOff);
        server.put("news_en.plist", cutOff);
        MainController.getInstance().triggerLibraryUpdate();
        AppDriver.waitForLibrary();

        Map<Long, ArrayList<IRDocumentObject>> stored = DocumentManager.getInstance().getDBManager().getAllDocumentObjectsOrdered("en");
        // The update ends and nothing stored is removed: the counts match those from before it.
        assertEquals(news.size(), stored.get(news.get(0).getCategoryID()).size());
        assertEquals(reports.size(), stored.get(reports.get(0).getCategoryID()).size());
    }

    @Test
    public void documentLinksWithASpaceOrWithoutExtensionAreImported() throws Exception {
        StubServer server = AppDriver.newProcess();
        // A link with a space, one without an extension, and no imagelink key in either.
        server.put("documents_en.plist", plist(
                document("Finanzberichte", "Q1 report", "2026-05-01 07:00:00", "https://localhost:8443/docs/Q1 report.pdf"),
                document("Finanzberichte", "Q2 report", "2026-08-01 07:00:00", "https://localhost:8443/docs/q2_report"))
                .replace("<key>imagelink</key><string>shelf_report.png</string>", ""));
        Robolectric.buildActivity(LibraryActivity.class).setup();
        AppDriver.waitForLibrary();

        assertEquals("Q2 report", documents(REPORTS).get(0).getTitle());
        // Both are imported, the newer first.
        assertEquals("Q1 report", documents(REPORTS).get(1).getTitle());
    }

    @Test
    public void aCutOffPodcastFeedEndsItsParse() throws Exception {
        // A podcast feed cut off inside its second item.
        FutureTask<Integer> parse = new FutureTask<>(() -> new AudioXMLToHashMapConverter().convertPListToMap(
                "<rss><channel><item><title>Q3 call</title><link>https://localhost:8443/audio/q3_2026_call.mp3</link></item><item><title>Q2</title><").size());
        // Runs on a daemon thread, so a parse that never ends fails by the 10 second timeout and
        // does not keep the JVM running.
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();
        // Only the complete first item is counted.
        assertEquals(1, (int) parse.get(10, TimeUnit.SECONDS));
    }

    private static List<IRDocumentObject> documents(int category) {
        MainController controller = MainController.getInstance();
        return controller.getDocumentListForCategory(controller.getCategoryList().get(category));
    }

    private static String plist(String... dicts) {
        // No DOCTYPE; values go in raw, so callers write & as &amp;.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>" + String.join("", dicts) + "</array></plist>";
    }

    private static String document(String category, String headline, String date, String link) {
        // Every document also gets the imagelink shelf_report.png, which a test can strip with
        // replace.
        return "<dict><key>category</key><string>" + category + "</string><key>headline</key><string>" + headline
                + "</string><key>date</key><string>" + date + "</string><key>documentlink</key><string>" + link
                + "</string><key>imagelink</key><string>shelf_report.png</string></dict>";
    }

    private static String news(String headline, String weblink) {
        // News items carry a fixed teaser and date in the ISO "Z" format.
        return "<dict><key>headline</key><string>" + headline + "</string><key>teaser</key><string>t</string>"
                + "<key>weblink</key><string>" + weblink + "</string><key>date</key><string>2026-11-06T07:00:00Z</string></dict>";
    }

    private static String md5(String text) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x keeps leading zeros,
        // giving 32 lowercase hex digits.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
