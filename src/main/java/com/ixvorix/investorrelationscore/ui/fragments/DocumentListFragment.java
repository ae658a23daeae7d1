/*
 * Shows the documents of one category, with the category title above the list. setContent stores
 * the category, its index and its title, then calls updateViews. updateViews only acts while the
 * fragment is resumed, so a category set earlier is rendered by the updateViews call in onResume.
 * The document list is owned here, shared with a DocumentAdapter and refilled from MainController.
 * The category index is saved under the LibraryActivity key and turned back into a category object
 * when the view is recreated.
 */
package com.ixvorix.investorrelationscore.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;
import com.ixvorix.investorrelationscore.ui.adapter.DocumentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays all Documents in a given <code>IRCategoryObject</code>
 */
public class DocumentListFragment extends ContentFragment {

    private static final String DEBUG_TAG = DocumentListFragment.class.getSimpleName();

    private ListView mListView;
    private ArrayList<IRDocumentObject> mDocumentObjects;
    private TextView mCategoryTitle;
    private IRCategoryObject mCategoryObject = null;
    /**
     * Set only by setContent. After a restore it stays null until setContent runs, so the title
     * shown comes from updateViews instead.
     */
    private String mCategoryTitleString;
    private DocumentAdapter documentAdapter;

    /**
     * Stored so the displayed category can be found again via MainController after recreation.
     */
    private int mCategoryIndex;

    /**
     * default constructor
     */
    public DocumentListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.document_list_fragment,
                container, false);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mCategoryTitle = (TextView) view.findViewById(R.id.categoryTitle);

        // Must exist before initListView, because the adapter is built over this list.
        mDocumentObjects = new ArrayList<>();

        initListView();


        // To recover old categoryID after restart!
        if (savedInstanceState != null) {

            mCategoryIndex = savedInstanceState.getInt(LibraryActivity.DISPLAYED_CATEGORY_INDEX);


            // Only the index survives in the bundle, so the category object is looked up again
            // from it.
            mCategoryObject = MainController.getInstance().getCategoryFromIndex(mCategoryIndex);

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mCategoryObject != null) {
            if (mCategoryObject.getID() != mCategoryObject.getID()) {
                mListView.smoothScrollToPosition(0);
            }
        }

        // Applies the title that setContent stored; updateViews overwrites it when onResume runs.
        mCategoryTitle.setText(mCategoryTitleString);

        if (mCategoryObject != null) {
            // Creates a new adapter over the same mDocumentObjects list, so the data already
            // loaded is kept.
            initListView();
        }
    }

    /**
     * Replaces the data in the displayed list.
     * Should be called from the <code>MainController</code>
     *
     * @param categoryObject - data to display in the list
     */
    public void setContent(IRCategoryObject categoryObject) {

        mCategoryObject = categoryObject;

        // A null category would throw here, so callers must pass a non-null object.
        mCategoryIndex = mCategoryObject.getIndex();

        Log.d(DEBUG_TAG, "mCategoryIndex: " + mCategoryIndex);

        mCategoryTitleString = mCategoryObject.getTitle();

        // If the fragment is not resumed this does nothing, and onResume applies the category
        // later.
        updateViews();

    }

    /**
     * Update views with up to date data.
     */
    private void updateViews() {
        // The title view and the adapter are set up in onCreateView, so checking the resumed state
        // also ensures they exist.
        if (isResumed()) {
            if (mCategoryObject != null) {

                mCategoryTitle.setText(mCategoryObject.getTitle());

                List<IRDocumentObject> documentObjects = MainController.getInstance()
                        .getDocumentListForCategory(mCategoryObject);

                // The list is refilled in place because the adapter holds this exact ArrayList.
                mDocumentObjects.clear();
                mDocumentObjects.addAll(documentObjects);
                documentAdapter.setNotifyOnChange(true);
                documentAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(DEBUG_TAG, "mCategoryIndex: " + mCategoryIndex);
        // To recover old categoryID after restart!
        outState.putInt(LibraryActivity.DISPLAYED_CATEGORY_INDEX, mCategoryIndex);
    }

    private void initListView() {

        documentAdapter = new DocumentAdapter(getActivity(), R.layout.document_listitem,
                mDocumentObjects);
        mListView.setAdapter(documentAdapter);

    }

    @Override
    public void loadContent() {

    }

    @Override
    public boolean shouldFinish() {
        return false;
    }
}
