/*
 * Shows the web page named by the intent's URL extra full screen in a WebView, with a loading
 * overlay that is hidden once a page finishes loading. Links ending in .mp4 or .3gp are not loaded
 * in the WebView; they go to an external video player through an ACTION_VIEW intent. Scripts may
 * open windows, zoom is enabled and scroll bars are hidden. The fullscreen window flag is set in
 * onCreate and set again after each configuration change.
 */
package com.ixvorix.investorrelationscore.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixvorix.investorrelationscore.R;

/**
 * show webcast fullscreen
 */
public class MediaStreamActivity extends Activity {

    /**
     * Intent extra key under which callers pass the address to load.
     */
    public static final String URL_TAG = "URL";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The address is read from the launching intent before the layout is set and is loaded at
        // the end of onCreate.
        String url = getIntent().getStringExtra(URL_TAG);
        setContentView(R.layout.media_steam_layout);
        // fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebView webView = (WebView) findViewById(R.id.webView);

        // Declared final so the anonymous WebViewClient below can hide it.
        final RelativeLayout loadingOverlay = (RelativeLayout) findViewById(R.id.loadingOverlay);

        // Lets page scripts request new windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        // mehr Zoom ermoeglichen, als default
        webView.getSettings().setSupportZoom(true);
        // Built-in zoom controls turn on pinch zooming on top of setSupportZoom.
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setAllowFileAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the end of the string is tested, so "clip.mp4?x=1" does not match and loads
                // inside the WebView.
                if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d("MediaStreamActivity", "No app to play " + url, e);
                    }
                    // Returning true keeps the WebView from loading the video URL itself, even
                    // when no player app was found.
                    return true;
                }

                // For every other URL the default WebViewClient answer lets the WebView load it in
                // place.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once, for example on redirects; hiding an
                // overlay that is already gone changes nothing.
                loadingOverlay.setVisibility(View.GONE);

                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The fullscreen flag, set in onCreate, is applied again after a configuration change.
        super.onConfigurationChanged(newConfig);

        // fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
