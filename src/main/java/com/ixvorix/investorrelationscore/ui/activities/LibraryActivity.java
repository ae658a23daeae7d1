/*
 * Hosts the investor-relations library screen and switches its content area between native library
 * fragments and web pages picked from a slide-out drawer. On tablets one content fragment shows
 * the library; on phones a category list and a document list take turns, with mViewMode recording
 * which one is shown. The main controller reports back through onFinishedInitialisation and
 * onStartRefreshing, which drive the loading state and the language button. Live stream data is
 * fetched on a fresh start and answered through onResponse/onErrorResponse, which update a footer
 * and schedule an alarm. The view mode and web URL are saved in the instance state and read back
 * in onCreate.
 */
package com.ixvorix.investorrelationscore.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.interfaces.ControllerInitializedListener;
import com.ixvorix.investorrelationscore.model.LiveEvent;
import com.ixvorix.investorrelationscore.network.LiveStreamingBroadCastReceiver;
import com.ixvorix.investorrelationscore.network.LiveStreamingManager;
import com.ixvorix.investorrelationscore.network.UtilLiveStream;
import com.ixvorix.investorrelationscore.pushnotification.GCMIntentService;
import com.ixvorix.investorrelationscore.pushnotification.PushNotificationRegistrationInfo;
import com.ixvorix.investorrelationscore.pushnotification.RegisterPushNotificationService;
import com.ixvorix.investorrelationscore.tools.IRStatus;
import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.ixvorix.investorrelationscore.ui.fragments.CategoryListFragment;
import com.ixvorix.investorrelationscore.ui.fragments.ContentFragment;
import com.ixvorix.investorrelationscore.ui.fragments.DocumentListFragment;
import com.ixvorix.investorrelationscore.ui.fragments.IRWebViewFragment;
import com.ixvorix.investorrelationscore.ui.fragments.TabletContentFragment;
import com.ixvorix.investorrelationscore.ui.views.DisplayRequestHandler;
import com.ixvorix.investorrelationscore.ui.views.LiveStreamFooter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as controller listener, drawer item click listener and Volley response/error listener, so a
 * single instance receives every callback these screens need.
 */
public class LibraryActivity extends BaseIRActivity implements ControllerInitializedListener, AdapterView.OnItemClickListener, Response.Listener<JSONObject>, Response.ErrorListener {

    private final static String DEBUG_TAG = "LibraryActivity";
    public static final String DISPLAYED_CATEGORY_INDEX = "displayed_category_index";
    private static final String WEB_VIEW_URL = "web_view_url";
    private static final String VIEW_MODE = "ViewMode";
    /**
     * Static, so it outlives a recreated activity within the same process; the splash screen is
     * therefore started at most once until the process ends, and a launch with a document link
     * clears it before onStart runs.
     */
    private static boolean sShouldShowSplashscreen = true;
    /**
     * Tablet library fragment tag; onCreate looks the fragment up by this tag so a recreated
     * activity reuses the one the FragmentManager restored.
     */
    private static final String TAG_LIBRARY_FRAGMENT = "library_fragment";
    private CategoryListFragment mCategoryListFragment;
    private DocumentListFragment mDocumentListFragment;
    /**
     * The library fragment currently in use: the tablet content fragment, or on phones whichever
     * of the category or document list is shown; loading, back handling and the language overlay
     * are delegated to it.
     */
    private ContentFragment mLibraryFragment;
    private IRWebViewFragment mWebViewFragment;


    private Toolbar toolbar;
    private TextView mLanguageButton;
    /**
     * The URL displayed in the activity.
     */
    private String mTargetURL;
    private String mAllianzContentURL;

    private DrawerLayout mRootContainer;
    private LiveStreamingBroadCastReceiver liveStreamingBroadCastReceiver;
    /**
     * When set, it is handed to super.onConfigurationChanged only after initialization succeeds,
     * and is then cleared.
     */
    private Configuration postponedConfiguration = null;
    private LiveStreamFooter liveStreamFooter;
    /**
     * The documentLink that the UI should use to load a document. It is used in the callback onFinishedInitialisation.
     */
    private String documentLink;

    /**
     * Keeps the document link from being loaded more than once if the initialization callback
     * fires repeatedly.
     */
    private boolean loadDocumentAlreadyCalled = false;

    /**
     * Used to track the currently displayed content
     */
    private ViewMode mViewMode;

    private DeviceType mDeviceType;
    /**
     * Array index equals the drawer row position, which onItemClick uses to find the chosen entry.
     */
    private SlideMenuItem[] listEntries;

    /**
     * On success, applies any postponed configuration first and, in a library mode, loads the
     * pending document before loading the content. loadingStopped runs on failure too, so the
     * loading state always ends.
     */
    @Override
    public void onFinishedInitialisation(IRStatus status) {
        Log.d(DEBUG_TAG, "onFinishedInitialisation");
        if (status.getIRStatusTag() == IRStatus.CommandStatus.STATUS_OK) {
            if (postponedConfiguration != null) {
                // apply the postponed configuration change.
                super.onConfigurationChanged(postponedConfiguration);
                postponedConfiguration = null;
            }
            // Load library content if we are in library mode.
            if (mViewMode == ViewMode.NATIVE || mViewMode == ViewMode.SMARTPHONE_CATEGORY_LIST || mViewMode == ViewMode.SMARTPHONE_DOCUMENTS_LIST) {
                if (documentLink != null && !loadDocumentAlreadyCalled) {
                    loadDocumentAlreadyCalled = true;
                    mLibraryFragment.loadDocument(documentLink);
                }
                mLibraryFragment.loadContent();
            }
        }
        loadingStopped();
    }

    /**
     * Wires up tracking, push registration, layout, drawer and fragments, then picks the initial
     * view mode. Views must be found after setContentView, and configureToolbar runs before
     * initDrawerMenu because the drawer toggle uses the toolbar field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IRTrackingHelper.getInstance().startTracking();
        Log.d(DEBUG_TAG, "Tracking started");

        //should start new instance of RegisterPushNotificationService
        Intent intent = new Intent(this, RegisterPushNotificationService.class);
        startService(intent);
        Log.d(DEBUG_TAG, "RegisterPushNotificationService");

        Log.d(DEBUG_TAG, "onCreateStarted");

        // Boolean resource, so the device class follows the resource qualifiers rather than any
        // runtime measurement.
        final boolean isDeviceTablet = getResources().getBoolean(R.bool.isTablet);
        mDeviceType = isDeviceTablet ? DeviceType.TABLET : DeviceType.SMARTPHONE;

        // Non-null only when launched from a push notification that carries a document link; it is
        // loaded later in onFinishedInitialisation.
        documentLink = getIntent().getStringExtra(GCMIntentService.DOCUMENT_LINK);

        // The app was launched with a document link: use the device language
        if (documentLink != null) {
            //prevents showing the splashscreen
            sShouldShowSplashscreen = false;

            // Compares the controller language with the device's, which counts as English unless it
            // is German (as in MainController). The controller is switched only when they differ.
            if (!MainController.getInstance().getLanguage().toString().toLowerCase().equals(Locale.getDefault().getLanguage().equals("de") ? "de" : "en")) {
                MainController.getInstance().switchLanguage();
            }
        }

        setContentView(R.layout.library_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mLanguageButton = (TextView) findViewById(R.id.language_switch_text);
        liveStreamFooter = (LiveStreamFooter) findViewById(R.id.live_stream_footer_view);

        initLanguageButton();

        mLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLanguage();
            }
        });

        // The toolbar must be assigned before initDrawerMenu, since the drawer toggle is built
        // with it.
        configureToolbar(toolbar, false);
        initDrawerMenu();
        // Get different fragments
        FragmentManager fragmentManager = getFragmentManager();

        // Reuses fragments by tag after recreation; otherwise new ones are created, and the phone
        // starts on the category list.
        if (mDeviceType == DeviceType.TABLET) {
            mLibraryFragment = (TabletContentFragment) fragmentManager.findFragmentByTag(TAG_LIBRARY_FRAGMENT);
            if (mLibraryFragment == null) {
                mLibraryFragment = new TabletContentFragment();
            }
        } else {
            mCategoryListFragment = (CategoryListFragment) getFragmentManager().findFragmentByTag(ViewMode.SMARTPHONE_CATEGORY_LIST.toString());
            if (mCategoryListFragment == null) {
                mCategoryListFragment = new CategoryListFragment();
            }

            mDocumentListFragment = (DocumentListFragment) getFragmentManager().findFragmentByTag(ViewMode.SMARTPHONE_DOCUMENTS_LIST.toString());
            if (mDocumentListFragment == null) {
                mDocumentListFragment = new DocumentListFragment();
            }
            mLibraryFragment = mCategoryListFragment;
        }
        mWebViewFragment = new IRWebViewFragment();
        if (savedInstanceState != null) {
            // state was restored
            mViewMode = ViewMode.fromInteger(savedInstanceState.getInt(VIEW_MODE, 0));
            if (mViewMode == ViewMode.SMARTPHONE_DOCUMENTS_LIST) {
                mLibraryFragment = mDocumentListFragment;
            }
        } else {
            // Treat the Library as the default content
            mViewMode = isDeviceTablet ? ViewMode.NATIVE : ViewMode.SMARTPHONE_CATEGORY_LIST;
            // Live streams are fetched only on a fresh start, not after recreation.
            fetchLiveStreamData();
        }
        Log.d(DEBUG_TAG, "onCreate finished");

        // Restore the web view URL for the non-library view modes.
        if (mViewMode.getID() > ViewMode.SMARTPHONE_DOCUMENTS_LIST.getID()) {
            mTargetURL = savedInstanceState.getString(WEB_VIEW_URL);
        }
        // If no refresh is running, the loading state ends now instead of waiting for the
        // controller callback.
        if (!MainController.isRefreshing()) {
            loadingStopped();
        }
        if (savedInstanceState == null) {
            // avoid re-selecting
            selectActiveFragment(mViewMode);
        }
        updateLibraryOnVersionChange();
    }

    /**
     * Checks if there has been an update to the application since the last app-start.
     * If yes it triggers a library update in order to update the internal database.
     */
    protected void updateLibraryOnVersionChange() {
        if (appVersionChanged(this)) {
            MainController.getInstance().initialize(this, this, new DisplayRequestHandler(this));
            MainController.getInstance().triggerLibraryUpdate();
        }
    }

    /**
     * Reads the version stored with the push registration info; Integer.MIN_VALUE counts as no
     * recorded version and never reports a change, as does an equal version.
     */
    private boolean appVersionChanged(Context context) {
        PushNotificationRegistrationInfo registrationInfo = PersistenceManager.getPushNotificationRegistrationInfo(context);
        int currentVersion = getAppVersion(context);

        if (registrationInfo.getRegisteredVersion() != currentVersion && registrationInfo.getRegisteredVersion() != Integer.MIN_VALUE) {
            Log.i(DEBUG_TAG, "App version changed.");
            return true;
        }

        return false;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * This activity is passed as context, success listener and error listener, so results arrive
     * in onResponse or onErrorResponse; exceptions thrown while starting the request are only
     * printed.
     */
    private void fetchLiveStreamData() {
        // fetching the live stream data from the server
        // return value and will be processed at the callback method 'onResponse()'
        try {
            LiveStreamingManager.fetchLiveStreams(this, this, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the drawer with five entries whose URL picks the content: the "native:" prefix marks
     * the library, and the others are asset paths resolved in onItemClick.
     */
    private void initDrawerMenu() {
        mRootContainer = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ListView drawerList = (ListView) findViewById(R.id.drawer_menu_list);
        drawerList.setFooterDividersEnabled(true);

        listEntries = new SlideMenuItem[5];
        listEntries[0] = new SlideMenuItem(getString(R.string.library), "native:Lib");
        listEntries[1] = new SlideMenuItem(getString(R.string.share), "www/index.html#/share");
        listEntries[2] = new SlideMenuItem(getString(R.string.bonds), "www/index.html#/bonds");
        listEntries[3] = new SlideMenuItem(getString(R.string.calendar), "www/index.html#/calendar");
        listEntries[4] = new SlideMenuItem(getString(R.string.contact), "www/index.html#/contact");

        // The toggle ties the toolbar home icon to the drawer; each open or close refreshes the
        // options menu and the language button.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mRootContainer, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                // to trigger calls of onPrepareOptionsMenu()
                invalidateOptionsMenu();
                updateLanguageSwitchButton();
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                // set an empty title
                getSupportActionBar().setTitle("");
                // to trigger calls of onPrepareOptionsMenu()
                invalidateOptionsMenu();
                updateLanguageSwitchButton();
            }
        };

        // syncState aligns the toggle indicator with the drawer's current state before the
        // listener is registered.
        drawerToggle.syncState();
        mRootContainer.addDrawerListener(drawerToggle);

        // ArrayAdapter shows each item's toString, which returns the title.
        drawerList.setAdapter(new ArrayAdapter<SlideMenuItem>(this, R.layout.ir_sliding_menu_item, listEntries));
        drawerList.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //always initialize the controller, because it checks internally if it was previously initialized.
        MainController.getInstance().initialize(this, this, new DisplayRequestHandler(this));

        //if the activity was launched from the background, we do not want to show the splash screen
        if (sShouldShowSplashscreen) {
            Intent splashIntent = new Intent(this, SplashscreenActivity.class);
            startActivity(splashIntent);
            sShouldShowSplashscreen = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Live stream status can change while the activity is paused, so the footer is checked
        // again on every resume.
        updateLiveStreamFooter();

        try {
            IRTrackingHelper.getInstance().trackPageView("Library");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Tracking data is flushed on every pause; failures are only printed so they cannot
            // break the lifecycle.
            IRTrackingHelper.getInstance().getTrackerInstance().flushBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(DEBUG_TAG, "Tracking paused");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tracker is stopped only when the activity is destroyed.
        IRTrackingHelper.getInstance().stopTracker();
        Log.d(DEBUG_TAG, "Tracking stopped");
    }

    /**
     * The button stays disabled until updateLanguageSwitchButton sees that the refresh has ended.
     */
    @Override
    public void onStartRefreshing() {
        if (mLanguageButton != null) {
            mLanguageButton.setEnabled(false);
        }
    }

    /**
     * Ends the loading state: tells the library fragment, refreshes the language button, shows the
     * action bar and rebuilds the options menu.
     */
    private void loadingStopped() {
        if (mLibraryFragment != null) {
            mLibraryFragment.loadingStopped();
        }
        updateLanguageSwitchButton();

        getSupportActionBar().show();
        invalidateOptionsMenu();
    }

    /**
     * Checks and sets the initial language on the main button on startup
     */
    private void initLanguageButton() {
        mLanguageButton.setEnabled(true);
        if (MainController.getInstance().getLanguage() == MainController.Locales.DE) {
            mLanguageButton.setText(getString(R.string.english));
        } else {
            mLanguageButton.setText(getString(R.string.german));
        }
    }

    /**
     * Creates a new fragment according to the ViewMode passed as function argument.
     */
    private void selectActiveFragment(ViewMode viewMode) {
        String fragmentTag = null;
        Fragment fragment = null;
        boolean switchingFromDocumentToCategory = false;
        switch (viewMode) {
            case WEBVIEW:
                mWebViewFragment = new IRWebViewFragment();
                if (mTargetURL != null) {
                    mWebViewFragment.loadUrl(mTargetURL);
                }
                if (mAllianzContentURL != null) {
                    mWebViewFragment.setAllianzContentURL(mAllianzContentURL);
                }
                fragment = mWebViewFragment;
                fragmentTag = viewMode.toString();
                break;
            case SMARTPHONE_DOCUMENTS_LIST:
                mLibraryFragment = mDocumentListFragment;
                fragmentTag = ViewMode.SMARTPHONE_DOCUMENTS_LIST.toString();
                break;
        }
        // the web view fragment is shown as created above
        if (viewMode != ViewMode.WEBVIEW) {
            if (mLibraryFragment instanceof DocumentListFragment) {
                switchingFromDocumentToCategory = true;
                switchFromDocumentToCategory();
            } else if (viewMode == ViewMode.NATIVE) {
                fragment = mLibraryFragment;
                fragmentTag = TAG_LIBRARY_FRAGMENT;
            } else {
                fragment = mLibraryFragment;
                fragmentTag = ViewMode.SMARTPHONE_CATEGORY_LIST.toString();
            }
        }
        if (!switchingFromDocumentToCategory && fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, fragmentTag);
            // commitAllowingStateLoss lets this run from drawer clicks even after the state was
            // saved, at the cost of losing the change if the activity is then killed.
            ft.commitAllowingStateLoss();
        }
        updateLiveStreamFooter();
    }

    @Override
    public void onBackPressed() {
        if (mRootContainer.isDrawerOpen(Gravity.START)) {
            mRootContainer.closeDrawer(Gravity.START);
        } else if (mViewMode.getID() > ViewMode.SMARTPHONE_DOCUMENTS_LIST.getID()) {
            super.onBackPressed();
        } else {
            if (mDeviceType == DeviceType.TABLET) {
                if (mLibraryFragment.shouldFinish()) {
                    finish();
                }
            } else {
                switch (mViewMode) {
                    case SMARTPHONE_DOCUMENTS_LIST:
                        switchFromDocumentToCategory();
                        break;
                    default:
                        super.onBackPressed();
                        break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon opens the drawer, but not during a refresh; returning true consumes the
        // click either way.
        if (item.getItemId() == android.R.id.home) {
            // open the slide menu unless a refresh is running
            if (!MainController.isRefreshing()) {
                mRootContainer.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used for developing, so we can catch possibly harmful actions.
     */
    private void activateStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }

    // --------------------------------------------------------------------------------------
    // UI support

    /**
     * This method is called upon the "Switch Language" button
     */
    private void switchLanguage() {
        Log.d(DEBUG_TAG, "mLanguageButton pressed.");
        // prevent double switch before the overlay is shown
        mLanguageButton.setEnabled(false);
        // This method shows the loading overlay.
        mLibraryFragment.showSwitchLanguageOverlay(MainController.getInstance().getLanguage());
        MainController.getInstance().switchLanguage();
        updateLanguageSwitchButton();
    }


    /* Events */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(VIEW_MODE, mViewMode.getID());
        if (mViewMode != ViewMode.NATIVE) {
            savedInstanceState.putString(WEB_VIEW_URL, mTargetURL);
        } else if (mViewMode == ViewMode.SMARTPHONE_CATEGORY_LIST || mViewMode == ViewMode.SMARTPHONE_DOCUMENTS_LIST) {
            savedInstanceState.putInt(VIEW_MODE, mViewMode.getID());
        }
    }

    /**
     * Supports the toggling between DocumentListView and CategoryListView
     */

    public void switchFromDocumentToCategory() {
        mViewMode = ViewMode.SMARTPHONE_CATEGORY_LIST;
        mLibraryFragment = mCategoryListFragment;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, 0, 0);
        ft.replace(R.id.container, mCategoryListFragment, mViewMode.toString());
        ft.commit();
        invalidateOptionsMenu();
        updateLanguageSwitchButton();
    }

    /**
     * The document list receives its category before the transaction replaces the container. The
     * call is ignored unless the category list is showing.
     */
    public void switchFromCategoryToDocument(IRCategoryObject category) {
        // only possible from the category list
        if (mViewMode != ViewMode.SMARTPHONE_CATEGORY_LIST) {
            return;
        }
        setDocumentListContent(category);
        mViewMode = ViewMode.SMARTPHONE_DOCUMENTS_LIST;
        mLibraryFragment = mDocumentListFragment;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, 0, 0);
        ft.replace(R.id.container, mDocumentListFragment, mViewMode.toString());
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
        updateLanguageSwitchButton();
    }


    private void setDocumentListContent(IRCategoryObject category) {
        mDocumentListFragment.setContent(category);
    }

    public void setAllianzContentURL(String URL) {
        mAllianzContentURL = URL;
    }

    public void setTargetURL(String URL) {
        mTargetURL = URL;
    }

    /**
     * Ids are ordered so that comparisons with SMARTPHONE_DOCUMENTS_LIST split library modes (0 to
     * 2) from web modes (3 and 4).
     */
    private enum ViewMode {
        NATIVE(0),
        SMARTPHONE_CATEGORY_LIST(1),
        SMARTPHONE_DOCUMENTS_LIST(2),
        WEBVIEW(3),
        DISCLAIMERVIEW(4);

        private int mId;

        ViewMode(int viewID) {
            this.mId = viewID;
        }

        public int getID() {
            return mId;
        }

        /**
         * Converts a saved id back into a mode; any id outside 0 to 4 returns null.
         */
        public static ViewMode fromInteger(int id) {
            switch (id) {
                case 0:
                    return NATIVE;
                case 1:
                    return SMARTPHONE_CATEGORY_LIST;
                case 2:
                    return SMARTPHONE_DOCUMENTS_LIST;
                case 3:
                    return WEBVIEW;
                case 4:
                    return DISCLAIMERVIEW;
            }
            return null;
        }

        @Override
        public String toString() {
            switch (getID()) {
                case 0:
                    return "NATIVE";
                case 1:
                    return "SMARTPHONE_CATEGORY_LIST";
                case 2:
                    return "SMARTPHONE_DOCUMENTS_LIST";
                case 3:
                    return "WEBVIEW";
                case 4:
                    return "DISCLAIMERVIEW";
            }
            return null;
        }

    }

    private enum DeviceType {
        TABLET(0),
        SMARTPHONE(1);

        DeviceType(int id) {
        }
    }

    /**
     * A drawer entry: the title is shown in the list and the URL chooses the content in
     * onItemClick.
     */
    private class SlideMenuItem {
        private final String title;
        private final String url;

        public SlideMenuItem(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getURL() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }

    }

    // --------------------------------------------------------------------------------------
    // Sliding menu

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemCode) {
        // Runs while mViewMode still holds the previous mode; visibility for the new mode is set
        // in the branches below.
        updateLanguageSwitchButton();
        final String fragmentUrl = listEntries[position].getURL();
        mRootContainer.closeDrawers();
        view.setSelected(true);
        if (fragmentUrl.contains("native:")) {
            if (mDeviceType == DeviceType.TABLET) {
                mViewMode = ViewMode.NATIVE;
            } else {
                mViewMode = ViewMode.SMARTPHONE_CATEGORY_LIST;
            }
            mLanguageButton.setVisibility(View.VISIBLE);
        } else {
            mLanguageButton.setVisibility(View.INVISIBLE);
            if (fragmentUrl.contains("share") || fragmentUrl.contains("bonds")) {
                String url;
                if (fragmentUrl.contains("bonds")) {
                    try {
                        IRTrackingHelper.getInstance().trackPageView("Bonds");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    url = "file:///android_asset/" + fragmentUrl;
                    setAllianzContentURL(String.format("http://charts3.equitystory.com/teaser/allianzmobile/%s/list", getString(MainController.getInstance().getLanguage() == MainController.Locales.DE ? R.string.german : R.string.english)));
                } else {
                    url = String.format("http://charts3.equitystory.com/chart/allianzmobile/%s#", getString(MainController.getInstance().getLanguage() == MainController.Locales.DE ? R.string.german : R.string.english));
                }
                setTargetURL(url);
                mViewMode = ViewMode.WEBVIEW;
            } else {
                final String url = "file:///android_asset/" + fragmentUrl;
                setTargetURL(url);
                mViewMode = ViewMode.WEBVIEW;
            }
        }
        mRootContainer.closeDrawers();
        selectActiveFragment(mViewMode);
    }

    /**
     * Whenever our fragment or our viewmode changes, the language switch button might change as well.
     * Hence, checks for the visibility and the activation of the button are gathered in one method.
     */
    private void updateLanguageSwitchButton() {
        initLanguageButton();
        if (mViewMode == ViewMode.WEBVIEW || mViewMode == ViewMode.SMARTPHONE_DOCUMENTS_LIST) {
            mLanguageButton.setVisibility(View.GONE);
        } else {
            mLanguageButton.setVisibility(View.VISIBLE);
        }
        mLanguageButton.setEnabled(!MainController.isRefreshing());
    }

    /**
     *Checks if the bottom live stream footer should be shown or not
     */
    private void updateLiveStreamFooter() {
        if (liveStreamFooter != null) {
            LiveEvent actualEvent = UtilLiveStream.checkLiveStreams(PersistenceManager.getLiveStreamingEvents(getApplicationContext()));
            liveStreamFooter.setVisibility(actualEvent != null && actualEvent.isOnline() ? View.VISIBLE : View.GONE);
            if (actualEvent != null && actualEvent.isOnline()) {
                liveStreamFooter.update(actualEvent);
            }
        }
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        Log.d(DEBUG_TAG, "fetch Succeed");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            updateLiveStreamFooter();

            LiveEvent actualEvent = UtilLiveStream.checkLiveStreams(PersistenceManager.getLiveStreamingEvents(getApplicationContext()));
            if (actualEvent != null) {
                UtilLiveStream.scheduleAlarm(this, actualEvent);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.d(DEBUG_TAG, "error refreshing live events", volleyError);
    }
}
