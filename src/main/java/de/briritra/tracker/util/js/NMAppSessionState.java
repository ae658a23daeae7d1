package de.briritra.tracker.util.js;

/**
 * This class is used to store the state of a web analytics session.
 */
public class NMAppSessionState {

    // - PUBLIC PROPERTIES
    // ////////////////////////

    /**
     * This is the NetMind session ID.
     */
    public final String netmindSID;

    /**
     * This is the NetMind permanent session ID.
     */
    public final String netmindPermSID;

    /**
     * This is the time of the last transmit.
     */
    public final Long lastTransmittedAction;

    /**
     * This is the time of the last action.
     */
    public final Long lastAction;

    /**
     * This is the current session's action sequence.
     */
    public final int actionSequence;

    // - CONSTRUCTION
    // ///////////////

    /**
     * This creates a new session state with the specified input. Times of
     * {@code 0} are stored as {@code null}.
     * 
     * @param strSID
     *            This is the NetMind session ID.
     * @param strPermSID
     *            This is the permanent session ID.
     * @param lLastTransmittedAction
     *            This is the time when the last action was transmitted.
     * @param lLastAction
     *            This is the time when the last action occurred.
     * @param nActionSeq
     *            This is the action sequence for the current session.
     */
    public NMAppSessionState(String strSID, String strPermSID, Long lLastTransmittedAction, Long lLastAction,
		    int nActionSeq) {
	// setSessionState receives primitive longs, so 0 is the only way it can say "no time". Turning
	// 0 into null makes toJSParam send undefined back to the web view later, instead of a zero
	// timestamp.
	if (lLastTransmittedAction != null && lLastTransmittedAction.longValue() == 0) {
	    lLastTransmittedAction = null;
	}
	if (lLastAction != null && lLastAction.longValue() == 0) {
	    lLastAction = null;
	}

	// Every field is final, so a state never changes once created. A new state replaces the old
	// one in the bridge's map.
	netmindSID = strSID;
	netmindPermSID = strPermSID;
	lastTransmittedAction = lLastTransmittedAction;
	lastAction = lLastAction;
	actionSequence = nActionSeq;
    }

    // - INTERFACE
    // ////////////

    @Override
    /**
     * {@inheritDoc}
     */
    public String toString() {
	return getClass().getSimpleName() + "(" + netmindSID + "," + netmindPermSID + "," + lastTransmittedAction + ","
			+ lastAction + "," + actionSequence + ")";
    }
}
