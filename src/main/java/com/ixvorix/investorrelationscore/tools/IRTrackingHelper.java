package com.ixvorix.investorrelationscore.tools;

import android.content.Context;
import android.util.Log;

import com.ixvorix.azapptrackingkit.tracker.AZAppTracker;
import com.ixvorix.investorrelationscore.R;

/**
 * The app's one AZAppTracker and the app's tracking events. Tracker URL, customer id and config
 * path are string resources. A failed tracking call is logged, never thrown, so it cannot break
 * the user's action.
 */
public class IRTrackingHelper {

    private static final String DEBUG_TAG = IRTrackingHelper.class.getSimpleName();

    private static IRTrackingHelper sInstance;

    private final Context mContext;
    private final AZAppTracker mTracker = new AZAppTracker();

    private IRTrackingHelper(Context context) {
        mContext = context;
    }

    /** Called once from IRApplication.onCreate, before any getInstance. */
    public static void initialize(Context context) {
        sInstance = new IRTrackingHelper(context);
    }

    public static IRTrackingHelper getInstance() {
        return sInstance;
    }

    public AZAppTracker getTrackerInstance() {
        return mTracker;
    }

    /** Starts the tracking session: fetches the tracker's config and sends the first action. */
    public void startTracking() {
        try {
            mTracker.startTracking(mContext.getString(R.string.tracker_customer_id),
                    mContext.getString(R.string.tracker_url),
                    mContext.getString(R.string.tracker_config_path), mContext);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Could not start tracking", e);
        }
    }

    public void stopTracker() {
        try {
            mTracker.stopTracking(mContext);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Could not stop tracking", e);
        }
    }

    public void trackPageView(String pageName) {
        try {
            mTracker.trackPageView(mContext, pageName);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Could not track page view " + pageName, e);
        }
    }

    public void trackFileDownload(String fileName, FileDownloadMethod method) {
        trackClick(method == FileDownloadMethod.FD_DOWNLOAD ? "download" : "downloadAndView", fileName);
    }

    public void trackLocalDeletionOfDocument(String fileName) {
        trackClick("delete", fileName);
    }

    public void trackViewOfDocument(String fileName) {
        trackClick("view", fileName);
    }

    public void trackChangeOfDocumentLanguage(String language) {
        trackClick("documentLanguage", language);
    }

    /** Sent as "pushNotification|<action of the received intent>". */
    public void trackPushNotification(String action) {
        trackClick("pushNotification", action);
    }

    /** Sends document.container.clicked = "<type>|<name>". */
    private void trackClick(String type, String name) {
        try {
            mTracker.trackContainerClick(mContext, type, name);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Could not track " + type + " " + name, e);
        }
    }
}
