/*
 * Sets up a navigation drawer on the views of the activity passed to the constructor. The
 * constructor finds the drawer layout and the menu list there, fills the list with six fixed
 * entries that pair a localized title with a target string, and connects an ActionBarDrawerToggle
 * and the action-bar home button. A tap on an entry records a page view for the share and bonds
 * targets, then passes the target string to the SlidingMenuClickInterface. The activity must
 * already have its content view set, with drawer_layout, sliding_menu_list and a support action
 * bar, before the constructor runs.
 */
package com.ixvorix.investorrelationscore.ui.views;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.interfaces.SlidingMenuClickInterface;
import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;

public class IRSlidingMenu extends AppCompatActivity implements ListView.OnItemClickListener {
    private static final String DEBUG_TAG = "IRSlidingMenu";
    private static final String MENU_VISIBLE = "menu_visible";
    /**
     * ArrayAdapter renders each item through toString, so the list shows only the title, while the
     * target string stays hidden until a tap.
     */
    private static class SlideMenuItem{

        private final String title, url;

        public SlideMenuItem(String title, String URL){
            this.title = title;
            this.url = URL;
        }
        public String getURL(){
            return url;
        }

        @Override
        public String toString(){
            return title;
        }
    }

    private ListView menuListView;
    /**
     * onItemClick indexes this array by list position, so the order of entries here decides which
     * target each row opens.
     */
    private final SlideMenuItem[] listEntries;
    private DrawerLayout mRootContainer;
    private ActionBarDrawerToggle mDrawerToggle;

    private final SlidingMenuClickInterface slidingMenuClickListener;

    public IRSlidingMenu(AppCompatActivity activity, SlidingMenuClickInterface clickInterface) {
        menuListView = (ListView) activity.findViewById(R.id.sliding_menu_list);
        menuListView.setFooterDividersEnabled(true);

        listEntries = new SlideMenuItem[6];

        // Target strings are passed to the click interface unchanged; this class only checks them
        // for the substrings "share" and "bonds".
        listEntries[0] = new SlideMenuItem(activity.getString(R.string.library), "native:Lib");
        listEntries[1] = new SlideMenuItem(activity.getString(R.string.share), "www/index.html#/share");
        listEntries[2] = new SlideMenuItem(activity.getString(R.string.bonds), "www/index.html#/bonds");
        listEntries[3] = new SlideMenuItem(activity.getString(R.string.news), "www/index.html#/news");
        listEntries[4] = new SlideMenuItem(activity.getString(R.string.calendar), "www/index.html#/calendar");
        listEntries[5] = new SlideMenuItem(activity.getString(R.string.contact), "www/index.html#/contact");

        slidingMenuClickListener = clickInterface;

        //Set up the ActionBarDrawerToggle for open close events.
        mRootContainer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing null as the toolbar makes the toggle work with the activity's action bar; the
        // empty anonymous body overrides nothing.
        mDrawerToggle = new ActionBarDrawerToggle(activity, mRootContainer, null, R.string.drawer_open, R.string.drawer_close)
        {
        };

        //Setup sliding menu drawer layout and items.
        mRootContainer.setDrawerListener(mDrawerToggle);
        // The shadow is drawn along the START edge, which is the edge the drawer slides in from.
        mRootContainer.setDrawerShadow(R.drawable.shadow, GravityCompat.START);
        // getSupportActionBar is used without a null check, so an activity without a support
        // action bar fails here with a NullPointerException.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        menuListView.setAdapter(new ArrayAdapter<SlideMenuItem>(activity, R.layout.ir_sliding_menu_item, listEntries));
        menuListView.setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The list view itself is the drawer child, so Back first closes an open drawer and only
        // otherwise falls through to the default behaviour.
        if(mRootContainer != null && mRootContainer.isDrawerOpen(menuListView))
            mRootContainer.closeDrawer(menuListView);
        else
            super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position maps directly to an array index, which stays correct only while the list has no
        // header views to shift the positions.
        String URL = this.listEntries[position].getURL();
        Log.d(DEBUG_TAG, "URL Selected: " + URL);

        // Tracking failures are caught and printed, so a broken tracker never stops the navigation
        // call below; the two checks are independent, so a target containing both words would be
        // tracked twice.
        if (URL.contains("share")) {
            try {
                IRTrackingHelper.getInstance().trackPageView("Shares");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (URL.contains("bonds")) {
            try {
                IRTrackingHelper.getInstance().trackPageView("Bonds");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The listener is called only after tracking, with the raw target string, for example
        // "www/index.html#/news" for the fourth entry.
        slidingMenuClickListener.onSlidingMenuClick(URL);

        // Marks the tapped row as selected so it shows as the current entry.
        view.setSelected(true);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

}
