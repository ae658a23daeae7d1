/*
 * Shows one category as a title over a horizontal list of its documents, and toggles the
 * category's subscription when tapped. The constructor inflates the layout, observes the category
 * and calls update once so the title appears at once. It then fills a RecyclerView, using a
 * horizontal LinearLayoutManager and a DocumentRecycleAdapter, over MainController's document list
 * for the category. Clicks go to MainController as the CategoryClickListener.
 */
package com.ixvorix.investorrelationscore.ui.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.interfaces.CategoryClickListener;
import com.ixvorix.investorrelationscore.ui.adapter.DocumentRecycleAdapter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TabletCategoryView extends RelativeLayout implements Observer, View.OnClickListener {

    private static final String LOG_TAG = "TabletCategoryView";

    private final TextView title;
    private final IRCategoryObject category;
    private final CategoryClickListener categoryClickListener;

    public TabletCategoryView(Context context, IRCategoryObject category) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.category_layout, this);
        title = (TextView) findViewById(R.id.category);
        setOnClickListener(this);
        // MainController serves as the click listener, so subscription changes are made there, not
        // in this view.
        categoryClickListener = MainController.getInstance();
        this.category = category;
        category.addObserver(this);
        // Calling update directly with null data sets the title before the category ever notifies.
        update(category, null);

        RecyclerView recycleView = (RecyclerView) findViewById(R.id.recycleView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recycleView.setLayoutManager(layoutManager);
        // The document list is read once here; later calls to update refresh only the title, not
        // the list.
        final List<IRDocumentObject> documentListForCategory = MainController.getInstance().getDocumentListForCategory(category);
        recycleView.setAdapter(new DocumentRecycleAdapter(context, documentListForCategory));
    }


    @Override
    public void update(Observable observable, Object data) {
        // The observable and data arguments are ignored; the title is always read again from the
        // stored category.
        title.setText(category.getTitle());
        switch (category.getDocumentType()) {
        }
    }

    @Override
    public void onClick(View view) {
        // The choice rests on the subscription state at the moment of the click; this view changes
        // nothing itself, and any visible change reaches it only through a later update call.
        if (category.isSubscribed()){
            Log.d(LOG_TAG,"Click on checked");
            categoryClickListener.unsubscribeCategory(category);
        }else{
            Log.d(LOG_TAG,"Click on unchecked");
            categoryClickListener.subscribeCategory(category);
        }

    }
}
