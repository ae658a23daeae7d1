/*
 * Declares the contract for a document library, addressed either by category and document index or
 * by category ID. It covers subscriptions, downloading, cancelling and removing stored content,
 * library updates, cover images, news HTML and language switching; no behaviour is defined here.
 */
package com.ixvorix.investorrelationscore.documents;

import com.ixvorix.investorrelationscore.tools.IRStatus;

public interface IDocumentManager {
    int numberOfCategories();
    int numberOfDocumentsInCategory(int categoryIndex);
    IRDocumentObject documentAtIndexPath(int categoryIndex, int documentIndex);
    IRCategoryObject documentCategoryWithID(long categoryID);
    IRCategoryObject documentCategoryWithIndex(int categoryIndex);
    void subscribeCategory(final IRCategoryObject cat);
    void unsubscribeCategory(final IRCategoryObject cat);
    IRStatus removeDocumentContentFromStore(IRDocumentObject document);
    void cancelDownloadForDocument(IRDocumentObject document);
    void loadAndStoreDocument(IRDocumentObject document);
    void triggerLibraryUpdate();
    void updateLibrary();
    void provideCoverImageForDocument(final IRDocumentObject document);
    void formattedHtmlFromURLResource(final String link);
    void switchLanguage(String language);

}
