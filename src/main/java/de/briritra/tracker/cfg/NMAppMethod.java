package de.briritra.tracker.cfg;

import android.util.Log;

import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

/**
 * The two transmission methods supported by the tracking library.
 */
public enum NMAppMethod
{
	/**
	 * Post method.
	 */
	Post(INMAppConfigKeys.VALUE_POST),

	/**
	 * Get method.
	 */
	Get(INMAppConfigKeys.VALUE_GET);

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
	private NMAppMethod(final String strValue)
	{
		m_strValue = strValue;
	} // End of constructor(strValue.String)

	/**
	 * Get the configuration value for this method.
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
	public static NMAppMethod methodFromString(final String strValue)
	{
		// Matches ignoring case, so "POST" and "post" both give Post. Null or any other text
		// returns null with a warning instead of a default; NMAppConfig stores that null, reports
		// a failure, and its getter then returns Post.
		NMAppMethod nMethod;
		if (INMAppConfigKeys.VALUE_POST.equalsIgnoreCase(strValue))
		{
			nMethod = NMAppMethod.Post;
		}
		else if (INMAppConfigKeys.VALUE_GET.equalsIgnoreCase(strValue))
		{
			nMethod = NMAppMethod.Get;
		}
		else
		{
			if (NMLogger.isLoggable(NMLogTag.Config, Log.WARN))
			{
				NMLogger.w(NMLogTag.Config, "Could not parse method from string '" + strValue + "'");
			}
			nMethod = null;
		}
		return nMethod;
	} // End of methodFromString(strValue.String)

}
