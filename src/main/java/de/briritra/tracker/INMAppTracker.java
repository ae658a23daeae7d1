package de.briritra.tracker;

import android.content.Context;

import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.cfg.NMAppMethod;
import de.briritra.tracker.param.NMAppParameters;
import de.briritra.tracker.util.js.NMAppSessionState;

import java.util.Map;

/**
 * Every operation reports its outcome as an NMAppResult value. Per the docs below, startSession or
 * resumeSession is the entry point and must run before the other calls.
 */
public interface INMAppTracker
{
    /**
     * The entry point for all other tracker methods, this method starts the session.
     * @param oContext The Context from the Activity or Application.
     * @param bSendNow Indicate whether the session register request should be
     *                 put at the front of the queue and send immediately or not.
     *                 In contrast to actions, sessions are always created as
     *                 high prio!
     * @return Success if a resume session request was queued.
     *         InvalidState if the session was already active or no smart buffer
     *         entity could be found, Failure if queueing ran into an error.
     */
    public NMAppResult startSession(
            Context oContext, boolean bSendNow);

    /**
     * The entry point for all other tracker methods, this method creates a new
     * tracker instance that syncs its session with another tracker instance.
     * @param oContext The Context from the Activity or Application.
     * @param strSessionID The session id to connect with.
     * @param strToken The session token.
     * @param nStartTime Time in milliseconds when the session was started.
     * @param nEndTime Time in milliseconds when the session will expire.
     * @param nDataSequence Last used data sequence.
     * @return Success if a resume session request was queued.
     *         InvalidState if the session was already active or no smart buffer
     *         entity could be found, Failure if queueing ran into an error,
     *         TransmissionFailed if the configure request could not be sent.
     */
    public NMAppResult resumeSession(
            Context oContext, String strSessionID,
            String strToken, Long nStartTime, Long nEndTime, int nDataSequence);

    /**
     * Explicitly ends a session in the session engine. Also, the call will
     * trigger a flush of the buffer.
     * Finally, when the session is ended the tracker and buffer will pause all
     * timers and scheduled activity until the session is resumed or started
     * again. Any data will stay in the buffer without timing out.
     * @param oContext The Context from the Activity or Application.
     * @param bSendNow Indicate whether the session end request should be
     *                 put at the front of the queue and send immediately or not.
     * @return Success if the session could be ended and the buffer flushed.
     *         InvalidState if no session was started or no buffer exists,
     *         Failure if an internal error occurred.
     */
    public NMAppResult endSession(Context oContext, boolean bSendNow);

    /**
     * Sets the URL for the tracking pixel to be called from
     * an Android app. Calling this method after the tracker initialization
     * will replace any entity configured with the old URL when a call to
     * configure() is made. However, the current SessionEngine state is
     * transferred over and any active timers are kept running.
     * @param strTrackerURL The new tracking pixel URL to use.
     * @return Success if the configure method is now pointing at the URL, and
     *         an error otherwise (SessionEngine not found, or other error).
     */
    public NMAppResult configure(String strTrackerURL);

    /**
     * Sets the configuration to be used for the buffer and data producer
     * created to transmit measurement data to the tracking pixel..
     * This configuration will totally replace any configuration parts placed
     * in the DataProperties object specified before.
     * Calling this method after the tracker initialization
     * will replace any entity configured with the old URL when a call to
     * configure() is made. However, the current SessionEngine state is
     * transferred over and any active timers are kept running.
     * @param oConfig The configuration object to use to send data to the
     *                tracking pixel. If not specified, default settings will
     *                be used.
     * @return Success if the configure method is now pointing at the URL, and
     *         an error otherwise (SessionEngine not found, or other error).
     */
    public NMAppResult configure(NMAppConfig oConfig);

    /**
     * Sets the configuration to be used for the buffer and data producer
     * created to transmit measurement data to the tracking pixel..
     * This configuration will totally replace any configuration parts placed
     * in the DataProperties object specified before.
     * Calling this method after the tracker initialization
     * will replace any entity configured with the old URL when a call to
     * configure() is made. However, the current SessionEngine state is
     * transferred over and any active timers are kept running.
     * @param strTrackerURL The new tracking pixel URL to use.
     * @param oConfig The configuration object to use to send data to the
     *                tracking pixel. If not specified, default settings will
     *                be used.
     * @return Success if the configure method is now pointing at the URL, and
     *         an error otherwise (SessionEngine not found, or other error).
     */
    public NMAppResult configure(String strTrackerURL,
                                 NMAppConfig oConfig);
    
    /**
     * Sends an action previously built with createAction or createError. Sessions are always high
     * priority, while actions are only placed at the front of the queue when the caller asks for
     * it.
     */
    public NMAppResult sendAction(NMAppAction oAction);

    /**
     * bNow asks for immediate sending. It is the action counterpart of bSendNow on startSession
     * and endSession.
     */
    public NMAppResult sendAction(NMAppAction oAction, boolean bNow);

    /**
     * Also takes an NMAppMethod that applies to this single send only.
     */
    public NMAppResult sendAction(NMAppAction oAction,
                                  NMAppMethod oMethod, boolean bNow);

    /**
     * Returns an action for the view that the caller may extend before passing it to sendAction.
     */
    public NMAppAction createAction(Context oContext, String strView);

    /**
     * Same as above, with parameters given as an NMAppParameters instance.
     */
    public NMAppAction createAction(Context oContext, String strView,
                                    NMAppParameters oParams);

    /**
     * Same as above, with parameters given as a plain map for callers without an NMAppParameters
     * instance.
     */
    public NMAppAction createAction(Context oContext, String strView,
                                    Map<String, Object> mapParams);

    /**
     * Builds an action for the view and sends it in one call.
     */
    public NMAppResult sendAction(Context oContext, String strView,
                                  boolean bNow);

    /**
     * Like the next overload, with the extra bClick flag passed through as given.
     */
    public NMAppResult sendAction(Context oContext, String strView,
                                  boolean bClick, NMAppParameters oParams, boolean bNow);

    /**
     * Builds an action with the given parameters and sends it in one call.
     */
    public NMAppResult sendAction(Context oContext, String strView,
                                  NMAppParameters oParams, boolean bNow);

    /**
     * Map variant of the previous overload.
     */
    public NMAppResult sendAction(Context oContext, String strView,
                                  Map<String, Object> mapParams, boolean bNow);

    /**
     * Builds an error action from a Throwable.
     */
    public NMAppAction createError(Context oContext, String strView,
                                   Throwable oError);

    /**
     * For errors that were never thrown, the class name and message are given as strings instead
     * of a Throwable.
     */
    public NMAppAction createError(Context oContext, String strView,
                                   String strClass, String strMessage);

    /**
     * Builds an error action and sends it in one call. bNow has the same meaning as in sendAction.
     */
    public NMAppResult sendError(Context oContext, String strView,
                                 Throwable oError, boolean bNow);

    /**
     * String variant of the previous overload, for errors without a Throwable.
     */
    public NMAppResult sendError(Context oContext, String strView,
                                 String strClass, String strMessage, boolean bNow);

    /**
     * Returns the tracker's current action sequence number.
     */
    public int getActionSequence();

    /**
     * Return a string that identifies the tracker destination URL (used to
     * send action, session open/close, and error events to) that this
     * measurement singleton uses.
     * @return A string containing the tracking URL, for diagnostics.
     */
    public String getTrackerURL();

    /**
     * Return a NMAppSessionState instance that identifies the current session
     * state.
     * @return An NMAppSessionState instance containing data about the current
     *         session this SessionEngine singleton keeps going.
     */
    public NMAppSessionState getState();

    /**
     * Return the default parameters that all events sent via this tracker
     * will be tagged with.
     * @return A NMAppParameters instance containing the data that each event
     *         will carry as default parameters. Returns null if an error occurred
     *         and configuration was not possible.
     */
    public NMAppParameters getDefaultParameters();
    
    /**
     * Flushes the buffer on demand. endSession already triggers a flush by itself, and bNow has
     * the same meaning as in sendAction.
     */
    public NMAppResult flush(boolean bNow);
}
