package com.ixvorix.investorrelationscore.tools;

/**
 * How a document download was started: only stored, or stored and then shown.
 */
public enum FileDownloadMethod {
    FD_DOWNLOAD, FD_DOWNLOAD_AND_VIEW
}
