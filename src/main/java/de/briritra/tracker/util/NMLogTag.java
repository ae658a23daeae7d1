package de.briritra.tracker.util;

/**
 * {@link NMLogger} log tags under which messages can be written.
 */
public enum NMLogTag {
    /**
     * Any log messages regardless of its tag
     */
    All(null),
    /**
     * Called when a tracker is constructed from the global configuration.
     */
    Config("NMConfig"),
    /**
     * Tracker is being configured with tracker parameters.
     */
    Param("NMParam"),

    /**
     * Tracker operations like create, reset or transmit are being logged.
     */
    Tracker("NMTracker"),
    /**
     * Any action related log entry is provided with this tag.
     */
    Action("NMAction"),
    /**
     * Tag for any transfer related log entries.
     */
    Transfer("NMXfer"),
    /**
     * Http communication with the tracker server.
     */
    Http("NMHttp"),
    /**
     * Session storage related log entries.
     */
    Session("NMSession"),
    /**
     * Other log entries that do not match one of the other tags.
     */
    Other("NMOther");

    /**
     * The Android log tag. It is null for All, which serves only as the fallback key in
     * NMLogger.TagLevel.
     */
    private final String m_strTag;

    NMLogTag (String a_strTag) {
        m_strTag = a_strTag;
    }

    /**
     * Returns the tag string.
     * 
     * @return the tag string
     */
    public String getTag () {
        return m_strTag;
    }

}
