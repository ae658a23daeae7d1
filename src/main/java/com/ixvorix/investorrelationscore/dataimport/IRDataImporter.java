package com.ixvorix.investorrelationscore.dataimport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import com.ixvorix.investorrelationscore.IRApplication;
import com.ixvorix.investorrelationscore.dbmanagement.DBManager;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentType;
import com.ixvorix.investorrelationscore.network.NetworkDataTransfer;
import com.ixvorix.investorrelationscore.network.TaskResultAction;
import com.ixvorix.investorrelationscore.tools.IRStatus;
import com.ixvorix.investorrelationscore.tools.IRStringUtils;
import com.ixvorix.investorrelationscore.tools.PListToHashMapConverter;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This is a singleton class that imports category and document metadata
 * delivered by the server and stores the data in the Database for
 * this application
 *
 */
public class IRDataImporter {

    private static IRDataImporter mIRDataImporter = null;

    /**
     * Every import method hands its continuation task to this handler, so the next step runs on
     * the DocumentManager background thread.
     */
    private Handler mDocManagerBackgroundHandler = null;

    private static final String TAG = "IRDataImporter";

    private static String[] categories;

    private static HashMap<String,Integer> categoryNamesSortMap = null;

    /**
     * Singleton getter for properly importing the DB data
     *
     * @return IRDataImporter singleton instance
     */
    public static IRDataImporter getInstance() {
        // The sort map is built only together with the first instance, so it stays null until
        // getInstance is first called.
        if (mIRDataImporter == null) {
            mIRDataImporter = new IRDataImporter();

            /**
             * Fixed sort positions for known category names
             */
            categoryNamesSortMap = new HashMap<>();
            // Values 0 to 9 are each used once, so every listed name gets a distinct position.
            categoryNamesSortMap.put("Analystenpräsentationen",1);
            categoryNamesSortMap.put("Finanzberichte",2);
            categoryNamesSortMap.put("Spreadsheets",3);
            categoryNamesSortMap.put("Investorenpräsentationen",6);
            categoryNamesSortMap.put("Embedded Value Reports",7);
            categoryNamesSortMap.put("Nachhaltigkeitsberichte",9);
            categoryNamesSortMap.put("Nichtfinanzielle Berichte",8);
            categoryNamesSortMap.put("Investor-Relations-Mitteilungen",0);
            categoryNamesSortMap.put("Videos",4);
            categoryNamesSortMap.put("Podcasts",5);
        }
        return mIRDataImporter;
    }

    /**
     * Private constructor
     */
    private IRDataImporter() {
        // The handler is read once here, so DocumentManager must already provide its background
        // handler on the first getInstance call.
        mDocManagerBackgroundHandler = DocumentManager.getInstance().getBackgroundThreadHandler();
    }

    /**
     * This code imports the data from the corresponding categories.plist from the
     * server and stores the data in the DB
     */
    public void importCategoriesFromXML(String categoriesXML, final TaskResultAction documentManagerContinuationTask) {
        // Only IOException and XmlPullParserException are caught. On those, the DB is left
        // untouched and the continuation task is still posted, carrying the error status. Any
        // other exception leaves without posting it.
        PListToHashMapConverter plistConv = new PListToHashMapConverter();

        try {
            // Import categories from categories.plist
            ArrayList<HashMap<String, Object>> categoriesList = (ArrayList<HashMap<String, Object>>) plistConv.convertPListToMap(categoriesXML);

            String language = DocumentManager.getInstance().getCurrentDocumentLanguage();

            DBManager dm = DocumentManager.getInstance().getDBManager();

            // Snapshot taken before any change. It is used both to separate new from existing
            // categories and to find categories the server no longer lists.
            IRCategoryObject[] allCategories = dm.getAllCategoryObjects(language);

            // Iterate over each category
            List<IRCategoryObject> new_categories = new ArrayList<IRCategoryObject>();
            for (int i = 0; i < categoriesList.size(); i++) {
                HashMap<String, Object> categoryData = categoriesList.get(i);
                String category = (String) categoryData.get("category");
                String categoryDisplay = (String) categoryData.get("categorydisplay");
                IRCategoryObject catObj = new IRCategoryObject();
                catObj.setCategoryName(category);
                catObj.setTitle(categoryDisplay);
                // The index is the position in the server list, so the plist order defines the
                // order, starting at 0.
                catObj.setIndex(i);
                catObj.setLanguage(language);
                catObj.setDefaultImageName((String) categoryData.get("imagelink"));
                IRDocumentType docType = IRDocumentType.fromString((String) categoryData.get("type"));
                catObj.setDocumentType(docType);
                Log.d(TAG, "categoryData.get('imagelink': " + categoryData.get("imagelink"));
                // Check whether Category was already imported
                if (!categoryAlreadyImported(category, allCategories)) {
                    // Not yet imported
                    new_categories.add(catObj);
                    Log.d(TAG, "New Category: " + catObj.toString());
                } else {
                    // Was already imported, even if it has been updated on the server, just update it in the DB
                    dm.updateCategoryObjectFromCategoryName(catObj, language);
                    Log.d(TAG, "Update Category: " + catObj.toString());
                }
            }

            // Delete all categories that were not listed in the newest categories.plist
            for (int i = 0; i < allCategories.length; i++) {
                // Matching is by category name only, and removal is by name alone, without the
                // language.
                if (!categoryPresentInServerCategoriesList(allCategories[i].getCategoryName(), categoriesList)) {
                    dm.removeCategoryFromDB(allCategories[i].getCategoryName());
                }
            }

            Log.d(TAG, "Number of new_document Categories: " + new_categories.size());
            // Store new_documents in DB
            dm.addCategoryObjects(new_categories);
            executeCategoryRenamePatch();
            updateInvestorPresentationPositionIfNessesary(dm, language);

            // Re-read after the inserts so DocumentManager receives the categories as now stored,
            // new and updated alike.
            allCategories = dm.getAllCategoryObjects(language);

            for (IRCategoryObject cat : allCategories) {
                Log.d(TAG, "Each new Updated Category: " + cat.toString());
            }
            // Update Categories in DocumentManager
            DocumentManager.getInstance().setCategories(allCategories);
        } catch (IOException e) {
            e.printStackTrace();
            // The error travels in the task's status; the task is still posted below.
            documentManagerContinuationTask.setIRStatus(new IRStatus(e));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            documentManagerContinuationTask.setIRStatus(new IRStatus(e));
        }

        // Continue with the document manager task
        mDocManagerBackgroundHandler.post(documentManagerContinuationTask);
    }

    /**
     * Applies the fixed sort positions from categoryNamesSortMap to the stored categories
     */
    private void updateInvestorPresentationPositionIfNessesary(DBManager dm,String language){
        IRCategoryObject[] categoryObjects = dm.getAllCategoryObjects(language);
        for (int i = 0; i < categoryObjects.length; i++) {
            final IRCategoryObject currentCategory = categoryObjects[i];
            // Exact, case-sensitive name match. A category without an entry keeps its current
            // index; each match is written back immediately.
            for (final String categoryName:categoryNamesSortMap.keySet()) {
                if (currentCategory.getCategoryName().equals(categoryName)){
                    currentCategory.setIndex(categoryNamesSortMap.get(categoryName));
                    dm.updateCategoryObject(currentCategory);
                }
            }
        }
    }

    /**
     * Runs the rename patch at most once per installation, guarded by "CategoryRenamePatchDone" in
     * the private preferences. The flag is written only after performCategoryRenamePatch returns,
     * so an exception there leaves it false and the patch runs again next time.
     */
    private void executeCategoryRenamePatch() {
        Context context = IRApplication.getContext();
        SharedPreferences settings = context.getSharedPreferences("IRApplicationPreferences", Context.MODE_PRIVATE);
        Boolean isCategoryRenamePatchDone = settings.getBoolean("CategoryRenamePatchDone", false);
        if (!isCategoryRenamePatchDone) {
            DBManager dm = DocumentManager.getInstance().getDBManager();
            dm.performCategoryRenamePatch();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("CategoryRenamePatchDone", true);
            // apply writes to disk asynchronously, but the in-memory preference value changes at
            // once.
            editor.apply();
        }
    }

    /**
     * Clears the flag so the next executeCategoryRenamePatch call performs the patch again.
     */
    public void restartCategoryRenamePatchUpdate() {
        Context context = IRApplication.getContext();
        SharedPreferences settings = context.getSharedPreferences("IRApplicationPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("CategoryRenamePatchDone", false);
        editor.apply();
    }

    public void importVideoMetaDataFromXML(String playlistJSON, final TaskResultAction documentManagerContinuationTask) {

        final DBManager dm = new DBManager(DocumentManager.getInstance().getApplicationContext());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final String language = DocumentManager.getInstance().getCurrentDocumentLanguage();

        //Determine already imported videos
        Callable<ArrayList<String>> alreadyImportedVideoIdentifiers = new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                return dm.getDocumentObjectIdentifierArray(IRDocumentType.IRDocVideo, language);
            }
        };

        // The stored identifiers are queried on the executor while the server data is converted on
        // this thread. get() blocks until the query is done.
        Future<ArrayList<String>> result = executor.submit(alreadyImportedVideoIdentifiers);

        VideoXMLToHashMapConverter videoXMLToHashMapConverter = new VideoXMLToHashMapConverter();

        // List of video details from the server data
        ArrayList<VideoImportObject> videoDataList = videoXMLToHashMapConverter.convertJsonToMap(playlistJSON);

        // Runs before the comparison below and reads the same Future; the deletion empties the
        // list that both get, so the deleted videos are imported again.
        removeOldVideosBeforeYoutubeMigration(dm, result);


        ArrayList<IRDocumentObject> newVideoDataList = new ArrayList<IRDocumentObject>();

        try {
            // A completed Future returns the same list on every get() call.
            Log.d(TAG, "Number of result.get(): " + result.get());
            ArrayList<String> alreadyImportedVideoIdentifier = result.get();
            executor.shutdown();
            long categoryID = DocumentManager.getInstance().getCategoryIDFromDocType(IRDocumentType.IRDocVideo);

            ArrayList<String> videoIdentifiersFromServer = new ArrayList<> (videoDataList.size());

            // Check each video whether it was already imported
            for (VideoImportObject videoImportObject : videoDataList) {

                Log.d(TAG, "Number of videoImportObject.getIdentifier(): " + videoImportObject.getIdentifier());
                Log.d(TAG, "Number of alreadyImportedVideoIdentifier: " + alreadyImportedVideoIdentifier);
                // Identifiers come from VideoImportObject.getIdentifier. An item with an empty
                // title or link throws there, which the catch below turns into an error status
                // before any deletion or insert in this block.
                if (!alreadyImportedVideoIdentifier.contains(videoImportObject.getIdentifier())) {
                    IRDocumentObject docObj = videoImportObject.createDocumentObject();

                    docObj.setCategoryID(categoryID);
                    docObj.setImageLink(docObj.getImageLink());

                    newVideoDataList.add(docObj);
                }

                // Every server identifier is collected, new or not, so videos still delivered are
                // kept.
                videoIdentifiersFromServer.add(videoImportObject.getIdentifier());
            }

            Log.d(TAG, "Number of newVideoDataList: " + newVideoDataList.size());

            ArrayList<String> obsoleteVideoIdentifiers = new ArrayList<String>();
            for (String videoIdentifier : alreadyImportedVideoIdentifier) {
                if (!videoIdentifiersFromServer.contains(videoIdentifier)) {
                    obsoleteVideoIdentifiers.add(videoIdentifier);
                }
            }

            if (obsoleteVideoIdentifiers.size() > 0) {
                dm.removeObsoleteDocumentObjects(obsoleteVideoIdentifiers);
            }

            // Download images if needed
            if (newVideoDataList.size() > 0) {
                // Images are downloaded before the insert, so each object is stored with its local
                // image path.
                downloadImagesForDocumentList(newVideoDataList);
                // Bulk insert of the documents
                dm.addDocumentObjects(newVideoDataList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            executor.shutdown();
            documentManagerContinuationTask.setIRStatus(new IRStatus(e));
        }

        // Continue with the document manager task
        mDocManagerBackgroundHandler.post(documentManagerContinuationTask);
    }

    /**
     * One-time removal of every stored video identifier for the current language, until the
     * migration flag is set. An empty list is still passed on and the flag then saved. If the
     * Future fails, nothing is deleted and the flag stays unset, so the next import tries again.
     * The Future's list is emptied, as none of its videos is stored any more.
     */
    private void removeOldVideosBeforeYoutubeMigration(DBManager dm, Future<ArrayList<String>> result) {
        if (!PersistenceManager.wasYoutubeMigrationDone(IRApplication.getContext())) {
            ArrayList<String> videoIds = new ArrayList<>();

            try {
                ArrayList<String> stringArrayList = result.get();
                if (stringArrayList != null && stringArrayList.size() > 0) {
                    videoIds.addAll(stringArrayList);
                    stringArrayList.clear();
                }
                dm.removeObsoleteDocumentObjects(videoIds);
                PersistenceManager.saveYoutubeMigrationFlag(IRApplication.getContext(), true);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the video and document imports, the continuation task is posted only when its status
     * already reports ERROR. A null task is allowed and then nothing is posted.
     */
    public void importAudioMetaDataFromXML(String result, final TaskResultAction documentManagerContinuationTask) {
        ArrayList<IRDocumentObject> newAudioDataList = null;
        final DBManager dm = new DBManager(DocumentManager.getInstance().getApplicationContext());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final String language = DocumentManager.getInstance().getCurrentDocumentLanguage();

        //Determine already imported Audioes
        Callable<ArrayList<String>> alreadyImportedAudioIdentifiers = new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                return dm.getDocumentObjectIdentifierArray(IRDocumentType.IRDocAudio, language);
            }
        };

        Future<ArrayList<String>> alreadyImportedAudioIdentifierResult = executor.submit(alreadyImportedAudioIdentifiers);

        AudioXMLToHashMapConverter audioXMLToHashMapConverter = new AudioXMLToHashMapConverter();

        // List of AudioDetails from plist
        ArrayList<AudioImportObject> newAudioDataListFromServer = audioXMLToHashMapConverter.convertPListToMap(result);
        ArrayList<String> alreadyImportedAudioIdentifier = null;
        try {
            alreadyImportedAudioIdentifier = alreadyImportedAudioIdentifierResult.get();
        } catch (Exception e) {
            Log.e(TAG, "importAudioMetaDataFromXML: ", e);
        }
        newAudioDataList = new ArrayList<>();
        executor.shutdown();
        long categoryID = DocumentManager.getInstance().getCategoryIDFromDocType(IRDocumentType.IRDocAudio);

        ArrayList<String> audioIdentifiersFromServer = new ArrayList<> (newAudioDataListFromServer.size());

        // Check each audio whether it was already imported
        for (AudioImportObject audioImportObject : newAudioDataListFromServer) {

            if (!alreadyImportedAudioIdentifier.contains(audioImportObject.getIdentifier())) {
                IRDocumentObject docObj = audioImportObject.createDocumentObject();

                docObj.setCategoryID(categoryID);

                newAudioDataList.add(docObj);
            }

            audioIdentifiersFromServer.add(audioImportObject.getIdentifier());
        }

        ArrayList<String> obsoleteAudioIdentifiers = new ArrayList<String>();
        for (String audioIdentifier : alreadyImportedAudioIdentifier) {
            if (!audioIdentifiersFromServer.contains(audioIdentifier)) {
                obsoleteAudioIdentifiers.add(audioIdentifier);
            }
        }

        if (obsoleteAudioIdentifiers.size() > 0) {
            dm.removeObsoleteDocumentObjects(obsoleteAudioIdentifiers);
        }

        // No image download takes place for audio items.
        if (newAudioDataList.size() > 0) {
            // Bulk insert of the documents
            dm.addDocumentObjects(newAudioDataList);
        }

        // Only continue with the task if it reports an error
        if (documentManagerContinuationTask!=null && documentManagerContinuationTask.getIRStatus().getIRStatusTag() == IRStatus.CommandStatus.ERROR)
            mDocManagerBackgroundHandler.post(documentManagerContinuationTask);
    }

    /**
     * Deletes every stored audio item of the current language, blocking until the identifier query
     * completes.
     */
    public void removeAudioMetaData() {
        final DBManager dm = new DBManager(DocumentManager.getInstance().getApplicationContext());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final String language = DocumentManager.getInstance().getCurrentDocumentLanguage();

        //Determine already imported Audioes
        Callable<ArrayList<String>> alreadyImportedAudioIdentifiers = new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                return dm.getDocumentObjectIdentifierArray(IRDocumentType.IRDocAudio, language);
            }
        };
        Future<ArrayList<String>> alreadyImportedAudioIdentifierResult = executor.submit(alreadyImportedAudioIdentifiers);
        ArrayList<String> alreadyImportedAudioIdentifier = null;
        try {
            alreadyImportedAudioIdentifier = alreadyImportedAudioIdentifierResult.get();
        } catch (Exception e) {
            Log.e(TAG, "importAudioMetaDataFromXML: ", e);
        }
        executor.shutdown();

        if (alreadyImportedAudioIdentifier.size() > 0) {
            dm.removeObsoleteDocumentObjects(alreadyImportedAudioIdentifier);
        }
    }

    /**
     * All news items go into the IRDocHtml category, keyed by an identifier built from headline
     * and weblink.
     */
    public void importNewsMetaDataFromXML(String newsXML, final TaskResultAction documentManagerContinuationTask) {
        final DBManager dm = new DBManager(DocumentManager.getInstance().getApplicationContext());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final String language = DocumentManager.getInstance().getCurrentDocumentLanguage();
        ArrayList<String> alreadyImportedNewIdentifier = null;

        //Determine already imported News
        Callable<ArrayList<String>> alreadyImportedNewIdentifiers = new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                return dm.getDocumentObjectIdentifierArray(IRDocumentType.IRDocHtml, language);
            }
        };
        Future<ArrayList<String>> alreadyImportedNewIdentifierResult = executor.submit(alreadyImportedNewIdentifiers);

        PListToHashMapConverter pListToHashMapConverter = new PListToHashMapConverter();
        ArrayList<HashMap<String, Object>> newNewsDataListFromServer = null;
        try {
            // The input is trimmed before parsing. A parse failure leaves the list null and goes
            // to the task's status.
            newNewsDataListFromServer = (ArrayList<HashMap<String, Object>>) pListToHashMapConverter.convertPListToMap(newsXML.trim());
        } catch (IOException e) {
            e.printStackTrace();
            documentManagerContinuationTask.setIRStatus(new IRStatus(e));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            documentManagerContinuationTask.setIRStatus(new IRStatus(e));
        }

        try {
            alreadyImportedNewIdentifier = alreadyImportedNewIdentifierResult.get();
        } catch (Exception e) {
            Log.e(TAG, "importNewsMetaDataFromXML: ", e);
        }
        executor.shutdown();
        if (newNewsDataListFromServer == null) {
            // The stored news stay as they are; the task carries the error.
            mDocManagerBackgroundHandler.post(documentManagerContinuationTask);
            return;
        }
        long categoryID = DocumentManager.getInstance().getCategoryIDFromDocType(IRDocumentType.IRDocHtml);

        ArrayList<IRDocumentObject> newDocumentDataList = new ArrayList<>();
        ArrayList<String> newsIdentifiersFromServer = new ArrayList<> (newNewsDataListFromServer.size());

        // Check each document whether it was already imported
        for(HashMap<String, Object> newNewsDataFromServer : newNewsDataListFromServer) {
            // Every server identifier is collected before the already-imported check, so items
            // still delivered are not treated as obsolete.
            String identifier = md5HexDigestForNewsDictionary(newNewsDataFromServer);
            newsIdentifiersFromServer.add(identifier);
            if (!alreadyImportedNewIdentifier.contains(identifier)) {
                IRDocumentObject docObj = new IRDocumentObject();
                docObj.setCategoryID(categoryID);
                docObj.setTitle((String) newNewsDataFromServer.get("headline"));
                docObj.setTeaser((String) newNewsDataFromServer.get("teaser"));
                docObj.setLink((String) newNewsDataFromServer.get("weblink"));
                docObj.setIdentifier(identifier);

                // News dates use dateFromXMLString, while documents use dateFromString.
                docObj.setDate(IRStringUtils.dateFromXMLString((String) newNewsDataFromServer.get("date")));
                newDocumentDataList.add(docObj);
            }
        }


        // Shrinks alreadyImportedNewIdentifier in place to the obsolete identifiers before
        // deleting them.
        removeAllObsoleteDocumentsFromDB(dm, alreadyImportedNewIdentifier, newsIdentifiersFromServer);

        // Bulk insert of the documents
        if (newDocumentDataList.size()>0)
            dm.addDocumentObjects(newDocumentDataList);

        // Only continue with the task if it reports an error
        if (documentManagerContinuationTask!=null && documentManagerContinuationTask.getIRStatus().getIRStatusTag() == IRStatus.CommandStatus.ERROR)
            mDocManagerBackgroundHandler.post(documentManagerContinuationTask);
    }

    /**
     * Imports the PDF and spreadsheet document metadata from the server plist
     * into the InvestorRelationsCore DB
     */
    public void importDocumentMetaDataFromXML(String documentsXML, final TaskResultAction documentManagerContinuationTask) {
        // The stored PDF and spreadsheet identifiers are merged into one list. The identifier does
        // not depend on the type, so a document found under either type counts as already
        // imported.
        final DBManager dm = new DBManager(DocumentManager.getInstance().getApplicationContext());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final String language = DocumentManager.getInstance().getCurrentDocumentLanguage();
        ArrayList<String> alreadyImportedDocumentIdentifier = null;

        //Determine already imported documentes
        Callable<ArrayList<String>> alreadyImportedDocumentIdentifiers = new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                // The list returned for IRDocPDF is extended in place with the IRDocSheet
                // identifiers.
                ArrayList<String> identifiers = dm.getDocumentObjectIdentifierArray(IRDocumentType.IRDocPDF, language);
                identifiers.addAll(dm.getDocumentObjectIdentifierArray(IRDocumentType.IRDocSheet, language));
                return identifiers;
            }
        };
        Future<ArrayList<String>> alreadyImportedNewIdentifierResult = executor.submit(alreadyImportedDocumentIdentifiers);

        PListToHashMapConverter pListToHashMapConverter = new PListToHashMapConverter();
        ArrayList<HashMap<String, Object>> newDocumentDataListFromServer = null;
        try {
            newDocumentDataListFromServer = (ArrayList<HashMap<String, Object>>) pListToHashMapConverter.convertPListToMap(documentsXML.trim());
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            documentManagerContinuationTask.setIRStatus(new IRStatus(e));
        }

        try {
            alreadyImportedDocumentIdentifier = alreadyImportedNewIdentifierResult.get();
        } catch (Exception e) {
            Log.e(TAG, "importDocumentMetaDataFromXML: ", e);
        }
        executor.shutdown();
        if (newDocumentDataListFromServer == null) {
            // The stored documents stay as they are; the task carries the error.
            mDocManagerBackgroundHandler.post(documentManagerContinuationTask);
            return;
        }

        ArrayList<IRDocumentObject> newDocumentDataList = new ArrayList<>();
        ArrayList<String> documentIdentifiersFromServer = new ArrayList<> (newDocumentDataListFromServer.size());

        // Check each document whether it was already imported
        for(HashMap<String, Object> documentDataFromServer : newDocumentDataListFromServer){
            String identifier = md5HexDigestForDocumentDictionary(documentDataFromServer);
            documentIdentifiersFromServer.add(identifier);
            if (!alreadyImportedDocumentIdentifier.contains(identifier)) {
                // The Category has to always already exist, since the categories are imported before the documents
                String trimmedCategoryName = ((String) documentDataFromServer.get("category")).trim();
                // The category lookup uses the trimmed, HTML-unescaped server name.
                String unescapedCategoryName = IRStringUtils.unescapeHTML(trimmedCategoryName);
                IRCategoryObject categoryObject = DocumentManager.getInstance().getCategoryForName(unescapedCategoryName);
                // Documents whose category is unknown are skipped. Their identifiers are still in
                // documentIdentifiersFromServer, so any stored copy is not deleted as obsolete.
                if (categoryObject != null) {
                    IRDocumentObject docObj = new IRDocumentObject();
                    // Trimmed and HTML-decoded the same way as in
                    // md5HexDigestForDocumentDictionary, so the stored title matches the hashed
                    // text.
                    docObj.setTitle(Html.fromHtml(((String)documentDataFromServer.get("headline")).trim()).toString());
                    docObj.setDate(IRStringUtils.dateFromString((String)documentDataFromServer.get("date")));
                    docObj.setLink(documentDataFromServer.get("documentlink").toString().trim());
                    docObj.setIdentifier(identifier);
                    docObj.setCategoryID(categoryObject.getID());
                    // Only PDF and spreadsheet categories get an image link. Other objects keep
                    // none, and downloadImagesForDocumentList skips them.
                    if (categoryObject.getDocumentType() == IRDocumentType.IRDocPDF ||
                            categoryObject.getDocumentType() == IRDocumentType.IRDocSheet) {
                        String imagePath = determineDocumentImagePath(documentDataFromServer);
                        docObj.setImageLink(imagePath);
                    }
                    newDocumentDataList.add(docObj);
                }
            }
        }

        // Get all obsolete documents (current documents in DB - documentIdentifiersFromServer)
        removeAllObsoleteDocumentsFromDB(dm, alreadyImportedDocumentIdentifier, documentIdentifiersFromServer);

        // Download images if needed
        downloadImagesForDocumentList(newDocumentDataList);

        // Bulk insert of the documents
        dm.addDocumentObjects(newDocumentDataList);

        // Continue with the document manager task
        if (documentManagerContinuationTask != null) {
            // Posted whenever the task is non-null, regardless of its status.
            mDocManagerBackgroundHandler.post(documentManagerContinuationTask);
        }
    }

    /**
     * Check whether a category was already imported
     *
     * @param category category to check for
     * @param allCategories List of all categories stored in the DB
     * @return whether a category was already imported
     */
    private boolean categoryAlreadyImported(String category, IRCategoryObject allCategories[]) {
        // Scans every stored category; the result is true if any name equals the given one.
        boolean result = false;
        for (IRCategoryObject cat : allCategories) {
            if (cat.getCategoryName().equals(category)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stops at the first server entry whose "category" equals the given name.
     */
    private boolean categoryPresentInServerCategoriesList(String categoryName, ArrayList<HashMap<String, Object>> serverCategoriesList) {
        boolean result = false;
        for(int i=0; i < serverCategoriesList.size(); i++) {
            if (((String) serverCategoriesList.get(i).get("category")).equals(categoryName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Creates an MD5 identifier for the particular dictionary description of a document
     *
     * It is a combination of:
     * current document language
     * + headline
     * + documentlink
     */
    private String md5HexDigestForDocumentDictionary(HashMap<String, Object> newDocumentDictionary) {
        // The identifier includes the current document language, so the same document imported
        // under another language gets a different identifier. For example, language "en", headline
        // " Q1 &amp; Q2 " and link "q.pdf" hash the string "enQ1 & Q2q.pdf".
        String headline = ((String) newDocumentDictionary.get("headline")).trim();
        headline = Html.fromHtml(headline).toString();
        String documentLink = ((String) newDocumentDictionary.get("documentlink")).trim();
        String stringToHash = DocumentManager.getInstance().getCurrentDocumentLanguage() + headline + documentLink;
        return IRStringUtils.createMD5FromString(stringToHash);
    }

    /**
     * Creates an MD5 identifier for the particular dictionary description of a news item
     *
     * It is a combination of:
     * headline
     * + webLink
     */
    private String md5HexDigestForNewsDictionary(HashMap<String, Object> newNewsDictionary) {
        // Unlike documents, news identifiers do not include the language. For example, headline "
        // A &amp; B " and weblink "n1" hash "A & Bn1".
        String titleAndLinkForID = Html.fromHtml(((String)newNewsDictionary.get("headline")).trim()).toString();
        titleAndLinkForID = titleAndLinkForID + ((String)newNewsDictionary.get("weblink")).trim();
        return IRStringUtils.createMD5FromString(titleAndLinkForID);
    }

    /**
     * Downloads all document images from a list
     */
    private void downloadImagesForDocumentList(ArrayList<IRDocumentObject> newDocumentList) {
        // One thread per processor. Each task touches only its own document object.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        List<Callable<IRDocumentObject>> taskList = new ArrayList<Callable<IRDocumentObject>>(newDocumentList.size());
        for(final IRDocumentObject documentObject : newDocumentList){
            taskList.add(new Callable<IRDocumentObject>() {
                @Override
                public IRDocumentObject call() {
                    String imageLink = documentObject.getImageLink();
                    if (imageLink != null && imageLink.length() > 0) {
                        Log.d(TAG, "*** Downloading image from: " + imageLink);
                        String storedBitmapFileName = NetworkDataTransfer.downloadAndStoreBitmapFromURL(imageLink);
                        documentObject.setImagePath(storedBitmapFileName);
                    }
                    return documentObject;
                }
            });
        }

        try{
            // invokeAll blocks until every task has finished. An exception inside a task is held
            // in its discarded Future, so a failed download just leaves that object's image path
            // unset.
            executor.invokeAll(taskList);
        }
        catch (InterruptedException ie){
            ie.printStackTrace();
        }
        executor.shutdown();
        try {
            // The pool is already idle after invokeAll; this only waits for its threads to stop.
            executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Removes all obsolete documents from DB if needed
     *
     * @param dm DBManager
     * @param alreadyImportedDocumentIdentifiers current identifiers in DB
     * @param newDocumentDataList identifiers of the documents delivered by the server
     */
    private void removeAllObsoleteDocumentsFromDB(DBManager dm, ArrayList<String> alreadyImportedDocumentIdentifiers, ArrayList<String> newDocumentDataList) {
        // Modifies the caller's list in place. Identifiers still delivered by the server are
        // removed through the iterator, so only the obsolete ones remain and are deleted. Callers
        // must not rely on the list's original contents afterwards.
        for (Iterator<String> i = alreadyImportedDocumentIdentifiers.iterator(); i.hasNext(); ) {
            String item = i.next();
            if (newDocumentDataList.contains(item)) {
                i.remove();
            }
        }
        if (alreadyImportedDocumentIdentifiers.size() > 0) {
            dm.removeObsoleteDocumentObjects(alreadyImportedDocumentIdentifiers);
        }
    }

    /**
     * Determine document imageLink
     *
     * First it checks whether this Dictionary contains a "imageLink" or not.
     * If there is an "imageLink" this one is taken, otherwise the "imagelink" entry.
     * If neither is given, we take the "documentlink" to determine the name of the image, that will hopefully exist
     * at the same location as the PDF, just with a .png ending. Without a "documentlink" a default image is used.
     */
    private String determineDocumentImagePath(HashMap<String, Object> documentObject) {
        String key;
        // The camel-case key "imageLink" wins when present, even if its value is empty; the
        // documentlink fallback then applies.
        if(documentObject.containsKey("imageLink")) {
            key = "imageLink";
        } else {
            key = "imagelink";
        }
        String imagePath = (String)documentObject.get(key);
        String documentlink = (String)documentObject.get("documentlink");
        return determineDocumentImagePath(imagePath, documentlink);
    }

    private String determineDocumentImagePath(String imagePath, String documentlink) {
        // A missing or empty image path is derived from the document link's file name. A link
        // whose path ends in /files/report.pdf gives "report.png", which is then prefixed with
        // baseURL below.
        if (imagePath == null || imagePath.length()==0) {
            if (documentlink.length() == 0) {
                // This fallback name still goes through the default-image check below.
                imagePath = "shelf_news.png";
            }
            else {

                URI documentlinkURI = null;
                try {
                    documentlinkURI = new URI(documentlink);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // A link that is no valid URI is treated like no link.
                    return determineDocumentImagePath(imagePath, "");
                }
                String[] pathComponents = documentlinkURI.getPath().split("/");
                String lastPathComponent = pathComponents[pathComponents.length - 1];
                // Only the part after the last dot is replaced, so "report.v2.pdf" gives
                // "report.v2"; a name without a dot is kept whole.
                String pdfPathWithoutExtension = lastPathComponent.contains(".") ? lastPathComponent.substring(0, lastPathComponent.lastIndexOf('.')) : lastPathComponent;
                imagePath = String.format("%s.%s", pdfPathWithoutExtension, "png");
            } ;
        }

        // Names found in the default image map and values starting with "http" are kept. Anything
        // else is appended to baseURL without adding a separator.
        if (DocumentManager.getInstance().getDefaultImageNameToRessourceMap().keySet().contains(imagePath) ||
                imagePath.startsWith("http")) {
            // Default image or absolute URL, keep as is
        } else {
            // Add base URL to imageLink
            imagePath = DocumentManager.getInstance().getURLHolder().baseURL + imagePath;
        }
        return imagePath;
    }

    /**
     * Fixed permutation: positions 0 to 8 map to distinct values from 1 to 9, and any other
     * position, negatives included, gives 0.
     */
    private int changingOrder(int position){
        if (position==0){
            return 1;
        }else if (position == 1){
            return 2;
        }else if (position == 2) {
            return 3;
        }else if (position==3){
            return 7;
        }else if (position==4){
            return 6;
        }else if(position==5){
            return 9;
        }else if (position==6){
            return 8;
        }else if (position==7){
            return 4;
        }else if (position==8){
            return 5;
        }else{
            return 0;
        }
    }
}
