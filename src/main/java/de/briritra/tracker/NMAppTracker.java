package de.briritra.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import de.briritra.tracker.cfg.INMAppConst;
import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.cfg.NMAppMethod;
import de.briritra.tracker.cfg.NMValueEncoding;
import de.briritra.tracker.net.HttpClientFactory;
import de.briritra.tracker.net.INMHttpClient;
import de.briritra.tracker.net.INMHttpResponse;
import de.briritra.tracker.net.NMHttpCookie;
import de.briritra.tracker.net.NMHttpStatus;
import de.briritra.tracker.net.NMTrackingTransmitter;
import de.briritra.tracker.param.INMAppParameters;
import de.briritra.tracker.param.NMAppParameters;
import de.briritra.tracker.session.NMAppSession;
import de.briritra.tracker.session.NMSessionStore;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;
import de.briritra.tracker.util.NMSIDUtils;
import de.briritra.tracker.util.js.NMAppSessionState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Default implementation of the site tracker.
 * <p>
 * An {@link INMAppTracker} instance can be retrieved via the {@link #getInstance()} method.
 * The {@link #configure} method allows to configure the main data for the tracking and transmission of action objects.
 * </p>
 * <p>
 * After successful configuration (unless the fetched tracker configuration is marked as optional
 * via {@link NMAppConfig#isTrackerConfigRequired})
 * the {@link #startSession} method can be invoked to activate the background de.briritra.tracker task.
 * </p>
 * <p>
 * The default configuration is read from the class resource <b>NMAppTracker.properties</b>
 * when the shared instance is created.
 * </p>
 */
public class NMAppTracker implements INMAppTracker {

    /**
     * Instance holder
     */
    private static NMAppTracker s_oInstance;

    /**
     * Prevent concurrent modification of session objects
     */
    protected Object m_oSessionLock = new Object();

    /**
     * The current user session
     */
    protected NMAppSession m_oSession;

    /**
     * Time shift between the device time and
     * the de.briritra.tracker session
     */
    protected long m_nTimeShift;

    /**
     * Current action sequence for this user
     */
    protected int m_nActionSequence;

    /**
     * Current HTTP client
     */
    protected INMHttpClient m_oHttpClient;

    /**
     * Configuration of tracker and transmission.
     */
    protected final NMAppConfig m_oConfiguration;

    /**
     * Default tracking parameters, will be set
     * for any new action.
     */
    protected final NMDefaultParameters m_oDefaultParameters;

    /**
     * Current transmitter
     */
    protected NMTrackingTransmitter m_oTransmitter;

    /**
     * Configuration has been fetched
     */
    protected boolean m_bConfigFetched;

    /**
     * Default constructor
     * for singleton use.
     */
    protected NMAppTracker() {
        m_oConfiguration = new NMAppConfig();
        m_oDefaultParameters = new NMDefaultParameters();
    }

    /**
     * Returns an instance of the default tracker
     */
    @SuppressWarnings("unused")
    public static synchronized INMAppTracker getInstance() {
        // The shared instance is created lazily under the class lock. Only this path reads
        // NMAppTracker.properties; instances from newInstance start from an empty NMAppConfig.
        if (s_oInstance == null) {
            s_oInstance = new NMAppTracker();

            // Load minimal configuration
            InputStream oDefaultCfg = NMAppTracker.class.getResourceAsStream(INMAppConst.DEFAULT_CONFIGURATION);
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.DEBUG)) {
                NMLogger.d(NMLogTag.Tracker, "Default configuration (NMAppTracker.properties) :" + oDefaultCfg);
            }
            // Without the resource, the configuration stays at its defaults and no customer id is
            // set on the default parameters.
            if (oDefaultCfg != null) {
                Reader oCfgReader = new InputStreamReader(oDefaultCfg);
                s_oInstance.m_oConfiguration.merge(oCfgReader);
                // The customer id is copied after the merge, so default parameters carry the id
                // from the properties resource.
                s_oInstance.m_oDefaultParameters.setCustomerId(s_oInstance.m_oConfiguration.getCustomerId());
            }
        }

        // Return default instance
        return s_oInstance;
    }

    /**
     * Creates a new de.briritra.tracker instance for the given de.briritra.tracker URL.
     *
     * @param p_sTrackerURL site de.briritra.tracker URL to connect to
     */
    @SuppressWarnings("unused")
    public static INMAppTracker newInstance(String p_sTrackerURL) {
        // This returns null only for a malformed URL. The default properties are not applied to
        // this instance.
        NMAppTracker oInstance = new NMAppTracker();
        if (oInstance.configure(p_sTrackerURL) == NMAppResult.Success) {
            return oInstance;
        } else {
            return null;
        }
    }

    /**
     * Creates a new de.briritra.tracker instance for the given configuration.
     *
     * @param p_oConfiguration configuration to apply
     */
    @SuppressWarnings("unused")
    public static INMAppTracker newInstance(NMAppConfig p_oConfiguration) {
        NMAppTracker oInstance = new NMAppTracker();
        if (oInstance.configure(p_oConfiguration) == NMAppResult.Success) {
            return oInstance;
        } else {
            return null;
        }
    }

    /**
     * Creates a new de.briritra.tracker instance for the given configuration source.
     *
     * @param p_oConfigSource source of the configuration to apply
     */
    @SuppressWarnings("unused")
    public static INMAppTracker newInstance(Reader p_oConfigSource) {
        // The configuration is parsed before the tracker exists, and configure(NMAppConfig) always
        // returns Success for a non-null configuration.
        NMAppConfig oConfig = new NMAppConfig(p_oConfigSource);
        NMAppTracker oInstance = new NMAppTracker();
        if (oInstance.configure(oConfig) == NMAppResult.Success) {
            return oInstance;
        } else {
            return null;
        }
    }

    /**
     * The live default parameters are returned, and changes apply to actions created afterwards.
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppParameters getDefaultParameters() {
        return m_oDefaultParameters;
    }

    /**
     * Sets the URL of the site de.briritra.tracker.
     *
     * @param p_sTrackerURL site de.briritra.tracker URL
     */
    @Override
    public NMAppResult configure(String p_sTrackerURL) {
        NMAppResult nResult = NMAppResult.Success;

        try {
            URL oTrackerURL = new URL(p_sTrackerURL);
            m_oConfiguration.setTrackerURL(oTrackerURL);
        } catch (MalformedURLException e) {
            NMLogger.e(NMLogTag.Tracker, "Invalid de.briritra.tracker URL", e);
            // On a malformed URL, the previously configured tracker URL is kept.
            nResult = NMAppResult.InvalidState;
        }

        return nResult;
    }

    /**
     * Sets the URL of the site de.briritra.tracker and the client and server configuration.
     *
     * @param p_sTrackerURL   site de.briritra.tracker URL
     * @param p_oConfiguration configuration of de.briritra.tracker and transmission
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppResult configure(String p_sTrackerURL, NMAppConfig p_oConfiguration) {
        NMAppResult nResult;

        // Apply configuration first
        nResult = configure(p_oConfiguration);

        // Set URL if configuration successful
        if (nResult == NMAppResult.Success) {
            nResult = configure(p_sTrackerURL);
        }

        return nResult;
    }

    /**
     * Overrides the configuration for the de.briritra.tracker and transmission.
     *
     * @param p_oConfiguration configuration to apply
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppResult configure(NMAppConfig p_oConfiguration) {
        NMAppResult nResult = NMAppResult.Success;

        if (p_oConfiguration != null) {
            m_oConfiguration.merge(p_oConfiguration);
            // The customer id is taken from the merged result, so a configuration without one
            // keeps the current id.
            m_oDefaultParameters.setCustomerId(m_oConfiguration.getCustomerId());
        }

        return nResult;
    }

    /**
     * Returns the URL of the site de.briritra.tracker.
     *
     * @return site de.briritra.tracker URL
     */
    @SuppressWarnings("unused")
    @Override
    public String getTrackerURL() {
        // Returns null while the configuration is not valid.
        return m_oConfiguration.isValid() ? m_oConfiguration.getTrackerURL().toString() : null;
    }

    /**
     * Return the current action sequence number of this session
     *
     * @return the sequence number for the next action
     */
    @SuppressWarnings("unused")
    @Override
    public int getActionSequence() {
        return m_nActionSequence;
    }

    /**
     * Fetches the current de.briritra.tracker configuration from the server.
     * Merges with the local one.
     *
     * @param p_oContext current context
     * @return result of the configuration operation, {@link NMAppResult#Success} if configuration
     * has been fetched successfully, or if the server configuration is optional
     * ({@link NMAppConfig#isTrackerConfigRequired} returns <code>false</code>.
     */
    private NMAppResult fetchTrackerConfiguration(Context p_oContext) {
        NMAppResult nResult = NMAppResult.Success;
        // The shift is reset first so that a failed fetch, a missing NETMIND_SID cookie or an
        // unreadable timestamp leaves 0 rather than an older value.
        m_nTimeShift = 0;

        // Create HTTP client
        if (m_oHttpClient == null) {
            // The client is created once and kept. Its charset, user agent and timeout are fixed
            // from the configuration at that moment, so the transmission timeout from a later
            // server merge only affects the per-request timeout below.
            m_oHttpClient =
                    HttpClientFactory.getInstance().createHttpClient(
                            m_oConfiguration,
                            INMAppConst.HTTP_ENCODING,
                            NMAppTracker.getUserAgent(p_oContext),
                            m_oConfiguration.getTransmissionTimeout());
            NMLogger.v(NMLogTag.Tracker, "Created HTTP client " + m_oHttpClient);
        }

        // Fetch configuration
        try {
            URL oConfigURL = m_oConfiguration.getConfigURL();
            if (oConfigURL != null) {
                // The configured timeout is multiplied by 1000L as a long. For example, 30 becomes
                // 30000 ms without int overflow.
                INMHttpResponse oResponse = m_oHttpClient.openUrl(
                        oConfigURL,
                        NMAppMethod.Get,
                        m_oConfiguration.getTrackerUser(),
                        m_oConfiguration.getTrackerPassword(),
                        null,                   // content type
                        INMAppConst.HTTP_ENCODING,
                        NMValueEncoding.Plain,
                        null,                   // content writer
                        m_oConfiguration.getTransmissionTimeout() * 1000L);  // timeout in ms

                // The device time is read after openUrl has returned, so the request round trip is
                // counted in the shift.
                long lTimeBefore = System.currentTimeMillis();

                // Check response
                NMHttpStatus nStatus = oResponse.getStatus();
                InputStream oConfigContent = oResponse.getContentStream();

                if (nStatus.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                        NMLogger.w(NMLogTag.Tracker, "Could not fetch de.briritra.tracker configuration at " + oConfigURL + ": " + nStatus);
                    }
                    nResult = NMAppResult.TransmissionFailed;
                } else {

                    if (NMLogger.isLoggable(NMLogTag.Tracker, Log.VERBOSE)) {
                        NMLogger.w(NMLogTag.Tracker, "Configuration fetched with status: " + nStatus);
                    }

                    // Check for time signature
                    NMHttpCookie oCookie = m_oHttpClient.getCookie(oResponse, "NETMIND_SID");
                    // The timestamp is taken only from the NETMIND_SID cookie. Without it, or if
                    // it cannot be parsed (null), the shift stays 0.
                    if (oCookie != null) {
                        Long lTrackerTimestamp = NMSIDUtils.getTrackerTimestamp(oCookie.getValue());
                        if (lTrackerTimestamp != null) {
                            // A positive shift means the device clock is ahead of the tracker. For
                            // example, device 10,500 and tracker 10,000 give 500. The value is
                            // passed to the transmitter when it is built, so a later fetch does
                            // not change a running transmitter.
                            m_nTimeShift = lTimeBefore - lTrackerTimestamp.longValue();
                        }
                    }

                    // Parse configuration
                    InputStreamReader oConfigReader = new InputStreamReader(oConfigContent);
                    m_oConfiguration.merge(oConfigReader);
                    // The flag is set only after an HTTP 200 and a merge that did not throw. After
                    // that, startTransmitter skips the fetch for every later session and reuses
                    // the merged configuration and the time shift. A failed optional fetch leaves
                    // the flag false, so the next start tries again.
                    m_bConfigFetched = true;
                }

                // Clean-up
                try {
                    // This runs for both the error status and the success status, so the response
                    // is released either way. A failure here is only logged and does not change
                    // the result.
                    m_oHttpClient.consumeContent(oResponse);
                } catch (Exception e) {
                    if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                        NMLogger.w(NMLogTag.Tracker, "Could not close content stream", e);
                    }
                }

            } else {
                if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                    NMLogger.w(NMLogTag.Tracker, "Could not fetch configuration from de.briritra.tracker, no URL");
                }
                // With no config URL there is nothing to fetch. InvalidState is still turned into
                // Success below if the configuration is optional.
                nResult = NMAppResult.InvalidState;
            }

        } catch (IOException e) {
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                NMLogger.w(NMLogTag.Tracker, "Could not fetch configuration from de.briritra.tracker", e);
            }
            nResult = NMAppResult.TransmissionFailed;

        } catch (Exception e) {
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.ERROR)) {
                NMLogger.e(NMLogTag.Tracker, "Could not fetch configuration from de.briritra.tracker", e);
            }
            // Any other exception, such as one thrown while merging the fetched content, is
            // reported as Failure and not as TransmissionFailed.
            nResult = NMAppResult.Failure;
        }

        if (NMLogger.isLoggable(NMLogTag.Tracker, Log.DEBUG)) {
            NMLogger.d(NMLogTag.Tracker, "Tracker configuration: " + nResult);
        }

        // Check if not successful
        if (!m_oConfiguration.isTrackerConfigRequired() && nResult != NMAppResult.Success) {
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.DEBUG)) {
                NMLogger.d(NMLogTag.Tracker, "Ignoring configuration failure, de.briritra.tracker configuration not required");
            }
            nResult = NMAppResult.Success;
        }

        return nResult;
    }

    /**
     * Returns a user agent for this HTTP call
     *
     * @param oContext current context
     */
    public static String getUserAgent(Context oContext) {

        // Sample agent: NMAppTracker(Android,V1.2.4,1) - DemoApp1(V1.0)

        String sLibraryVersion = INMAppConst.LIBRARY_VERSION;
        int nMajorVersion = 1;

        // Define all other components
        String sAgentName = null;
        String sAgentVersion = "n/a";

        // Check for more information on the agent
        try {
            String sPackageName = oContext.getPackageName();
            PackageManager oPackageManager = oContext.getPackageManager();
            // Flag 0 requests no extra package details; only versionName and applicationInfo are
            // read.
            PackageInfo oPackageInfo = oPackageManager.getPackageInfo(sPackageName, 0);

            // Try to get semantic version information
            sAgentVersion = oPackageInfo.versionName;

            // Try to get the label
            sAgentName = oPackageInfo.applicationInfo.loadLabel(oPackageManager).toString();

        } catch (PackageManager.NameNotFoundException e) {
            NMLogger.e(NMLogTag.Param, "Could not file package info for this app", e);
        }

        // As a last resort set the name to the package
        if (sAgentName == null) {
            // Used when the package info lookup fails, so the agent always names the app. A null
            // versionName is formatted as "null".
            sAgentName = oContext.getPackageName();
        }

        // Return user agent for request
        return String.format(
                Locale.US,
                INMAppConst.USER_AGENT_FORMAT,
                sLibraryVersion,
                nMajorVersion,
                sAgentName,
                sAgentVersion);
    }


    /**
     * Starts a new transmitter instance, fetching the tracker configuration first if needed.
     *
     * @param p_oContext current device context
     * @return result of operation
     */
    protected NMAppResult startTransmitter(final Context p_oContext) {
        // A transmitter is created only on Success. It reuses m_oHttpClient, which the first fetch
        // creates even when that fetch fails. After it is built, flush(true) sends actions stored
        // from earlier runs.
        NMAppResult nResult = NMAppResult.Success;

        if (!m_bConfigFetched) {
            // Fetching configuration asynchronously
            // and waiting for the result
            NMLogger.d(NMLogTag.Tracker, "Fetching de.briritra.tracker configuration asynchronously");

            try {
                AsyncTask<Void, Void, NMAppResult> oTask = new AsyncTask<Void, Void, NMAppResult>() {
                    @Override
                    protected NMAppResult doInBackground(Void... params) {
                        return fetchTrackerConfiguration(p_oContext);
                    }
                };

                // The network fetch runs on an AsyncTask thread, but get() makes the caller wait
                // until it finishes. startSession and resumeSession hold this object's monitor the
                // whole time, so other synchronized calls such as flush or endSession wait as
                // well.
                nResult = oTask.execute().get();

            } catch (InterruptedException e) {
                NMLogger.d(NMLogTag.Tracker, "Tracker configuration retrieval has been cancelled");
                nResult = NMAppResult.Failure;
            } catch (ExecutionException e) {
                // fetchTrackerConfiguration catches Exception itself, so this branch only sees
                // what escapes that. If the configuration is optional, nResult stays Success here
                // and the transmitter is still created.
                if (m_oConfiguration.isTrackerConfigRequired()) {
                    NMLogger.w(NMLogTag.Tracker, "Could not read de.briritra.tracker configuration", e);
                    nResult = NMAppResult.Failure;
                } else {
                    NMLogger.i(NMLogTag.Tracker, "Could not read de.briritra.tracker configuration");
                }
            }
        }

        // Check if we have been configured
        if (nResult == NMAppResult.Success) {
            // Create transmitter
            m_oTransmitter = new NMTrackingTransmitter(
                    p_oContext,
                    m_oHttpClient,
                    m_oConfiguration,
                    m_nTimeShift,
                    m_oSession);

            // Flush stored actions
            m_oTransmitter.flush(true);
        }

        return nResult;
    }


    /**
     * Starts a new session for the given customer.
     *
     * @param p_oContext       current context of the current app
     * @param p_bResetSession  if <code>true</code>, the session will be reset, valid session keys may be lost
     */
    @Override
    public synchronized NMAppResult startSession(final Context p_oContext, boolean p_bResetSession) {
        NMAppResult nResult = NMAppResult.Success;

        // Any exception, including one from the session store, is reported as TransmissionFailed.
        try {

            // Must not be active
            if (m_oTransmitter != null) {
                if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                    NMLogger.w(NMLogTag.Tracker, "Session has already been started.");
                }
                // A non-null transmitter marks a running session. A second start without
                // endSession or resumeSession is refused.
                nResult = NMAppResult.InvalidState;

                // Check base url configuration
            } else if (m_oConfiguration.isValid()) {

                // Set up session and transmitter
                NMAppSession oSession =
                        m_oSession = NMSessionStore.getInstance().getSession(
                                p_oContext,
                                m_oConfiguration.getTrackerURL().toString());

                // Reset session if required
                if (p_bResetSession) {
                    // The reset happens before startTransmitter, so the transmitter is handed the
                    // reset session. Sessions are looked up by the tracker URL string.
                    oSession.reset();
                }

                // Start transmitter, fetch configurations
                nResult = startTransmitter(p_oContext);

            } else {
                if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                    NMLogger.w(NMLogTag.Tracker, "Could not start session, invalid configuration");
                }
                nResult = NMAppResult.InvalidState;
            }

        } catch (Exception e) {
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.ERROR)) {
                NMLogger.e(NMLogTag.Tracker, "Could not start tracking session", e);
            }
            nResult = NMAppResult.TransmissionFailed;
        }

        return nResult;
    }

    /**
     * Resumes the session with the given IDs.
     * A running transmitter is flushed and stopped first.
     *
     * @param p_oContext               current context
     * @param p_sNetmindSID            valid de.briritra.tracker session ID
     * @param p_sNetmindPermSID        valid de.briritra.tracker permanent ID
     * @param p_lLastTransmittedAction last action, transmitted to the de.briritra.tracker
     * @param p_lLastAction            last action started in the previous session
     * @param p_nActionSequence        last action sequence number
     * @return result of the call
     */
    @Override
    public synchronized NMAppResult resumeSession(final Context p_oContext,
                                                  String p_sNetmindSID,
                                                  String p_sNetmindPermSID,
                                                  Long p_lLastTransmittedAction,
                                                  Long p_lLastAction,
                                                  int p_nActionSequence) {

        NMAppResult nResult = NMAppResult.Success;

        // The action sequence is set before the session is restored. The result of
        // startTransmitter is passed on, so Success shows that a transmitter is running.
        try {

            // Check base configuration
            if (!m_oConfiguration.isValid()) {
                if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                    NMLogger.w(NMLogTag.Tracker, "Could not resume session, invalid configuration");
                }
                nResult = NMAppResult.InvalidState;

            } else {

                // Stop any active transmission
                if (m_oTransmitter != null) {
                    // The running transmitter is flushed, stopped and dropped before the sessions
                    // are stored. This persists the outgoing session's state before m_oSession is
                    // replaced.
                    m_oTransmitter.flush(true);
                    m_oTransmitter.stop(p_oContext);
                    m_oTransmitter = null;

                    // Store resumed session
                    NMSessionStore.getInstance().storeSessions(p_oContext);
                }

                // Set new sequence number
                m_nActionSequence = p_nActionSequence;

                // Restore this one
                m_oSession = NMSessionStore.getInstance().resumeSession(
                        p_oContext,
                        m_oConfiguration.getTrackerURL().toString(),
                        p_sNetmindSID,
                        p_sNetmindPermSID,
                        p_lLastTransmittedAction,
                        p_lLastAction);

                // Start transmitter, fetch configuration
                nResult = startTransmitter(p_oContext);
            }

        } catch (Exception e) {
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.ERROR)) {
                NMLogger.e(NMLogTag.Tracker, "Could not resume tracking session", e);
            }
            nResult = NMAppResult.TransmissionFailed;
        }

        // Done
        return nResult;
    }

    /**
     * Marks the current session as ended and optionally sends any pending
     * action.
     *
     * @param p_oContext current context
     * @param p_bFlush   <code>true</code> to flush transmission buffer, otherwise <code>false</code>
     * @return result of the call
     */
    @Override
    public synchronized NMAppResult endSession(final Context p_oContext, boolean p_bFlush) {
        NMAppResult nResult = NMAppResult.Success;

        try {

            // Close pending actions
            if (m_oTransmitter != null) {
                if (p_bFlush) {
                    m_oTransmitter.flush(true);
                }
                // The stop result becomes the call's result. If flushing is skipped, pending
                // actions are left to stop().
                nResult = m_oTransmitter.stop(p_oContext);

                // Store updated session
                NMSessionStore.getInstance().storeSessions(p_oContext);
            }
            // Without an exception, the transmitter is cleared even when stop did not succeed, so
            // startSession can be called again.
            m_oTransmitter = null;

        } catch (Exception e) {
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.ERROR)) {
                NMLogger.e(NMLogTag.Tracker, "Could not end tracking session", e);
            }
            nResult = NMAppResult.BufferDropped;
        }

        return nResult;
    }

    /**
     * Returns the current session state of the de.briritra.tracker
     *
     * @return current session state
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppSessionState getState() {
        // This needs a started or resumed session, because m_oSession is null until then.
        return new NMAppSessionState(
                m_oSession.getNetmindSID(),
                m_oSession.getNetmindPermSID(),
                m_oSession.getLastTransmittedAction(),
                m_oSession.getLastAction(),
                m_nActionSequence);
    }

    /**
     * Creates a new de.briritra.tracker action to collect user events.
     * This method will not send the action over to the tracker server.
     *
     * @param context    Current context
     * @param actionName Name of the de.briritra.tracker action to track
     * @return Initialised action object with action name and sequence number
     */
    @Override
    public NMAppAction createAction(Context context, String actionName) {
        // Post-increment gives this action the current number and advances the counter. For
        // example, at 5 the action gets 5 and the next gets 6. The lock keeps concurrent create
        // calls from sharing a number.
        synchronized (m_oSessionLock) {
            // The shared default parameters object is passed as is, so later changes to it through
            // getDefaultParameters are seen by this action.
            return new NMAppAction(context,
                    m_oConfiguration.getAppName(),
                    actionName,
                    m_nActionSequence++,
                    m_oDefaultParameters);
        }
    }

    /**
     * Creates an de.briritra.tracker action for later dispatching.
     * This method will not send the action to the de.briritra.tracker buffer.
     *
     * @param context          Current context
     * @param actionName       Name of the de.briritra.tracker action to track
     * @param actionParameters Parameters to this action
     * @return Initialised action with the given parameters
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppAction createAction(Context context, String actionName, Map<String, Object> actionParameters) {
        // A new NMAppParameters is built from the defaults and then the caller's values are
        // applied, so caller values replace defaults with the same key.
        synchronized (m_oSessionLock) {
            return new NMAppAction(
                    context,
                    m_oConfiguration.getAppName(),
                    actionName,
                    m_nActionSequence++,
                    new NMAppParameters(m_oDefaultParameters).setAllValues(actionParameters));
        }
    }

    /**
     * Creates an de.briritra.tracker action for later dispatching.
     * This method will not send the action to the de.briritra.tracker buffer.
     *
     * @param context          Current context
     * @param actionName       Name of the de.briritra.tracker action to track
     * @param actionParameters Parameters to this action
     * @return Initialised action with the given parameters
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppAction createAction(Context context, String actionName, NMAppParameters actionParameters) {
        synchronized (m_oSessionLock) {
            return new NMAppAction(
                    context,
                    m_oConfiguration.getAppName(),
                    actionName,
                    m_nActionSequence++,
                    new NMAppParameters(m_oDefaultParameters).merge(actionParameters));
        }
    }


    /**
     * Creates an error with the given exception for later dispatching.
     * This method will <em>not</em> send the action, sending with the
     * sendAction method will be necessary.
     *
     * @param context    Current context
     * @param actionName Name of the de.briritra.tracker action to track
     * @param error      Thrown exception to track
     * @return Configured action with the given exception
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppAction createError(Context context, String actionName, Throwable error) {
        synchronized (m_oSessionLock) {
            NMAppAction oAction =
                    new NMAppAction(context,
                            m_oConfiguration.getAppName(),
                            actionName,
                            m_nActionSequence++,
                            m_oDefaultParameters);
            oAction.setError(error);
            return oAction;
        }
    }

    /**
     * Creates an de.briritra.tracker error for later dispatching.
     * This method will <em>not</em> send the action, sending with the
     * sendAction method will be necessary.
     *
     * @param context      Current context
     * @param actionName   Name of the de.briritra.tracker action to track
     * @param errorType    short type description of the error
     * @param errorMessage additional text about the error
     * @return Configured action with the given parameters
     */
    @Override
    public NMAppAction createError(Context context, String actionName, String errorType, String errorMessage) {
        synchronized (m_oSessionLock) {
            NMAppAction oAction =
                    new NMAppAction(context,
                            m_oConfiguration.getAppName(),
                            actionName,
                            m_nActionSequence++,
                            m_oDefaultParameters);
            oAction.setError(errorType, errorMessage);
            return oAction;
        }
    }

    @SuppressWarnings("unused")
    @Override
    public NMAppResult sendAction(NMAppAction p_oAction) {
        return sendAction(p_oAction, false);
    }


    /**
     * Passes the given action to the transmitter, using the configured
     * transmission method.
     *
     * @param p_oAction Action instance to transmit to the de.briritra.tracker
     * @param p_bFlush  <code>true</code> to flush all stored actions, otherwise <code>false</code>
     * @return result of transmission and interception
     */
    @Override
    public NMAppResult sendAction(NMAppAction p_oAction, boolean p_bFlush) {
        return sendAction(p_oAction, m_oConfiguration.getTransmissionMethod(), p_bFlush);
    }


    /**
     * Passes the given action to the transmitter.
     *
     * @param p_oAction Action instance to transmit to the de.briritra.tracker
     * @param p_oMethod transmission method
     * @param p_bFlush  <code>true</code> to flush all stored actions, otherwise <code>false</code>
     * @return result of transmission and interception, {@link NMAppResult#InvalidState} without transmitter
     */
    @Override
    public NMAppResult sendAction(NMAppAction p_oAction, NMAppMethod p_oMethod, boolean p_bFlush) {
        // InvalidState is the result whenever no session is running, so an action sent before
        // startSession or after endSession is not transmitted. Holding this object's monitor, as
        // the session calls and flush do, keeps the transmitter from being stopped or replaced
        // while it sends.
        NMAppResult nResult = NMAppResult.InvalidState;

        // Lock this transmitter
        synchronized (this) {

            // Check if we have a running session
            if (m_oTransmitter != null) {

                // Try to send
                nResult = m_oTransmitter.send(p_oAction, p_oMethod, p_bFlush);

            } else {

                if (NMLogger.isLoggable(NMLogTag.Tracker, Log.DEBUG)) {
                    NMLogger.w(NMLogTag.Tracker, "Could not send action, no transmitter");
                }
            }
        }

        return nResult;
    }

    /**
     * Creates and transmits an de.briritra.tracker action.
     *
     * @param p_oContext       Current context
     * @param p_sActionName    Name of the de.briritra.tracker action to track
     * @param p_oActionParams  Parameters to this action
     * @param p_bInterceptable <code>true</code> to flush all stored actions, otherwise <code>false</code>
     * @return Transmission result of this action
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppResult sendAction(Context p_oContext,
                                  String p_sActionName,
                                  NMAppParameters p_oActionParams,
                                  boolean p_bInterceptable) {
        // p_bInterceptable is passed on as the flush flag.
        return sendAction(createAction(p_oContext, p_sActionName, p_oActionParams), p_bInterceptable);
    }

    /**
     * Creates and transmits an de.briritra.tracker action.
     *
     * @param p_oContext       Current context
     * @param p_sActionName    Name of the de.briritra.tracker action to track
     * @param p_bClick         <code>true</code> if the action is a click
     * @param p_oActionParams  Parameters to this action
     * @param p_bInterceptable <code>true</code> to flush all stored actions, otherwise <code>false</code>
     * @return Transmission result of this action
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppResult sendAction(Context p_oContext,
                                  String p_sActionName, boolean p_bClick,
                                  NMAppParameters p_oActionParams,
                                  boolean p_bInterceptable) {
        NMAppAction oAction = createAction(p_oContext, p_sActionName, p_oActionParams);
        // The click flag is set after creation, so the action already carries its sequence number
        // and merged parameters.
        oAction.setClick(p_bClick);
        return sendAction(oAction, p_bInterceptable);
    }

    /**
     * Creates and transmits an de.briritra.tracker action.
     *
     * @param p_oContext       Current context
     * @param p_sActionName    Name of the de.briritra.tracker action to track
     * @param p_oActionParams  Parameters to this action
     * @param p_bInterceptable <code>true</code> to flush all stored actions, otherwise <code>false</code>
     * @return Transmission result of this action
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppResult sendAction(Context p_oContext,
                                  String p_sActionName,
                                  Map<String, Object> p_oActionParams,
                                  boolean p_bInterceptable) {
        return sendAction(createAction(p_oContext, p_sActionName, p_oActionParams), p_bInterceptable);
    }

    /**
     * Creates and transmits an de.briritra.tracker action.
     *
     * @param p_oContext       Current context
     * @param p_sActionName    Name of the de.briritra.tracker action to track
     * @param p_bInterceptable <code>true</code> to flush all stored actions, otherwise <code>false</code>
     * @return Transmission result of this action
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppResult sendAction(Context p_oContext,
                                  String p_sActionName,
                                  boolean p_bInterceptable) {
        return sendAction(createAction(p_oContext, p_sActionName), p_bInterceptable);
    }


    /**
     * Creates and transmits an error with the given exception.
     *
     * @param p_oContext       Current context
     * @param p_sActionName    Name of the de.briritra.tracker action to track
     * @param p_oError         Thrown exception to track
     * @param p_bInterceptable <code>true</code> to flush all stored actions, otherwise <code>false</code>
     * @return Transmission result of this action
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppResult sendError(Context p_oContext, String p_sActionName, Throwable p_oError, boolean p_bInterceptable) {
        return sendAction(createError(p_oContext, p_sActionName, p_oError), p_bInterceptable);
    }

    /**
     * Creates and transmits an error with the given type and message.
     *
     * @param p_oContext        current context
     * @param p_sActionName     name of the de.briritra.tracker action to track
     * @param p_sErrorType      short type description of the error
     * @param p_sErrorMessage   additional text about the error
     * @param p_bFlush  <code>true</code> to flush all actions
     *                          along with this one, otherwise <code>false</code>.
     * @return transmission result of this action
     */
    @SuppressWarnings("unused")
    @Override
    public NMAppResult sendError(Context p_oContext,
                                 String p_sActionName,
                                 String p_sErrorType,
                                 String p_sErrorMessage,
                                 boolean p_bFlush) {
        return sendAction(createError(p_oContext, p_sActionName, p_sErrorType, p_sErrorMessage), p_bFlush);
    }

    /**
     * Flushes the action manager.
     *
     * @param p_bBlocking <code>true</code> if the current thread should wait for the result
     * @return result of the flush operation
     */
    @SuppressWarnings("unused")
    @Override
    public synchronized NMAppResult flush(boolean p_bBlocking) {
        NMAppResult nResult;

        // This method synchronizes on this object, as sendAction and the session calls do.
        if (m_oTransmitter != null) {

            // Flush the action buffer
            nResult = m_oTransmitter.flush(p_bBlocking);

        } else {
            if (NMLogger.isLoggable(NMLogTag.Tracker, Log.WARN)) {
                NMLogger.w(NMLogTag.Tracker, "No transmitter to flush");
            }
            nResult = NMAppResult.InvalidState;
        }

        return nResult;
    }

    /**
     * Default parameters to be added to any sent action
     */
    private class NMDefaultParameters extends NMAppParameters {

        protected void setCustomerId(String p_sCustomerId) {
            // Every action built from the defaults carries the customer id under this key.
            setSingleValue(INMAppParameters.CUSTOMER_ID, p_sCustomerId);
        }
    }
}
