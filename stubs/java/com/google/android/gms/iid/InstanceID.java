// Stand-in for Google Play services' InstanceID (push service registration): no registry serves
// it. A token is derived from this installation's id (a random UUID made once and kept in
// SharedPreferences) and the sender and scope asked for: the same sender gets the same token until
// the app's data is cleared, another sender or installation gets another one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFERENCES = "instance_id";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * @param extras not read
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String name = installationId(context) + ":" + authorizedEntity + ":" + scope;
        return UUID.nameUUIDFromBytes(name.getBytes("UTF-8")).toString();
    }

    /** Static lock: every InstanceID of the process shares the one id. */
    private static synchronized String installationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        return id;
    }
}
