/*
 * Drives the app's launch as the phone would and prints the texts each screen shows. Robolectric
 * only records the intents an activity starts, so each next screen is taken from that record and
 * built by hand: the library's first started intent gives the splash screen, and the splash's next
 * one gives the disclaimer. After the disclaimer's first button is clicked, its result code is
 * handed back to the splash, and the run ends once the library has loaded.
 */
package com.ixvorix.investorrelationscore;

import static com.ixvorix.investorrelationscore.AppDriver.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.ixvorix.investorrelationscore.ui.activities.DisclaimerActivity;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.ixvorix.investorrelationscore.ui.activities.SplashscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The start command (README): boots the launcher activity as the phone would, plays the system's
 * part for the splash screen and the disclaimer, and prints each screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Started before any activity exists, so requests made during setup find the server
        // answering.
        StubServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class, launch).setup();

        Intent splashIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SplashscreenActivity> splash =
                Robolectric.buildActivity(SplashscreenActivity.class, splashIntent).setup();
        print("Splash screen", splash.get());
        AppDriver.waitFor(() -> { AppDriver.idleFor(1000); return shadowOf(splash.get()).peekNextStartedActivity() != null; });

        Intent disclaimerIntent = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<DisclaimerActivity> disclaimer =
                Robolectric.buildActivity(DisclaimerActivity.class, disclaimerIntent).setup();
        print("Disclaimer", disclaimer.get());
        Button accept = findButton(disclaimer.get().getWindow().getDecorView());
        System.out.println(">>> tapping \"" + accept.getText() + "\"");
        accept.performClick();
        // Results are not passed between separately built activities, so the disclaimer's result
        // code is given to the splash with the request intent that started it and no data.
        shadowOf(splash.get()).receiveResult(disclaimerIntent, shadowOf(disclaimer.get()).getResultCode(), null);
        System.out.println(">>> splash screen finished: " + splash.get().isFinishing());

        AppDriver.waitForLibrary();
        print("Library", library.get());
    }

    /**
     * Depth-first search that returns the first Button in child order, checking a view before its
     * children; returns null when the tree has none.
     */
    private static Button findButton(android.view.View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((android.view.ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * An empty text list prints a placeholder line, so a screen that is only an image still shows
     * under its title.
     */
    private static void print(String title, Activity activity) {
        System.out.println("=== " + title + " ===");
        if (texts(activity).isEmpty()) {
            System.out.println("  (an image, no text)");
        }
        for (String text : texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
