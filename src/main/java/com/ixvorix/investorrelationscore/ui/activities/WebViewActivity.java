package com.ixvorix.investorrelationscore.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvorix.investorrelationscore.R;

/**
 * WebViewActivity shows HTML text fullscreen.
 * The toolbar off this activity is always set to enabled (back arrow)
 */

public class WebViewActivity extends BaseIRActivity {

    private static final String LOG_TAG = "WebViewActivity";

    public static final String NEWS_HTML_TAG = "news_html_tag";

    private WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_webview);
        configureToolbar(toolbar, true);

        webview = (WebView) findViewById(R.id.webView);
        webview.setWebViewClient(createWebViewClient()); // links are opened in another application

        if (getIntent().hasExtra(NEWS_HTML_TAG)) {
            Log.d(LOG_TAG, "Showing news details from String");

            String htmlString = getIntent().getStringExtra(NEWS_HTML_TAG);
            // No base or history URL is set, and the HTML is read as UTF-8. Without the extra,
            // nothing is loaded and the view stays empty.
            webview.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
        }
    }


    /**
     * Create and configure WebViewClient.
     *
     * @return WebViewClient
     */
    private WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //force url to open in another application
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Every navigation leaves the WebView, and returning true stops in-app loading. If
                // no installed app handles the URI, nothing is opened.
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(LOG_TAG, "No app to open " + url, e);
                }
                return true;
            }
        };
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow closes this screen. All other items go to the base class.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
