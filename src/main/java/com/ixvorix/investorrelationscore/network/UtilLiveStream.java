package com.ixvorix.investorrelationscore.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixvorix.investorrelationscore.IRApplication;
import com.ixvorix.investorrelationscore.model.LiveEvent;
import com.ixvorix.investorrelationscore.ui.activities.IRYoutubePlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class UtilLiveStream {

    private final static String LOG_TAG = UtilLiveStream.class.getSimpleName();

    /**
     * schedules an alarm at the scheduled time, which then lets the {@link LiveStreamingReceiver} know to start the livestream event
     *
     * @param context   context to access the system services
     * @param liveEvent object containing the schedule
     */
    public static void scheduleAlarm(Context context, LiveEvent liveEvent) {
        // Treated as a millisecond offset from now, because it is added to
        // System.currentTimeMillis() below.
        long millisUntilStart = liveEvent.getDiffToNow();  //time to schedule the notification

        Log.d(LOG_TAG, "scheduleAlarm: " + millisUntilStart);
        Log.d(LOG_TAG, "scheduleAlarm: " + liveEvent.getId());
        Intent intent = new Intent(context, LiveStreamingReceiver.class);
        Bundle extras = new Bundle();
        extras.putString(LiveStreamingReceiver.VIDEO_ID_KEY, liveEvent.getId());
        intent.putExtras(extras);

        // Request code 234 is fixed, so every call yields a matching PendingIntent, and set() with
        // a matching PendingIntent replaces the earlier alarm. Only one livestream alarm is
        // pending at a time; FLAG_UPDATE_CURRENT gives it this event's video id.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) IRApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millisUntilStart, alarmIntent);
    }

    /**
     * checks all {@link com.ixvorix.investorrelationscore.model.LiveEvent} and find a suitable one to display
     *
     * @param videoList events to check; sorted by date in place
     * @return the running event, else the next upcoming one, or null if there is none
     */
    public static LiveEvent checkLiveStreams(List<LiveEvent> videoList) {
        //sort list by date
        Collections.sort(videoList, new Comparator<LiveEvent>() {
            @Override
            public int compare(LiveEvent lhs, LiveEvent rhs) {
                // Every event needs a non-null date, or the sort throws.
                return lhs.getLiveStreamDate().compareTo(rhs.getLiveStreamDate());
            }
        });

        //Check if Stream is running now
        for (LiveEvent currentEvent : videoList) {
            // The list is sorted, so if running windows overlap, the earliest-scheduled event
            // wins.
            if (isStreamingAvailable(currentEvent.getLiveStreamDate())) {
                return currentEvent;
            }
        }

        final Date now = new Date();

        List<LiveEvent> futureEvents = new ArrayList<>();

        for (LiveEvent currentEvent : videoList) {  //fill the futureEvents list with events that are later than now
            // Only dates strictly after now count, so an event starting exactly now is in neither
            // group.
            if (now.before(currentEvent.getLiveStreamDate())) {
                futureEvents.add(currentEvent);
            }
        }

        Log.d(LOG_TAG, futureEvents.size() + "");

        if (futureEvents.size() > 0) {
            //take the event which date is closest to now
            return Collections.min(futureEvents, new Comparator<LiveEvent>() {
                @Override
                public int compare(LiveEvent lhs, LiveEvent rhs) {
                    // All candidates lie after now, so the smallest distance is simply the
                    // earliest date.
                    return (Math.abs(lhs.getLiveStreamDate().getTime() - now.getTime()) < Math.abs(rhs.getLiveStreamDate().getTime() - now.getTime()) ? -1 : 1);
                }
            });
        } else {
            return null;
        }
    }

    /**
     * checks if now lies between the scheduledDate and 2 hours after it
     *
     * @param scheduledDate date to check
     * @return true if live stream is currently running
     */
    public static boolean isStreamingAvailable(Date scheduledDate) {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(scheduledDate);
        // Both bounds are exclusive: an event at 14:00 counts as running strictly between 14:00
        // and 16:00.
        calendar.add(Calendar.HOUR, 2);
        Date future = calendar.getTime();
        Log.d(LOG_TAG, now.toString());
        Log.d(LOG_TAG, future.toString());
        Log.d(LOG_TAG, scheduledDate.toString());

        return (scheduledDate.before(now) && future.after(now));
    }

    /**
     * starts video playback for {@code videoId} in the youtube player
     *
     * @param callingContext context, the IRYoutubePlayer is started from
     * @param videoId        id of the video
     */
    public static void showLiveStreamPlayer(Context callingContext, String videoId) {
        IRYoutubePlayer.startVideo(callingContext, videoId);
    }


}
