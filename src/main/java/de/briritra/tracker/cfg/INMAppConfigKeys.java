/*
 * Names the keys of the key=value tracker configuration, the defaults used when a key is absent,
 * and the option words accepted for enumerated settings. NMAppConfig.parseValue dispatches on
 * these key strings, so renaming one changes which lines are accepted, and an unrecognised key
 * makes parsing report failure.
 */
package de.briritra.tracker.cfg;

/**
 * Configuration keys.
 */
public interface INMAppConfigKeys {

	/**
	 * Application name configuration key.
	 */
	public static final String	APP_NAME						= "AppName";

	/**
	 * Tracker URL configuration key.
	 */
	public static final String	TRACKER_URL						= "TrackerURL";

	/**
	 * Configuration request path relative to tracker URL.
	 */
	public static final String	TRACKER_CONFIG_PATH				= "TrackerConfigPath";

	/**
	 * Tracking request path relative to tracker URL.
	 */
	public static final String	TRACKER_ACTION_PATH				= "TrackerActionPath";

	public static final String	CUSTOMER_ID						= "CustomerId";

	public static final String	TRACKER_USER					= "TrackerUser";

	public static final String	TRACKER_PASSWORD				= "TrackerPassword";

	/**
	 * Only "1", "yes" or "true", ignoring case, give true; any other text gives false.
	 */
	public static final String	REQUIRE_TRACKER_CONFIG			= "RequireTrackerConfig";

	/**
	 * Timeouts, flush interval and retention are configured in seconds; NMAppConfig multiplies
	 * parsed values and the defaults below by 1000, so they are stored in milliseconds.
	 */
	public static final String	SESSION_TIMEOUT					= "SessionTimeout";

	public static final String	TRANSMISSION_TIMEOUT			= "TransmissionTimeout";

	public static final String	TRANSMISSION_METHOD				= "TransmissionMethod";

	public static final String	ACTION_PARAMETER				= "ActionParam";

	public static final String	ACTION_ENCODING					= "ActionEncoding";

	public static final String	MODE							= "Mode";

	public static final String	BUFFER_SIZE						= "BufferSize";

	public static final String	CHUNK_SIZE						= "ChunkSize";

	public static final String	BUFFER_FLUSH_INTERVAL			= "BufferFlushInterval";

	public static final String	BUFFER_RETENTION				= "BufferRetention";

	public static final String	SEND_APP_INFO					= "SendAppInfo";

	public static final String	SEND_DEVICE_INFO				= "SendDeviceInfo";

	public static final String	SEND_LOCATION					= "SendLocation";

	public static final String	SEND_ORIENTATION				= "SendOrientation";

	public static final String	SEND_LANGUAGE					= "SendLanguage";

	public static final String	SEND_TIMEZONE					= "SendTimezone";

	/**
	 * If the library's interface version is outside the range given here, later keys are skipped
	 * until another compatible version line.
	 */
	public static final String	VERSION							= "InterfaceVersion";

	/**
	 * 30 * 60 = 1800 seconds, returned as 1,800,000 ms.
	 */
	public static final long	DEFAULT_SESSION_TIMEOUT			= 30 * 60;

	public static final long	DEFAULT_TRANSMISSION_TIMEOUT	= 15;

	public static final NMAppMethod DEFAULT_TRANSMISSION_METHOD	= NMAppMethod.Post;

	public static final String	DEFAULT_ACTION_PARAMETER		= "nmappclick";

	public static final NMValueEncoding DEFAULT_ACTION_ENCODING	= NMValueEncoding.Plain;

	/**
	 * Also used as the chunk size when none is set.
	 */
	public static final int		DEFAULT_BUFFER_SIZE				= 20;

	public static final long	DEFAULT_BUFFER_FLUSH_INTERVAL	= 0;

	/**
	 * 12 * 60 * 60 = 43200 seconds, returned as 43,200,000 ms.
	 */
	public static final long	DEFAULT_BUFFER_RETENTION		= 12 * 60 * 60;

	/**
	 * Resolved against the tracker URL, which parsing ends with "/", so a base ".../t/" gives
	 * ".../t/nmtrack.cfg".
	 */
	public static final String	DEFAULT_CONFIG_PATH				= "nmtrack.cfg";

	public static final String	DEFAULT_ACTION_PATH				= "nm_track.gif";

	// Valid values

	public static final String	VALUE_POST						= "post";

	/**
	 * Matched ignoring case, so "GET" selects the same method.
	 */
	public static final String	VALUE_GET						= "get";

	public static final String	VALUE_ENCODING_PLAIN			= "plain";

	public static final String	VALUE_ENCODING_GZIP				= "gzip";

	public static final String	VALUE_NEVER						= "never";

	public static final String	VALUE_ONCE						= "once";

	public static final String	VALUE_ALWAYS					= "always";

	public static final String	VALUE_BUFFERED					= "buffered";

	public static final String	VALUE_SYNC						= "sync";

} // End of interface
