package com.ixvorix.investorrelationscore.ui.activities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the activities that show a support toolbar (LibraryActivity, WebViewActivity).
 */
public abstract class BaseIRActivity extends AppCompatActivity {

    /**
     * Makes the toolbar the support action bar; showBackArrow shows the home-as-up arrow, whose
     * clicks arrive in onOptionsItemSelected as android.R.id.home.
     */
    protected void configureToolbar(Toolbar toolbar, boolean showBackArrow) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBackArrow);
    }
}
