package com.ixvorix.investorrelationscore.documents;

import android.graphics.Bitmap;

import com.ixvorix.investorrelationscore.tools.IRStatus;

/**
 IRUIShelfProtocol Interface of Investor Relations. Is able to provide
 current items and load them in asynchrone mode when UI is not yet visible
 */
public interface IRUIShelfProtocol {

	/**
	 This method gets called from UI every time the document list has been changed and can be reloaded for datasource

	 - parameter status: the UpdateStatus which can contain possible Errors
	 */
	void genericUpdateMethodFinished(final IRStatus status);

	/**
	 Is used to save functionality of a document which is marked as a favorite.

	 :param: document which should be updated
	 */
	void documentContentUpdated(final IRDocumentObject document);

	/**
	Give datasource possibility to handle error

	- parameter error: given error which can have detail information about failure
	 */
	void handleError(final IRStatus error);

	/**
	 If datasource wants to give UI possibility to show special default image
	 */
	void documentCoverImageUpdated(final IRDocumentObject document, final Bitmap image);

	/**
	 If datasource wants to give UI possibility to display Html code of the news
     params:
     - html: the new Html site which was received
	 */
	void newsContentLoaded(final String html);
}
