package de.briritra.tracker.cfg;

import android.text.TextUtils;
import android.util.Log;

import de.briritra.tracker.NMAppResult;
import de.briritra.tracker.param.NMAppAutoValue;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * A configuration object for storing settings used by the Android Application Tracker.
 * The class is able to parse the configuration from a Reader.
 * The parsing needs to be triggered by the class user to get the configuration from a tracker.
 * 
 */
public class NMAppConfig
{

	/**
	 * URL of configuration request.
	 */
	protected URL							m_oConfigURL;

	/**
	 * URL of tracking action.
	 */
	protected URL							m_oTrackingURL;

	/**
	 * Internal Map of values with String-keys and different types. Each key/value pair
	 * refers to a setting name and a setting value.
	 */
	protected Map<String, Object>			m_oValues		= new TreeMap<String, Object>();

	/**
	 * An empty configuration: every getter returns its default and the tracker URL is null, so
	 * isValid() is false.
	 */
	public NMAppConfig()
	{
		super();
	}

	/**
	 * Entries are copied into a new map by reference through merge.
	 */
	public NMAppConfig(final NMAppConfig oConfig)
	{
		this();
		merge(oConfig);
	}

	/**
	 * The parse result is discarded; check isValid() afterwards.
	 */
	public NMAppConfig(final Reader oConfigReader)
	{
		this();
		parse(oConfigReader);
	}

	public NMAppConfig(final String strConfig)
	{
		this();
		parse(strConfig);
	}

	/**
	 * Merge the given configuration into the current one.
	 * 
	 * @param oConfig
	 *            The configuration whose values are copied into this
	 *            <code>NMAppConfig</code>-object, replacing existing values with the same key.
	 */
	public void merge(final NMAppConfig oConfig)
	{
		// Every entry is copied, including null values. A null in oConfig replaces a value set
		// here, and the getter then falls back to its default.
		for (String strKey : oConfig.m_oValues.keySet())
		{
			Object oValue = oConfig.m_oValues.get(strKey);
			m_oValues.put(strKey, oValue);
		}
		// Direct map writes bypass the setters, so the derived config and tracking URLs are
		// recomputed once here.
		updateUrls();
	} // End of merge(oConfig.NMAppConfig)

	/**
	 * Parse the given configuration string and merge the result with the current configuration.
	 * 
	 * @param strConfig
	 *            The configuration string.
	 */
	public void merge(final String strConfig)
	{
		// The temporary configuration's parse result is not passed on; a partly failed parse still
		// merges whatever it stored.
		merge(new NMAppConfig(strConfig));
	} // End of merge(strConfig.String)
	
	/**
	 * Parse the given reader and merge the result with the current configuration.
	 * 
	 * @param oConfigReader
	 *            The reader to get the configuration string from.
	 */
	public void merge(final Reader oConfigReader)
	{
		merge(new NMAppConfig(oConfigReader));
	} // End of merge(oConfigReader.Reader)

	/**
	 * Parse a single setting and store the value in the current configuration.
	 * 
	 * @param strKey
	 *            The settings name.
	 * @param strValue
	 *            The settings value.
	 */
	protected NMAppResult parseValue(final String strKey, final String strValue)
	{
		NMAppResult nResult = NMAppResult.Success;
		if (INMAppConfigKeys.APP_NAME.equals(strKey))
		{
			setAppName(strValue);
		}
		else if (INMAppConfigKeys.TRACKER_URL.equals(strKey))
		{
			String strURL = strValue;
			try
			{
				// The trailing slash makes relative paths resolve below the base. Without it, a
				// base ending in ".../track" resolves "nmtrack.cfg" to ".../nmtrack.cfg"; with it,
				// to ".../track/nmtrack.cfg".
				if (strURL != null && !strURL.endsWith("/"))
				{
					strURL += "/";
				}
				setTrackerURL(new URL(strURL));
			}
			catch (MalformedURLException oException)
			{
				if (NMLogger.isLoggable(NMLogTag.Config, Log.ERROR))
				{
					NMLogger.e(NMLogTag.Config, "Could not parse de.briritra.tracker URL '" + strURL + "'", oException);
				}
				// setTrackerURL is not reached, so the previous tracker URL stays in place.
				nResult = NMAppResult.Failure;
			}
		}
		else if (INMAppConfigKeys.TRACKER_CONFIG_PATH.equals(strKey))
		{
			setTrackerConfigPath(strValue);
		}
		else if (INMAppConfigKeys.TRACKER_ACTION_PATH.equals(strKey))
		{
			setTrackerActionPath(strValue);
		}
		else if (INMAppConfigKeys.CUSTOMER_ID.equals(strKey))
		{
			setCustomerId(strValue);
		}
		else if (INMAppConfigKeys.TRACKER_USER.equals(strKey))
		{
			setTrackerUser(strValue);
		}
		else if (INMAppConfigKeys.TRACKER_PASSWORD.equals(strKey))
		{
			setTrackerPassword(strValue);
		}
		else if (INMAppConfigKeys.REQUIRE_TRACKER_CONFIG.equals(strKey))
		{
			// Only 1, yes or true, in any case, mean true. Any other text stores false instead of
			// failing.
			final String strPlainValue = strValue.toLowerCase();
			setTrackerConfigRequired("1".equals(strPlainValue) || "yes".equals(strPlainValue) || "true".equals(strPlainValue));
		}
		else if (INMAppConfigKeys.SESSION_TIMEOUT.equals(strKey))
		{
			// Seconds to milliseconds, e.g. "1800" becomes 1,800,000. Non-numeric text throws, and
			// parse turns that into a Failure for this line.
			setSessionTimeout(Long.valueOf(strValue) * 1000);
		}
		else if (INMAppConfigKeys.TRANSMISSION_TIMEOUT.equals(strKey))
		{
			setTransmissionTimeout(Long.valueOf(strValue) * 1000);
		}
		else if (INMAppConfigKeys.TRANSMISSION_METHOD.equals(strKey))
		{
			// An unknown method is stored as null, replacing an earlier valid value;
			// getTransmissionMethod then falls back to Post.
			NMAppMethod nMethod = NMAppMethod.methodFromString(strValue);
			setTransmissionMethod(nMethod);
			if (nMethod == null)
			{
				nResult = NMAppResult.Failure;
			}
		}
		else if (INMAppConfigKeys.ACTION_PARAMETER.equals(strKey))
		{
			setActionParameter(strValue);
		}
		else if (INMAppConfigKeys.ACTION_ENCODING.equals(strKey))
		{
			// Unlike method and mode, an unknown encoding keeps the current value and the line
			// still counts as Success.
			NMValueEncoding nValueEncoding = NMValueEncoding.encodingFromString(strValue);
			if (nValueEncoding != null)
			{
				setActionEncoding(nValueEncoding);
			}
			else
			{
				if (NMLogger.isLoggable(NMLogTag.Config, Log.WARN))
				{
					NMLogger.w(NMLogTag.Config, "Could not determine encoding for value '" + strValue + "', keeping current: " + getActionEncoding());
				}
			}
		}
		else if (INMAppConfigKeys.MODE.equals(strKey))
		{
			// As with the method, an unknown mode stores null, and getMode falls back to Buffered.
			NMAppMode nMode = NMAppMode.modeFromString(strValue);
			setMode(nMode);
			if (nMode == null)
			{
				nResult = NMAppResult.Failure;
			}
		}
		else if (INMAppConfigKeys.BUFFER_SIZE.equals(strKey))
		{
			// No range check; any int is stored, including zero or negative values.
			setBufferSize(Integer.valueOf(strValue));
		}
		else if (INMAppConfigKeys.CHUNK_SIZE.equals(strKey))
		{
			setChunkSize(Integer.valueOf(strValue));
		}
		else if (INMAppConfigKeys.BUFFER_FLUSH_INTERVAL.equals(strKey))
		{
			setBufferFlushInterval(Long.valueOf(strValue) * 1000);
		}
		else if (INMAppConfigKeys.BUFFER_RETENTION.equals(strKey))
		{
			setBufferRetention(Long.valueOf(strValue) * 1000);
		}
		else if (INMAppConfigKeys.SEND_APP_INFO.equals(strKey) || INMAppConfigKeys.SEND_DEVICE_INFO.equals(strKey) || INMAppConfigKeys.SEND_LOCATION.equals(strKey)
				|| INMAppConfigKeys.SEND_ORIENTATION.equals(strKey) || INMAppConfigKeys.SEND_LANGUAGE.equals(strKey)
				|| INMAppConfigKeys.SEND_TIMEZONE.equals(strKey))
		{
			// All six Send keys share one parser and are stored under their own key.
			nResult = parseAutoValue(strKey, strValue);
		}
		else
		{
			// Unknown keys are not stored; they only make the overall result a Failure.
			nResult = NMAppResult.Failure;
			if (NMLogger.isLoggable(NMLogTag.Config, Log.WARN))
			{
				NMLogger.w(NMLogTag.Config, "Could not parse value " + strValue + ": unknown key " + strKey);
			}
		}
		return nResult;
	} // End of parseValue(strKey.String, strValue.String)

	protected NMAppResult parseAutoValue(final String strKey, final String strValue)
	{
		NMAppResult nResult;
		// An unknown value is stored as null, so the matching getter falls back to its own
		// default.
		NMAppAutoValue oValue = NMAppAutoValue.autoValueFromString(strValue);
		m_oValues.put(strKey, oValue);
		if (oValue == null)
		{
			nResult = NMAppResult.Failure;
		}
		else
		{
			nResult = NMAppResult.Success;
		}
		return nResult;
	}

	/**
	 * Check if a tracker configuration is compliant with the interface version of this library.
	 * 
	 * @param strVersion
	 *            The version string, can be a single integer or a range in the form of
	 *            <code>minvalue-maxvalue</code>. It can as well contain a <code>*</code> in the
	 *            place of <code>minvalue</code> or <code>maxvalue</code> or both. In this case the
	 *            minimum or maximum value or, if both wildcards are used, any version is accepted.
	 * @return True if version of this library is contained in the range of the given version,
	 *         otherwise false.
	 */
	protected boolean checkVersion(final String strVersion)
	{
		// With INTERFACE_VERSION 1: "1" and "0-2" pass, "2" and "2-*" fail, and "1-2-3" throws. A
		// single value is compared as a string, so "01" fails.
		boolean bSuccess;
		if ("*".equals(strVersion))
		{
			// version is always compatible
			bSuccess = true;
		}
		else
		{
			String strVersionNumber = String.valueOf(INMAppConst.INTERFACE_VERSION);
			String[] arrVersions = TextUtils.split(strVersion, "-");
			switch (arrVersions.length)
			{
			case 1:
				bSuccess = strVersionNumber.equals(arrVersions[0]);
				break;
			case 2:
				int nMinVersion;
				if (!"*".equals(arrVersions[0]))
				{
					nMinVersion = Integer.valueOf(arrVersions[0]);
				}
				else
				{
					// A wildcard takes the library's own version, so that bound always passes.
					nMinVersion = INMAppConst.INTERFACE_VERSION;
				}
				int nMaxVersion;
				if (!"*".equals(arrVersions[1]))
				{
					nMaxVersion = Integer.valueOf(arrVersions[1]);
				}
				else
				{
					nMaxVersion = INMAppConst.INTERFACE_VERSION;
				}
				bSuccess = nMinVersion <= INMAppConst.INTERFACE_VERSION && nMaxVersion >= INMAppConst.INTERFACE_VERSION;
				break;
			default:
				// parse catches this and treats the configuration as incompatible.
				throw new IllegalArgumentException("Invalid version definition: " + strVersion);
			}
		}
		return bSuccess;
	} // End of checkVersion(strVersion.String)

	/**
	 * Parse a complete tracker configuration read from a <code>Reader</code>.
	 * 
	 * @param oReader
	 *            The <code>Reader</code> to be parsed for a tracker configuration.
	 * @return Returns NMAppResult.Success if every line could be parsed, otherwise the last
	 *         failure result.
	 */
	public NMAppResult parse(final Reader oReader)
	{
		NMAppResult nResult = NMAppResult.Success;
		BufferedReader oBufferedReader = new BufferedReader(oReader, 512);
		String strLine;
		String strKey;
		String strValue;
		boolean bCompatible = true;
		try
		{
			while ((strLine = oBufferedReader.readLine()) != null)
			{
				// Trimming first means indented "#" lines are skipped as comments too.
				strLine = strLine.trim();
				if (strLine.length() > 0 && !strLine.startsWith("#"))
				{
					// Parts after the first "=" are rejoined, so "Key=a=b" yields key "Key" and
					// value "a=b".
					String[] arrData = TextUtils.split(strLine, "=");
					if (arrData.length >= 2)
					{
						strKey = arrData[0].trim();
						StringBuffer oValueBuffer = new StringBuffer(arrData[1]);
						for (int i = 2; i < arrData.length; i++)
						{
							oValueBuffer.append("=").append(arrData[i]);
						}
						strValue = oValueBuffer.toString().trim();

						// Version lines never reach parseValue. After an incompatible version, the
						// following lines are skipped without a failure until another version line
						// resets the flag. Lines before the first version line are always applied.
						if (strKey.equals(INMAppConfigKeys.VERSION))
						{
							try
							{
								bCompatible = checkVersion(strValue);
							}
							catch (Exception oException)
							{
								if (NMLogger.isLoggable(NMLogTag.Config, Log.WARN))
								{
									NMLogger.w(NMLogTag.Config, "Could not check version " + strValue, oException);
								}
								bCompatible = false;
							}
						}
						else if (bCompatible)
						{
							try
							{
								// Only failures overwrite the result, so the last failing line
								// determines what is returned.
								NMAppResult nPartResult = parseValue(strKey, strValue);
								if (nPartResult != NMAppResult.Success)
								{
									nResult = nPartResult;
								}
							}
							catch (Exception oException)
							{
								if (NMLogger.isLoggable(NMLogTag.Config, Log.ERROR))
								{
									NMLogger.e(NMLogTag.Config, "Could not parse '" + strValue + "' for " + strKey, oException);
								}
								// One bad value does not stop parsing; the remaining lines are
								// still applied.
								nResult = NMAppResult.Failure;
							}
						} // End of else if
					}
					else
					{
						// A line without "=" is logged but does not change the result.
						if (NMLogger.isLoggable(NMLogTag.Config, Log.WARN))
						{
							NMLogger.w(NMLogTag.Config, "Invalid configuration line: " + strLine);
						}
					}
				}
			}
		}
		catch (IOException oException)
		{
			NMLogger.e(NMLogTag.Config, "Could not parse configuration", oException);
			// A read error clears the tracker URL, so isValid() reports false even if earlier
			// lines were applied.
			setTrackerURL(null);
			nResult = NMAppResult.Failure;
		}
		// Validity only affects logging; the returned result reflects line parsing alone.
		bCompatible = isValid();
		if (!bCompatible || nResult != NMAppResult.Success)
		{
			if (NMLogger.isLoggable(NMLogTag.Config, Log.WARN))
			{
				NMLogger.w(NMLogTag.Config, "Parsing: " + nResult + ", Valid: " + bCompatible);
			}
		}
		else if (NMLogger.isLoggable(NMLogTag.Config, Log.INFO))
		{
			NMLogger.i(NMLogTag.Config, "Parsing: " + nResult + ", Valid: " + bCompatible);
		}
		return nResult;
	} // End of parse(oReader.Reader)

	/**
	 * Parse the given configuration at once.
	 * 
	 * @param strConfig
	 *            The configuration to be parsed.
	 * @return Returns NMAppResult.Success if the configuration could be parsed completely
	 *         and successfully.
	 */
	public NMAppResult parse(final String strConfig)
	{
		return parse(new StringReader(strConfig));
	} // End of parse(config.String)

	/**
	 * Check if the current configuration is valid, that means the setting for the tracker url
	 * is present.
	 * 
	 * @return Returns true if a valid url to the tracker is set.
	 */
	public boolean isValid()
	{
		final URL oTrackerURL = getTrackerURL();
		return (oTrackerURL != null);
	} // End of isValid()

	/**
	 * Uses default if no value has been set before.
	 * 
	 * @param strKey
	 *            The configuration key.
	 * @param oDefaultValue
	 *            The default value.
	 * @return The configuration value.
	 */
	protected Object getConfigValue(final String strKey, final Object oDefaultValue)
	{
		// A stored null is treated the same as a missing key.
		Object oValue = m_oValues.get(strKey);
		if (oValue == null)
		{
			oValue = oDefaultValue;
		}
		return oValue;
	}

	public void setAppName(final String strAppName)
	{
		m_oValues.put(INMAppConfigKeys.APP_NAME, strAppName);
	}

	public String getAppName()
	{
		return (String) m_oValues.get(INMAppConfigKeys.APP_NAME);
	}

	public void setCustomerId(final String strCustomerId)
	{
		m_oValues.put(INMAppConfigKeys.CUSTOMER_ID, strCustomerId);
	}

	public String getCustomerId()
	{
		return (String) m_oValues.get(INMAppConfigKeys.CUSTOMER_ID);
	}

	/**
	 * Resolves both paths against the tracker URL. If that fails, the tracker URL is cleared,
	 * which re-enters this method and nulls both derived URLs.
	 */
	protected void updateUrls()
	{
		final URL oTrackerURL = getTrackerURL();
		if (oTrackerURL != null)
		{
			try
			{
				// Because of this, the tracker URL must be set before the derived URLs mean
				// anything; changing either path recomputes them.
				m_oConfigURL = new URL(oTrackerURL, getTrackerConfigPath());
				m_oTrackingURL = new URL(oTrackerURL, getTrackerActionPath());
				if (NMLogger.isLoggable(NMLogTag.Config, Log.DEBUG))
				{
					NMLogger.d(NMLogTag.Config, "TrackerURL: \t" + oTrackerURL);
					NMLogger.d(NMLogTag.Config, "ConfigURL: \t" + m_oConfigURL);
					NMLogger.d(NMLogTag.Config, "TrackingURL: \t" + m_oTrackingURL);
				}
			}
			catch (Exception oException)
			{
				if (NMLogger.isLoggable(NMLogTag.Config, Log.ERROR))
				{
					NMLogger.e(NMLogTag.Config, "Could not generate URLs from base", oException);
				}
				setTrackerURL(null);
			}
		}
		else
		{
			m_oConfigURL = null;
			m_oTrackingURL = null;
		}
	} // End of updateUrls()

	/**
	 * Set the url to the tracker to get configuration and send tracking actions to.
	 * 
	 * @param oTrackerURL
	 *            the trackerURL to set
	 */
	public void setTrackerURL(final URL oTrackerURL)
	{
		m_oValues.put(INMAppConfigKeys.TRACKER_URL, oTrackerURL);
		updateUrls();
	} // End of setTrackerURL(oTrackerURL.URL)

	/**
	 * Get the url to the tracker to get configuration and send tracking actions to.
	 * 
	 * @return the trackerURL
	 */
	public URL getTrackerURL()
	{
		return (URL) m_oValues.get(INMAppConfigKeys.TRACKER_URL);
	} // End of getTrackerURL()

	public void setTrackerConfigPath(final String strTrackerConfigPath)
	{
		// Leading slashes are stripped because a path starting with "/" would resolve against the
		// host root and drop the base path, e.g. "//x.cfg" becomes "x.cfg". An empty result is
		// stored as null, so the getter returns "nmtrack.cfg".
		String strConfigPath = strTrackerConfigPath;
		if (strConfigPath != null)
		{
			strConfigPath = strConfigPath.trim();
		}
		while (strConfigPath != null && strConfigPath.startsWith("/"))
		{
			strConfigPath = strConfigPath.substring(1);
		}
		if (strConfigPath != null && strConfigPath.length() == 0)
		{
			strConfigPath = null;
		}
		m_oValues.put(INMAppConfigKeys.TRACKER_CONFIG_PATH, strConfigPath);
		updateUrls();
	}

	public String getTrackerConfigPath()
	{
		return (String) getConfigValue(INMAppConfigKeys.TRACKER_CONFIG_PATH, INMAppConfigKeys.DEFAULT_CONFIG_PATH);
	}

	/**
	 * Same normalisation as the config path; empty falls back to "nm_track.gif".
	 */
	public void setTrackerActionPath(final String strTrackerActionPath)
	{
		String strActionPath = strTrackerActionPath;
		if (strActionPath != null)
		{
			strActionPath = strActionPath.trim();
		}
		while (strActionPath != null && strActionPath.startsWith("/"))
		{
			strActionPath = strActionPath.substring(1);
		}
		if (strActionPath != null && strActionPath.length() == 0)
		{
			strActionPath = null;
		}
		m_oValues.put(INMAppConfigKeys.TRACKER_ACTION_PATH, strActionPath);
		updateUrls();
	}

	public String getTrackerActionPath()
	{
		return (String) getConfigValue(INMAppConfigKeys.TRACKER_ACTION_PATH, INMAppConfigKeys.DEFAULT_ACTION_PATH);
	}

	/**
	 * Null while no tracker URL is set; both URLs are recomputed by every setter that calls
	 * updateUrls.
	 */
	public URL getTrackingURL()
	{
		return m_oTrackingURL;
	}

	public URL getConfigURL()
	{
		return m_oConfigURL;
	}

	public void setTrackerUser(final String strTrackerUser)
	{
		m_oValues.put(INMAppConfigKeys.TRACKER_USER, strTrackerUser);
		updateUrls();
	}

	public String getTrackerUser()
	{
		return (String) m_oValues.get(INMAppConfigKeys.TRACKER_USER);
	}

	public void setTrackerPassword(final String strTrackerPassword)
	{
		m_oValues.put(INMAppConfigKeys.TRACKER_PASSWORD, strTrackerPassword);
		updateUrls();
	}

	public String getTrackerPassword()
	{
		return (String) m_oValues.get(INMAppConfigKeys.TRACKER_PASSWORD);
	}

	public void setTrackerConfigRequired(final boolean bTrackerConfigRequired)
	{
		m_oValues.put(INMAppConfigKeys.REQUIRE_TRACKER_CONFIG, Boolean.valueOf(bTrackerConfigRequired));
	}

	public boolean isTrackerConfigRequired()
	{
		return ((Boolean) getConfigValue(INMAppConfigKeys.REQUIRE_TRACKER_CONFIG, Boolean.valueOf(false))).booleanValue();
	}

	public void setSessionTimeout(final long lSessionTimeout)
	{
		m_oValues.put(INMAppConfigKeys.SESSION_TIMEOUT, Long.valueOf(lSessionTimeout));
	}

	public long getSessionTimeout()
	{
		// The default is stored in seconds and scaled here: 1800 becomes 1,800,000 ms.
		return ((Long) getConfigValue(INMAppConfigKeys.SESSION_TIMEOUT, Long.valueOf(INMAppConfigKeys.DEFAULT_SESSION_TIMEOUT * 1000))).longValue();
	}

	public void setTransmissionMethod(final NMAppMethod nTransmissionMethod)
	{
		m_oValues.put(INMAppConfigKeys.TRANSMISSION_METHOD, nTransmissionMethod);
	}

	public NMAppMethod getTransmissionMethod()
	{
		return (NMAppMethod) getConfigValue(INMAppConfigKeys.TRANSMISSION_METHOD, INMAppConfigKeys.DEFAULT_TRANSMISSION_METHOD);
	}

	public void setTransmissionTimeout(final long lTransmissionTimeout)
	{
		m_oValues.put(INMAppConfigKeys.TRANSMISSION_TIMEOUT, Long.valueOf(lTransmissionTimeout));
	}

	public long getTransmissionTimeout()
	{
		// The default of 15 s is returned as 15,000 ms.
		return ((Long) getConfigValue(INMAppConfigKeys.TRANSMISSION_TIMEOUT, Long.valueOf(INMAppConfigKeys.DEFAULT_TRANSMISSION_TIMEOUT * 1000))).longValue();
	}

	public void setActionParameter(final String strActionParameter)
	{
		m_oValues.put(INMAppConfigKeys.ACTION_PARAMETER, strActionParameter);
	}

	public String getActionParameter()
	{
		return (String) getConfigValue(INMAppConfigKeys.ACTION_PARAMETER, INMAppConfigKeys.DEFAULT_ACTION_PARAMETER);
	}

	public void setActionEncoding(final NMValueEncoding nActionEncoding)
	{
		m_oValues.put(INMAppConfigKeys.ACTION_ENCODING, nActionEncoding);
	}

	public NMValueEncoding getActionEncoding()
	{
		return (NMValueEncoding) getConfigValue(INMAppConfigKeys.ACTION_ENCODING, INMAppConfigKeys.DEFAULT_ACTION_ENCODING);
	}

	public void setMode(final NMAppMode nMode)
	{
		m_oValues.put(INMAppConfigKeys.MODE, nMode);
	}

	public NMAppMode getMode()
	{
		return (NMAppMode) getConfigValue(INMAppConfigKeys.MODE, NMAppMode.Buffered);
	}

	public void setBufferSize(final int nBufferSize)
	{
		m_oValues.put(INMAppConfigKeys.BUFFER_SIZE, nBufferSize);
	}

	public int getBufferSize()
	{
		return ((Integer) getConfigValue(INMAppConfigKeys.BUFFER_SIZE, Integer.valueOf(INMAppConfigKeys.DEFAULT_BUFFER_SIZE))).intValue();
	}

	public void setChunkSize(final int nChunkSize)
	{
		m_oValues.put(INMAppConfigKeys.CHUNK_SIZE, nChunkSize);
	}

	public int getChunkSize()
	{
		// When unset, the chunk size follows the current buffer size, 20 by default or a
		// configured BufferSize.
		return ((Integer) getConfigValue(INMAppConfigKeys.CHUNK_SIZE, Integer.valueOf(getBufferSize()))).intValue();
	}

	public void setBufferFlushInterval(final long lBufferFlushInterval)
	{
		m_oValues.put(INMAppConfigKeys.BUFFER_FLUSH_INTERVAL, Long.valueOf(lBufferFlushInterval));
	}

	public long getBufferFlushInterval()
	{
		return ((Long) getConfigValue(INMAppConfigKeys.BUFFER_FLUSH_INTERVAL, Long.valueOf(INMAppConfigKeys.DEFAULT_BUFFER_FLUSH_INTERVAL * 1000))).longValue();
	}

	public void setBufferRetention(final long lBufferRetention)
	{
		m_oValues.put(INMAppConfigKeys.BUFFER_RETENTION, Long.valueOf(lBufferRetention));
	}

	public long getBufferRetention()
	{
		// The default of 43,200 s is returned as 43,200,000 ms.
		return ((Long) getConfigValue(INMAppConfigKeys.BUFFER_RETENTION, Long.valueOf(INMAppConfigKeys.DEFAULT_BUFFER_RETENTION * 1000))).longValue();
	}

	public void setSendAppInfo(final NMAppAutoValue nSendAppInfo)
	{
		m_oValues.put(INMAppConfigKeys.SEND_APP_INFO, nSendAppInfo);
	}

	public NMAppAutoValue getSendAppInfo()
	{
		// Defaults differ per key: app and device info Once, location Never, and orientation,
		// language and timezone Always.
		return (NMAppAutoValue) getConfigValue(INMAppConfigKeys.SEND_APP_INFO, NMAppAutoValue.Once);
	}

	public void setSendDeviceInfo(final NMAppAutoValue nSendDeviceInfo)
	{
		m_oValues.put(INMAppConfigKeys.SEND_DEVICE_INFO, nSendDeviceInfo);
	}

	public NMAppAutoValue getSendDeviceInfo()
	{
		return (NMAppAutoValue) getConfigValue(INMAppConfigKeys.SEND_DEVICE_INFO, NMAppAutoValue.Once);
	}

	public void setSendLocation(final NMAppAutoValue nSendLocation)
	{
		m_oValues.put(INMAppConfigKeys.SEND_LOCATION, nSendLocation);
	}

	public NMAppAutoValue getSendLocation()
	{
		return (NMAppAutoValue) getConfigValue(INMAppConfigKeys.SEND_LOCATION, NMAppAutoValue.Never);
	}

	public void setSendOrientation(final NMAppAutoValue nSendOrientation)
	{
		m_oValues.put(INMAppConfigKeys.SEND_ORIENTATION, nSendOrientation);
	}

	public NMAppAutoValue getSendOrientation()
	{
		return (NMAppAutoValue) getConfigValue(INMAppConfigKeys.SEND_ORIENTATION, NMAppAutoValue.Always);
	}

	public void setSendLanguage(final NMAppAutoValue nSendLanguage)
	{
		m_oValues.put(INMAppConfigKeys.SEND_LANGUAGE, nSendLanguage);
	}

	public NMAppAutoValue getSendLanguage()
	{
		return (NMAppAutoValue) getConfigValue(INMAppConfigKeys.SEND_LANGUAGE, NMAppAutoValue.Always);
	}

	public void setSendTimezone(final NMAppAutoValue nSendTimezone)
	{
		m_oValues.put(INMAppConfigKeys.SEND_TIMEZONE, nSendTimezone);
	}

	public NMAppAutoValue getSendTimezone()
	{
		return (NMAppAutoValue) getConfigValue(INMAppConfigKeys.SEND_TIMEZONE, NMAppAutoValue.Always);
	}

} // End of class NMAppConfig
