/*
 * Keeps one tracker's session state (workflow sid, permanent sid, last-action and last-transmitted
 * timestamps) in memory and moves it to and from SharedPreferences under keys built from the
 * tracker URL plus a fixed suffix. read fills the fields from stored preferences and returns the
 * same object; storeSession writes them into an editor that the caller must commit.
 * setLastTransmittedAction, reset, storeSession and toString work under one lock object, which
 * getStateLock hands out to callers; read and setSessionState assign fields without taking it.
 */
package de.briritra.tracker.session;

import android.content.SharedPreferences;

import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

/**
 * Holds the session of a single tracker. A single session consists of the sid of the workflow,
 * its permanent sid and the timestamps of the last saved and the last transmitted action.
 */
public class NMAppSession {
    /**
     * Guards the mutable fields against concurrent updates; the same object is returned by
     * getStateLock.
     */
    private final Object m_oStateLock = new Object();

    /**
     * storeSession writes the tracker URL itself under this suffix, and NMSessionStore finds each
     * stored session by scanning for keys ending in it.
     */
    protected static final String SUFFIX_TRACKER_URL = "|{TRACKER_URL}";
    protected static final String SUFFIX_NETMIND_SID = "|{NETMIND_SID}";
    protected static final String SUFFIX_NETMIND_PERM_SID = "|{NETMIND_PERM_SID}";
    protected static final String SUFFIX_BUFFER_FILE = "|{BUFFER_FILE}";
    protected static final String SUFFIX_LAST_ACTION = "|{LAST_ACTION}";
    protected static final String SUFFIX_LAST_TRANSMITTED_ACTION = "|{LAST_TRANSMITTED_ACTION}";

    /**
     * The URL of the tracker.
     */
    protected final String m_strTrackerURL;
    /**
     * The sid of the workflow.
     */
    protected String m_strNetmindSID;
    /**
     * The permanent sid of this resumed workflow.
     */
    protected String m_strNetmindPermSID;
    /**
     * The file of the persisted buffer.
     */
    protected String m_strBufferFile;

    /**
     * The timestamp of the last saved action.
     */
    protected Long m_nLastAction;

    /**
     * The timestamp of the last transmitted action.
     */
    protected Long m_nLastTransmittedAction;

    protected NMAppSession (String a_strTrackerURL) {
        m_strTrackerURL = a_strTrackerURL;
    }

    /**
     * Example: a tracker URL "T" with SUFFIX_NETMIND_SID gives the key "T|{NETMIND_SID}", so
     * several trackers can share one preferences file without clashing.
     */
    protected String getPreferenceKey (String a_strSuffix) {
        return m_strTrackerURL + a_strSuffix;
    }

    protected NMAppSession read (SharedPreferences a_oPrefs) {
        try {
            m_strNetmindSID = a_oPrefs.getString(getPreferenceKey(SUFFIX_NETMIND_SID),
                    null);
            m_strNetmindPermSID = a_oPrefs
                    .getString(getPreferenceKey(SUFFIX_NETMIND_PERM_SID), null);

            String strLastActionKey = getPreferenceKey(SUFFIX_LAST_ACTION);
            // getLong needs a default, so without the contains check an absent timestamp would
            // come back as 0 instead of null.
            if (a_oPrefs.contains(strLastActionKey)) {
                m_nLastAction = a_oPrefs.getLong(strLastActionKey, 0);
            } else {
                m_nLastAction = null;
            }

            String strLastTransmittedActionKey = getPreferenceKey(SUFFIX_LAST_TRANSMITTED_ACTION);
            if (a_oPrefs.contains(strLastTransmittedActionKey)) {
                m_nLastTransmittedAction = a_oPrefs.getLong(strLastTransmittedActionKey, 0);
            } else {
                m_nLastTransmittedAction = null;
            }

            if (NMLogger.isLoggable(NMLogTag.Session, NMLogger.DEBUG)) {
                NMLogger.d(NMLogTag.Session, "Session loaded from storage: " + this);
            }
        } catch (Exception e) {
            if (NMLogger.isLoggable(NMLogTag.Session, NMLogger.ERROR)) {
                NMLogger.e(NMLogTag.Session, "Could not read data for session "
                        + m_strNetmindSID, e);
            }
        }
        return this;
    }

    protected void storeSession (SharedPreferences.Editor a_oPrefs) {
        synchronized (m_oStateLock) {
            try {
                a_oPrefs.putString(getPreferenceKey(SUFFIX_TRACKER_URL), m_strTrackerURL);

                // A null field removes its key rather than writing nothing, so a later read yields
                // null again instead of a stale value.
                if (m_strNetmindSID == null) {
                    a_oPrefs.remove(getPreferenceKey(SUFFIX_NETMIND_SID));
                } else {
                    a_oPrefs.putString(getPreferenceKey(SUFFIX_NETMIND_SID), m_strNetmindSID);
                }

                if (m_strNetmindPermSID == null) {
                    a_oPrefs.remove(getPreferenceKey(SUFFIX_NETMIND_PERM_SID));
                } else {
                    a_oPrefs.putString(getPreferenceKey(SUFFIX_NETMIND_PERM_SID),
                            m_strNetmindPermSID);
                }

                if (m_nLastAction == null) {
                    a_oPrefs.remove(getPreferenceKey(SUFFIX_LAST_ACTION));
                } else {
                    a_oPrefs.putLong(getPreferenceKey(SUFFIX_LAST_ACTION), m_nLastAction);
                }

                if (m_nLastTransmittedAction == null) {
                    a_oPrefs.remove(getPreferenceKey(SUFFIX_LAST_TRANSMITTED_ACTION));
                } else {
                    a_oPrefs.putLong(getPreferenceKey(SUFFIX_LAST_TRANSMITTED_ACTION),
                            m_nLastTransmittedAction);
                }

            } catch (Exception e) {
                if (NMLogger.isLoggable(NMLogTag.Session, NMLogger.ERROR)) {
                    NMLogger.e(NMLogTag.Session, "Could not read data for session "
                            + m_strNetmindSID, e);
                }

            }
        }
    }

    public String getNetmindSID () {
        return m_strNetmindSID;
    }

    public String getNetmindPermSID () {
        return m_strNetmindPermSID;
    }

    public Long getLastAction () {
        return m_nLastAction;
    }

    public Long getLastTransmittedAction () {
        return m_nLastTransmittedAction;
    }

    public String getTrackerURL () {
        return m_strTrackerURL;
    }

    public void setLastTransmittedAction (long a_nAction, String a_strNetmindSID) {
        synchronized (m_oStateLock) {
            // Only an equal or newer timestamp is accepted. Example: with 1000 stored, a call with
            // 900 changes nothing, while 1000 or 1200 updates all fields.
            if (m_nLastTransmittedAction == null || m_nLastTransmittedAction <= a_nAction) {
                m_nLastTransmittedAction = a_nAction;
                // The last-action time is the current wall clock, not the transmitted timestamp
                // passed in.
                m_nLastAction = System.currentTimeMillis();
                m_strNetmindSID = a_strNetmindSID;
                // The first sid received becomes the permanent sid
                if (m_strNetmindPermSID == null) {
                    m_strNetmindPermSID = a_strNetmindSID;
                }
            }
        }
    }

    /**
     * The permanent sid is kept, so after a reset setLastTransmittedAction does not replace it
     * with the next sid.
     */
    public void reset () {
        synchronized (m_oStateLock) {
            m_nLastAction = null;
            m_nLastTransmittedAction = null;
            m_strNetmindSID = null;
        }
    }

    /**
     * Callers can synchronize on this object to make several reads or updates of this session
     * atomic with the methods that use it.
     */
    public Object getStateLock () {
        return m_oStateLock;
    }

    @Override
    public String toString () {
        synchronized (m_oStateLock) {
            return "NMAppSession(" + m_strTrackerURL + "," + m_strNetmindSID + ","
                    + m_strNetmindPermSID + "," + m_nLastTransmittedAction + ","
                    + m_nLastAction + ")";
        }
    }

    /**
     * Sets the complete state of this session.
     *
     * @param a_strNetmindSID sid of the workflow
     * @param a_strNetmindPermSID permanent sid of the workflow
     * @param a_nLastTransmittedAction timestamp of the last transmitted action
     * @param a_nLastAction timestamp of the last saved action
     */
    protected void setSessionState (String a_strNetmindSID,
            String a_strNetmindPermSID, Long a_nLastTransmittedAction,
            Long a_nLastAction) {
        // Every value is assigned as given, including null, and unlike setLastTransmittedAction
        // this can replace the permanent sid and move the timestamps backwards.
        m_strNetmindSID = a_strNetmindSID;
        m_strNetmindPermSID = a_strNetmindPermSID;
        m_nLastTransmittedAction = a_nLastTransmittedAction;
        m_nLastAction = a_nLastAction;
    }
}
