package de.briritra.tracker.session;

import android.content.Context;
import android.content.SharedPreferences;

import de.briritra.tracker.cfg.INMAppConst;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stores all NetMind tracker session in the preferencs storage. The preferencs are named
 * nm_app_session.prefs.
 */
public class NMSessionStore {
    /**
     * Created eagerly when the class loads; every caller shares this instance.
     */
    protected static NMSessionStore s_oInstance = new NMSessionStore ();

    /**
     * Returns the singleton instance.
     * 
     * @return instance
     */
    public static NMSessionStore getInstance () {
        return s_oInstance;
    }

    /**
     * Keyed by tracker URL. Stays null until the first getSession or storeSessions call loads it
     * from the preferences.
     */
    protected Map<String, NMAppSession> m_oSessions;

    /**
     * Returns the session for the specified tracker URL.
     * 
     * @param a_oContext current context
     * @param a_strTrackerURL tracker URL
     * @return session information
     */
    public synchronized NMAppSession getSession (Context a_oContext, String a_strTrackerURL) {
        // The first caller's context is used for the one-time load.
        if (m_oSessions == null) {
            readSessions (a_oContext);
        }
        NMAppSession oSession = m_oSessions.get (a_strTrackerURL);
        // An unknown URL gets an empty session. It is added to the map so storeSessions persists
        // it.
        if (oSession == null) {
            oSession = new NMAppSession (a_strTrackerURL);
            m_oSessions.put (a_strTrackerURL, oSession);
        }
        return oSession;
    }

    /**
     * Sets the state of the session for the specified tracker URL.
     *
     * @param a_oContext current context
     * @param a_strTrackerURL tracker URL
     * @param a_strNetmindSID sid of the workflow
     * @param a_strNetmindPermSID permanent sid of the workflow
     * @param a_nLastTransmittedAction timestamp of the last transmitted action
     * @param a_nLastAction timestamp of the last saved action
     * @return The updated NMAppSession
     */
    public synchronized NMAppSession resumeSession (Context a_oContext,
            String a_strTrackerURL, String a_strNetmindSID,
            String a_strNetmindPermSID, Long a_nLastTransmittedAction,
            Long a_nLastAction) {

        // Creates and registers the session if it does not exist yet.
        NMAppSession oSession = getSession(a_oContext, a_strTrackerURL);
        oSession.setSessionState(
                a_strNetmindSID,
                a_strNetmindPermSID,
                a_nLastTransmittedAction,
                a_nLastAction);
        return oSession;
    }

    /**
     * Reads all stored sessions from the preferences.
     * 
     * @param a_oContext current context
     */
    protected void readSessions (Context a_oContext) {
        if (m_oSessions == null) {
            m_oSessions = new TreeMap<String, NMAppSession> ();
        } else {
            m_oSessions.clear ();
        }

        if (NMLogger.isLoggable (NMLogTag.Session, NMLogger.VERBOSE)) {
            NMLogger.v (NMLogTag.Session, "Reading sessions from preferences nm_app_session.prefs");
        }

        try {

            SharedPreferences oPrefs = a_oContext.getSharedPreferences (
                INMAppConst.SESSION_STORAGE, Context.MODE_PRIVATE);
            Map<String, ?> oAllValues = oPrefs.getAll ();
            for (String strKey : oAllValues.keySet ()) {
                // Only the TRACKER_URL entry marks a session; NMAppSession.read picks up the other
                // keys.
                if (strKey.endsWith (NMAppSession.SUFFIX_TRACKER_URL)) {
                    String strSessionTrackerURL = (String) oAllValues.get (strKey);
                    NMAppSession oSession = new NMAppSession (strSessionTrackerURL);
                    // If reading fails partway, the sessions read so far stay in the map. The map
                    // is non-null, so it is not read again.
                    m_oSessions.put (strSessionTrackerURL, oSession.read (oPrefs));
                }
            }

        } catch (Exception e) {
            if (NMLogger.isLoggable (NMLogTag.Session, NMLogger.ERROR)) {
                NMLogger.e (NMLogTag.Session, "Could not load sessions from nm_app_session.prefs", e);
            }
        }

        if (NMLogger.isLoggable (NMLogTag.Session, NMLogger.VERBOSE)) {
            NMLogger.v (NMLogTag.Session, "Read " + m_oSessions.size () + " sessions");
        }

    }

    public synchronized void storeSessions (Context a_oContext) {
        if (NMLogger.isLoggable (NMLogTag.Session, NMLogger.VERBOSE)) {
            NMLogger.v (NMLogTag.Session, "Storing sessions to preferences nm_app_session.prefs");
        }
        // The stored sessions are read first, so a store before any getSession writes them back.
        if (m_oSessions == null) {
            readSessions (a_oContext);
        }

        try {
            SharedPreferences oPrefs = a_oContext.getSharedPreferences (
                INMAppConst.SESSION_STORAGE, Context.MODE_PRIVATE);
            SharedPreferences.Editor oEditor = oPrefs.edit ();
            // Wipes every stored key first, so the preferences end up holding exactly the sessions
            // in the map.
            oEditor.clear ();
            if (m_oSessions != null) {
                for (String strTrackerURL : m_oSessions.keySet ()) {
                    m_oSessions.get (strTrackerURL).storeSession (oEditor);
                }
            }
            // commit writes synchronously, so the data is on disk once this returns.
            oEditor.commit ();
            if (NMLogger.isLoggable (NMLogTag.Session, NMLogger.VERBOSE)) {
                NMLogger.v (NMLogTag.Session, "Stored " + m_oSessions.size () + " sessions");
            }

        } catch (Exception e) {
            if (NMLogger.isLoggable (NMLogTag.Session, NMLogger.ERROR)) {
                NMLogger.e (NMLogTag.Session, "Could not store sessions to nm_app_session.prefs", e);
            }
        }

    }
}
