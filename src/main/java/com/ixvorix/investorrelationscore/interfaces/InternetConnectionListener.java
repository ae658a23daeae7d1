/*
 * Listener told when internet connectivity becomes available and when it is lost.
 */
package com.ixvorix.investorrelationscore.interfaces;

public interface InternetConnectionListener {
    void connected();
    void lost();
}
