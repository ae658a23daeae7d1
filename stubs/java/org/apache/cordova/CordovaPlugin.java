// Stand-in for Apache Cordova's CordovaPlugin: the host (Cordova) is not served by any registry.
// Only what the app's plugins use: the host hands them its interface and web view through
// initialize, then calls execute with the web page's action.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * @return whether the action was handled; false (unknown action) unless a plugin says otherwise
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
