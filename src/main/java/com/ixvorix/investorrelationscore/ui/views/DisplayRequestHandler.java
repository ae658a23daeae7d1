/*
 * Turns display requests into Android actions through the Context given at construction. Media
 * streams and news HTML start the app's own MediaStreamActivity or WebViewActivity with the value
 * as an intent extra. PDF and sheet requests both go through startIntentForFile, which builds an
 * ACTION_VIEW intent from a content URI and a MIME type derived from the file extension. Web links
 * use a plain ACTION_VIEW intent, and errors appear as a long custom toast. When no installed app
 * can handle a file or link, the failure is only logged.
 */
package com.ixvorix.investorrelationscore.ui.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.interfaces.DisplayRequestInterface;
import com.ixvorix.investorrelationscore.ui.activities.MediaStreamActivity;
import com.ixvorix.investorrelationscore.ui.activities.WebViewActivity;

import java.io.IOException;

public class DisplayRequestHandler implements DisplayRequestInterface {

    private final static String LOG_TAG = DisplayRequestHandler.class.getSimpleName();
    private final Context context;

    public DisplayRequestHandler(Context context){
        this.context = context;
    }

    @Override
    public void onShowPDF(final String filePath) {
        String path = "";

        // The canonical files-directory path is only logged; it takes no part in the URI that
        // startIntentForFile builds.
        try {
            path = context.getFilesDir().getCanonicalPath();
            Log.d(LOG_TAG, path);

        } catch (IOException e) {
            e.printStackTrace();
        }

        startIntentForFile(filePath);
    }

    @Override
    public void onShowMediaStream(String url) {
        Intent intent = new Intent(context, MediaStreamActivity.class);
        intent.putExtra(MediaStreamActivity.URL_TAG, url);
        context.startActivity(intent);
    }

    @Override
    public void onShowNewsDetails(String newsDetailsHtml) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewActivity.NEWS_HTML_TAG, newsDetailsHtml);
        context.startActivity(intent);
    }

    @Override
    public void showError(final String errorMessage) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View toastView = inflater.inflate(R.layout.toast_layout, null);

        // The root of toast_layout is cast straight to TextView, so that layout's root element
        // must be a TextView.
        TextView text = ((TextView) toastView);
        // The shown text always comes from the errorMessage string resource, whatever string is
        // passed in.
        text.setText(context.getString(R.string.errorMessage));


        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }


    @Override
    public void onShowSheet(String filePath) {
        startIntentForFile(filePath);
    }

    @Override
    public void openURLInBrowser(String URL) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(URL));
        try {
            // Without a browser or other app for this URI, the ActivityNotFoundException is caught
            // and only logged, so the call returns without any visible result.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(LOG_TAG, "No app to open " + URL, e);
        }
    }

    /*
    *
    *   PRIVATE HELPER
    *
    * */
    private void startIntentForFile(String filePath){
        // For example "docs/report.pdf" gives the extension "pdf", which the MIME map turns into
        // "application/pdf"; an extension the map does not know yields a null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // filePath is appended unchanged to the prefix stored in the content_provider_path
        // resource, and no check is made that the file exists.
        Uri uri = Uri.parse(context.getString(R.string.content_provider_path) + filePath);
        intent.setDataAndType(uri, mimeType);
        // When no installed app handles the URI and type, nothing is opened.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(LOG_TAG, "No app to view " + filePath, e);
        }
    }
}
