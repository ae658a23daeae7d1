// Stand-in for Apache Cordova's CordovaInterface: the host (Cordova) is not served by any
// registry. The plugins only ask it for the activity hosting the web page.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
