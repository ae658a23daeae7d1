/*
 * Listener for two separate clicks on a document: its preview and its status icon.
 */
package com.ixvorix.investorrelationscore.interfaces;

import com.ixvorix.investorrelationscore.documents.IRDocumentObject;

public interface DocumentClickListener {
	public void onPreviewClick(IRDocumentObject document);
	
	public void onStatusIconClick(IRDocumentObject document);
	
}
