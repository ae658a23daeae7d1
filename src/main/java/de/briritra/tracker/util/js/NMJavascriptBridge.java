package de.briritra.tracker.util.js;

import android.util.Log;
import android.webkit.WebView;

import de.briritra.tracker.INMAppTracker;
import de.briritra.tracker.NMAppResult;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

/**
 * This class is used to bridge JavaScript and native code. You can use it to
 * transfer or resume sessions from and to web pages.
 */
public class NMJavascriptBridge {

    // - PUBLIC PROPERTIES
    // //////////////////////

    /**
     * This is the default name used for the JavaScript bridge.
     */
    public static final String JAVASCRIPT_SESSION_BRIDGE_VAR = "__NMAppSessionBridge";

    /**
     * This is the default name used for the tracker instance in the web view.
     */
    public static final String DEFAULT_TRACKER_INSTANCE = "NMAppTracker";

    /**
     * This describes the maximum number of milliseconds for blocking
     * JavaScript-communication.
     */
    public static final long MAX_BLOCK_DURATION = 10000L;

    // - PRIVATE PROPERTIES
    // //////////////////////

    /*
     * This is the web view of this bridge instance.
     */
    private final WebView m_oWebView;

    /*
     * This is the name of the tracker instance that will be used when generating
     * JavaScript code.
     */
    private final String m_strTrackerInstance;

    /*
     * This is the session bridge used for the javascript interface.
     */
    private NMJavascriptSessionBridge m_oSessionBridge;

    // - CONSTRUCTION
    // ///////////////

    /**
     * This creates a new JavaScript bridge with the default tracker instance
     * name.
     * 
     * @param oWebView
     *            This is the current web view to be bridge.
     */
    public NMJavascriptBridge(WebView oWebView) {
        this(oWebView, DEFAULT_TRACKER_INSTANCE);
    }

    /**
     * This creates a new JavaScript bridge with the specified tracker instance
     * name.
     * 
     * @param oWebView
     *            This is the current web view to be bridge.
     * @param strTrackerInstance
     *            This is the tracker instance as used in the de.briritra.tracker's
     *            JavaScript code.
     */
    public NMJavascriptBridge(WebView oWebView, String strTrackerInstance) {
        m_oWebView = oWebView;
        m_strTrackerInstance = strTrackerInstance;

        // Each bridge owns its own session bridge. Its locks and state map are therefore separate
        // from those of any other web view.
        m_oSessionBridge = new NMJavascriptSessionBridge();
        // JavaScript in the page reaches this object as __NMAppSessionBridge. Only its
        // @JavascriptInterface methods can be called from there, so resetSessionState and the lock
        // getters are not reachable from the page.
        oWebView.addJavascriptInterface(m_oSessionBridge, JAVASCRIPT_SESSION_BRIDGE_VAR);
    }

    // - INTERFACE
    // ////////////

    /**
     * This flushes the session in the web view and returns when the session has
     * been flushed or {@link #MAX_BLOCK_DURATION} milliseconds have passed. As
     * long as the JavaScript session bridge is in use, be sure to call this
     * method in a non-UI thread in order to not block Android's event loop.
     * 
     * @param bSync
     *            This describes whether the web view shall synchronously transmit
     *            its session.
     * @throws InterruptedException
     *             - If the current thread is interrupted while waiting for a
     *             response.
     */
    public void flushSession(boolean bSync) throws InterruptedException {
        final Object oFlushLock = m_oSessionBridge.getFlushLock();

        // The lock is held while the flush is started, and wait() only releases it afterwards. A
        // notifyFlushLock call from the page blocks until then, so it cannot arrive before the
        // wait and be lost. wait() returns after a notify and after the timeout alike, so the
        // caller cannot tell which one happened.
        synchronized (oFlushLock) {
            flushSession(m_oWebView, m_strTrackerInstance, bSync);
            oFlushLock.wait(MAX_BLOCK_DURATION);
        }
    }

    /**
     * This ends the session in the web view and returns when the session has
     * been ended or {@link #MAX_BLOCK_DURATION} milliseconds have passed. As
     * long as the JavaScript session bridge is in use, be sure to call this
     * method in a non-UI thread in order to not block Android's event loop.
     * 
     * @param bSync
     *            This describes whether the web view shall synchronously ends
     *            its session.
     * @throws InterruptedException
     *             - If the current thread is interrupted while waiting for a
     *             response.
     */
    public void endSession(boolean bSync) throws InterruptedException {
        final Object oSessionLock = m_oSessionBridge.getSessionLock();

        // This is the same ordering as flushSession: start the JavaScript with the lock held, then
        // wait. Otherwise an early notifySessionLock would be lost.
        synchronized (oSessionLock) {
            endSession(m_oWebView, m_strTrackerInstance, bSync);
            oSessionLock.wait(MAX_BLOCK_DURATION);
        }
    }

    // ///
    // STATIC FACTORIES
    // ///

    /*
     * This method provides "undefined" if a parameter is null, quotes and
     * escapes strings and uses toString() for all other objects.
     */
    protected static String toJSParam(Object oObject) {
	// Example: null becomes undefined, 1234L becomes 1234, and it's becomes 'it\'s'.
	if (oObject == null) {
	    return "undefined";
	}
	else {
	    if (oObject instanceof String) {
		// Backslashes must be doubled before quotes are escaped. If the order were reversed, the
		// backslash added in front of each quote would be doubled again and the quote would end
		// the literal.
		return "'" + ((String) oObject).replace("\\", "\\\\").replace("'", "\\'") + "'";
	    }
	    else {
		return oObject.toString();
	    }
	}
    }

    /**
     * This static method resumes the session in the web view with the specified
     * session state in JavaScript.
     * 
     * @param oWebView
     *            This is the web view.
     * @param strTrackerInstance
     *            This is the tracker instance inside the web view.
     * @param oTracker
     *            This is the de.briritra.tracker component whose session will be
     *            transferred.
     */
    public static void resumeSession(WebView oWebView, String strTrackerInstance, INMAppTracker oTracker) {
        // Write pending items before the state is read.
        oTracker.flush(true);

        // The state is read after the blocking flush, so the times and sequence include the items
        // just written.
        NMAppSessionState oSessionState = oTracker.getState();

        String strSID = toJSParam(oSessionState.netmindSID);
        String strPermSID = toJSParam(oSessionState.netmindPermSID);
        String strTLastActivity = toJSParam(oSessionState.lastTransmittedAction);
        String strTLastAction = toJSParam(oSessionState.lastAction);
        int nActionSeq = oSessionState.actionSequence;

        // Example result: javascript:NMAppTracker.resumeSession('a','b',undefined,1234,3); Absent
        // times arrive in the page as undefined.
        String strJavaScriptURL = "javascript:" + strTrackerInstance + ".resumeSession(" + strSID + "," + strPermSID
                        + "," + strTLastActivity + "," + strTLastAction + "," + nActionSeq + ");";

        if (NMLogger.isLoggable(NMLogTag.Session, Log.VERBOSE)) {
            NMLogger.v(NMLogTag.Session, "Resuming session for " + strTrackerInstance + " in " + oWebView
                            + " using " + strJavaScriptURL);
        }
        oWebView.loadUrl(strJavaScriptURL);
    }

    /**
     * This static method triggers a flush of the session in the web view. It
     * does not wait for the flush to complete.
     * 
     * @param oWebView
     *            This is the web view.
     * @param strTrackerInstance
     *            This is the tracker instance inside the web view.
     * @param bSync
     *            This describes whether the web view shall synchronously transmit
     *            its session.
     */
    public static void flushSession(WebView oWebView, String strTrackerInstance, boolean bSync) {
        // bSync is inserted as the literal true or false.
        String strJavaScriptURL =  "javascript:" + strTrackerInstance + ".flush(" + bSync + ")";
        
        if (NMLogger.isLoggable(NMLogTag.Session, Log.VERBOSE)) {
            NMLogger.v(NMLogTag.Session, "Flushing session for " + strTrackerInstance + " in " + oWebView
                            + ", blocking: " + bSync);
        }
        oWebView.loadUrl(strJavaScriptURL);
    }

   /**
    * This static method triggers the end of the session in the web view. It
    * does not wait for the session to be closed.
    * 
    * @param oWebView
    *            This is the web view.
    * @param strTrackerInstance
    *            This is the tracker instance inside the web view.
    * @param bSync
    *            This describes whether the web view shall synchronously ends
    *            its session.
    */
    public static void endSession(WebView oWebView, String strTrackerInstance, boolean bSync) {
        oWebView.loadUrl("javascript:" + strTrackerInstance + ".endSession("+ bSync +")");
    }

    // - DE.BRIRITRA.TRACKER MANAGEMENT AND TRANSMISSION
    // /////////////////////////////////////////////////

    /**
     * This resumes the session of the specified tracker in the web view and
     * returns when the session has been restored or
     * {@link #MAX_BLOCK_DURATION} milliseconds have passed. As long as the
     * JavaScript session bridge is in use, be sure to call this method in a
     * non-UI thread in order to not block Android's event loop.
     * 
     * @param oTracker
     *            This is the de.briritra.tracker component whose session will be
     *            transferred.
     * @throws InterruptedException
     *             - If the current thread is interrupted while waiting for a
     *             response.
     */
    public void resumeSessionInWebView(INMAppTracker oTracker) throws InterruptedException {
        // If the de.briritra.tracker URL is not set yet, the tracker component is not
        // valid.
        if (oTracker.getTrackerURL() != null) {
            // Write pending items before the state is read.
            oTracker.flush(true);
            
            // This waits for notifySessionLock from the page, using the same ordering as
            // endSession.
            final Object oSessionLock = m_oSessionBridge.getSessionLock();

            // Wait until the web view notifies the session lock.
            synchronized (oSessionLock) {
                // Resume the tracker's session in the web view.
                resumeSession(m_oWebView, m_strTrackerInstance, oTracker);
                oSessionLock.wait(MAX_BLOCK_DURATION);
            }

            // End the native session.
            oTracker.endSession(m_oWebView.getContext(), true);
        }
    }

    /**
     * This gets the currrent web view session and tries to resume it in the
     * specified de.briritra.tracker session. As long as the JavaScript session bridge
     * is in use, be sure to call this method in a non-UI thread in order to not
     * block Android's event loop.
     * 
     * @param oTracker
     *            This is the de.briritra.tracker component to be initialized.
     * @throws InterruptedException
     *             - If the current thread is interrupted while waiting for a
     *             response.
     */
    public NMAppResult resumeSessionFromWebView(INMAppTracker oTracker) throws InterruptedException {
        // The result stays Success when no state arrives in time. That case only logs a warning.
        NMAppResult oResult = NMAppResult.Success;
        String strTrackerURL = oTracker.getTrackerURL();

        // If the de.briritra.tracker URL is not set yet, the tracker component is not
        // valid.
        if (strTrackerURL != null) {
            // Any state left over from an earlier transfer is removed first. Otherwise
            // getSessionState would return the old state at once, without waiting for this
            // transfer.
            m_oSessionBridge.resetSessionState(strTrackerURL);

            // Send the session state from the web view to the
            // session bridge.
            String strJavaScriptURL = "javascript:" + m_strTrackerInstance + ".transferSession();";
            m_oWebView.loadUrl(strJavaScriptURL);
            // The page must pass the tracker URL to setSessionState. Both sides go through
            // trimURL, so trailing slashes or surrounding blanks on either side do not prevent a
            // match.
            NMAppSessionState oSessionState = m_oSessionBridge.getSessionState(strTrackerURL,
                            MAX_BLOCK_DURATION);

            if (oSessionState != null) {
                // The native tracker takes over the page's session: both IDs, both times (null
                // when the page sent 0) and the action sequence.
                oResult = oTracker.resumeSession(m_oWebView.getContext(), oSessionState.netmindSID,
                                oSessionState.netmindPermSID, oSessionState.lastTransmittedAction,
                                oSessionState.lastAction, oSessionState.actionSequence);
            }
            else {
                if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                    NMLogger.w(NMLogTag.Tracker, "No session state from web view for de.briritra.tracker " + strTrackerURL);
                }
            }

            // Clean up the session bridge.
            m_oSessionBridge.resetSessionState(strTrackerURL);
        }
        else {
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                NMLogger.w(NMLogTag.Tracker, "Invalid de.briritra.tracker state, missing de.briritra.tracker URL");
            }
            oResult = NMAppResult.InvalidState;
        }

        return oResult;
    }
}
