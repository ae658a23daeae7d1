package com.ixvorix.investorrelationscore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.dataimport.IRDataImporter;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.LibraryUpdater;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Test helper: runs the main looper while the app's background threads work, and reads screens. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Clears the app's singletons, as a new process has none, and starts the server stand-in. */
    public static StubServer newProcess() throws Exception {
        clear(MainController.class, "mInstance", null);
        clear(MainController.class, "sIsRefreshing", false);
        clear(DocumentManager.class, "mDocumentManager", null);
        clear(IRDataImporter.class, "mIRDataImporter", null);
        clear(LibraryUpdater.class, "errorStatus", null);
        return StubServer.start();
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts LibraryActivity (the launcher), waits until its library has loaded and forgets what it started. */
    public static LibraryActivity startLibrary() throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitForLibrary();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return library;
    }

    /** Runs the main looper until condition holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the library update that runs now has finished. */
    public static void waitForLibrary() throws Exception {
        waitFor(() -> !MainController.isRefreshing());
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** The texts a person sees on the activity's screen, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String data = page != null ? page.data : null;
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            texts.add(data != null ? data.replaceAll("(?s)<style.*?</style>", "").replaceAll("<[^>]+>", " ").trim() : "web page " + url);
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            list.measure(0, 0);
            list.layout(0, 0, 1080, 5000);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
