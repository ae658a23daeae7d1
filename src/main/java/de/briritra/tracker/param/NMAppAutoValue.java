/*
 * Three-way mode enum whose constants carry lowercase string forms; autoValueFromString maps text
 * back to a constant regardless of case.
 */
package de.briritra.tracker.param;

import android.util.Log;

import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

/**
 * Automatic mode: never, once or always.
 *
 */
public enum NMAppAutoValue {
	
	Never("never"), Once("once"), Always("always");

	public String getValue() {
		return m_strValue;
	}

	/**
	 * Null or unmatched text such as "sometimes" logs a warning, when Config warnings are
	 * loggable, and returns null, so callers must handle null.
	 */
	public static NMAppAutoValue autoValueFromString(String value) {
		if ("once".equalsIgnoreCase(value)) return Once;
		if ("never".equalsIgnoreCase(value)) return Never;
		if ("always".equalsIgnoreCase(value)) return Always;
		if (NMLogger.isLoggable(NMLogTag.Config, Log.WARN))
			NMLogger.w(NMLogTag.Config, "Could not parse auto value from string '" + value + "'");
		return null;
	}

	private NMAppAutoValue(String strValue) {
		m_strValue = strValue;
	}
	
	private final String m_strValue;

}
