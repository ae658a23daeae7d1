/*
 * Drives the live event feature from network reply to screen and alarm: each test puts a
 * live_events.json reply on the local stub server, starts the library activity from the launch
 * intent, and uses AppDriver to wait for the footer, the stored events or a scheduled alarm.
 * event() builds one feed entry whose start time is relative to now, and events() wraps entries in
 * a liveEvents object. Player launches are read back by draining started activities until an
 * IRYoutubePlayer intent turns up. The choice of which event to show is tested on its own through
 * UtilLiveStream.checkLiveStreams, with no network involved.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.model.LiveEvent;
import com.ixvorix.investorrelationscore.network.LiveStreamingManager;
import com.ixvorix.investorrelationscore.network.UtilLiveStream;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.ixvorix.investorrelationscore.ui.activities.IRYoutubePlayer;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Job 15: live events are fetched and kept, the footer shows a running one, the next one gets an alarm. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

    /**
     * One minute in milliseconds; every offset below is a multiple of it, so -30 * MINUTE is a
     * start half an hour ago.
     */
    private static final long MINUTE = 60 * 1000L;

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void runningEventShowsFooterWhoseTapOpensThePlayer() throws Exception {
        // The meeting started 30 minutes ago, so it counts as running, while the later one is only
        // upcoming; the footer must show the running one, and both entries are stored, hence the
        // size of 2.
        server.put("live_events.json", events(event(-30 * MINUTE, "Annual General Meeting", "agmVideo"),
                event(60 * MINUTE, "Capital Markets Day", "cmdVideo")));
        LibraryActivity library = startLibrary();
        View footer = library.findViewById(R.id.live_stream_footer_view);
        // The fetch finishes asynchronously, so the footer turns visible only after the reply is
        // handled; asserting straight after setup would race it.
        AppDriver.waitFor(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals("Annual General Meeting", ((TextView) footer.findViewById(R.id.live_stream_footer_title)).getText().toString());
        assertEquals(2, PersistenceManager.getLiveStreamingEvents(app).size());

        // The tap must start the player with the running event's video id, not the upcoming one's.
        footer.performClick();
        assertEquals("agmVideo", nextPlayerVideoId());
    }

    @Test
    public void upcomingEventSetsAlarmWhoseBroadcastOpensThePlayer() throws Exception {
        // The expected trigger time is taken before event() formats the same offset, so the two
        // differ by only a few milliseconds; the 5000 ms tolerance below absorbs that gap.
        long start = System.currentTimeMillis() + 90 * MINUTE;
        // The past entry is skipped, and the 90-minute entry is nearer than the five-hour one, so
        // the alarm must target "Q3 call" even though it comes last in the list.
        server.put("live_events.json", events(event(-3 * 60 * MINUTE, "Past call", "pastVideo"),
                event(5 * 60 * MINUTE, "Later call", "laterVideo"), event(90 * MINUTE, "Q3 call", "q3Video")));
        LibraryActivity library = startLibrary();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AppDriver.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // Nothing is running, so the footer stays hidden and only the alarm is set.
        assertEquals(View.GONE, library.findViewById(R.id.live_stream_footer_view).getVisibility());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - start) < 5000);
        // Sending the alarm's PendingIntent delivers its broadcast, and idling the main looper
        // lets the receiver run and start the player.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("q3Video", nextPlayerVideoId());
    }

    @Test
    public void keptEventsShowFooterUntilAReplyWithNoneHidesIt() throws Exception {
        // Stores one event that started ten minutes ago, as a raw JSON array, before any activity
        // starts.
        PersistenceManager.saveLiveStreamingEvents(app, "[" + event(-10 * MINUTE, "Stored call", "storedVideo") + "]");
        // With the server unreachable, the footer can only come from the stored events, and it
        // must be visible right after setup, with no waiting.
        server.setOffline(true);
        assertEquals(View.VISIBLE, startLibrary().findViewById(R.id.live_stream_footer_view).getVisibility());

        server.setOffline(false);
        // Once the server answers again, its reply has no events; the footer must then hide and
        // the stored list must end up empty.
        View footer = startLibrary().findViewById(R.id.live_stream_footer_view);
        AppDriver.waitFor(() -> footer.getVisibility() == View.GONE);
        assertTrue(PersistenceManager.getLiveStreamingEvents(app).isEmpty());
    }

    @Test
    public void replyWithoutLiveEventsOrWithABadEntryIsAnErrorAndKeepsTheStoredEvents() throws Exception {
        // The stored entry has the unparseable date "x"; only its title is checked afterwards, to
        // show that storage is left as it was.
        PersistenceManager.saveLiveStreamingEvents(app, "[{\"scheduledDate\":\"x\",\"streamTitle\":\"Stored\",\"videoId\":\"v\"}]");
        // The first reply lacks the liveEvents key, and the second has a string where an event
        // object belongs; each must reach the error listener as a VolleyError.
        for (String reply : new String[] {"{\"events\": []}", "{\"liveEvents\": [\"Q3 call\"]}"}) {
            server.put("live_events.json", reply);
            AtomicReference<Object> answer = new AtomicReference<>();
            // The same setter serves as both the success and the error listener, so the answer's
            // type below tells which of the two fired.
            LiveStreamingManager.fetchLiveStreams(app, answer::set, answer::set);
            AppDriver.waitFor(() -> answer.get() != null);
            assertTrue(answer.get() instanceof com.android.volley.VolleyError);
            assertEquals("Stored", PersistenceManager.getLiveStreamingEvents(app).get(0).getTitle());
        }
    }

    @Test
    public void selectionTakesRunningEventElseNearestUpcoming() {
        // running beats a nearer upcoming one; of two running the earlier start wins
        assertEquals("early", select(event(10 * MINUTE, "soon", "a"), event(-30 * MINUTE, "late", "b"),
                event(-90 * MINUTE, "early", "c")).getTitle());
        // none running: the nearest upcoming, whatever the list order; ended (over two hours) ones are skipped
        assertEquals("next", select(event(-150 * MINUTE, "ended", "a"), event(300 * MINUTE, "later", "b"),
                event(20 * MINUTE, "next", "c")).getTitle());
        // A start 121 minutes ago is just past the two-hour window, so with nothing else in the
        // list the selection is null.
        assertNull(select(event(-121 * MINUTE, "ended", "a")));
    }

    @Test
    public void anotherEventOnALaterStartGetsTheAlarmWithItsOwnVideo() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // First pass: one event 90 minutes out schedules an alarm, and its trigger time is kept.
        server.put("live_events.json", events(event(90 * MINUTE, "Q3 call", "q3Video")));
        startLibrary();
        AppDriver.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        long first = alarms.peekNextScheduledAlarm().getTriggerAtMs();

        // Second pass with an event 30 minutes out; waiting for an earlier trigger time shows the
        // alarm was replaced, and firing it must open the new event's video.
        server.put("live_events.json", events(event(30 * MINUTE, "Extra call", "extraVideo")));
        startLibrary();
        AppDriver.waitFor(() -> alarms.peekNextScheduledAlarm().getTriggerAtMs() < first);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("extraVideo", nextPlayerVideoId());
    }

    private LibraryActivity startLibrary() {
        // The package's launch intent makes the start look like one from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LibraryActivity.class, launch).setup().get();
    }

    /** The video id of the next IRYoutubePlayer started, skipping other activities (the splash). */
    private String nextPlayerVideoId() {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so skipped intents are used up
        // and a later call sees only newer starts.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(IRYoutubePlayer.class.getName())) {
                return intent.getStringExtra("video_id_extra");
            }
        }
        return null;
    }

    private static LiveEvent select(String... events) {
        // Joins the event objects into one JSON array and parses it with Gson into the app's
        // LiveEvent model.
        LiveEvent[] parsed = new Gson().fromJson("[" + String.join(",", events) + "]", LiveEvent[].class);
        return UtilLiveStream.checkLiveStreams(new ArrayList<>(Arrays.asList(parsed)));
    }

    private static String events(String... events) {
        // For example, events(a, b) gives {"liveEvents": [a,b]}, the reply shape the fetch reads.
        return "{\"liveEvents\": [" + String.join(",", events) + "]}";
    }

    /** An event starting offset ms from now, in the feed's format. */
    private static String event(long offset, String title, String videoId) {
        // Millisecond precision and a numeric zone offset keep the parsed start within a
        // millisecond of now plus offset, whatever time zone the test JVM uses.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(System.currentTimeMillis() + offset));
        return "{\"scheduledDate\": \"" + date + "\", \"streamTitle\": \"" + title + "\", \"videoId\": \"" + videoId + "\"}";
    }
}
