/*
 * Forwards tracking calls from Cordova JavaScript to the app's tracking helper. execute picks a
 * handler by action name, and each handler reads its payload from the first argument as a JSON
 * object. A handler returning false makes execute send mErrorMessage inside an error object, while
 * malformed or missing JSON is reported with the exception's own message. The calendar, contact
 * and button handlers call the tracker instance and catch any exception, storing its message in
 * mErrorMessage. Page views go through the helper with no such catch.
 */
package com.ixvorix.investorrelationscore.plugins;

import android.util.Log;

import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;

import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRCordovaTracker extends CordovaPlugin {
    private static final String DEBUG_TAG = "DocumentManager";

    private static final String ERROR_NO_VIEW_NAME_SPECIFIED = "No viewName specified";

    private static final String TRACK_CALENDAR_INTERACTION = "trackCalendarInteraction";
    private static final String TRACK_CONTACT_INTERACTION = "trackContactInteraction";
    private static final String TRACK_BUTTON_CLICK = "trackButtonClick";
    private static final String TRACK_PAGE_VIEW = "trackPageView";


    private String mViewName = "";

    /**
     * Written only by a failing handler and read by execute's error callback; it is never reset,
     * so it holds the latest failure's message.
     */
    private String mErrorMessage = "unknown Error";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        NMLogger.TagLevel.put(NMLogTag.Tracker, Log.ERROR);
        NMLogger.TagLevel.put(NMLogTag.Tracker, Log.DEBUG);
        NMLogger.TagLevel.put(NMLogTag.Tracker, Log.VERBOSE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.d(DEBUG_TAG, "Recieved Cordova execute command. Action: " + action);
        Log.d(DEBUG_TAG, "Arguments: " + args.toString());

        boolean result;

        try {
            // An unknown action sets result to false, so it gets the error callback carrying
            // mErrorMessage and returns false.
            switch (action) {
                case TRACK_PAGE_VIEW:
                    result = trackPageView(args.getJSONObject(0));
                    break;
                case TRACK_BUTTON_CLICK:
                    result = trackButtonClick(args.getJSONObject(0));
                    break;
                case TRACK_CONTACT_INTERACTION:
                    result = trackContactInteraction(args.getJSONObject(0));
                    break;
                case TRACK_CALENDAR_INTERACTION:
                    result = trackCalendarInteraction(args.getJSONObject(0));
                    break;

                default:
                    Log.d(DEBUG_TAG, "Unhandled Cordova execute command: " + action);
                    result = false;
                    break;
            }
        } catch (JSONException e) {
            Log.e(DEBUG_TAG, "Wrong JSON Format", e);
            callbackContext.error(e.getMessage());
            return false;
        }

        if (result) {
            callbackContext.success();
            return true;
        } else {
            // JSONObject.put may throw JSONException, which execute declares; the error payload
            // has the form {"message": ...}.
            callbackContext.error(new JSONObject().put("message", mErrorMessage));
            return false;
        }
    }

    private boolean trackCalendarInteraction(JSONObject calendarItemJSONObject) throws JSONException {
        // Expects a payload shaped like {"calendarItem": {"headline": ..., "displaydate": ...}}.
        JSONObject jsonData = calendarItemJSONObject.getJSONObject("calendarItem");
        String displayDate = jsonData.getString("displaydate");
        // "%3D" is the URL-encoded "=", so for the headline "AGM" the label becomes "Calendar
        // Item%3DAGM - " followed by the display date.
        String labelValue = "Calendar Item"+ "%3D" + jsonData.getString("headline") + " - " + displayDate;
        Log.d(DEBUG_TAG, "trackCalendarInteraction: " + labelValue);

        try {
            IRTrackingHelper.getInstance().getTrackerInstance().trackProcess(cordova.getActivity(), "Calendar interactions", "01.%20Calendar Interaction", labelValue, "self-service");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            mErrorMessage = e.getMessage();
            return false;
        }
    }

    private boolean trackContactInteraction(JSONObject contactItemJSONObject) throws JSONException {
        // Unlike calendarItem, contactItem is read as a plain string, not a nested object.
        String contactName = contactItemJSONObject.getString("contactItem");
        String contactInfo = "Person%3D" + contactName;
        Log.d(DEBUG_TAG, "trackContactInteraction: " + contactName);

        try {
            // Contact interactions are sent under the slideshow process names, labelled with
            // "Person%3D" plus the contact name.
            IRTrackingHelper.getInstance().getTrackerInstance().trackProcess(cordova.getActivity(), "Slideshow Interactions", "01.%20 Slideshow Interaction", contactInfo, "self-service");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            mErrorMessage = e.getMessage();
            return false;
        }
    }

    private boolean trackButtonClick(JSONObject buttonPathJSONObject) throws JSONException {
        String buttonPath = buttonPathJSONObject.getString("buttonPath");
        Log.d(DEBUG_TAG, "trackButtonClick: " + buttonPath);

        try {
            IRTrackingHelper.getInstance().getTrackerInstance().trackButtonClick(cordova.getActivity(), buttonPath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            mErrorMessage = e.getMessage();
            return false;
        }
    }

    private boolean trackPageView(JSONObject pagePathJSONObject) throws JSONException {
        String pagePath = pagePathJSONObject.getString("pagePath");
        Log.d(DEBUG_TAG, "trackPageView: " + pagePath);

        // There is no try/catch here, so an exception from the helper propagates out of execute
        // instead of becoming an error callback.
        IRTrackingHelper.getInstance().trackPageView(pagePath);
        return true;
    }
}
