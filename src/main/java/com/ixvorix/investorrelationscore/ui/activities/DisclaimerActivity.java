package com.ixvorix.investorrelationscore.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvorix.investorrelationscore.tools.PersistenceManager;

/**
 * Shows the disclaimer HTML and its accept button. It is started for a result by
 * SplashscreenActivity; accepting stores the acceptance and finishes with RESULT_OK.
 */
public class DisclaimerActivity extends Activity {

    static final String DISCLAIMER_CONTENT_EXTRA = "disclaimer_content_extra";
    static final String ACCEPT_BUTTON_EXTRA = "accept_button_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // the web view takes the space the button leaves
        WebView webView = new WebView(this);
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra(DISCLAIMER_CONTENT_EXTRA), "text/html", "UTF-8", null);
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button acceptButton = new Button(this);
        acceptButton.setText(getIntent().getStringExtra(ACCEPT_BUTTON_EXTRA));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersistenceManager.setDisclaimerAccepted(DisclaimerActivity.this, true);
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(acceptButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        // the disclaimer has to be accepted, back does not get past it
    }
}
