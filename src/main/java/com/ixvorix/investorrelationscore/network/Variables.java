/*
 * A single app-wide mutable flag for network connectivity, initially false.
 */
package com.ixvorix.investorrelationscore.network;

public class Variables {

    public static boolean isNetworkConnected = false;
}
