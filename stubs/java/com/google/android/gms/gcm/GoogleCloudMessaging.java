// Stand-in for Google Play services' GoogleCloudMessaging (push service): no registry serves it.
// Gives the scope the app asks InstanceID for, and tells a received push from other intents.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String INSTANCE_ID_SCOPE = "GCM";

    /** The action the manifest's push receiver listens for. */
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * @return MESSAGE_TYPE_MESSAGE for a received push, null for any other intent
     */
    public String getMessageType(Intent intent) {
        return ACTION_RECEIVE.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
    }
}
