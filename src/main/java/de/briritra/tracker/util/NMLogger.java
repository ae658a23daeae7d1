package de.briritra.tracker.util;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Wrapper around {@link Log} with the additional possibility to assign a tag severity level.
 */
public class NMLogger {
    /**
     * Indicates the absence of any log level, implicating that the corresponding log is muted.
     * Inherently the log tag {@link NMLogTag#All} must not be assigned with this level, otherwise
     * no log message at all would be printed.
     */
    public static final int NONE = -1;
    /**
     * Indicates verbose mode.
     */
    public static final int VERBOSE = Log.VERBOSE;
    /**
     * Indicates debug mode.
     */
    public static final int DEBUG = Log.DEBUG;
    /**
     * Indicates warning level messages.
     */
    public static final int WARN = Log.WARN;
    /**
     * Indicates error level messages.
     */
    public static final int ERROR = Log.ERROR;
    /**
     * Indicates informational messages.
     */
    public static final int INFO = Log.INFO;
    /**
     * Indicates assertion messages.
     */
    public static final int ASSERT = Log.ASSERT;

    /**
     * Map of log tags and log levels.
     */
    public static final Map<NMLogTag, Integer> TagLevel = new TreeMap<NMLogTag, Integer>();

    /**
     * Determines whether a message with the specified tag and level is logged.
     * 
     * @param a_eTag log tag
     * @param a_nLevel log level, eg. {@link #ASSERT}, {@link #DEBUG}, {@link #ERROR},
     *            {@link #INFO}, {@link #VERBOSE} or {@link #WARN}
     * @return logged or muted
     */
    public static boolean isLoggable (NMLogTag a_eTag, int a_nLevel) {
        // Falls back to the All level when the tag has no entry. If All has no entry either,
        // nothing is logged.
        Integer nTagLevel = TagLevel.get (a_eTag);
        if (nTagLevel == null) {
            nTagLevel = TagLevel.get (NMLogTag.All);
        }
        // Logs when the requested level is at or above the configured one. Example: with a tag set
        // to WARN, ERROR is logged and DEBUG is not. A tag's own entry overrides All, even when
        // All is stricter. A tag set to NONE logs nothing.
        return nTagLevel != null && nTagLevel != NONE && nTagLevel <= a_nLevel;
    }

    /**
     * Writes a verbose log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     */
    public static void v (NMLogTag a_eTag, String a_strMessage) {
        // Checks again, so callers may skip isLoggable. Callers still check first to avoid
        // building message strings.
        if (isLoggable (a_eTag, VERBOSE)) {
            Log.v (a_eTag.getTag (), a_strMessage);
        }
    }

    /**
     * Writes a verbose log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     * @param a_oException exception to be logged
     */
    public static void v (NMLogTag a_eTag, String a_strMessage, Throwable a_oException) {
        if (isLoggable (a_eTag, VERBOSE)) {
            Log.v (a_eTag.getTag (), a_strMessage, a_oException);
        }
    }

    /**
     * Writes a debug log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     */
    public static void d (NMLogTag a_eTag, String a_strMessage) {
        if (isLoggable (a_eTag, DEBUG)) {
            Log.d (a_eTag.getTag (), a_strMessage);
        }
    }

    /**
     * Writes a debug log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     * @param a_oException exception to be logged
     */
    public static void d (NMLogTag a_eTag, String a_strMessage, Throwable a_oException) {
        if (isLoggable (a_eTag, DEBUG)) {
            Log.d (a_eTag.getTag (), a_strMessage, a_oException);
        }
    }

    /**
     * Writes a warning log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     */
    public static void w (NMLogTag a_eTag, String a_strMessage) {
        if (isLoggable (a_eTag, WARN)) {
            Log.w (a_eTag.getTag (), a_strMessage);
        }
    }

    /**
     * Writes a warning log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     * @param a_oException exception to be logged
     */
    public static void w (NMLogTag a_eTag, String a_strMessage, Throwable a_oException) {
        if (isLoggable (a_eTag, WARN)) {
            Log.w (a_eTag.getTag (), a_strMessage, a_oException);
        }
    }

    /**
     * Writes an error log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     */
    public static void e (NMLogTag a_eTag, String a_strMessage) {
        if (isLoggable (a_eTag, ERROR)) {
            Log.e (a_eTag.getTag (), a_strMessage);
        }
    }

    /**
     * Writes an error log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     * @param a_oException exception to be logged
     */
    public static void e (NMLogTag a_eTag, String a_strMessage, Throwable a_oException) {
        if (isLoggable (a_eTag, ERROR)) {
            Log.e (a_eTag.getTag (), a_strMessage, a_oException);
        }
    }

    /**
     * Writes an informational log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     */
    public static void i (NMLogTag a_eTag, String a_strMessage) {
        if (isLoggable (a_eTag, INFO)) {
            Log.i (a_eTag.getTag (), a_strMessage);
        }
    }

    /**
     * Writes an informational log message.
     * 
     * @param a_eTag log tag
     * @param a_strMessage log message
     * @param a_oException exception to be logged
     */
    public static void i (NMLogTag a_eTag, String a_strMessage, Throwable a_oException) {
        if (isLoggable (a_eTag, INFO)) {
            Log.i (a_eTag.getTag (), a_strMessage, a_oException);
        }
    }
}
