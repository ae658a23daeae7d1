/*
 * One scheduled live stream as Gson maps it from a liveEvents entry, with its schedule kept as
 * text. getLiveStreamDate parses that text into liveStreamDate, which isOnline and getDiffToNow
 * read, so it must run first.
 */
package com.ixvorix.investorrelationscore.model;

import com.ixvorix.investorrelationscore.network.UtilLiveStream;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveEvent {

    private String scheduledDate;
    private String streamTitle;
    private String videoId;
    /**
     * Being transient, these are neither filled nor written by Gson; liveStreamDate is set only by
     * getLiveStreamDate.
     */
    transient Date liveStreamDate;
    transient boolean isOnline;


    public boolean isOnline() {
        return UtilLiveStream.isStreamingAvailable(liveStreamDate);
    }

    public String getDate() {
        return scheduledDate;
    }

    public String getTitle() {
        return streamTitle;
    }

    public String getId() {
        return videoId;
    }

    public Date getLiveStreamDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.GERMAN);
        if(scheduledDate != null) {
            try {
                // A parse failure is only printed and leaves liveStreamDate at its previous value,
                // null if it was never parsed.
                liveStreamDate = sdf.parse(scheduledDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return liveStreamDate;
    }

    @Override
    public String toString() {
        return "LiveEvent{" +
                "scheduledDate='" + scheduledDate + '\'' +
                ", streamTitle='" + streamTitle + '\'' +
                ", videoId='" + videoId + '\'' +
                ", liveStreamDate=" + liveStreamDate +
                ", isOnline=" + isOnline +
                '}';
    }

    /**
     * Milliseconds until the scheduled start, or 0 while online; a start 30 minutes ahead gives
     * 1800000, and a past start that isOnline rejects gives a negative value.
     */
    public long getDiffToNow() {
        if (isOnline()) {
            return 0;
        } else {
            Date now = new Date();
            return liveStreamDate.getTime() - now.getTime();
        }
    }
}
