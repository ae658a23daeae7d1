/*
 * Base for the library screens that own a LoadingOverlay view, which subclasses assign in
 * onCreateView. The overlay text is kept in mOverlayText even when no view exists, is saved
 * together with the visibility flag, and is reapplied by restoreOverlay. The text depends on the
 * current language and on whether PersistenceManager reports the library as initialized for it.
 * loadDocument resolves a push-notification URL through the DocumentManager link index to a
 * document, switches LibraryActivity to that document's category and asks MainController to load
 * it. Subclasses supply loadContent and shouldFinish.
 */
package com.ixvorix.investorrelationscore.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.ixvorix.investorrelationscore.ui.views.LoadingOverlay;

public abstract class ContentFragment extends Fragment {
    private static final String DEBUG_TAG = ContentFragment.class.getSimpleName();
    /**
     * Protected so that subclasses can read the saved visibility flag when they restore the
     * overlay.
     */
    protected static final String IS_VISIBLE_TAG = "is_visible_tag";
    private static final String DESCRIPTION_TEXT_TAG = "discription_text_tag";
    protected LoadingOverlay mLoadingOverlay;
    /**
     * Last overlay text. It is kept even without a view, so restoreOverlay and the saved state can
     * reapply it.
     */
    private String mOverlayText;

    public abstract void loadContent();

    public abstract boolean shouldFinish();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the text comes from the bundle. On a fresh start during a refresh, the
        // text is computed now; the view does not exist yet, so showOverlay only stores it.
        if (savedInstanceState != null) {
            mOverlayText = savedInstanceState.getString(DESCRIPTION_TEXT_TAG);
        } else {

            if (MainController.isRefreshing()) {
                showDisplayOverlay();
            }
        }
    }

    /**
     * Hides the overlay if its present on the current View
     */
    public void loadingStopped() {
        // The overlay is null until a subclass has created its view.
        if (mLoadingOverlay != null) {
            mLoadingOverlay.hide();
        }
    }

    protected void showDisplayOverlay() {
        MainController.Locales language = MainController.getInstance().getLanguage();
        // When the library is not yet initialized for the language, the first-start text is used;
        // for example, an uninitialized DE gives the German first-start text. Otherwise the
        // generic loading text is used.
        if (!PersistenceManager.getIsLibraryInitializedForLanguage(getActivity(),
                language.toString())) {
            Log.d(DEBUG_TAG, "Initializazion for language: " + language);
            if (MainController.Locales.DE == language) {
                mOverlayText = getString(R.string.firstStartLoadingTextGerman);
            } else {
                mOverlayText = getString(R.string.firstStartLoadingTextEnglish);
            }
        } else {
            mOverlayText = getString(R.string.loadingText);
        }

        showOverlay(mOverlayText);
    }

    public void restoreOverlay() {
        if (mLoadingOverlay != null) {
            mLoadingOverlay.showOverlay(mOverlayText);
        }
    }

    public void showOverlay(String text) {
        mOverlayText = text;
        if (mLoadingOverlay != null) {
            mLoadingOverlay.showOverlay(text);
        }
    }

    public void showSwitchLanguageOverlay(MainController.Locales newLanguage) {
        // For DE the EN initialization flag and the English texts are used; for any other locale
        // the DE flag and the German texts are used.
        if (MainController.Locales.DE == newLanguage) {
            if (!PersistenceManager.getIsLibraryInitializedForLanguage(getActivity(),
                    MainController.Locales.EN.toString())) {
                mOverlayText = getString(R.string.firstStartLoadingTextEnglish);
            } else {
                mOverlayText = getString(R.string.switchLanguageLoadingTextEnglish);
            }
        } else {
            if (!PersistenceManager.getIsLibraryInitializedForLanguage(getActivity(),
                    MainController.Locales.DE.toString())) {
                mOverlayText = getString(R.string.firstStartLoadingTextGerman);
            } else {
                mOverlayText = getString(R.string.switchLanguageLoadingTextGerman);
            }
        }

        // mOverlayText is updated even without a view, so the text is still saved and restored
        // later.
        if (mLoadingOverlay != null) {
            mLoadingOverlay.showOverlay(mOverlayText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Both keys are written only when the view exists; otherwise a restore reads false and
        // null for them.
        if (mLoadingOverlay != null) {
            outState.putBoolean(IS_VISIBLE_TAG, mLoadingOverlay.getVisibility() == View.VISIBLE);
            outState.putString(DESCRIPTION_TEXT_TAG, mOverlayText);
        }
    }

    /**
     * load a given document from the database.
     * This switches to the category of the document and loads the document
     * through the <code>MainController</code>.
     *
     * @param url url of the clicked Push notification
     */
    public void loadDocument(String url) {
        // check if the received url is in our linkIndexMap otherwise we cannot display
        // the document
        int[] docIndex = DocumentManager.getInstance().getDBManager().getLinkIndexMap().get(url);
        // A URL not in the link index map leaves docIndex null, which skips straight to the error
        // log.
        if (docIndex != null) {

            // The two entries of the index pair are passed as the two arguments of
            // documentAtIndexPath.
            IRDocumentObject document = DocumentManager.getInstance()
                    .documentAtIndexPath(docIndex[0], docIndex[1]);
            if (document != null) {
                // notify the observers of this document
                document.notifyObservers();

                long categoryID = document.getCategoryID();
                IRCategoryObject category = MainController.getInstance()
                        .getCategoryFromID(categoryID);


                ((LibraryActivity) getActivity()).switchFromCategoryToDocument(category);
                MainController.getInstance().loadDocument(document);
                return;
            }
        }

        // Reached either when the URL is unknown or when no document exists at the indexed path.
        Log.e(DEBUG_TAG, "could not find document link received from push notification: " + url);

    }
}
