package com.ixvorix.investorrelationscore.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvorix.investorrelationscore.model.LiveEvent;
import com.ixvorix.investorrelationscore.pushnotification.PushNotificationRegistrationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's small persistent settings, kept in one SharedPreferences file.
 */
public class PersistenceManager {

    private static final String PREFERENCES_NAME = "ir_preferences";
    private static final String KEY_DISCLAIMER_ACCEPTED = "disclaimer_accepted";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_REGISTERED_VERSION = "registered_version";
    private static final String KEY_NOTIFICATION_ID = "notification_id";
    private static final String KEY_LIVE_EVENTS = "live_events";
    private static final String KEY_YOUTUBE_MIGRATION_DONE = "youtube_migration_done";
    private static final String KEY_LAST_UPDATE_PREFIX = "last_update_";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getDisclaimerAccepted(Context context) {
        return preferences(context).getBoolean(KEY_DISCLAIMER_ACCEPTED, false);
    }

    public static void setDisclaimerAccepted(Context context, boolean accepted) {
        preferences(context).edit().putBoolean(KEY_DISCLAIMER_ACCEPTED, accepted).apply();
    }

    /**
     * An empty id and Integer.MIN_VALUE as version when nothing was stored yet.
     */
    public static PushNotificationRegistrationInfo getPushNotificationRegistrationInfo(Context context) {
        SharedPreferences prefs = preferences(context);
        return new PushNotificationRegistrationInfo(prefs.getString(KEY_REGISTRATION_ID, ""),
                prefs.getInt(KEY_REGISTERED_VERSION, Integer.MIN_VALUE));
    }

    public static void storeRegistrationInfo(Context context, String registrationId, int appVersion) {
        preferences(context).edit()
                .putString(KEY_REGISTRATION_ID, registrationId)
                .putInt(KEY_REGISTERED_VERSION, appVersion)
                .apply();
    }

    /** A new id on every call. */
    public static synchronized int nextNotificationID(Context context) {
        SharedPreferences prefs = preferences(context);
        int id = prefs.getInt(KEY_NOTIFICATION_ID, 0) + 1;
        prefs.edit().putInt(KEY_NOTIFICATION_ID, id).apply();
        return id;
    }

    /** Stores the server's liveEvents JSON array as received. */
    public static void saveLiveStreamingEvents(Context context, String liveEventsJson) {
        preferences(context).edit().putString(KEY_LIVE_EVENTS, liveEventsJson).apply();
    }

    /** The stored events as a modifiable list, empty when none were stored. */
    public static List<LiveEvent> getLiveStreamingEvents(Context context) {
        String json = preferences(context).getString(KEY_LIVE_EVENTS, null);
        List<LiveEvent> events = null;
        if (json != null) {
            events = new Gson().fromJson(json, new TypeToken<ArrayList<LiveEvent>>() {}.getType());
        }
        return events != null ? events : new ArrayList<LiveEvent>();
    }

    public static boolean wasYoutubeMigrationDone(Context context) {
        return preferences(context).getBoolean(KEY_YOUTUBE_MIGRATION_DONE, false);
    }

    public static void saveYoutubeMigrationFlag(Context context, boolean done) {
        preferences(context).edit().putBoolean(KEY_YOUTUBE_MIGRATION_DONE, done).apply();
    }

    /** Stores now as the time of the last library update of that language. */
    public static void saveLastUpdateTimestampForLanguage(Context context, String language) {
        preferences(context).edit().putLong(KEY_LAST_UPDATE_PREFIX + language, System.currentTimeMillis()).apply();
    }

    /** 0 when the library of that language was never updated. */
    public static long getLastUpdateTimestampForLanguage(Context context, String language) {
        return preferences(context).getLong(KEY_LAST_UPDATE_PREFIX + language, 0);
    }

    /** True once the library of that language was loaded, i.e. its timestamp is set. */
    public static boolean getIsLibraryInitializedForLanguage(Context context, String language) {
        return getLastUpdateTimestampForLanguage(context, language) != 0;
    }
}
