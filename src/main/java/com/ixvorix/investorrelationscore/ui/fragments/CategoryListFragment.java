/*
 * Shows the category list in a ListView whose adapter wraps a list this fragment owns. setContent
 * fills that list in place and notifies the adapter. loadContent pulls the categories from
 * MainController; onResume calls it unless a refresh is running, in which case the loading overlay
 * is shown instead. If setContent runs before an activity is attached, it only sets a flag, and
 * onAttach reloads once the list view exists. Tapping a row passes that category to the hosting
 * LibraryActivity.
 */
package com.ixvorix.investorrelationscore.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.ixvorix.investorrelationscore.ui.adapter.CategoryAdapter;
import com.ixvorix.investorrelationscore.ui.views.LoadingOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays all categories of <code>IRCategoryObject</code>s
 */
public class CategoryListFragment extends ContentFragment {

    /**
     * Bundle key under which mBackendInitialized survives recreation.
     */
    protected static final String BACKEND_INIT_TAG = "backend_initialized_tag";
    private boolean mBackendInitialized = false;

    /**
     * Set by setContent when there is no activity yet; onAttach clears it and calls loadContent
     * again.
     */
    private boolean mPostponeInitialization = false;

    private ListView mListView;
    /**
     * Shared by reference with the CategoryAdapter, so edits made in setContent show up after
     * notifyDataSetChanged.
     */
    private List<IRCategoryObject> mCategoryObjectList;

    public CategoryListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.category_list_fragment,
                container, false);

        mListView = (ListView) view.findViewById(R.id.listView);
        mCategoryObjectList = new ArrayList<>();
        // Assigns the inherited overlay field so the ContentFragment overlay methods can reach
        // this view.
        mLoadingOverlay = (LoadingOverlay) view.findViewById(R.id.loadingOverlay);

        // The overlay text was already restored by ContentFragment.onCreate, so only visibility
        // has to be reapplied here.
        if (savedInstanceState != null) {
            mBackendInitialized = savedInstanceState.getBoolean(BACKEND_INIT_TAG);

            boolean isOverlayVisible = savedInstanceState.getBoolean(IS_VISIBLE_TAG);
            if (isOverlayVisible) {
                restoreOverlay();
            }
        }

        // initListView replaces the list created above with a fresh one and binds the adapter to
        // it.
        initListView();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On a first attach the view does not exist yet, so the flag stays set; onResume still
        // loads the content when no refresh is running.
        if (mPostponeInitialization && mListView != null) {
            // setContent was called before the fragment was attached, load the content now
            mPostponeInitialization = false;
            loadContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // showDisplayOverlay picks its text based on whether the library is already initialized
        // for the current language.
        if (!MainController.isRefreshing()) {
            mLoadingOverlay.hide();
            loadContent();
        } else {
            showDisplayOverlay();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BACKEND_INIT_TAG, mBackendInitialized);
    }

    /**
     * Replaces the data in the displayed list.
     * Should be called from the <code>MainController</code>
     *
     * @param categoryObjectList - data to display in the list
     */
    public void setContent(List<IRCategoryObject> categoryObjectList) {
        // A null activity means the fragment is not attached, so the adapter cannot be built yet.
        if (getActivity() == null) {
            // the fragment is not attached yet, postpone the setup until onAttach
            mPostponeInitialization = true;
        } else {
            if (mCategoryObjectList == null) {
                initListView();
            }

            // Clearing before addAll makes the list mirror the argument exactly; an empty argument
            // leaves the list empty.
            if (mCategoryObjectList.size() > 0) {
                mCategoryObjectList.clear();
            }

            mCategoryObjectList.addAll(categoryObjectList);
            ((CategoryAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void initListView() {
        // init the array list first, then the listview
        mCategoryObjectList = new ArrayList<>();
        // The adapter keeps a reference to mCategoryObjectList, which is why setContent mutates
        // that list instead of replacing it.
        CategoryAdapter adapter = new CategoryAdapter(getActivity(), R.layout.category_layout,
                mCategoryObjectList);
        mListView.setAdapter(adapter);
        mListView.setClickable(true);
        mListView.setItemsCanFocus(true);

        // Set Item Click Listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // get the chosen object
                IRCategoryObject category = (IRCategoryObject) adapter.getAdapter().getItem(position);
                // switch the screen
                ((LibraryActivity) getActivity()).switchFromCategoryToDocument(category);

            }
        });
    }


    @Override
    public void loadContent() {
        // This flag is the value written to the bundle in onSaveInstanceState.
        mBackendInitialized = true;
        setContent(MainController.getInstance().getCategoryList());
    }

    @Override
    public boolean shouldFinish() {
        // This screen never asks to be finished.
        return false;
    }
}
