/*
 * Tests push registration and push delivery under Robolectric. Registration runs
 * RegisterPushNotificationService, then compares what PersistenceManager stored with the last JSON
 * body posted to push/register on the stub server. Delivery sends a RECEIVE broadcast, finds the
 * job it enqueues with JobScheduler, and hands that job to runJob, which binds
 * JobIntentNotificationService and feeds it work items by hand. The resulting notification's
 * content intent is then used to start the library activity, to check that the linked document
 * opens. Some tests change the default locale, and tearDown restores it after each one.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.pushnotification.GCMIntentService;
import com.ixvorix.investorrelationscore.pushnotification.PushNotificationRegistrationInfo;
import com.ixvorix.investorrelationscore.pushnotification.RegisterPushNotificationService;
import com.ixvorix.investorrelationscore.tools.JobIntentNotificationService;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;

import de.briritra.tracker.NMAppTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/**
 * Jobs 16 and 17: push registration with the backend stand-in, and a received push through the
 * receiver and the job service to a notification whose tap opens its document.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The document link carried in push extras; in German the tap test expects the same file name
     * with a de_ prefix.
     */
    private static final String LINK = "https://localhost:8443/docs/annual_report_2025.pdf";
    private static final String OTHER_LINK = "https://localhost:8443/docs/sfcr_2025.pdf";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        // One test switches the JVM-wide locale to German; without this, later tests would inherit
        // it.
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void libraryStartRegistersTokenWithBackendAndKeepsIt() throws Exception {
        // Creating the library is what starts the registration service, which Robolectric records
        // rather than runs, so create alone is enough.
        Robolectric.buildActivity(LibraryActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegisterPushNotificationService.class.getName(), started.getComponent().getClassName());

        // Runs the recorded service intent by hand: create, then one start command with flags 0
        // and start id 1.
        Robolectric.buildService(RegisterPushNotificationService.class, started).create().startCommand(0, 1);
        // Registration runs asynchronously; the wait ends once a non-empty id has been stored.
        AppDriver.waitFor(() -> !registration().getRegistrationId().isEmpty());

        // The token is fetched again for the same sender id and GCM scope, and it must match both
        // the stored id and the posted deviceToken.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.pns_sender_id), "GCM", null);
        assertEquals(token, registration().getRegistrationId());
        // The stored version is the app's versionCode, which the next test lowers to simulate an
        // update.
        assertEquals(versionCode(), registration().getRegisteredVersion());
        JSONObject body = new JSONObject(lastRegistration());
        assertEquals(token, body.getString("deviceToken"));
        assertEquals("android", body.getString("deviceType"));
        assertEquals("en", body.getString("language"));
        // A first registration has no earlier token, so the body must carry no oldDeviceToken
        // field.
        assertFalse(body.has("oldDeviceToken"));
    }

    @Test
    public void storedTokenIsOnlyPostedAgainAndAVersionChangeReplacesIt() throws Exception {
        // A token stored for the current versionCode is reused: it is posted again unchanged, and
        // no new token replaces it.
        PersistenceManager.storeRegistrationInfo(app, "kept-token", versionCode());
        register();
        AppDriver.waitFor(() -> lastRegistration() != null);
        JSONObject body = new JSONObject(lastRegistration());
        assertEquals("kept-token", body.getString("deviceToken"));
        assertFalse(body.has("oldDeviceToken"));
        assertEquals("kept-token", registration().getRegistrationId());

        server.reset();
        // Storing the token one version behind looks like an app update: the service must get a
        // new token, post it with the old one as oldDeviceToken, and store it with the current
        // version, which is what the wait below watches for.
        PersistenceManager.storeRegistrationInfo(app, "old-token", versionCode() - 1);
        register();
        AppDriver.waitFor(() -> registration().getRegisteredVersion() == versionCode());
        body = new JSONObject(lastRegistration());
        assertEquals("old-token", body.getString("oldDeviceToken"));
        assertEquals(registration().getRegistrationId(), body.getString("deviceToken"));
        assertFalse("old-token".equals(body.getString("deviceToken")));
    }

    @Test
    public void pushIsTrackedAndNotifiedAndItsTapOpensTheDocument() throws Exception {
        NMAppTracker.getInstance().endSession(app, true); // a new process: no tracking session yet
        // The controller is kept so the activity can be paused later; the click-tracking hit is
        // awaited only after that pause.
        ActivityController<LibraryActivity> open = Robolectric.buildActivity(LibraryActivity.class).setup();
        AppDriver.waitForLibrary();

        // The from extra equals the configured sender id, which is what earns a notification; a
        // foreign sender is dropped, as a later test shows.
        Intent push = push(app.getString(R.string.pns_sender_id), "Annual Report 2025", "The annual report is out.", LINK);
        // JobIntentService keeps its enqueuer (and so the JobScheduler) per process: a new process has none.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        // The app's receiver turns the broadcast into JobIntentService work, which leaves a
        // pending job; Robolectric never runs it, hence runJob below.
        app.sendBroadcast(push);
        AppDriver.waitFor(() -> !app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(JobIntentNotificationService.class.getName(), job.getService().getClassName());
        // Runs that job with the same push intent as its only work item.
        runJob(job.getId(), push);

        Notification notification = onlyNotification();
        assertEquals("Annual Report 2025", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The annual report is out.", notification.extras.getString(Notification.EXTRA_TEXT));
        open.pause();
        // The tracking hit must record the notification source and the receive action under the
        // document-container-clicked key.
        AppDriver.waitFor(() -> server.hits().toString().contains(
                "\"document.container.clicked\":[\"pushNotification|com.google.android.c2dm.intent.RECEIVE\"]"));

        // Tapped on a German device, as if the process were new: no splash, the library in German.
        ReflectionHelpers.setStaticField(LibraryActivity.class, "sShouldShowSplashscreen", true);
        Locale.setDefault(Locale.GERMANY);
        // Clears earlier starts, so the next started activity is the one the tap triggers.
        shadowOf(app).clearNextStartedActivities();
        // The saved intent is the one the notification's PendingIntent would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, tap).setup().get();
        // The language follows the default locale when the activity is created, so the German
        // locale set above yields DE.
        assertEquals(MainController.Locales.DE, MainController.getInstance().getLanguage());
        // The document opens asynchronously after setup, hence the wait.
        AppDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI doubles as the failure message; the German copy's file name carries a de_
        // prefix.
        assertTrue(view.getData().toString(), view.getData().toString().endsWith("/de_annual_report_2025.pdf"));
        // The category of the linked document is shown with its German title.
        assertEquals("Gesch\u00e4fts- und Halbjahresberichte",
                ((TextView) library.findViewById(R.id.categoryTitle)).getText().toString());
    }

    @Test
    public void onlyTheConfiguredSenderGetsANotificationEachWithItsOwnId() throws Exception {
        String sender = app.getString(R.string.pns_sender_id);
        // Three pushes in one job; the middle one comes from another sender id and must be
        // dropped, leaving two notifications.
        runJob(1000, push(sender, "First", "one", LINK), push("999", "Foreign", "dropped", LINK),
                push(sender, "Second", "two", OTHER_LINK));
        // Each notification needs its own id: had both used one, the second would replace the
        // first and the size would be 1.
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            String link = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(GCMIntentService.DOCUMENT_LINK);
            assertEquals(title, title.equals("First") ? LINK : OTHER_LINK, link); // each tap opens its own document
        }
    }

    @Test
    public void anUnknownLinkOpensTheLibraryAsUsual() throws Exception {
        // The flag is set as in a new process, yet no splash may start, because the intent carries
        // a document link.
        ReflectionHelpers.setStaticField(LibraryActivity.class, "sShouldShowSplashscreen", true);
        Intent tap = new Intent(app, LibraryActivity.class)
                .putExtra(GCMIntentService.DOCUMENT_LINK, "https://localhost:8443/docs/unknown.pdf");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, tap).setup().get();
        AppDriver.waitForLibrary();
        // Idles another second so that any delayed start would already have happened before the
        // null check.
        AppDriver.idleFor(1000);
        assertNull(shadowOf(app).getNextStartedActivity()); // neither the splash nor a document
        assertTrue(library.findViewById(R.id.listView).isShown());
    }

    private void register() {
        // Starts the service with a plain explicit intent, then one start command.
        Robolectric.buildService(RegisterPushNotificationService.class,
                new Intent(app, RegisterPushNotificationService.class)).create().startCommand(0, 1);
    }

    private PushNotificationRegistrationInfo registration() {
        return PersistenceManager.getPushNotificationRegistrationInfo(app);
    }

    private int versionCode() throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    private String lastRegistration() {
        // Scans every recorded post in order and keeps the body of the last one to push/register,
        // or null if there is none.
        String body = null;
        for (StubServer.Post post : server.posts()) {
            if (post.path.equals("push/register")) {
                body = post.body;
            }
        }
        return body;
    }

    private Intent push(String from, String headline, String text, String link) {
        // Builds the broadcast as a push arrives: the RECEIVE action, the app's package as
        // category, and the extras the receiver reads.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("from", from)
                .putExtra("headline", headline)
                .putExtra("notificationText", text)
                .putExtra("documentlink", link);
    }

    private Notification onlyNotification() {
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Fails unless exactly one notification was posted.
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /** Plays JobScheduler: binds the job service and runs one job that hands out the queued work. */
    private void runJob(int jobId, Intent... work) throws Exception {
        // Work items are handed out in order; once the queue is empty, poll returns null, which
        // tells the service there is no more work.
        ArrayDeque<JobWorkItem> queue = new ArrayDeque<>();
        for (Intent intent : work) {
            queue.add(new JobWorkItem(intent));
        }
        AtomicInteger completed = new AtomicInteger();
        // Plays the system side of the job; only dequeueWork and completeWork do anything, and the
        // other methods are empty because the interface requires them.
        IJobCallback.Stub callback = new IJobCallback.Stub() {
            public JobWorkItem dequeueWork(int id) { return queue.poll(); }
            public boolean completeWork(int id, int workId) { completed.incrementAndGet(); return true; }
            public void acknowledgeStartMessage(int id, boolean ongoing) { }
            public void acknowledgeStopMessage(int id, boolean reschedule) { }
            public void jobFinished(int id, boolean reschedule) { }
            public void acknowledgeGetTransferredDownloadBytesMessage(int id, int workId, long bytes) { }
            public void acknowledgeGetTransferredUploadBytesMessage(int id, int workId, long bytes) { }
            public void updateEstimatedNetworkBytes(int id, JobWorkItem item, long down, long up) { }
            public void updateTransferredNetworkBytes(int id, JobWorkItem item, long down, long up) { }
            public void setNotification(int id, int notificationId, Notification notification, int policy) { }
        };
        // The service is created but not started; the job reaches it through its binder instead.
        JobIntentNotificationService service = Robolectric.buildService(JobIntentNotificationService.class).create().get();
        // In job mode the service's binder is an IJobService; startJob with parameters holding the
        // callback and the job id makes it pull work through dequeueWork, and the other parameters
        // are null, false or 0.
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(callback, null, jobId,
                null, null, null, 0, false, false, false, null, null, null));
        // Waits until completeWork has run once per work item, so every notification exists when
        // this method returns.
        AppDriver.waitFor(() -> completed.get() == work.length);
    }
}
