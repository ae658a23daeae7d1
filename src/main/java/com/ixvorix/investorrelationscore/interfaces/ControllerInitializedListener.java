/*
 * Listener told when initialisation ends, with its IRStatus, and when a refresh starts.
 */
package com.ixvorix.investorrelationscore.interfaces;

import com.ixvorix.investorrelationscore.tools.IRStatus;

public interface ControllerInitializedListener {
	public void onFinishedInitialisation(IRStatus status);
	
	public void onStartRefreshing();

}
