/*
 * Receives push broadcasts: it records the intent's action with the tracking helper, then hands
 * the intent to JobIntentNotificationService, so the notification work runs as background work
 * rather than inside onReceive.
 */
package com.ixvorix.investorrelationscore.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;
import com.ixvorix.investorrelationscore.tools.JobIntentNotificationService;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String DEBUG_TAG = GCMBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "received Intent: " + intent.getAction());
        IRTrackingHelper.getInstance().trackPushNotification(intent.getAction());
        JobIntentNotificationService.enqueueWork(context, intent);
    }
}
