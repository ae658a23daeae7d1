/*
 * Hosts a WebView, retained across configuration changes, and routes link taps in its client. File
 * URLs outside the bundled assets are blocked. PDF links are downloaded in the background and
 * shown by the display request handler. A disclaimer marker loads the content URL after a
 * connectivity check, and mailto and tel links open other apps. URLs carrying a JSON query become
 * calendar inserts, news pages or contact pages through MainController. Any other URL loads in
 * place and is remembered in mCurrentURL, which takes priority over mTargetUrl when the view is
 * created again.
 */
package com.ixvorix.investorrelationscore.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.interfaces.DisplayRequestInterface;
import com.ixvorix.investorrelationscore.interfaces.InternetConnectionListener;
import com.ixvorix.investorrelationscore.network.InternetConnectionChecker;
import com.ixvorix.investorrelationscore.network.NetworkDataTransfer;
import com.ixvorix.investorrelationscore.ui.views.DisplayRequestHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IRWebViewFragment extends Fragment {

    private static final String DEBUG_TAG = IRWebViewFragment.class.getSimpleName();
    /**
     * JSON key holding the link that showNewsDetail opens.
     */
    public static final String WEBLINK_TAG = "weblink";
    /**
     * JSON key whose value selects the branch in checkIRType.
     */
    public static final String IR_TYPE = "irType";

    private WebView mWebView;

    /**
     * Last URL passed to loadUrl; it is loaded when the view is created and no in-page navigation
     * has happened yet.
     */
    private String mTargetUrl;

    /**
     * Last URL that the WebView was allowed to open by itself; it is restored first when the view
     * is rebuilt.
     */
    private String mCurrentURL;

    /**
     * Set in onAttach and used to start the mail intent and to build the connection checker.
     */
    private Context mContext;
    private String mAllianzContentURL;
    private InternetConnectionChecker internetConnectionChecker;

    private DisplayRequestInterface displayRequestHandler;

    public IRWebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the fragment instance across configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // the web view is the whole layout of this fragment
        mWebView = new WebView(getActivity());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Pages loaded from file URLs cannot send requests to other origins.
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setSupportMultipleWindows(false);

        displayRequestHandler = new DisplayRequestHandler(getActivity());
        // mContext is already set here, because onAttach runs before onCreateView.
        internetConnectionChecker = new InternetConnectionChecker(mContext);

        mWebView.setWebViewClient(new WebViewClient() {

            // Only a failure while the chart page is the target swaps in the bundled offline page;
            // other errors keep the default behaviour.
            @Override public void onReceivedError(WebView view,
                                                  WebResourceRequest request,
                                                  WebResourceError error) {
                super.onReceivedError(view, request, error);

                // show fallback only for the chart javascript thingy
                if (mTargetUrl != null && mTargetUrl.contains("http://charts3.equitystory.com")) {

                    String url = "file:///android_asset/www/";


                    // Language code of the device locale; only an exact "de" selects the German
                    // page, and any other code gets the English one.
                    String language = Locale.getDefault().getLanguage();

                    if (language.compareTo("de") == 0) {
                        url = url.concat("no_internet_de.html");
                    } else {
                        url = url.concat("no_internet_en.html");
                    }

                    mWebView.loadUrl(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only logs the request. The default implementation passes the URL on to the
                // String overload below, so all routing happens there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d(DEBUG_TAG, request.getUrl() + "");
                    Log.d(DEBUG_TAG, request.getUrl().getEncodedPath() + "");
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // local files are only opened from the bundled assets
                if (isLocalFileOutsideAssets(url)) {
                    Log.d(DEBUG_TAG, "Blocked local URL: " + url);
                    return true;
                }

                // decode the url before checking it
                String decodedUrl = Uri.decode(url);
                Log.d(DEBUG_TAG, "URL: " + decodedUrl);

                // Matches ".pdf" anywhere in the URL, including the query, and consumes the
                // navigation.
                if (decodedUrl.contains(".pdf")) {
                    // download the pdf and show it via the display request handler
                    new AsyncTask<String, Integer, String>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            // Runs off the main thread. Its String result is passed unchanged to
                            // onShowPDF, which runs on the main thread.
                            return NetworkDataTransfer.downloadAndStoreFileFromURL(params[ 0 ]);
                        }

                        @Override
                        protected void onPostExecute(String result) {


                            displayRequestHandler.onShowPDF(result);
                        }
                    }.execute(decodedUrl);
                    return true;

                }
                // Returning false lets the WebView continue with this URL too. The callback
                // registered by loadUrlWithNetworkCheck loads the URL set through
                // setAllianzContentURL.
                if (decodedUrl.contains("target:user_accepted_disclaimer")) {
                    loadUrlWithNetworkCheck(getAllianzContentURL());
                    return false;
                }
                if (decodedUrl.startsWith("mailto:")) {
                    // MailTo splits the address, subject, cc and body out of the mailto URL.
                    MailTo mailTo = MailTo.parse(decodedUrl);
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.setType("text/plain");
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    // The cc extra becomes an array only when the link has a cc; otherwise a null
                    // extra is put.
                    mailIntent.putExtra(Intent.EXTRA_CC, mailTo.getCc() != null ? new String[] { mailTo.getCc() } : null);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    try {
                        mContext.startActivity(mailIntent);
                    } catch (ActivityNotFoundException activityException) {
                        Log.d(DEBUG_TAG, "Sharing the mail address failed" + activityException);
                    }
                    // Reloading keeps the page state after the mail app has been launched or after
                    // the launch has failed.
                    view.reload();
                    return true;

                } else if (decodedUrl.startsWith("tel:")) {
                    // The tel link is consumed either way, so the WebView never tries to open it.
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_VIEW);
                        callIntent.setData(Uri.parse(decodedUrl));
                        startActivity(callIntent);
                        return true;
                    } catch (ActivityNotFoundException activityException) {
                        Log.d("Calling a Phone Number", "Call failed" + activityException);
                        return true;
                    }
                }
                if (decodedUrl.contains("index.html?calendarJson=")) {
                    // A limit of 2 keeps every '=' after the first one, so the JSON stays whole;
                    // for example, "index.html?json={"a":"b=c"}" gives {"a":"b=c"}.
                    String[] items = decodedUrl.split("=", 2);
                    createEvent(items[ 1 ]);
                    return true;
                }
                if (decodedUrl.contains("index.html?json=")) {
                    String[] items = decodedUrl.split("=", 2);
                    checkIRType(items[ 1 ]);
                    return true;
                }

                // Only URLs that no branch above handled are remembered and left for the WebView
                // to load.
                mCurrentURL = decodedUrl;
                return false;
            }
        });

        // A page reached by navigation takes priority over the originally requested target.
        if (mCurrentURL != null) {
            loadUrl(mCurrentURL);

        } else if (mTargetUrl != null) {
            loadUrl(mTargetUrl);
        }

        return mWebView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    private void loadUrlWithNetworkCheck(final String url) {
        // Loads url when the checker reports a connection; when the connection is lost, it shows
        // the bundled no-internet page for the device language. Both paths post to the WebView so
        // that loadUrl runs on its thread.
        internetConnectionChecker.registerCallback(new InternetConnectionListener() {
            @Override public void connected() {
                mWebView.post(new Runnable() {
                    @Override public void run() {
                        mWebView.loadUrl(url);
                    }
                });
            }

            @Override public void lost() {
                mWebView.post(new Runnable() {
                    @Override public void run() {

                        String url = "file:///android_asset/www/";
                        String language = Locale.getDefault().getLanguage();

                        if (language.compareTo("de") == 0) {
                            url = url.concat("no_internet_de.html");
                        } else {
                            url = url.concat("no_internet_en.html");
                        }

                        mWebView.loadUrl(url);

                    }
                });
            }
        });
    }

    private static boolean isLocalFileOutsideAssets(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        return path == null || !path.startsWith("/android_asset/") || path.contains("..");
    }

    public void loadUrl(String targetUrl) {

        // Before the view exists the URL is only stored, and onCreateView loads it later.
        if (mWebView != null) {
            mWebView.loadUrl(targetUrl);
        }

        mTargetUrl = targetUrl;
    }

    public String getAllianzContentURL() {
        return mAllianzContentURL;
    }

    public void setAllianzContentURL(String allianzContentURL) {
        mAllianzContentURL = allianzContentURL;
    }

    private void createEvent(String json) {
        String title = "";
        String description = "";
        String startString = "";
        try {
            // If a required key is missing, the remaining fields keep their empty defaults; the
            // optString results are discarded.
            JSONObject item = new JSONObject(json);
            title = item.getString("title");
            description = item.getString("notes");
            item.optString("headline");
            item.optString("displaydate");

            startString = item.getString("startDate");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        Calendar beginTime = null;
        // startString is never null here, so only an empty start date skips the begin time.
        if (startString != null && !startString.isEmpty()) {
            DateFormat dateFormatWithTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
            // If parsing fails, the Calendar keeps the current time, and that time is still used
            // as the event time.
            beginTime = Calendar.getInstance();
            try {
                beginTime.setTime(dateFormatWithTimeZone.parse(startString));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The event is all-day, with begin and end set to the same moment whenever a start time
        // exists.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        if (beginTime != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, beginTime.getTimeInMillis());
        }
        getActivity().startActivity(intent);

    }

    public void checkIRType(String json) {
        JSONObject jsonObject = null;
        // Stays empty when parsing fails or the key is missing, so no case matches and nothing
        // happens.
        String irType = "";
        try {
            jsonObject = new JSONObject(json);
            irType = jsonObject.getString(IR_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (irType) {
            case "calendar":
                createEvent(json);
                break;
            case "news":
                showNewsDetail(json);
                break;
            case "contact":
                // Only the redirect value is used; the personName lookup's result is discarded,
                // and an empty redirect opens nothing.
                String redirect = "";
                if (jsonObject != null) {
                    try {
                        redirect = jsonObject.getString("redirect");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        jsonObject.getString("personName");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!redirect.isEmpty()) {
                        showContactDetail(redirect);
                    }
                }
                break;

        }
    }

    public void showNewsDetail(String json) {
        String weblink = "";
        try {
            JSONObject newsItem = new JSONObject(json);
            weblink = newsItem.getString(WEBLINK_TAG);
            newsItem.getString("headline");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty weblink, whether from a parse failure or a missing key, leaves the current page
        // unchanged.
        if (!weblink.isEmpty()) {
            MainController.getInstance().showHTMLFromWeblink(weblink);
        }

    }

    public void showContactDetail(String redirect) {
        // Only a non-empty redirect is opened in a web view through MainController.
        if (!redirect.isEmpty()) {
            MainController.getInstance().openWebViewWithURL(redirect);
        }

    }
}
