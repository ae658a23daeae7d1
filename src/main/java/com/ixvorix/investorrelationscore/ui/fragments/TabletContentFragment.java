/*
 * Fills a vertical list with one TabletCategoryView per category from MainController, building
 * nothing while MainController reports a refresh in progress. onCreateView inflates the layout,
 * keeps the list container and the loading overlay (a field inherited from ContentFragment), and
 * restores the overlay if it was showing. onResume then either hides the overlay and rebuilds the
 * list, or shows the overlay while a refresh runs.
 */
package com.ixvorix.investorrelationscore.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.ui.views.LoadingOverlay;
import com.ixvorix.investorrelationscore.ui.views.TabletCategoryView;

import java.util.ArrayList;

public class TabletContentFragment extends ContentFragment {

    /**
     * Holds the category views; it stays null until onCreateView runs, so loadContent called
     * before that does nothing.
     */
    private LinearLayout mCategoryListLayout;


    @Override
    public void loadContent() {
        // The refresh flag is checked before the category list is read at all, so no list is
        // fetched or cleared during a refresh.
        if (!MainController.isRefreshing()) {
            final ArrayList<IRCategoryObject> categoryList = MainController.getInstance().getCategoryList();
            if (mCategoryListLayout != null) {
                // Existing children are removed first, so each call (such as one from every
                // onResume) rebuilds the list instead of appending duplicates.
                mCategoryListLayout.removeAllViews();
                for (IRCategoryObject category : categoryList) {
                    // skip categories while a refresh is running
                    if (!MainController.isRefreshing()) {
                        TabletCategoryView categoryView = new TabletCategoryView(getActivity(), category);
                        mCategoryListLayout.addView(categoryView);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_layout, container, false);
        mCategoryListLayout = (LinearLayout) rootView.findViewById(R.id.categoryList);
        // This sets the inherited overlay field, which onResume calls hide on, so onResume relies
        // on onCreateView having run first.
        mLoadingOverlay = (LoadingOverlay) rootView.findViewById(R.id.loadingOverlay);

        if (savedInstanceState != null) {
            // A true IS_VISIBLE_TAG in the saved state means the overlay was showing, so it is
            // put back after recreation.
            if (savedInstanceState.getBoolean(IS_VISIBLE_TAG)) {
                restoreOverlay();
            }
        }

        return rootView;
    }

    @Override
    public boolean shouldFinish() {
        return true;
    }

    public void onResume() {
        super.onResume();
        // During a refresh the overlay is shown and the list is left exactly as it was.
        if(!MainController.isRefreshing()) {
            mLoadingOverlay.hide();
            loadContent();
        }
        else {
            this.showDisplayOverlay();
        }
    }
}
