package com.ixvorix.investorrelationscore.documents;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.dbmanagement.DBManager;
import com.ixvorix.investorrelationscore.network.NetworkDataTransfer;
import com.ixvorix.investorrelationscore.network.TaskResultAction;
import com.ixvorix.investorrelationscore.tools.IRStatus;
import com.ixvorix.investorrelationscore.tools.PListToHashMapConverter;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;
import com.ixvorix.investorrelationscore.tools.ThreadSyncHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;

/**
 * DocumentManager is the central component of IR SKD. It acts as the real implemented subclass for IDocumentManager interface
 * and functions as intermediate between communication with IR Network, as well as providing communication with the Shelf UI.
 * It provides Threads and Handling routines to support Asynchronous processing of several encapsulated parts like e.g. Database operations.
 * <p>
 * The DocumentManager is not meant to be used by implementations of this SKD as its functionality is exposed through the
 * IDocumentManager interface.
 */
public class DocumentManager implements DocumentManagerProtocol, IDocumentManager {
    private static final String HARDCODED_CATEGORY_TITLE_FINANCIAL_SUPPLEMENTS = "Financial supplements";
    private static final String HARDCODED_CATEGORY_TITLE_ANALYST_PRESENTATIONS = "Analyst presentations";
    private static final String DEBUG_TAG = "DocumentManager";
    private static DocumentManager mDocumentManager;
    /**
     * Caches in Memory cache to store downloading content; synchronized, as the UI and the
     * background thread both use it
     */
    private Map<String, IRDocumentObject> mDownloadProgressHandlerStore;
    /**
     * Last download progress value that was reported to a document
     */
    private float mLastDownloadProgressValue;
    /**
     * Handle for the main thread, e.g. to provide responses to the main thread
     */
    private Handler mMainThreadHandler = new Handler();
    /**
     * Handle for background thread which can be used to execute long running tasks
     */
    private Handler mBackgroundThreadHandler;
    /**
     * Holds the language code. The language code is retrieved from the device settings.
     */
    private String mCurrentDocumentLanguage;
    /**
     * Map between the file names of documents and their corresponding image data represented as byte array;
     * synchronized, as the prefetch pool and the cover threads fill it at once
     */
    private Map<String, ByteBuffer> mDocumentImageCache;
    /**
     * provides some common objects which are used generally within the SKD
     */
    private Context mContext;
    /**
     * Delegated object for the IRUIShelfProtocol. Needs to be provided by the implementer of the SKD
     */
    private IRUIShelfProtocol mShelfDelegate;
    /**
     * Instance of database manager, which is responsible for all interactions with db data
     */
    private DBManager mDBManager;
    /**
     * Caches de documents that are readily sorted
     */
    private HashMap<Long, ArrayList<IRDocumentObject>> mSortedDocumentsCache;
    /**
     * Instance of NetworkDataTransfer which is used to make requests. Is set up new if language is switched
     */
    private NetworkDataTransfer mNetworkDataTransfer;
    /**
     * Holds the different URL's for fetching data. The URL can variate with language.
     */
    private URLHolder mURLHolderForCurrentLanguage;
    /**
     * The ordered categories for the current document language
     */
    private IRCategoryObject[] mCategories;
    /**
     * Holds the resource references to all default images
     */
    private HashMap<String, Integer> mDefaultImageNameToResourceMap;

    /**
     * Constructor of DocumentManager
     *
     * @param context       Needs to be the base context of the EntryAppliation
     * @param shelfDelegate Implementation of IRUIShelfProtocol which is provided by implementer of the SKD
     */
    private DocumentManager(Context context, IRUIShelfProtocol shelfDelegate) {
        // set context and standard parameters
        mContext = context;
        // instantiate database manager
        mDBManager = new DBManager(mContext);
        // set delegate
        mShelfDelegate = shelfDelegate;
        // call private setup method
        this.createDocumentsManagerBackgroundThread();
        // Init current document language
        setDocumentLanguage(Locale.getDefault()
                .getLanguage());
        // One entry for each of the 11 default shelf images, keyed by the file name stored on a
        // category.
        mDefaultImageNameToResourceMap = new HashMap<String, Integer>(
                11);
        mDefaultImageNameToResourceMap.put("shelf_audio.png",
                R.drawable.shelf_audio);
        mDefaultImageNameToResourceMap.put("shelf_ireport.png",
                R.drawable.shelf_ireport);
        mDefaultImageNameToResourceMap.put("shelf_news.png",
                R.drawable.shelf_news);
        mDefaultImageNameToResourceMap.put("shelf_pdf.png",
                R.drawable.shelf_pdf);
        mDefaultImageNameToResourceMap.put("shelf_presentation.png",
                R.drawable.shelf_presentation);
        mDefaultImageNameToResourceMap.put("shelf_report.png",
                R.drawable.shelf_report);
        mDefaultImageNameToResourceMap.put("shelf_valuereport.png",
                R.drawable.shelf_valuereport);
        mDefaultImageNameToResourceMap.put("shelf_xls_gestreift.png",
                R.drawable.shelf_xls_gestreift);
        mDefaultImageNameToResourceMap.put("shelf_xls_normal.png",
                R.drawable.shelf_xls_normal);
        mDefaultImageNameToResourceMap.put("shelf_video.png",
                R.drawable.shelf_video);
        mDefaultImageNameToResourceMap.put("shelf_xls.png", R.drawable.shelf_xls);
    }

    /**
     * setCurrentLanguageOfUI Sets the language for the documents that will be fetched.
     * The possible values for these language strings are defined as constants
     *
     * @param language String has to be in ISO format like e.g. "de" for German or "en" for English.
     *                 These strings are defined as strings responding to the locale object
     */
    private void setDocumentLanguage(String language) {
        // Any language other than "de", including region variants, falls back to "en".
        if (language.equals("de")) {
            mCurrentDocumentLanguage = "de";
        } else {
            mCurrentDocumentLanguage = "en";
        }

        // Only the URL holder is rebuilt here; the NetworkDataTransfer using it is recreated later
        // by initLanguageDependentComponents.
        mURLHolderForCurrentLanguage = new URLHolder(mCurrentDocumentLanguage, this.mContext);
    }

    public NetworkDataTransfer getNetworkDataTransfer() {
        return mNetworkDataTransfer;
    }

    /**
     * A null status means the update succeeded. The timestamp is saved only after the data
     * structures are rebuilt, so a failed update leaves it unset and the next language switch
     * retries. Either way the delegate is told on the main thread.
     */
    public void finishLibraryUpdate(final IRStatus status) {
        if (status == null) {
            initializeEssentialDataStructures();
            Log.d(DEBUG_TAG, "Ready!");
            PersistenceManager.saveLastUpdateTimestampForLanguage(mContext,
                    this.getCurrentDocumentLanguage());
        } else {
            this.mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    DocumentManager.this.mShelfDelegate.genericUpdateMethodFinished(status);
                }
            });
        }
    }

    public static DocumentManager getInstance() {
        if (mDocumentManager != null) {
            return mDocumentManager;
        } else {
            throw new RuntimeException(
                    "DocumentManager initialize not called before getInstance()");
        }
    }

    /**
     * Creates the DocumentManager and hands back the Interface prototype
     *
     * @param context application context
     * @param shelfDelegate shelfDelegate needs to implement IRUIShelfProtocol
     * @return IDocumentManager
     */
    public static IDocumentManager createDocumentManagerInterface(
            Context context, IRUIShelfProtocol shelfDelegate) {
        // Must run on a thread with a Looper, normally the main thread. The instance's main-thread
        // Handler binds to the constructing thread's looper, and every delegate callback is posted
        // through it. A second call replaces the singleton; the application context is kept rather
        // than the caller's context.
        mDocumentManager = new DocumentManager(
                context.getApplicationContext(), shelfDelegate);
        return DocumentManager.getInstance();
    }

    /**
     * The delegate call is posted to the main thread and skipped when there is no delegate.
     */
    public void handleError(final IRStatus irStatus) {
        Log.d(DEBUG_TAG, "An Error occured: " + irStatus.getErrorString());
        if (this.getShelfDelegate() != null) {
            this.mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    DocumentManager.this.getShelfDelegate().handleError(irStatus);
                }
            });
        }
    }

    public HashMap<String, Integer> getDefaultImageNameToRessourceMap() {
        return mDefaultImageNameToResourceMap;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being established counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public String getCurrentDocumentLanguage() {
        return mCurrentDocumentLanguage;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public Handler getBackgroundThreadHandler() {
        return mBackgroundThreadHandler;
    }

    @Override
    public void failedToLoadContentForDocument(
            IRDocumentObject documentObject, IRStatus irStatus) {
        // -1 marks the document as not downloading; leaving the download store lets a tap retry.
        this.mDownloadProgressHandlerStore.remove(documentObject.getIdentifier());
        documentObject.setDownloadProgress(-1);
        this.handleError(irStatus);
    }

    @Override
    public void contentLoadedForDocument(final IRDocumentObject document) {
        this.mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The database write runs on the background thread; only the delegate call goes to
                // the main thread.
                DocumentManager.this.getDBManager().updateDocumentObject(document);
                DocumentManager.this.mDownloadProgressHandlerStore
                        .remove(document.getIdentifier());
                DocumentManager.this.mLastDownloadProgressValue = -1f;
                document.setDownloadProgress(-1f);
                DocumentManager.this.mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DocumentManager.this.getShelfDelegate().documentContentUpdated(document);
                    }
                });
            }
        });
    }

    @Override
    public boolean didWriteDataForDocument(IRDocumentObject document,
                                           float progress) {
        // The threshold is one value shared by all downloads and is stored rounded up, so after
        // 12.3 is reported, 12.8 is skipped and 13.0 is accepted. It starts at 0 and
        // contentLoadedForDocument resets it to -1, so the next download's first report always
        // passes.
        if (progress >= mLastDownloadProgressValue) {
            this.mLastDownloadProgressValue = (float) Math.ceil(progress);
            Log.d(DEBUG_TAG, "Download in progress: " + progress);
            document.setDownloadProgress(progress);
        }

        // Returns true once the document is no longer in the download store, which is how
        // cancelDownloadForDocument and invalidateCaches signal the transfer to stop.
        return !this.mDownloadProgressHandlerStore.keySet().contains(
                document.getIdentifier());
    }

    public DBManager getDBManager() {
        return mDBManager;
    }

    public IRUIShelfProtocol getShelfDelegate() {
        return this.mShelfDelegate;
    }

    @Override
    public IRStatus removeDocumentContentFromStore(IRDocumentObject document) {
        // remove file from storage
        boolean result = this.getApplicationContext().deleteFile(document.getPath());
        IRStatus status;
        if (!result) {
            status = new IRStatus();
            status.setIRStatusTag(IRStatus.CommandStatus.ERROR);
            status.setErrorString("Failed to remove document from internal store!");
            return status;
        } else {
            // Clearing the path and setting the flag keeps automatic downloads from fetching the
            // document again. On failure the stored document is left unchanged.
            document.setPath("");
            document.setDeletedByUser(true);
            this.getDBManager().updateDocumentObject(document);
            // successfully removed file and updated document
            status = new IRStatus();
            // A fresh IRStatus is the success value, as in genericUpdateMethodFinished.
            return status;
        }
    }

    @Override
    public void loadAndStoreDocument(IRDocumentObject document) {
        // A document already downloading is ignored, so repeated taps start one transfer only.
        if (!this.mDownloadProgressHandlerStore.keySet().contains(
                document.getIdentifier())) {
            mDownloadProgressHandlerStore.put(document.getIdentifier(), document);
            // A small positive progress marks the download as started before the first report
            // arrives.
            document.setDownloadProgress(.1f);
            // Clearing the flag lets automatic downloads pick the document up again.
            document.setDeletedByUser(false);
            this.mNetworkDataTransfer.downloadContentOfDocument(document);
        }
    }

    @Override
    public void cancelDownloadForDocument(IRDocumentObject document) {
        // Setting the flag keeps processSubscribedCategories from restarting the download.
        // Removing the entry makes the next progress callback return true.
        document.setDeletedByUser(true);
        this.mDownloadProgressHandlerStore.remove(document.getIdentifier());
    }

    @Override
    public void subscribeCategory(IRCategoryObject category) {
        // set category to be subscribed
        category.setSubscribed(true);
        this.getDBManager().updateCategoryObject(category);
        // A category without documents has nothing to load yet.
        if (this.mSortedDocumentsCache.get(category.getID()) == null) {
            return;
        }
        // load most recent document for this category
        IRDocumentObject documentObject = this.mSortedDocumentsCache.get(category.getID()).get(0);
        // Downloads only if the user did not delete it and it has no stored content yet.
        if (!documentObject.wasDeletedByUser() && (documentObject.getPath() == null || documentObject.getPath().length() == 0)) {
            this.loadAndStoreDocument(documentObject);
        }
    }

    @Override
    public void unsubscribeCategory(IRCategoryObject category) {
        // set category to be not subscribed
        category.setSubscribed(false);
        this.getDBManager().updateCategoryObject(category);
    }

    @Override
    public IRDocumentObject documentAtIndexPath(int sectionIndex, int rowIndex) {
        // sectionIndex indexes mCategories; rowIndex indexes that category's sorted document list.
        IRDocumentObject documentObject = mSortedDocumentsCache.get(this.mCategories[sectionIndex]
                .getID()).get(rowIndex);
        return documentObject;
    }

    @Override
    public IRCategoryObject documentCategoryWithIndex(int index) {
        Log.d(DEBUG_TAG, "index " + index);
        return mCategories[index];
    }

    @Override
    public IRCategoryObject documentCategoryWithID(long id) {
        IRCategoryObject foundCategoryObject = null;
        for (IRCategoryObject categoryObject : mCategories) {
            if (categoryObject.getID() == id) {
                foundCategoryObject = categoryObject;
                break;
            }
        }
        // if no category was found,
        // we restore a default category object to prevent the app to crash
        if (foundCategoryObject == null) {
            Log.d(DEBUG_TAG, "Category with id: " + id + " not found. Returning default category");
            foundCategoryObject = IRCategoryObject.defaultCategory();
        }
        return foundCategoryObject;
    }

    @Override
    public int numberOfDocumentsInCategory(int section) {
        Log.d(DEBUG_TAG, "getting Number of Documents in Category with index: " + section);
        // get categoryID for given section
        long categoryID = this.mCategories[section].getID();
        Log.d(DEBUG_TAG, "Got CategoryID: " + categoryID);
        int value = 0;
        // A category without a cached list counts as 0 documents.
        if (this.mSortedDocumentsCache.get(categoryID) != null) {
            value = this.mSortedDocumentsCache.get(categoryID).size();
        }
        Log.d(DEBUG_TAG, "Returning: " + value);
        return value;
    }

    @Override
    public int numberOfCategories() {
        if (this.mCategories != null) {
            Log.d(DEBUG_TAG, "mOrderedCategoriesCache: " + this.mCategories.length);
            return this.mCategories.length;
        } else {
            Log.d(DEBUG_TAG, "mOrderedCategoriesCache: 0");
            return 0;
        }
    }

    /**
     * The language is set synchronously so getCurrentDocumentLanguage reflects it at once. The
     * network object is rebuilt on the background thread before any update that uses it.
     */
    @Override
    public void switchLanguage(final String localeIdentifier) {
        this.setDocumentLanguage(localeIdentifier);
        Log.d(DEBUG_TAG, "localeIdentifier: " + localeIdentifier);
        this.mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                DocumentManager.this.initLanguageDependentComponents();
                if (isOnline()
                        && libraryUpdateNecessaryForLanguageSwitch(localeIdentifier)) {
                    DocumentManager.this.updateLibrary();
                } else {
                    DocumentManager.this.initializeEssentialDataStructures();
                }
            }
        });
    }

    @Override
    public void triggerLibraryUpdate() {
        this.mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                String xml;
                if (DocumentManager.this.mCurrentDocumentLanguage.equals("de")) {
                    xml = DocumentManager.this.getXml("categories/structure_de.plist");
                } else {
                    xml = DocumentManager.this.getXml("categories/structure_en.plist");
                }
                LibraryUpdater.updateLibrary(xml);
            }
        });
    }

    /**
     * Runs on the caller's thread. Offline, it reports "No Internet" through handleError and does
     * not touch the library.
     */
    @Override
    public void updateLibrary() {
        if (!this.isOnline()) {
            IRStatus status = new IRStatus();
            status.setIRStatusTag(IRStatus.CommandStatus.ERROR);
            status.setErrorString("No Internet");
            handleError(status);
        } else {
            String xml;
            if (DocumentManager.this.mCurrentDocumentLanguage.equals("de")) {
                xml = DocumentManager.this.getXml("categories/structure_de.plist");
            } else {
                xml = DocumentManager.this.getXml("categories/structure_en.plist");
            }
            LibraryUpdater.updateLibrary(xml);
        }
    }

    /**
     * Returns null if the asset cannot be opened or read. Bytes are decoded with the platform
     * default charset.
     */
    private String getXml(String fileName) {
        AssetManager mgr = this.mContext.getAssets();
        InputStream in_s;
        String xml = null;
        try {
            in_s = mgr.open(fileName);
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();
            xml = new String(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return xml;
    }

    @Override
    public void provideCoverImageForDocument(final IRDocumentObject documentObject) {
        // first check if documentObjects imagePath String is null
        if (documentObject.getImagePath() == null || documentObject.getImagePath().length() == 0) {
            // we can provide nil, cause we cannot fetch data for nil / empty String
            this.getShelfDelegate().documentCoverImageUpdated(
                    documentObject, null);
        } else {
            // get ByteBuffer from cache
            ByteBuffer imageBuffer = this.mDocumentImageCache.get(documentObject.getImagePath());
            // check for image in cache
            if (imageBuffer != null) {
                // A cache hit is decoded on the caller's thread and reported synchronously. A miss
                // is reported later on the main thread.
                byte[] byteArray = imageBuffer.array();
                Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                this.getShelfDelegate().documentCoverImageUpdated(
                        documentObject, bitmap);
            } else {
                // image is not in cache -> read and cache it on background thread
                Thread imageLoadingBackgroundThread = new Thread(new Runnable() {
                    // The cache is checked again because the prefetch pool may have stored this
                    // image after the caller's check.
                    @Override
                    public void run() {
                        // creating the return variable
                        final Bitmap image;
                        // fetch ByteBuffer from cache
                        ByteBuffer imageBuffer = DocumentManager.this
                                .mDocumentImageCache.get(documentObject
                                        .getImagePath());
                        // check if image is in cache
                        if (imageBuffer == null
                                && ((documentObject.getImagePath() != null)
                                & (documentObject.getImagePath().length() > 0))) {
                            // image not in cache -> cache it
                            imageBuffer = DocumentManager.this.fetchDocumentLibraryImage(documentObject);
                            DocumentManager.this.mDocumentImageCache.put(documentObject
                                    .getImagePath(), imageBuffer);
                        }
                        // cast ByteBuffer to Bitmap if image is in cache
                        if (imageBuffer != null) {
                            byte[] byteArray = imageBuffer.array();
                            image = BitmapFactory.decodeByteArray(
                                    byteArray, 0, byteArray.length);
                        } else {
                            image = null;
                        }
                        // finish process on main thread
                        DocumentManager.this.mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DocumentManager.this.getShelfDelegate()
                                        .documentCoverImageUpdated(documentObject, image);
                            }
                        });
                    }
                });
                // start search and caching routine
                imageLoadingBackgroundThread.start();
            }
        }
    }

    @Override
    public void formattedHtmlFromURLResource(String urlString) {
        // constructing URL String for given urlString
        String newsURLString = urlString + "?mode=plist";
        this.mNetworkDataTransfer.downloadMediaMetaDataFromURL(newsURLString, new TaskResultAction() {
            @Override
            public void onSuccess() {
                String plistString;
                HashMap<String, Object> dataDict;
                // A non-OK status goes to the delegate's handleError directly, not through this
                // class's handleError.
                if (this.getIRStatus().getIRStatusTag() == IRStatus.CommandStatus.STATUS_OK) {
                    plistString = this.getResult();
                    // parsing given PListString
                    PListToHashMapConverter parser = new PListToHashMapConverter();
                    // If parsing fails the error goes to handleError and no page is built.
                    dataDict = null;
                    try {
                        dataDict = (HashMap<String, Object>) parser.convertPListToMap(plistString);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        DocumentManager.this.handleError(new IRStatus(e));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        DocumentManager.this.handleError(new IRStatus(e));
                        return;
                    }
                    // catering html
                    String html = DocumentManager.this.createNewsHtmlSiteFromDataChunks(dataDict);
                    // providing html content to delegate
                    if (DocumentManager.this.getShelfDelegate() != null) {
                        DocumentManager.this.getShelfDelegate().newsContentLoaded(html);
                    }
                } else {
                    // handling error
                    if (DocumentManager.this.getShelfDelegate() != null) {
                        DocumentManager.this.getShelfDelegate().handleError(this.getIRStatus());
                    }
                }
            }
        });
    }

    /**
     * The last matching category wins; 0 is returned when none matches.
     */
    public long getCategoryIDFromDocType(IRDocumentType documentType) {
        long id = 0;
        for (IRCategoryObject categoryObject : mCategories) {
            if (categoryObject.getDocumentType() == documentType) {
                id = categoryObject.getID();
            }
        }
        return id;
    }

    /**
     * Each category gets its default image resource here too, as a failed update keeps these.
     */
    public void setCategories(IRCategoryObject[] categories) {
        this.mCategories = categories;
        for (IRCategoryObject categoryObject : categories) {
            categoryObject.setDefaultRessourceID(mDefaultImageNameToResourceMap.get(categoryObject.getDefaultImageName()));
        }
        Log.d(DEBUG_TAG, "New Categories set in DocumentManager");
    }

    /**
     * The last category with an equal name wins; null is returned when none matches.
     */
    public IRCategoryObject getCategoryForName(String categoryName) {
        IRCategoryObject foundCategory = null;
        for (IRCategoryObject categoryObject : mCategories) {
            if (categoryObject.getCategoryName().equals(categoryName)) {
                foundCategory = categoryObject;
            }
        }
        return foundCategory;
    }

    /**
     * Returns true when no timestamp was ever stored (0) or when the stored one is on a different
     * calendar day in the default time zone. Example: last update 23:50, now 00:10 the next day
     * gives true. The timestamp is looked up under the identifier as passed, not the mapped
     * "de"/"en".
     */
    Boolean libraryUpdateNecessaryForLanguageSwitch(String
                                                            languageOrderKey) {
        Boolean libraryUpdateNecessary = true;
        long lastUpdate = PersistenceManager
                .getLastUpdateTimestampForLanguage(mContext,
                        languageOrderKey);

        // in case we never set a timestamp do update
        if (lastUpdate == 0) {
            return true;
        }
        // if last update was not on the current calendar day do update, otherwise not
        Date dateOfLastUpdate = new Date(lastUpdate);
        Date now = new Date();
        Calendar calendarLastUpdate = Calendar.getInstance();
        calendarLastUpdate.setTime(dateOfLastUpdate);
        int dateLastUpdate = calendarLastUpdate.get(Calendar.DATE);
        int monthLastUpdate = calendarLastUpdate.get(Calendar.MONTH);
        int yearLastUpdate = calendarLastUpdate.get(Calendar.YEAR);
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(now);
        int dateNow = calendarNow.get(Calendar.DATE);
        int monthNow = calendarNow.get(Calendar.MONTH);
        int yearNow = calendarNow.get(Calendar.YEAR);

        if (dateLastUpdate == dateNow &&
                monthLastUpdate == monthNow &&
                yearLastUpdate == yearNow) {
            libraryUpdateNecessary = false;
        }

        return libraryUpdateNecessary;
    }

    /**
     * Creates the Handler inside the new thread after Looper.prepare so that it binds to that
     * thread's looper. doWait blocks the constructor until doNotify, so mBackgroundThreadHandler
     * is non-null before anything can post to it. Any Throwable ends the loop and the thread.
     */
    private void createDocumentsManagerBackgroundThread() {

        final ThreadSyncHelper threadSyncHelper = new ThreadSyncHelper();

        Thread doWorkerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    DocumentManager.this.mBackgroundThreadHandler = new Handler();

                    Log.e(DEBUG_TAG, "Firing threadSyncHelper notification!");
                    threadSyncHelper.doNotify();
                    Looper.loop();
                } catch (Throwable t) {
                    Log.e(DEBUG_TAG, "DocumentsManagerHandler halted due to an error", t);
                }
            }
        });

        doWorkerThread.start();
        threadSyncHelper.doWait();
    }

    /**
     * mNetworkDataTransfer is created only here, so download and news calls require switchLanguage
     * to have run at least once.
     */
    private void initLanguageDependentComponents() {
        mNetworkDataTransfer = new NetworkDataTransfer(this, mURLHolderForCurrentLanguage);
    }

    /**
     * Order matters here. Categories are set first because prepareDocumentImageCache and
     * processSubscribedCategories iterate them. invalidateCaches must precede both because they
     * read the sorted cache, and loadAndStoreDocument needs the download store. Runs on the
     * background thread and blocks until image prefetching has finished.
     */
    private void initializeEssentialDataStructures() {
        IRCategoryObject[] orderedCategoryObjects = this.mDBManager.getAllCategoryObjects(this.mCurrentDocumentLanguage);
        this.mCategories = orderedCategoryObjects;
        for (IRCategoryObject categoryObject : orderedCategoryObjects) {
            Log.d(DEBUG_TAG, "categoryObject.getDefaultImageName()" + categoryObject.getDefaultImageName());
            Log.d(DEBUG_TAG, "categoryObject.getTitle()" + categoryObject.getTitle()
            );
            // A default image name missing from the map yields null.
            categoryObject.setDefaultRessourceID(mDefaultImageNameToResourceMap.get(categoryObject
                    .getDefaultImageName()));
        }

        // The image cache is rebuilt from empty on every call, so images cached for another
        // language are dropped.
        mDocumentImageCache = Collections.synchronizedMap(new HashMap<String, ByteBuffer>());
        // load all data from database
        this.invalidateCaches();

        // cache loading for document images
        this.prepareDocumentImageCache();

        // fetching documents for subscribed categories
        if (this.isOnline()) {
            this.processSubscribedCategories();
        }

        // informing delegate
        if (this.getShelfDelegate() != null) {
            this.mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    DocumentManager.this.getShelfDelegate().genericUpdateMethodFinished(new IRStatus());
                }
            });
        }
    }

    /**
     * For each subscribed category the newest document is downloaded unless the user deleted it or
     * it already has content. A subscribed category without documents is skipped.
     */
    private void processSubscribedCategories() {
        for (IRCategoryObject categoryObject : mCategories) {
            if (categoryObject.isSubscribed() && this.mSortedDocumentsCache.get(categoryObject.getID()) != null) {
                IRDocumentObject documentObject = this.mSortedDocumentsCache.get(categoryObject
                        .getID()).get(0);

                // check if document was deleted by user or has content
                if (!documentObject.wasDeletedByUser() && (documentObject.getPath() == null || documentObject.getPath().length() == 0)) {
                    this.loadAndStoreDocument(documentObject);
                }
            }
        }
    }

    private void invalidateCaches() {
        // Replacing the store forgets downloads in progress. Their next didWriteDataForDocument
        // call returns true.
        this.mDownloadProgressHandlerStore = Collections.synchronizedMap(new HashMap<String, IRDocumentObject>());
        Log.d(DEBUG_TAG, "this.mCurrentDocumentLanguage: " + this.mCurrentDocumentLanguage);

        this.mSortedDocumentsCache =
                this.mDBManager.getAllDocumentObjectsOrdered(this.mCurrentDocumentLanguage);
    }

    /**
     * Prefetches at most the first four documents with an image path per category. Example: a
     * category with 2 documents yields up to 2 tasks.
     */
    private void prepareDocumentImageCache() {
        // caching first 4 images per category in background

        // creating thread pool
        int numberOfProcessors = Runtime.getRuntime().availableProcessors();
        ExecutorService cachingThreadPool = Executors.newFixedThreadPool(
                numberOfProcessors);

        List<Callable<IRDocumentObject>> cachingTasksList = new ArrayList<Callable<IRDocumentObject>>();

        // iterating through categories
        for (final IRCategoryObject categoryObject : this.mCategories) {
            // getting documentObjects for this category
            final long categoryID = categoryObject.getID();

            Log.d(DEBUG_TAG, "categoryID: " + categoryID);

            ArrayList<IRDocumentObject> documentObjectList =
                    this.mSortedDocumentsCache.get(categoryID);

            if (documentObjectList != null) {
                int maxNumberOfIterations = 4;
                if (documentObjectList.size() < maxNumberOfIterations) {
                    maxNumberOfIterations = documentObjectList.size();
                }
                for (int i = 0; i < maxNumberOfIterations; i++) {

                    final IRDocumentObject documentObject = documentObjectList.get(i);

                    // if there is no image path -> continue with next
                    if (documentObject.getImagePath() == null || documentObject.getImagePath().length() <= 0) {
                        continue;
                    }

                    // creating task and adding it to list
                    Callable<IRDocumentObject> cachingTask = new Callable<IRDocumentObject>() {
                        @Override
                        public IRDocumentObject call() throws Exception {

                            ByteBuffer imageBuffer = DocumentManager.this.fetchDocumentLibraryImage(documentObject);
                            DocumentManager.this.mDocumentImageCache.put(
                                    documentObject.getImagePath(), imageBuffer);
                            return documentObject;
                        }
                    };

                    cachingTasksList.add(cachingTask);
                }
            } else {
                Log.d(DEBUG_TAG, "Error: documentObjectList == null");
                // A category without a document list ends the loop, so later categories get no
                // prefetch.
                break;
            }
        }

        // executing task list

        try {
            // invokeAll blocks until every task has completed or failed, so the cache is filled
            // when this method returns.
            cachingThreadPool.invokeAll(cachingTasksList);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // giving back allocated resources
        cachingThreadPool.shutdown();

        // caching for IRDocumentObject done
    }

    /**
     * The image path is a file name in the app's private files directory, read in 8192-byte chunks
     * into one buffer. Null when the file is missing.
     */
    private ByteBuffer fetchDocumentLibraryImage(IRDocumentObject documentObject) {
        // load the image file from internal storage
        FileInputStream fis = null;
        try {
            fis = this.mContext.openFileInput(documentObject.getImagePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = fis.read(buf)) != -1) {
                byteBuffer.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // convert stream to ByteBuffer
        return ByteBuffer.wrap(byteBuffer.toByteArray());
    }

    /**
     * Every value from the feed is HTML-escaped before insertion. "date" must contain a "T" and
     * "paragraphs" must be present.
     */
    private String createNewsHtmlSiteFromDataChunks(
            HashMap<String, Object> newsEntryData) {
        /**
         /////////////////////////////////////////////////////////////
         example of data

         {
         "teaser":"teasertext",
         "headline":"yes",
         "date":"2010-03-12T13:22:40Z",
         "paragraphs":
         [
         {"text":""},
         {"text":"rfdsfas"},
         {"headline":"headlinetext"},
         {"text":"texttext"},
         {"link":"www.example.com", "text":"link"},
         {"imagelink":"www.example.com/img.png", "text":"imgdescription"}
         ],
         "id":394972,
         "intro":"introtext"
         }

         /////////////////////////////////////////////////////////////
         */

        // creating struct which is going to be used to store news html
        StringBuilder htmlSite = new StringBuilder(this
                .createAdjustedNewsHtmlHeader());

        htmlSite.append("<body><article>");

        /////////////////////////////////////////////////////////////
        // headline
        htmlSite.append(String.format("<h1>%s</h1>",
                escapeHtml(newsEntryData.get("headline"))));

        /////////////////////////////////////////////////////////////
        // intro
        String intro = (String) newsEntryData.get("intro");

        // checking if there are more than one bullet points
        if (intro != null && !intro.isEmpty() && intro.contains("/")) {
            // Each "/" starts a new bullet. Example: "A/B" becomes "• A<br>•B".
            String introElements[] = intro.split("/");
            // readding bullet points
            StringBuilder newIntro = new StringBuilder("\u2022 ");
            newIntro.append(escapeHtml(introElements[0]));

            for (int i = 1; i < introElements.length; i++) {
                String introElement = introElements[i];
                newIntro.append("<br>" + "\u2022");
                newIntro.append(escapeHtml(introElement));
            }

            // setting new intro
            intro = newIntro.toString();
        } else {
            intro = escapeHtml(intro);
        }

        htmlSite.append(String.format("<h2>%s</h2>", intro));

        /////////////////////////////////////////////////////////////
        // date
        String dateString = (String) newsEntryData.get("date");
        // cut time information from dateString
        String dateStringTruncated = dateString.substring(0, dateString.indexOf("T"));
        // parsing date cause we can adapt it to device language and settings
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        Date newsDate = null;
        try {
            newsDate = format.parse(dateStringTruncated);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Formatted with the device's date format rather than the feed's.
        String newsDateFormattedString = android.text.format.DateFormat.getDateFormat(this.mContext).format(newsDate);

        Log.d(DEBUG_TAG, "newsDate: " + dateStringTruncated);

        htmlSite.append(String.format("<h3>%s</h3>", newsDateFormattedString));

        /////////////////////////////////////////////////////////////
        // news paragraphs
        ArrayList<HashMap<String, String>> paragraphList = (ArrayList<HashMap<String, String>>) newsEntryData
                .get("paragraphs");

        // iterating through paragraphs
        for (HashMap<String, String> paragraphData : paragraphList) {
            // Empty paragraph maps are skipped. Otherwise the first key found among headline,
            // imagelink, link and text decides the markup; a map with none of these adds nothing.
            if (paragraphData.size() == 0) {
                continue;
            }
            Log.d(DEBUG_TAG, "paragraphData: " + paragraphData);
            // cutting up paragraphData into several branches:
            // - headline
            // - imagelink
            // - link
            // - text

            // headline
            if (paragraphData.keySet().contains("headline")) {
                // appending paragraph with heading level 2
                htmlSite.append(String.format("<h2>%s</h2>",
                        escapeHtml(paragraphData.get("headline"))));
                continue;
            }

            // imagelink
            if (paragraphData.keySet().contains("imagelink")) {
                htmlSite.append(String
                        .format(
                                "<p class='center'><img src='%s'><br>%s</p>",
                                escapeHtml(paragraphData.get("imagelink")),
                                escapeHtml(paragraphData.get("text"))));
                continue;
            }

            // link
            if (paragraphData.keySet().contains("link")) {
                htmlSite.append(String.format("<p><a href='%s'>%s</a></p>",
                        escapeHtml(paragraphData.get("link")),
                        escapeHtml(paragraphData.get("text"))));
                continue;
            }

            // text
            if (paragraphData.keySet().contains("text")) {
                htmlSite.append(String.format("<p>%s</p>",
                        escapeHtml(paragraphData.get("text"))));
                continue;
            }

        }

        htmlSite.append("</article></body></html>");

        return htmlSite.toString();
    }

    /**
     * A null value is rendered as the text "null".
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Lines of the raw header are joined without line breaks. Every "%s" is replaced with the
     * language code, e.g. "de".
     */
    private String createAdjustedNewsHtmlHeader() {
        // getting header out of resources
        InputStream inputStream = this.mContext.getResources().openRawResource(R.raw.news_html_site_header);
        BufferedReader bReader = new BufferedReader(new InputStreamReader(
                inputStream));
        StringBuilder buffer = new StringBuilder();

        String stringBuffer = null;
        try {
            while ((stringBuffer = bReader.readLine()) != null) {
                buffer.append(stringBuffer);
            }
            bReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // replacing wildcards for language
        return buffer.toString().replace("%s", this.getCurrentDocumentLanguage());
    }

    public URLHolder getURLHolder() {
        return this.mURLHolderForCurrentLanguage;
    }
}
