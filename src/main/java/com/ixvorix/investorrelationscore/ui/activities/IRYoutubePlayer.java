package com.ixvorix.investorrelationscore.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

/**
 * Plays a YouTube video (videos of the library, live streams) in YouTube's own embed page.
 */
public class IRYoutubePlayer extends Activity {

    private static final String VIDEO_ID_EXTRA = "video_id_extra";

    private WebView mWebView;

    public static void startVideo(Context context, String videoId) {
        Intent intent = new Intent(context, IRYoutubePlayer.class);
        intent.putExtra(VIDEO_ID_EXTRA, videoId);
        // the live stream alarm receiver and the controller start it from a context without a task
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // the player's own navigations stay in this web view
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        // YouTube's embedded player wants the app named in the Referer header
        mWebView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra(VIDEO_ID_EXTRA),
                Collections.singletonMap("Referer", "https://" + getPackageName()));
    }

    @Override
    protected void onDestroy() {
        // stops the playback with the screen
        mWebView.destroy();
        super.onDestroy();
    }
}
