package de.briritra.tracker.cfg;

/**
 * Constant parameters.
 */
public interface INMAppConst
{

	/** The version of the application tracker library. version format V<major>.<minor>.<patch> */
	public static final String	LIBRARY_VERSION			= "V1.2.4";

	/** The supported config interface version. */
	public static final int		INTERFACE_VERSION		= 1;

	/** Value encoding requested for HTTP related requests. */
	public static final String	HTTP_ENCODING			= "UTF8";

	/** Format string including placeholders for os type, interface version, library version and language code. */
	public static final String	USER_AGENT_FORMAT		= "NMAppTracker(Android,%s,%d) - %s(%s)";

	/** Default configuration file name. */
	public static final String	DEFAULT_CONFIGURATION	= "NMAppTracker.properties";

	/**
	 * Storage name for buffered actions; stored data is found only under this exact name.
	 */
	public static final String	ACTION_BUFFER			= "nm_app_actions.prefs";

	/**
	 * Storage name for session data, kept separate from the action buffer.
	 */
	public static final String	SESSION_STORAGE			= "nm_app_session.prefs";

} // End of interface
