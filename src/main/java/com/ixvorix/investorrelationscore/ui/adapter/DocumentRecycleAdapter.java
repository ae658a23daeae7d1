/*
 * Binds the same document rows for a RecyclerView, reading items from the list passed to the
 * constructor. Each document first shows its category's default drawable and then asks
 * MainController for a cover image; unlike DocumentAdapter there is no Glide path for videos.
 * Clicks use plain OnClickListeners that call MainController, and the status icon's hit area is
 * enlarged with DocumentAdapter.expandTouchArea.
 */
package com.ixvorix.investorrelationscore.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.ui.views.StatusIconView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DocumentRecycleAdapter extends RecyclerView.Adapter<DocumentRecycleAdapter.ViewHolder> {
    private final static String LOG_TAG = "DocumentRecycleAdapter";
    /**
     * The MainController singleton, which receives both kinds of click.
     */
    private final MainController documentClickListener;
    private final SimpleDateFormat simpleDateFormat;

    private final Context context;
    /**
     * The caller's list is kept without a copy; later changes to it show only after the matching
     * notify call.
     */
    private final List<IRDocumentObject> documentList;


    public DocumentRecycleAdapter(Context context, List<IRDocumentObject> documentList) {
        this.context = context;
        this.documentList = documentList;
        this.documentClickListener = MainController.getInstance();
        this.simpleDateFormat = new SimpleDateFormat("MMM d, yyyy");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, because RecyclerView attaches item views
        // itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.document_recycle_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        IRDocumentObject document = documentList.get(position);

        Date date = document.getDate();
        if (date != null) {
            String documentDate = simpleDateFormat.format(date);
            holder.date.setText(documentDate);
        } else {
            holder.date.setText("invalid date");
        }

        holder.title.setText(document.getTitle());

        // The spacer shows only above position 0 and is reset on every bind because holders are
        // recycled.
        if (position == 0) {
            holder.firstItemSpace.setVisibility(View.VISIBLE);
        } else {
            holder.firstItemSpace.setVisibility(View.GONE);
        }

        holder.statusIcon.setDocument(document);

        long categoryID = document.getCategoryID();
        // Each document's category ID must map to a category, since its default drawable is used
        // without a check.
        IRCategoryObject category = MainController.getInstance().getCategoryFromID(categoryID);
        int ressourceID = category.getDefaultRessourceID();
        holder.preview.setImageDrawable(ContextCompat.getDrawable(context, ressourceID));

        // show the category default image, then let the controller provide the cover image
        MainController.getInstance().provideCoverImageForDocument(document, holder.preview);

        // Listeners are set again on each bind so they capture the document now shown in this
        // holder.
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentClickListener.onStatusIconClick(document);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentClickListener.onPreviewClick(document);
            }
        });


        // 10 dp in pixels, for example 20 px at a display density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        DocumentAdapter.expandTouchArea(holder.itemView, holder.statusIcon, padding);

        // Set on next event queue loop
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Redraws the status icon after the current binding pass.
                holder.statusIcon.postInvalidate();
            }
        });
    }


    @Override
    public int getItemCount() {
        // Read straight from the caller's list, so it follows that list's size.
        return documentList.size();
    }

    /**
     * Looks up the row's child views once, when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView date;
        private TextView title;
        private ImageView preview;
        private StatusIconView statusIcon;
        private Space firstItemSpace;

        public ViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            title = (TextView) itemView.findViewById(R.id.title);
            preview = (ImageView) itemView.findViewById(R.id.preview);
            statusIcon = (StatusIconView) itemView.findViewById(R.id.statusIcon);
            firstItemSpace = (Space) itemView.findViewById(R.id.firstItemSpace);
        }
    }
}
