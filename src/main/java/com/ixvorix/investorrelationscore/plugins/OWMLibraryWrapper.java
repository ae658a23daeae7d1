/*
 * Routes two Cordova actions to the main controller. showNewsDetails reads the weblink field of
 * the first argument object, and showURLInNativeWebView reads a plain URL string at index 0.
 * Neither action uses the callback context. Any other action returns false, which Cordova reports
 * to JavaScript as an invalid action.
 */
package com.ixvorix.investorrelationscore.plugins;

import android.util.Log;

import com.ixvorix.investorrelationscore.controller.MainController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OWMLibraryWrapper extends CordovaPlugin {

    private final static String LOG_TAG = OWMLibraryWrapper.class.getSimpleName();

    private static final String SHOW_NEWS_DETAILS = "showNewsDetails";
    private static final String OPEN_WEBVIEW_WITH_URL = "showURLInNativeWebView";
    public static final String WEBLINK_TAG = "weblink";

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if (SHOW_NEWS_DETAILS.equals(action)) {
            Log.d(LOG_TAG, "Got showNewsDetails with args:" + data.toString());
            // A missing weblink key throws JSONException, which propagates to Cordova.
            String weblink = data.getJSONObject(0).getString(WEBLINK_TAG);
            MainController.getInstance().showHTMLFromWeblink(weblink);
            return true;
        } else if (OPEN_WEBVIEW_WITH_URL.equals(action)) {
            Log.d(LOG_TAG, "Got openURLInBrowser with args:" + data.toString());
            String viewURL = data.getString(0);
            MainController.getInstance().openWebViewWithURL(viewURL);

            return true;
        }
        return false;
    }
}
