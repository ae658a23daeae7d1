/*
 * Tests the launch path from the library activity through the splash screen to the disclaimer. The
 * splash shows once per process, controlled by a static flag that showSplashAgainInThisProcess
 * resets by reflection. runSplash creates a splash, idles the looper until it finishes or starts
 * another activity, and returns that started intent. The disclaimer text comes from the stub
 * server in the device language, or from bundled assets when there is no network or no answer.
 * Acceptance is stored in PersistenceManager and holds until the server copy changes.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.ixvorix.investorrelationscore.ui.activities.DisclaimerActivity;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.ixvorix.investorrelationscore.ui.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import stubserver.StubServer;

/** Jobs 1 and 2: the splash screen once per process, the disclaimer with its server copy. */
@RunWith(RobolectricTestRunner.class)
public class SplashDisclaimerTest {

    /**
     * The extra key under which a document link reaches the library; when it is present, no splash
     * is started.
     */
    private static final String DOCUMENT_LINK = "com.ixvorix.oneweb.mobile.android.apps.investorRelations.documentLink";

    private StubServer server;
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    @Test
    public void launchShowsSplashOnceThenDisclaimerWhoseAcceptEndsTheSplash() throws Exception {
        showSplashAgainInThisProcess();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LibraryActivity.class, launch).setup();
        // The first launch starts the splash; the second one, in the same process, starts nothing.
        Intent splashIntent = shadowApp.getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), splashIntent.getComponent().getClassName());
        Robolectric.buildActivity(LibraryActivity.class, launch).setup();
        assertNull(shadowApp.getNextStartedActivity());

        // Idling advances the uptime clock, while the splash may measure wall-clock time, so both
        // starts are noted and the two elapsed spans are added below.
        long realStart = System.currentTimeMillis();
        long clockStart = SystemClock.uptimeMillis();
        ActivityController<SplashscreenActivity> splash =
                Robolectric.buildActivity(SplashscreenActivity.class, splashIntent).setup();
        // Each poll idles the looper for 100 ms, stepping simulated time forward until the splash
        // starts the disclaimer.
        AppDriver.waitFor(() -> { AppDriver.idleFor(100); return shadowApp.peekNextStartedActivity() != null; });
        // shown after at least 5 s: the wait counts from the splash's start in real time
        assertTrue((SystemClock.uptimeMillis() - clockStart) + (System.currentTimeMillis() - realStart) >= 5000);

        Intent disclaimerIntent = shadowApp.getNextStartedActivity();
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, disclaimerIntent).setup().get();
        // The disclaimer's layout is built in code: a LinearLayout whose first child is the
        // WebView and whose second is the accept button.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) disclaimer.findViewById(android.R.id.content)).getChildAt(0);
        // Reads the HTML last passed to loadDataWithBaseURL.
        String html = shadowOf((WebView) layout.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        // The page begins with the CSS from assets, followed by the server's content.
        assertTrue(html.startsWith(asset("disclaimer_css.txt")));
        assertTrue(html.contains("<h1>Legal notice</h1>") && html.contains("Version of December 2026."));
        Button accept = (Button) layout.getChildAt(1);
        assertEquals("Accept", accept.getText().toString());

        // Back is ignored on the disclaimer; only Accept finishes it and stores the acceptance.
        disclaimer.onBackPressed();
        assertFalse(disclaimer.isFinishing());
        accept.performClick();
        assertTrue(disclaimer.isFinishing());
        assertTrue(PersistenceManager.getDisclaimerAccepted(app));
        // Delivers the disclaimer's result to the splash, which must then finish.
        shadowOf(splash.get()).receiveResult(disclaimerIntent, shadowOf(disclaimer).getResultCode(), null);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void launchWithDocumentLinkShowsNoSplash() throws Exception {
        showSplashAgainInThisProcess();
        // Any document link will do: the extra alone keeps the splash from starting.
        Intent intent = new Intent(app, LibraryActivity.class).putExtra(DOCUMENT_LINK, "https://localhost:8443/docs/none.pdf");
        Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void acceptanceSkipsDisclaimerUntilServerCopyChanges() throws Exception {
        Intent first = runSplash();
        // The server copy is recognised by its version line, which the bundled copy lacks.
        assertTrue(first.getStringExtra("disclaimer_content_extra").contains("Version of December 2026."));
        PersistenceManager.setDisclaimerAccepted(app, true);

        // Once accepted and unchanged, the splash finishes without a disclaimer, so runSplash
        // returns null.
        assertNull(runSplash());

        // A changed server copy must clear the stored acceptance and show the disclaimer again.
        server.put("disclaimer_en.json", asset("disclaimer_en.json").replace("Legal notice", "Changed legal notice"));
        Intent changed = runSplash();
        assertTrue(changed.getStringExtra("disclaimer_content_extra").contains("<h1>Changed legal notice</h1>"));
        assertFalse(PersistenceManager.getDisclaimerAccepted(app));
    }

    @Test
    public void offlineUsesLocalCopy() throws Exception {
        // no network: nothing is fetched
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent noNetwork = runSplash();
        assertTrue(noNetwork.getStringExtra("disclaimer_content_extra").contains("actual results may differ materially.</p>"));
        assertFalse(noNetwork.getStringExtra("disclaimer_content_extra").contains("Version of December 2026."));
        assertEquals("Accept", noNetwork.getStringExtra("accept_button_extra"));
        // With no connection, not a single request may reach the server.
        assertTrue(server.gets().isEmpty());

        // a network, but the server does not answer: the download fails and the local copy stays
        shadowOf(cm).setActiveNetworkInfo(connected);
        // With a connection but no answer, the bundled copy must stay in use, so the server's
        // version line is absent.
        server.setOffline(true);
        Intent serverDown = runSplash();
        assertFalse(serverDown.getStringExtra("disclaimer_content_extra").contains("Version of December 2026."));
        assertTrue(serverDown.getStringExtra("disclaimer_content_extra").contains("<h1>Legal notice</h1>"));
    }

    @Test
    public void germanDeviceUsesGermanFile() throws Exception {
        Locale before = Locale.getDefault();
        // A German default locale must select disclaimer_de.json and the German button text.
        Locale.setDefault(Locale.GERMANY);
        try {
            Intent disclaimer = runSplash();
            assertTrue(disclaimer.getStringExtra("disclaimer_content_extra").contains("<h1>Rechtliche Hinweise</h1>"));
            assertTrue(disclaimer.getStringExtra("disclaimer_content_extra").contains("Stand: Dezember 2026."));
            assertEquals("Akzeptieren", disclaimer.getStringExtra("accept_button_extra"));
            assertTrue(server.gets().contains("disclaimer_de.json"));
        } finally {
            // The locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void splashRestoredFromSavedStateStillShowsTheDisclaimer() throws Exception {
        // the process was ended while the splash showed: the system creates it anew from its saved state
        Activity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup(new Bundle()).get();
        AppDriver.waitFor(() -> { AppDriver.idleFor(1000); return shadowApp.peekNextStartedActivity() != null; });
        Intent disclaimer = shadowApp.getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), disclaimer.getComponent().getClassName());
        // Answers with RESULT_OK, as an accepted disclaimer would.
        shadowOf(splash).receiveResult(disclaimer, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
    }

    /** Runs a splash screen to its end: the disclaimer intent it started, or null when it just finished. */
    private Intent runSplash() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // Idles one second per poll and stops when the splash finishes without a disclaimer or
        // starts one.
        AppDriver.waitFor(() -> { AppDriver.idleFor(1000); return splash.isFinishing() || shadowApp.peekNextStartedActivity() != null; });
        // Returns null when the splash finished without starting anything.
        return shadowApp.getNextStartedActivity();
    }

    /** The splash is shown once per process (a static flag); other tests in this JVM may have used it up. */
    private static void showSplashAgainInThisProcess() throws Exception {
        Field flag = LibraryActivity.class.getDeclaredField("sShouldShowSplashscreen");
        flag.setAccessible(true);
        // The field is static, so no instance is passed.
        flag.setBoolean(null, true);
    }

    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // Reads the whole asset and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
