/*
 * Lists the download states a document can be in, including in progress.
 */
package com.ixvorix.investorrelationscore.controller;

public enum DocumentState {

    DOWNLOADED,
    DOWNLOADABLE,
    NOT_DOWNLOADED,
    DOWNLOADING
}
