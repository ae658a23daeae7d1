/*
 * Fetches the live-event list with Volley from the URL in the live_stream_url string resource and
 * checks it before anyone else sees it. The response must have a liveEvents array whose entries
 * Gson can map to LiveEvent; only then is the raw array text handed to PersistenceManager and the
 * whole response object passed to the success listener. A missing or non-array liveEvents, or an
 * entry Gson rejects, reaches the error listener as a VolleyError, and so do network failures,
 * which Volley delivers there directly.
 */
package com.ixvorix.investorrelationscore.network;

import android.content.Context;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.model.LiveEvent;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamingManager {

    public static void fetchLiveStreams(final Context context, final Response.Listener<JSONObject> successListener, final Response.ErrorListener errorListener) throws Exception {
        // A new queue is made on every call, so no two fetches share one.
        RequestQueue queue = Volley.newRequestQueue(context);

        String url = context.getString(R.string.live_stream_url);

        // Passing a null body makes this JsonObjectRequest a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null,
        new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Gson gson = new Gson();
                if(response.has("liveEvents")) {
                    JSONArray liveEventsArray;
                    try {
                        liveEventsArray = response.getJSONArray("liveEvents");
                    } catch (JSONException e) {
                        errorListener.onErrorResponse(new VolleyError(e));
                        return;
                    }

                    // TypeToken keeps the ArrayList<LiveEvent> element type that erasure would
                    // otherwise lose, so Gson builds LiveEvent objects.
                    Type listType = new TypeToken<ArrayList<LiveEvent>>() {}.getType();

                    System.out.println(liveEventsArray.toString());

                    // A malformed entry is an error too, reported before anything is persisted.
                    List<LiveEvent> liveEvents;
                    try {
                        liveEvents = gson.fromJson(liveEventsArray.toString(), listType);
                    } catch (JsonParseException e) {
                        errorListener.onErrorResponse(new VolleyError(e));
                        return;
                    }

                    System.out.println(liveEvents.toString());

                    // The org.json array text is stored rather than the parsed list; liveEvents
                    // serves only to validate and log.
                    PersistenceManager.saveLiveStreamingEvents(context, liveEventsArray.toString());

                    successListener.onResponse(response);
                } else {
                    errorListener.onErrorResponse(new VolleyError("response object is missing liveEvents attribute"));
                }

            }
        }, errorListener);

        queue.add(request);
    }
}
