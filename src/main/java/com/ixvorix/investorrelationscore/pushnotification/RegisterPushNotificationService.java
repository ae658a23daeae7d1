/*
 * Keeps this device's push token registered with the backend. onHandleIntent loads the stored id.
 * If it is empty, or was saved under a different app version code (the old id is then kept in
 * oldRegId), a thread-pool AsyncTask fetches a new token with up to five attempts and doubling
 * waits, posts it, and stores it with the current version; otherwise the stored id is posted
 * again. The backend gets a JSON body with deviceToken, an optional oldDeviceToken, deviceType and
 * language by HTTPS POST. The fields regId, oldRegId and gcm are shared between the service thread
 * and the background task.
 */
package com.ixvorix.investorrelationscore.pushnotification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device for push notifications.
 * REGISTRATION flow:
 * 1. create registration id via GCM
 * 2. send the registration id to the backend
 * 3. store registration Id on the device
 */
public class RegisterPushNotificationService extends IntentService {

    private static final String DEBUG_TAG = RegisterPushNotificationService.class.getSimpleName();
    private String regId;
    private String oldRegId;
    private GoogleCloudMessaging gcm;

    public RegisterPushNotificationService() {
        super("RegisterPushNotificationService");
    }

    /**
     * readLine strips line terminators and the lines are joined with nothing between them, so a
     * multi-line body comes back as one line.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Sends the stored registration ID to the backend, or creates a new one via GCM if there is none.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        gcm = GoogleCloudMessaging.getInstance(this);
        regId = getRegistrationId(this);

        // An empty id means either that nothing was stored or that the app version changed since
        // registration.
        if (regId.isEmpty()) {
            // Returns at once; fetching the token, posting it and storing it all happen on the
            // task's thread after onHandleIntent has returned.
            registerInBackground(this);
        } else {
            try {
                // Only building the JSON body can throw here; network failures are caught inside
                // sendPOSTRequest.
                sendRegistrationIdToBackend();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the existing registration ID for the application on this device, if there is one.
     *
     * @return the registration ID, or an empty string if none was found
     */
    private String getRegistrationId(Context context) {
        // The code expects a non-null info object whose id is an empty string, not null, when
        // nothing is registered.
        PushNotificationRegistrationInfo pushNotificationRegistrationInfo = PersistenceManager.getPushNotificationRegistrationInfo(context);
        String registrationId = pushNotificationRegistrationInfo.getRegistrationId();
        if (registrationId.isEmpty()) {
            Log.i(DEBUG_TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID since the existing regID is not guaranteed to work with the new app version.
        Log.i(DEBUG_TAG, "already registered with ID: " + pushNotificationRegistrationInfo.getRegistrationId());
        int registeredVersion = pushNotificationRegistrationInfo.getRegisteredVersion();
        int currentVersion = getAppVersion(context);
        // Example: an id stored under version 12 while the app is now 13 is kept in oldRegId and
        // "" is returned, so a new token is fetched and the backend gets both tokens.
        if (registeredVersion != currentVersion) {
            Log.i(DEBUG_TAG, "App version changed.");
            oldRegId = pushNotificationRegistrationInfo.getRegistrationId();
            return "";
        }
        return pushNotificationRegistrationInfo.getRegistrationId();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Registers the application with GCM servers asynchronously.
     */
    private void registerInBackground(final Context context) {
        new AsyncTask<Object, Object, Object>() {
            String msg = "";
            static final int MAX_ATTEMPTS = 5;
            static final int BACKOFF_MILLI_SECONDS = 10000;

            @Override
            protected Object doInBackground(Object[] params) {
                //Set backoff time
                long backoff = BACKOFF_MILLI_SECONDS;
                // Backoff trace: failed attempts 0 to 3 wait 10, 20, 40 and 80 seconds; a failure
                // on attempt 4 breaks without waiting, so at most 150 seconds are spent sleeping.
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        String projectID = getString(R.string.pns_sender_id);

                        Log.d("REGISTRATION", "registration: " + regId);

                        InstanceID instanceID = InstanceID.getInstance(context);
                        // getToken is a blocking network call, which is why registration runs on
                        // the background task.
                        regId = instanceID.getToken(projectID,
                                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                        msg = "registered. Registration ID: " + regId;
                        // sendPOSTRequest catches its own IOException, so a failed post still
                        // leads to storing the token; only a failed token fetch triggers the retry
                        // path.
                        sendRegistrationIdToBackend();
                        // Persist the regID - no need to register again.
                        int appVersion = getAppVersion(context);
                        Log.i(DEBUG_TAG, "Saving regId on app version " + appVersion);
                        PersistenceManager.storeRegistrationInfo(context, regId, appVersion);

                        break;

                    } catch (IOException ex) {
                        Log.e(DEBUG_TAG, "Failed to register on attempt " + i + ":" + ex);
                        if (i == MAX_ATTEMPTS - 1) {
                            break;
                        }
                        try {
                            Log.d(DEBUG_TAG, "Retrying in " + backoff + " ms");
                            Thread.sleep(backoff);
                        } catch (InterruptedException ie) {
                            Log.d(DEBUG_TAG, "Thread interrupted: abort remaining retries!");
                            Thread.currentThread().interrupt();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // increase backoff exponentially
                    backoff *= 2;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Logs the msg field, which stays empty if no attempt got a token.
                Log.i(DEBUG_TAG, msg);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the registration ID to the backend.
     */
    private void sendRegistrationIdToBackend() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("deviceToken", regId);

        Log.d("REGISTRATION", "sendRegistrationIdToBackend: " + regId);

        // oldRegId is set only by getRegistrationId after a version change, so the old token is
        // sent only in that case.
        if (oldRegId != null && !oldRegId.equals("")) {
            Log.d("REGISTRATION", "sendRegistrationIdToBackend oldRegId: " + oldRegId);

            json.put("oldDeviceToken", oldRegId);
        }
        json.put("deviceType", "android");

        String language = Locale.getDefault().getLanguage();
        // Maps the device language to one of two values: "de" stays "de", and any language not
        // containing "de", such as "fr", becomes "en".
        if (!language.contains("de")) {
            language = "en";
        } else {
            language = "de";
        }
        json.put("language", language);

        String urlString = getString(R.string.pns_registration_url);
        // The response is only logged; it does not decide whether the token gets stored.
        String response = sendPOSTRequest(urlString, json.toString());

        Log.d(DEBUG_TAG, "register PN request sent, response: " + response);

    }

    /**
     * Returns the body on HTTP 200, "code - message" on any other status, the exception message
     * for a malformed URL, and an empty string on other I/O failures.
     */
    private String sendPOSTRequest(String urlString, String body) {
        URL url;
        String response = "";
        HttpsURLConnection conn = null;
        try {

            url = new URL(urlString);

            // The URL must use https, because the connection is cast to HttpsURLConnection.
            conn = (HttpsURLConnection) url.openConnection();


            conn.setRequestProperty("Content-Type", "application/json");
            // Enabling output makes HttpURLConnection send the request as POST instead of GET.
            conn.setDoOutput(true);
            byte[] bytes = body.getBytes("UTF-8");

            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(bytes);

            outputStream.flush();

            outputStream.close();

            // getResponseCode sends the written body and blocks until the server answers.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();

                if (inputStream != null)
                    response = convertInputStreamToString(inputStream);
            } else {
                response = conn.getResponseCode() + " - " + conn.getResponseMessage();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            response = e.getMessage();
        } catch (IOException e) {
            // writing exception to log
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }

        return response;

    }
}
