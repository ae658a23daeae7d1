/*
 * Shows the splash layout while DisclaimerManager loads the disclaimer content, then waits until
 * at least SPLASHSCREEN_DELAYED ms have passed since onCreate. After that wait the splash finishes
 * at once if the disclaimer was accepted before; otherwise it starts DisclaimerActivity with the
 * built content and button title and finishes when any result comes back. The start time set in
 * onCreate is read by the load callback, and the back button is ignored while the splash is up.
 */
package com.ixvorix.investorrelationscore.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.dataimport.DisclaimerManager;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;

import java.util.Date;

/**
 * Splashscreen Activity
 */
public class SplashscreenActivity extends Activity  implements  DisclaimerManager.DisclaimerContentLoadedListener{

    private static final String LOG_TAG = "SplashscreenActivity";
    /**
     * Minimum time, in milliseconds, that the splash stays on screen.
     */
    private static final long SPLASHSCREEN_DELAYED = 5000;

    private DisclaimerManager disclaimerManager;
    private Date start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_layout);
        // Taken before loading starts, so the time spent loading counts toward the minimum display
        // time.
        start = new Date();

        // Loading starts on every creation, also after recreation from saved state, since only
        // its end finishes the splash.
        disclaimerManager = new DisclaimerManager(this);
        disclaimerManager.acquireDisclaimerHtmlContent(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its request or result code, ends the splash.
        finish();
    }

    @Override
    public void onBackPressed() {
        //disable the back button
    }

    @Override
    public void onDisclaimerContentLoaded() {
        // remaining time until the splashscreen has been shown for SPLASHSCREEN_DELAYED ms
        long elapsedTimeInMs = SPLASHSCREEN_DELAYED - (new Date().getTime() - start.getTime());

        // Example: loading ends after 1200 ms, so the wait is 3800 ms; loading ends after 6000 ms,
        // giving -1000, which is clamped to 0 so the runnable is posted with no delay.
        if (elapsedTimeInMs < 0) {
            elapsedTimeInMs = 0;
        }

        // The Handler binds to the looper of the thread that calls this callback, so run executes
        // on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A splash recreated for a configuration change leaves this to its new instance,
                // which loads again.
                if (isChangingConfigurations()) {
                    return;
                }
                if (PersistenceManager.getDisclaimerAccepted(SplashscreenActivity.this)) {
                    finish();
                } else {
                    // The content is built only now, after the manager has reported that loading
                    // finished.
                    String disclaimerContent = disclaimerManager.createDisclaimerHtmlContent();
                    String acceptButtonTitle = disclaimerManager.getAcceptButtonTitle();

                    Intent disclaimerIntent = new Intent(SplashscreenActivity.this, DisclaimerActivity.class);
                    disclaimerIntent.putExtra(DisclaimerActivity.DISCLAIMER_CONTENT_EXTRA, disclaimerContent);
                    disclaimerIntent.putExtra(DisclaimerActivity.ACCEPT_BUTTON_EXTRA, acceptButtonTitle);
                    // Request code 0 is not checked; onActivityResult finishes on any result.
                    startActivityForResult(disclaimerIntent, 0);
                }
            }
        }, elapsedTimeInMs);
    }
}
