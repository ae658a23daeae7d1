/*
 * Single callback signalling that a refresh has finished, with no result passed.
 */
package com.ixvorix.investorrelationscore.interfaces;

public interface OnRefreshFinishedListener {

    void onRefreshFinished();

}
