/*
 * Forwards every broadcast it receives to one optional LiveStreamListener and ignores the intent's
 * contents; with no listener set, a broadcast is only logged.
 */
package com.ixvorix.investorrelationscore.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LiveStreamingBroadCastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = LiveStreamingBroadCastReceiver.class.getSimpleName();
    /**
     * Each setLiveStreamListener call replaces this rather than adding to it, so only the last
     * listener is told.
     */
    private LiveStreamListener liveStreamListener;

    public void setLiveStreamListener(LiveStreamListener liveStreamListener) {
        this.liveStreamListener = liveStreamListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive");
        if(liveStreamListener != null) {
            liveStreamListener.onOnlineLiveStream();
        }
    }

    public interface LiveStreamListener {
        void onOnlineLiveStream();
    }
}
