/*
 * Binds IRDocumentObject items to list rows with a formatted date, title, status icon and preview
 * image. Documents in the video category get their preview loaded from the image link by Glide;
 * all others first show their category's default drawable and then ask MainController for a cover
 * image. Touches on the row and on the status icon are sorted into clicks by
 * RawDocumentClickDetector, which calls MainController as DocumentClickListener. The static
 * expandTouchArea helper, also used by DocumentRecycleAdapter, enlarges the status icon's hit area
 * once layout is done.
 */
package com.ixvorix.investorrelationscore.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentType;
import com.ixvorix.investorrelationscore.interfaces.DocumentClickListener;
import com.ixvorix.investorrelationscore.ui.views.StatusIconView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * adapter for show document items
 */
public class DocumentAdapter extends ArrayAdapter<IRDocumentObject> {
    private final static String LOG_TAG = "DocumentAdapter";

    private final static int FIRST_TIME_TYPE = 0;
    private final static int NORMAL_TYPE = 1;

    private final DocumentClickListener documentClickListener;
    private final SimpleDateFormat simpleDateFormat;

    public DocumentAdapter(Context context, int resource, List<IRDocumentObject> data) {
        super(context, resource, data);

        // The click listener is the MainController singleton, fixed when the adapter is built.
        this.documentClickListener = MainController.getInstance();
        // Abbreviated month, day without a leading zero and four-digit year; the default locale
        // decides the month name.
        this.simpleDateFormat = new SimpleDateFormat("MMM d, yyyy");
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        IRDocumentObject docObject = getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated against the parent without attaching, so the row's layout parameters take
            // effect.
            View view = LayoutInflater.from(this.getContext()).inflate(R.layout.document_listitem, parent, false);
            viewHolder.date = (TextView) view.findViewById(R.id.date);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.preview = (ImageView) view.findViewById(R.id.preview);
            viewHolder.statusIcon = (StatusIconView) view.findViewById(R.id.statusIcon);
            viewHolder.firstItemSpace = (Space) view.findViewById(R.id.firstItemSpace);

            view.setTag(viewHolder);
            convertView = view;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A document without a date shows the placeholder text instead.
        Date date = docObject.getDate();
        if (date != null) {
            String documentDate = simpleDateFormat.format(date);
            viewHolder.date.setText(documentDate);
        } else {
            viewHolder.date.setText("invalid date");
        }

        viewHolder.title.setText(docObject.getTitle());

        // The spacer appears only above the first row; it is set both ways because a recycled row
        // may come from any position.
        if (position == 0) {
            viewHolder.firstItemSpace.setVisibility(View.VISIBLE);
        } else {
            viewHolder.firstItemSpace.setVisibility(View.GONE);
        }

        viewHolder.statusIcon.setDocument(docObject);

        // The video category ID is looked up from the document type on every bind.
        long videoCategoryID = DocumentManager.getInstance().getCategoryIDFromDocType(IRDocumentType.IRDocVideo);

        // load image depending on the type
        if (docObject.getCategoryID() == videoCategoryID) {

            // Glide loads the preview as a bitmap and caches it on disk in both source and
            // transformed form.
            Glide.with(this.getContext())
                    .load(docObject.getImageLink())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.preview);


        } else {
            long categoryID = docObject.getCategoryID();
            IRCategoryObject category = MainController.getInstance().getCategoryFromID(categoryID);
            // The document's category ID must map to a category, because its default drawable is
            // read here without a check.
            int ressourceID = category.getDefaultRessourceID();
            viewHolder.preview.setImageDrawable(ContextCompat.getDrawable(getContext(), ressourceID));
            // show the category default image, then let the controller provide the cover image
            MainController.getInstance().provideCoverImageForDocument(docObject, viewHolder.preview);
        }

        // A fresh detector is made on each bind, so a recycled row reports clicks for the document
        // it shows now.
        final RawDocumentClickDetector rawDocumentClickDetector = new RawDocumentClickDetector(docObject);
        viewHolder.statusIcon.setOnTouchListener(rawDocumentClickDetector);
        // The same detector serves both views; click tells them apart by the id of the view that
        // was touched.
        convertView.setOnTouchListener(rawDocumentClickDetector);

        // 10 dp in pixels, for example 20 px at a display density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getContext().getResources().getDisplayMetrics());
        expandTouchArea(convertView, viewHolder.statusIcon, padding);

        // Set on next event queue loop
        final ViewHolder finalViewHolder = viewHolder;
        // Posting delays the icon redraw until the current binding pass is over.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                finalViewHolder.statusIcon.postInvalidate();
            }
        });

        return convertView;
    }

    /**
     * Increase the touch area of the small view by the given padding (in pixel)
     *
     * @param container
     * @param smallView
     * @param padding   in pixel
     */
    public static void expandTouchArea(final View container, final View smallView, final int padding) {
        // Posted to the container so the icon's hit rectangle is read after layout has given it
        // real bounds.
        container.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                // Example: a hit rect of (100,20)-(140,60) with 20 px padding becomes
                // (80,0)-(160,80).
                smallView.getHitRect(r);
                r.top -= padding;
                r.left -= padding;
                r.right += padding;
                r.bottom += padding;

                // The rectangle is in the parent's coordinates, so the delegate goes on the direct
                // parent; a view holds only one TouchDelegate, so a later call replaces it.
                if (View.class.isInstance(smallView.getParent()))
                    ((View) smallView.getParent()).setTouchDelegate(new TouchDelegate(r, smallView));
            }
        });
    }   


    private static class ViewHolder {
        TextView date;
        TextView title;
        ImageView preview;
        StatusIconView statusIcon;
        Space firstItemSpace;
    }


    /**
     * Detects a click from raw touch events: the touch is a click if it moved less than THRESHOLD
     * pixels between down and up.
     */
    private class RawDocumentClickDetector implements View.OnTouchListener {
        /**
         * Measured in raw screen pixels, not dp.
         */
        final private static float THRESHOLD = 10;
        private final IRDocumentObject document;
        /**
         * Down position in raw screen coordinates, so movement of the view itself does not count
         * as finger movement.
         */
        private float x;
        private float y;

        public RawDocumentClickDetector(IRDocumentObject document) {
            this.document = document;
        }


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x = event.getRawX();
                y = event.getRawY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: down at (200,300) and up at (206,309) gives dX 6 and dY 9, a click; up
                // at (200,312) gives dY 12, no click.
                float dX = Math.abs(event.getRawX() - x);
                float dY = Math.abs(event.getRawY() - y);

                if (dX < THRESHOLD && dY < THRESHOLD) {
                    Log.d(LOG_TAG, "Click detected");
                    click(view);
                }
            }
            // Returning true for every event takes the whole gesture, so the view's own
            // onTouchEvent and click handling are not run.
            return true;
        }


        private void click(View view) {
            // Visible rows are rebound before the click is passed on.
            notifyDataSetChanged();

            // A touch on the status icon goes to onStatusIconClick; a touch anywhere else on the
            // row goes to onPreviewClick.
            if (view.getId() == R.id.statusIcon) {
                Log.d(LOG_TAG, "Click on statusIcon");

                documentClickListener.onStatusIconClick(document);
            } else {
                Log.d(LOG_TAG, "Click on preview");

                documentClickListener.onPreviewClick(document);
            }
        }
    }
}
