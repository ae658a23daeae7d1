/*
 * Turns an incoming GCM data message into a system notification. onHandleIntent logs every extra,
 * then goes on only for a non-empty bundle of message type MESSAGE whose from field equals the
 * configured sender id. The headline, notificationText and documentlink extras then feed
 * createNotification. Each notification takes a fresh id from PersistenceManager, which doubles as
 * its PendingIntent request code, so several notifications can coexist and each opens
 * LibraryActivity with its own document link.
 */
package com.ixvorix.investorrelationscore.pushnotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {

    private static final String DEBUG_TAG = GCMIntentService.class.getSimpleName();

    /**
     * Extra key under which a tapped notification passes its document link to LibraryActivity.
     */
    public static final String DOCUMENT_LINK = "com.ixvorix.oneweb.mobile.android.apps.investorRelations.documentLink";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        for (String key : extras.keySet()) {
            // Appending "" turns a null value into the text "null", so logging never fails on a
            // null extra.
            String value = extras.get(key) + "";
            Log.d(DEBUG_TAG, key + ": " + value);
        }

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equalsIgnoreCase(messageType)) {
                final String senderID = getString(R.string.pns_sender_id);
                final String sender = extras.getString("from");

                // The null check comes first, so a message without a from field is dropped without
                // a notification.
                if (sender != null && sender.equals(senderID)) {
                    // Post notification of received message.
                    String documentLink = extras.getString("documentlink");
                    String message = extras.getString("notificationText");
                    String title = extras.getString("headline");

                    createNotification(documentLink, message, title);
                }
            }
        }

    }

    private void createNotification(String documentLink, String notificationText, String headline) {
        // This id is both the notify id and the request code; reusing an id would replace the
        // earlier notification and its intent.
        int notificationID = PersistenceManager.nextNotificationID(getApplicationContext());
        PendingIntent pIntent = createPendingIntent(documentLink, notificationID);
        Bitmap defaultNotificationBackground = BitmapFactory.decodeResource(getResources(), R.drawable.splashscreen);
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setHintHideIcon(false)
                        .setBackground(defaultNotificationBackground);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        int notificationIconColor = this.getResources().getColor(R.color.ir_allianz_icon_blue);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(notificationText);
        // In the vibrate pattern the first value is the delay before vibrating, then on/off times
        // alternate: wait 100 ms, vibrate 100 ms, pause 100 ms. Only the default sound is enabled,
        // and auto-cancel removes the notification when tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setColor(notificationIconColor)
                .setLargeIcon(largeIcon)
                .setContentTitle(headline)
                .setContentText(notificationText)
                .setContentIntent(pIntent)
                .setVibrate(new long[]{100, 100, 100})
                .extend(wearableExtender)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setStyle(bigTextStyle);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationID, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        return R.drawable.notification_icon_small;
    }

    private PendingIntent createPendingIntent(String documentLink, int requestCode) {
        Intent notificationIntent = new Intent(this, LibraryActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a link, LibraryActivity gets no DOCUMENT_LINK extra at all.
        if (documentLink != null) {
            notificationIntent.putExtra(DOCUMENT_LINK, documentLink);
        }

        // Each notification's own request code keeps its documentLink: FLAG_UPDATE_CURRENT would
        // otherwise replace the extras of every earlier notification's intent.
        return PendingIntent.getActivity(this,
                requestCode,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
