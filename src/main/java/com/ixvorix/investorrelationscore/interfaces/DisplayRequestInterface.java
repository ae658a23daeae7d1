/*
 * Callbacks asking the host to show a PDF, a media stream, a sheet, news HTML, a browser page or
 * an error message.
 */
package com.ixvorix.investorrelationscore.interfaces;

public interface DisplayRequestInterface {
	public void onShowPDF(String filePath);
	
	public void onShowMediaStream(String streamURL);
	
	public void onShowSheet(String path);
	
	public void onShowNewsDetails(String newsDetailsHtml);

	public void openURLInBrowser(String url);

	void showError(String message);
}
