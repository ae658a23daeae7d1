// Stand-in for Apache Cordova's CallbackContext: the host (Cordova) is not served by any registry.
// A plugin answers a call through it; the host reads the last answer back.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    private boolean answered;
    private boolean success;
    /** null after success(), else the String or JSONObject given to error. */
    private Object message;

    public void success() {
        answer(true, null);
    }

    public void error(String message) {
        answer(false, message);
    }

    public void error(JSONObject message) {
        answer(false, message);
    }

    private void answer(boolean success, Object message) {
        this.answered = true;
        this.success = success;
        this.message = message;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getMessage() {
        return message;
    }
}
