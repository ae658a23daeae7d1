/*
 * Adds pull-down-to-refresh around a scrollable child by taking touches in dispatchTouchEvent.
 * When the child is scrolled to the top, a downward drag slides the child down and fills a
 * progress bar until a third of the layout height is pulled, which starts a refresh through
 * MainController. While a refresh runs, every touch is swallowed and the bar is indeterminate.
 * MainController calls onRefreshFinished, which puts the child back and lets touches through
 * again. A refresh that is already running when the layout is built shows the busy state, and the
 * layout registers itself for the callback.
 */
package com.ixvorix.investorrelationscore.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.interfaces.OnRefreshFinishedListener;

public class PullToRefreshLayout extends RelativeLayout implements OnRefreshFinishedListener {

    private final ProgressBar progressBar;

    private ViewGroup pullableView;
    private float pullAnchorY;
    private boolean isRefreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.pull_to_refresh_layout, this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The child is found under either of two ids; whichever is found is the view moved with
        // setY during a pull.
        pullableView = (ViewGroup) findViewById(R.id.pullableView);
        if (pullableView == null) {
            pullableView = (ViewGroup) findViewById(R.id.listView);
        }

        isRefreshing = MainController.isRefreshing();
        if (isRefreshing) {
            showIndeterminateProgressBar();
            MainController.getInstance().startRefresh(this);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshFinished() {
        isRefreshing = false;
        resetScrollView();
        // Clearing isRefreshing lets handledTouchEvent stop swallowing touches from the next event
        // on.
        progressBar.setIndeterminate(false);
    }

    private void showIndeterminateProgressBar() {
        pullableView.setY(progressBar.getHeight());
        progressBar.setIndeterminate(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches the pull logic consumes never reach the children; all others are dispatched
        // normally.
        return handledTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    public boolean handledTouchEvent(MotionEvent ev) {

        // swallow all touches while a refresh is in progress
        if (isRefreshing) return true;

        // pulling...
        if (ev.getAction() == MotionEvent.ACTION_MOVE && !pullableView.canScrollVertically(-1)) {

            // remember where the pull starts, offset by a tenth of the layout height
            if (pullAnchorY == Float.MAX_VALUE) {
                // The anchor sits a tenth of the height below the first move point, so the finger
                // must travel that far before anything shows: height 1000 and first rawY 200 give
                // an anchor of 300.
                pullAnchorY = ev.getRawY() + (0.1f * getHeight());
            }

            // if pulling down
            if (pullAnchorY < ev.getRawY()) {
                progressBar.setVisibility(View.VISIBLE);
                // calculate the pulled distance
                float distance = ev.getRawY() - pullAnchorY;
                // organise the layout by the pull gesture
                pullableView.setY(Math.min(distance, progressBar.getHeight()));
                // pulled distance as a percentage of a third of the layout height
                float percentageRate = distance / (this.getHeight() / 3) * 100;
                // getHeight() / 3 is integer division: with height 1000 the divisor is 333, so a
                // distance of 166.5 gives 50, and the refresh fires from a distance of 333.
                progressBar.setProgress((int) percentageRate);
                // trigger to start refresh
                if (percentageRate >= 100) {
                    // startRefresh sets isRefreshing, so the rest of this gesture is swallowed and
                    // cannot trigger a second refresh.
                    startRefresh();
                }
                return true;
            }
        } else {
            // Any non-move event, such as ACTION_DOWN or ACTION_UP, and any move while the child
            // can still scroll up reset the anchor to Float.MAX_VALUE, so each pull picks a fresh
            // anchor.
            resetScrollView();
        }
        return false;
    }

    private void resetScrollView() {
        pullAnchorY = Float.MAX_VALUE;
        pullableView.setY(0);
        progressBar.setVisibility(View.GONE);
    }

    private void startRefresh() {
        isRefreshing = true;
        showIndeterminateProgressBar();
        MainController.getInstance().startRefresh(this);
    }
}
