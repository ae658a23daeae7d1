package com.ixvorix.investorrelationscore.tools;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.ixvorix.investorrelationscore.pushnotification.GCMIntentService;

/**
 * Handles a received push off the main thread: GCMBroadcastReceiver enqueues the push intent,
 * and onHandleWork runs GCMIntentService's own handling of it.
 */
public class JobIntentNotificationService extends JobIntentService {

    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, JobIntentNotificationService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // GCMIntentService.onHandleIntent runs on this job's thread, with this service as the
        // context it builds the notification with.
        new GCMIntentService() {
            void handle(Context base, Intent work) {
                attachBaseContext(base);
                onHandleIntent(work);
            }
        }.handle(this, intent);
    }
}
