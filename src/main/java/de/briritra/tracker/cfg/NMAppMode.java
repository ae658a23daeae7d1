package de.briritra.tracker.cfg;

import android.util.Log;

import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

/**
 * The two interface modes.
 */
public enum NMAppMode
{
	/**
	 * Buffered interface.
	 */
	Buffered(INMAppConfigKeys.VALUE_BUFFERED),

	/**
	 * Sync interface.
	 */
	Sync(INMAppConfigKeys.VALUE_SYNC);

	/**
	 * Each enum is mapped to a configuration type which is not synchronized with enum naming.
	 */
	private final String	m_strValue;

	/**
	 * Initialize an enum object.
	 * 
	 * @param strValue
	 *            The corresponding configuration string.
	 */
	private NMAppMode(final String strValue)
	{
		m_strValue = strValue;
	}

	/**
	 * Get the configuration value for this mode.
	 * 
	 * @return The configuration value.
	 */
	public String getValue()
	{
		return m_strValue;
	} // End of getValue()

	/**
	 * Try to translate the given String to an enum value.
	 * 
	 * @param strValue
	 *            the string to convert.
	 * @return An enum value on success, otherwise <code>NULL</code>.
	 */
	public static NMAppMode modeFromString(final String strValue)
	{
		// Matches ignoring case; null or unknown text returns null with a warning. NMAppConfig
		// stores the null, reports a failure, and getMode then falls back to Buffered.
		NMAppMode nMode;
		if (INMAppConfigKeys.VALUE_BUFFERED.equalsIgnoreCase(strValue))
		{
			nMode = NMAppMode.Buffered;
		}
		else if (INMAppConfigKeys.VALUE_SYNC.equalsIgnoreCase(strValue))
		{
			nMode = NMAppMode.Sync;
		}
		else
		{
			if (NMLogger.isLoggable(NMLogTag.Config, Log.WARN))
			{
				NMLogger.w(NMLogTag.Config, "Could not parse mode from string '" + strValue + "'");
			}
			nMode = null;
		}
		return nMode;
	}

}
