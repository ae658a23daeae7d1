/*
 * Robolectric tests that tap through LibraryActivity's drawer and the links of the pages it opens,
 * checking what the user would get. open() clicks a drawer position, runs the main looper and
 * returns the WebView shown in the container, or null when that view is not a WebView. tap() gives
 * the view's WebViewClient a main-frame request for a URL; a true result means the client handled
 * the link itself. Each test then checks either the last URL the view loaded or the intent
 * recorded as the next started activity. link() takes its addresses from the bundled
 * www/index.html, so the tests use the hrefs that page really contains. setUp fills the server,
 * application, activity and language fields before every test.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.ixvorix.investorrelationscore.ui.activities.WebViewActivity;
import com.ixvorix.investorrelationscore.ui.fragments.CategoryListFragment;
import com.ixvorix.investorrelationscore.ui.views.IRSlidingMenu;

import de.briritra.tracker.NMAppTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Jobs 13 and 14: the drawer's pages and the links of the local web pages, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class DrawerWebTest {

    /**
     * Prefix of the bundled asset pages as the WebView addresses them; link() adds it to relative
     * hrefs, and loaded URLs are compared against it.
     */
    private static final String WWW = "file:///android_asset/www/";
    /**
     * Base of the remote pages: drawer position 1 and the bonds list after the disclaimer load
     * beneath it, followed by the language code.
     */
    private static final String CHARTS = "http://charts3.equitystory.com/";

    private StubServer server;
    private Application app;
    private LibraryActivity activity;
    private String language;

    @Before
    public void setUp() throws Exception {
        // Started before the activity, so the server is already up when startLibrary runs.
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // a fresh process: no tracking session left open by an earlier test's activity
        NMAppTracker.getInstance().endSession(app, false);
        activity = AppDriver.startLibrary();
        // Any locale other than DE counts as English, so the chart addresses below end in "de" or
        // "en".
        language = MainController.getInstance().getLanguage() == MainController.Locales.DE ? "de" : "en";
    }

    @Test
    public void drawerOpensEachPageWithLanguageButtonOnlyOnLibrary() throws Exception {
        TextView languageButton = activity.findViewById(R.id.language_switch_text);
        // With English, for example, the expected address is CHARTS + "chart/…/en#"; the language
        // button stays hidden on every web page.
        assertEquals(CHARTS + "chart/allianzmobile/" + language + "#", loaded(open(1)));
        assertFalse(languageButton.isShown());
        assertEquals(WWW + "index.html#/bonds", loaded(open(2)));
        assertEquals(WWW + "index.html#/calendar", loaded(open(3)));
        assertEquals(WWW + "index.html#/contact", loaded(open(4)));
        assertFalse(languageButton.isShown());

        // Position 0 shows the library, whose view is not a WebView, so open gives null; the
        // container then holds a CategoryListFragment and the language button shows again.
        assertNull(open(0));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof CategoryListFragment);
        assertTrue(languageButton.isShown());

        // Flushes the tracker's buffered events; the wait passes once any request the server
        // received mentions "Bonds", the page opened at position 2.
        IRTrackingHelper.getInstance().getTrackerInstance().flushBuffer();
        AppDriver.waitFor(() -> server.hits().stream().anyMatch(hit -> hit.contains("Bonds")));
    }

    @Test
    public void bondsDisclaimerAcceptLoadsRemoteListOrFallbackWithoutInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WebView bonds = open(2);
        // False means the view handles the disclaimer target itself; the remote list is loaded
        // only after the network callback below reports a network.
        assertFalse(tap(bonds, link("target:user_accepted_disclaimer")));
        // the system tells the callback about the default network, later that it is gone
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Each callback the app registered is told that the active network is available, as
            // the system would report the default network.
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // Runs the work the callbacks posted to the main thread, so the new URL is loaded before
        // it is checked.
        idle();
        assertEquals(CHARTS + "teaser/allianzmobile/" + language + "/list", loaded(bonds));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        idle();
        // The fallback is the English page whatever the language field holds.
        assertEquals(WWW + "no_internet_en.html", loaded(bonds));

        // no network when the disclaimer is accepted
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebView offline = open(2);
        assertFalse(tap(offline, link("target:user_accepted_disclaimer")));
        idle();
        assertEquals(WWW + "no_internet_en.html", loaded(offline));

        // the chart page falls back when it cannot be loaded; local pages keep their page
        WebView share = open(1);
        // Reports a load error for the chart page's last URL as a main-frame failure.
        fail(share);
        assertEquals(WWW + "no_internet_en.html", loaded(share));
        WebView calendar = open(3);
        fail(calendar);
        // The error leaves the calendar page on its own URL; only the chart page switches to the
        // offline page.
        assertEquals(WWW + "index.html#/calendar", loaded(calendar));
    }

    @Test
    public void pdfLinkIsDownloadedFromServerAndOpened() throws Exception {
        // Registers the pdf extension with the MIME map, so a type looked up from the file name
        // gives application/pdf, which the intent is checked against.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // True: the client takes the pdf link over instead of loading it in the view.
        assertTrue(tap(open(2), link(".pdf")));
        // The download runs in the background, so the test waits until an activity start has been
        // recorded.
        AppDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is handed out through the app's content provider, under its plain file name.
        assertEquals(Uri.parse("content://com.ixvorix.investorrelationscore.provider/bonds_overview.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The copy in the app's files directory must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(StubServer.DATA.resolve("docs/bonds_overview.pdf")),
                Files.readAllBytes(new File(DocumentManager.getInstance().getApplicationContext().getFilesDir(),
                        "bonds_overview.pdf").toPath()));
    }

    @Test
    public void calendarLinksInsertAllDayEvents() throws Exception {
        WebView calendar = open(3);
        // A link carrying its event in a calendarJson query parameter.
        assertTrue(tap(calendar, link("calendarJson=")));
        assertEvent(shadowOf(app).getNextStartedActivity(), "Hauptversammlung / Annual General Meeting", "2026-05-06 10:00:00");
        // A link whose JSON holds the URL-encoded string "calendar"; it also yields an insert
        // intent.
        assertTrue(tap(calendar, link("%22calendar%22")));
        assertEvent(shadowOf(app).getNextStartedActivity(), "Halbjahresbericht / Half-year report", "2026-08-06 07:00:00");
    }

    @Test
    public void newsJsonOpensNewsItemAndContactJsonItsRedirect() throws Exception {
        // The news JSON link on the calendar page opens WebViewActivity with the article HTML;
        // that content is fetched first, hence the wait.
        assertTrue(tap(open(3), link("%22news%22")));
        AppDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent news = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
        assertTrue(news.getStringExtra(WebViewActivity.NEWS_HTML_TAG).contains("Operating profit rose by 8 percent."));

        // The contact JSON link opens its redirect address in a viewer; the intent is checked
        // straight after the tap, without waiting.
        assertTrue(tap(open(4), link("%22contact%22")));
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(Uri.parse("https://localhost:8443/contact.html"), contact.getData());
    }

    @Test
    public void mailtoSharesAndTelDials() {
        WebView contact = open(4);
        // mailto: becomes a send intent that carries the address as an array and a fixed subject,
        // not a view of the mailto URI.
        assertTrue(tap(contact, link("mailto:")));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"investor.relations@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Investor-Relations", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // tel: opens the number with ACTION_VIEW, so the user dials it themselves.
        assertTrue(tap(contact, link("tel:")));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+49891234567"), call.getData());
    }

    @Test
    public void localFilesOutsideAssetsAndBadJsonAreBlocked() {
        WebView contact = open(4);
        // the page's scripts keep to their own origin: they cannot read other files or sites
        assertFalse(contact.getSettings().getAllowUniversalAccessFromFileURLs());
        // Each of these four taps is consumed, none starts an activity, and the page stays on
        // contact: a file outside the assets, a path that climbs out of them with "..", malformed
        // JSON, and JSON {"irType":"contact"} that holds nothing to open.
        assertTrue(tap(contact, "file:///data/data/com.ixvorix.investorrelationscore/shared_prefs/settings.xml"));
        assertTrue(tap(contact, "file:///android_asset/../shared_prefs/settings.xml"));
        assertTrue(tap(contact, WWW + "index.html?json=%7Bnot%20json"));
        assertTrue(tap(contact, WWW + "index.html?json=%7B%22irType%22:%22contact%22%7D"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(WWW + "index.html#/contact", loaded(contact));
        // other pages of the assets and the web load in the view itself
        assertFalse(tap(contact, WWW + "index.html#/calendar"));
        assertFalse(tap(contact, "https://localhost:8443/contact.html"));
    }

    @Test
    public void calendarEventWithoutDateOrWithBadJsonIsStillInserted() {
        WebView calendar = open(3);
        // The startDate "soon" cannot be parsed, yet an all-day event is still inserted.
        assertTrue(tap(calendar, WWW + "index.html?calendarJson=%7B%22title%22:%22AGM%22,%22notes%22:%22IR%22,"
                + "%22headline%22:%22AGM%22,%22displaydate%22:%22soon%22,%22startDate%22:%22soon%22%7D"));
        Intent undated = shadowOf(app).getNextStartedActivity();
        assertEquals("AGM", undated.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(undated.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        // The defaults differ (0 and 1), so the check passes only if both times are present and
        // equal.
        assertEquals(undated.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0),
                undated.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 1));

        // JSON that cannot be parsed still gives an insert intent, with an empty title and no
        // begin time.
        assertTrue(tap(calendar, WWW + "index.html?calendarJson=%7Bbroken"));
        Intent broken = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, broken.getAction());
        assertEquals("", broken.getStringExtra(CalendarContract.Events.TITLE));
        assertFalse(broken.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
    }

    @Test
    public void calendarJsonWithAnEqualsSignKeepsItsWholeText() {
        // %3D is an encoded "=" inside the value; the title must come through whole and not be
        // split at it.
        assertTrue(tap(open(3), WWW + "index.html?calendarJson=%7B%22title%22:%22Dividend%20%3D%202.50%20EUR%22,"
                + "%22notes%22:%22IR%22,%22headline%22:%22AGM%22,%22displaydate%22:%22soon%22,%22startDate%22:%22soon%22%7D"));
        assertEquals("Dividend = 2.50 EUR", shadowOf(app).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void linksWithNoAppToOpenThemLeaveThePageAsItIs() throws Exception {
        // With this set, Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves.
        shadowOf(app).checkActivities(true); // a phone without a mail app or a browser
        WebView contact = open(4);
        assertTrue(tap(contact, link("mailto:")));
        // Both taps are still consumed; nothing is recorded as started and the page does not
        // change.
        assertTrue(tap(contact, link("%22contact%22")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(WWW + "index.html#/contact", loaded(contact));
    }

    @Test
    public void slidingMenuOnTheActivitysDrawerForwardsTheTappedRoute() {
        // Gives the drawer list the id the menu is read back by below, so the menu built next
        // works on the activity's own drawer.
        activity.findViewById(R.id.drawer_menu_list).setId(R.id.sliding_menu_list);
        List<String> routes = new ArrayList<>();
        new IRSlidingMenu(activity, routes::add);
        ListView menu = activity.findViewById(R.id.sliding_menu_list);
        // Position 4 gives the calendar route, relative and without the file prefix; in open() the
        // calendar page sits at position 3.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        assertEquals(Collections.singletonList("www/index.html#/calendar"), routes);
    }

    /**
     * Checks an all-day event insert with the fixed description; begin is parsed in the default
     * locale and time zone, as the expected millisecond value.
     */
    private static void assertEvent(Intent event, String title, String begin) throws Exception {
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals(title, event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Investor Relations", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertTrue(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(begin).getTime(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    /** Taps the drawer entry; gives the page's web view, or null for the library. */
    private WebView open(int position) {
        ListView drawer = activity.findViewById(R.id.drawer_menu_list);
        // Clicks with a freshly built item view; idle() then commits the fragment change before
        // the container is read.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
        // Assumes the container holds a fragment after the click.
        android.view.View page = activity.getFragmentManager().findFragmentById(R.id.container).getView();
        return page instanceof WebView ? (WebView) page : null;
    }

    /** The address of the local index page's link that contains part, as the web view resolves it. */
    private String link(String part) {
        try (InputStream in = activity.getAssets().open("www/index.html")) {
            // Captures each double-quoted href in the page, in order; the first one that contains
            // part is used.
            Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (href.find()) {
                if (href.group(1).contains(part)) {
                    // Relative "index.html…" hrefs are prefixed with WWW, as the view resolves
                    // them against the page; mailto:, tel: and absolute links are returned as they
                    // are.
                    return href.group(1).startsWith("index.html") ? WWW + href.group(1) : href.group(1);
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Fails the test when the page has no such link.
        throw new AssertionError("no link with " + part);
    }

    /** The web view asks its client about a link the user tapped, as WebView does. */
    private static boolean tap(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url));
    }

    private static void fail(WebView web) {
        // Fakes a failed main-frame load of the last URL, with the given error code and
        // description, as the client would receive it.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(shadowOf(web).getLastLoadedUrl()), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
    }

    private static WebResourceRequest request(String url) {
        // A user-started GET on the main frame, with no redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String loaded(WebView web) {
        // The last URL the view was asked to load.
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
