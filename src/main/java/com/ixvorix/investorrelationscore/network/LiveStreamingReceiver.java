/*
 * Receiver that opens the live stream player for the video ID carried in the intent extras under
 * VIDEO_ID_KEY.
 */
package com.ixvorix.investorrelationscore.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LiveStreamingReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = LiveStreamingReceiver.class.getSimpleName();
    public static final String VIDEO_ID_KEY = "VIDEO_ID_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        // The intent must carry an extras bundle; a missing key yields the empty default, and an
        // empty ID opens no player.
        String videoID = data.getString(VIDEO_ID_KEY, "");
        Log.d(LOG_TAG, "onReceive Alarm with videoId " + videoID);
        if(!videoID.isEmpty())
            UtilLiveStream.showLiveStreamPlayer(context, videoID);
    }
}
