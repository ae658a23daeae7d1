package com.ixvorix.investorrelationscore.documents;

import com.ixvorix.investorrelationscore.tools.IRStatus;

/**
 * Callbacks for one document's content: loaded, failed with a status, or download progress, where
 * returning false tells the sender to stop.
 */
public interface DocumentManagerProtocol
{
	void contentLoadedForDocument(final IRDocumentObject document);
	void failedToLoadContentForDocument(final IRDocumentObject document, final IRStatus status);
	/**
	 Call it to change download progress of document. If progress == 1 means document is downloaded and available offline
	 
	 - parameter document: document for which the progress should be saved
	 - parameter progress: new progress of download
	 - returns: bool to indicate if the receiving process should continue
	 */
	boolean didWriteDataForDocument(final IRDocumentObject document, final float progress);
}
