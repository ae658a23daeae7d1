package de.briritra.tracker.util.js;

import android.webkit.JavascriptInterface;

import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

import java.util.Map;
import java.util.TreeMap;

/**
 * This is the JavaScript bridge used to transmit session data from web views
 * to native applications.
 */
public class NMJavascriptSessionBridge {

    // - PRIVATE PROPERTIES
    // //////////////////////

    /*
     * This is the map of the session states keyed by the trimmed tracker URL.
     */
    private final Map<String, NMAppSessionState> m_oStateMap;

    /*
     * This is the lock used to wait for session notifications from within the
     * web view.
     */
    private final Object m_oSessionLock;

    /*
     * This is the lock used to get notification when a web view flushed its
     * session.
     */
    private final Object m_oFlushLock;

    // - CONSTRUCTION
    // ///////////////

    /**
     * This creates a new instance of this session bridge class.
     */
    public NMJavascriptSessionBridge() {
	// All access to the map is synchronized on the map itself, and waiters for a state also wait
	// on it. The two locks are separate, so flush and session notifications never wake state
	// waiters.
	m_oStateMap = new TreeMap<String, NMAppSessionState>();
	m_oSessionLock = new Object();
	m_oFlushLock = new Object();
    }

    // - INTERFACE
    // ////////////

    /*
     * This method trims the specified URL and removes all trailing "/"s.
     */
    protected static String trimURL(String strURL) {
	strURL = strURL.trim();
	strURL = strURL.replaceAll("/+$", "");

	return strURL;
    }

    @JavascriptInterface
    /**
     * This sets the specified session state for the specified URL.
     * 
     * @param strURL
     *            This is the URL to add the session state for.
     * @param strNMSID
     *            This is the NetMind SID of the web view.
     * @param strNMPermSID
     *            This is the NetMind permanent SID of the web view.
     * @param lLastTransmitted
     *            This is the last transmit time in milliseconds.
     * @param lLastAction
     *            This is the last action time in milliseconds.
     * @param nActionSeq
     *            This is the current sequence of the action.
     */
    public void setSessionState(String strURL, String strNMSID, String strNMPermSID, long lLastTransmitted,
		    long lLastAction, int nActionSeq) {
	strURL = trimURL(strURL);

        // Make sure only one thread at a time can change the session state.
	synchronized (m_oStateMap) {
	    // Setting a state replaces any earlier state for the same trimmed URL.
	    NMLogger.v(NMLogTag.Session, "Setting session state for " + strURL);
	    m_oStateMap.put(strURL, new NMAppSessionState(strNMSID, strNMPermSID, lLastTransmitted, lLastAction,
			    nActionSeq));
	    // notifyAll wakes every thread in getSessionState. Each thread then looks up its own URL
	    // again and keeps waiting if its state is not there.
	    m_oStateMap.notifyAll();
	}
    }

    /**
     * This removes the session state for the specified URL. If there is no
     * such session state, the method silently ignores that no session state
     * could be removed.
     * 
     * @param strURL
     *            This is the URL whose session state shall be removed.
     */
    public void resetSessionState(String strURL) {
	strURL = trimURL(strURL);

        // Make sure only one thread at a time can change the session state.
	synchronized (m_oStateMap) {
	    m_oStateMap.remove(strURL);
	    // Waiters are woken here too. They find no state and go back to waiting until their time
	    // runs out.
	    m_oStateMap.notifyAll();
	}
    }

    /**
     * This gets the current state for the specified URL, waiting for it to be
     * set if necessary.
     * 
     * @param strURL
     *            This is the URL of the session state.
     * @param lMaxBlockingMS
     *            This is the maximum number of milliseconds to block while
     *            trying to wait for a state to be set. If this is set to 0 or
     *            negative, this method waits until a state is available.
     * @return This is the session state of the specified URL or {@code null}
     *         if none has been set in time.
     * @throws InterruptedException
     *             - If the current thread is interrupted while waiting for a
     *             response.
     */
    public NMAppSessionState getSessionState(String strURL, long lMaxBlockingMS) throws InterruptedException {
	NMAppSessionState oState = null;

	strURL = trimURL(strURL);

	synchronized (m_oStateMap) {
	    oState = m_oStateMap.get(strURL);

            // The loop finishes if there is a state or the remaining time has
            // run out; it waits forever if time-out is disabled using a
            // negative or zero lMaxBlockingMS.
            boolean bStillLeftWait = true;
            // The remaining time is only tracked for a positive limit. Example: with a limit of
            // 10000 and a wake-up after 4000 without a state, 6000 remains.
            long lRemainingMS = lMaxBlockingMS;
            // Spurious wake-ups and wake-ups for other URLs make the loop look up the state again
            // rather than return null.
            while (oState == null && bStillLeftWait) {
                try {
                    long lNow = System.currentTimeMillis();

                    NMLogger.v(NMLogTag.Session, "Waiting for state to be set for " + strURL
                                    + " (remaining: " + lRemainingMS + ")");

                    if (lMaxBlockingMS > 0) {
                        m_oStateMap.wait(lRemainingMS);
                    } else {
                        m_oStateMap.wait();
                    }

                    oState = m_oStateMap.get(strURL);

                    // For a non-positive limit the loop does not end here. It continues while no
                    // state exists, so it waits until one is set.
                    if (oState != null || lMaxBlockingMS <= 0) {
                        // Stop loop.
                    } else {
                        lRemainingMS = lRemainingMS - (System.currentTimeMillis() - lNow);
                        bStillLeftWait = lRemainingMS > 0;
                    }
                } catch (InterruptedException oEx) {
                    // Interruption is passed on to the caller. Any other failure ends the wait,
                    // and the method returns the state found so far, possibly null.
                    throw oEx;
                } catch (Exception oEx) {
                    NMLogger.w(NMLogTag.Session, "Could not wait for session state", oEx);
                    bStillLeftWait = false;
                }
            }
            NMLogger.v(NMLogTag.Session, "Session state for " + strURL + ": "
                            + oState);
        }

	return oState;
    }

    // - THREAD LOCK MANAGEMENT
    // /////////////////////////

    /**
     * This returns the object that is waited on after a flush of the
     * {@link android.webkit.WebView} session has been initiated, until it is
     * notified or
     * {@link de.briritra.tracker.util.js.NMJavascriptBridge#MAX_BLOCK_DURATION
     * MAX_BLOCK_DURATION} milliseconds have passed.
     * 
     * @return This is the flush lock used for JavaScript communication.
     */
    public Object getFlushLock() {
	return m_oFlushLock;
    }

    /**
     * This returns the object that is waited on while the
     * {@link android.webkit.WebView} session is resumed or ended.
     * 
     * @return This is the session lock used for JavaScript communication.
     */
    public Object getSessionLock() {
	return m_oSessionLock;
    }

    /**
     * This is a helper method called from JavaScript code of the
     * {@link android.webkit.WebView} instance to notify the Java code that the
     * flush completed.
     */
    @JavascriptInterface
    public void notifyFlushLock() {
	notifyLock(m_oFlushLock);
    }

    /**
     * This is a helper method called from JavaScript code of the
     * {@link android.webkit.WebView} instance to notify the Java code that the
     * session operation completed.
     */
    @JavascriptInterface
    public void notifySessionLock() {
	notifyLock(m_oSessionLock);
    }

    /*
     * This notifies one thread waiting on the specified lock object.
     */
    protected void notifyLock(Object oLock) {
	synchronized (oLock) {
	    // notify wakes only one waiting thread. If several threads wait on the same lock, the
	    // others return only when their timeout expires.
	    oLock.notify();
	}
    }
}
