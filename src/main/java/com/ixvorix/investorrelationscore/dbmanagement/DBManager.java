/*
 * Keeps document categories and their documents in a local SQLite database with two tables, where
 * each document row points at a category row and is deleted with it through a cascading foreign
 * key. Callers write parsed objects in bulk with the add methods, which copy the new row ids back
 * into those objects. Callers read them back per language, either as a category array or as
 * document lists grouped by category id. The ordered document read also rebuilds a map from each
 * link to its category and list position, which getLinkIndexMap returns afterwards. Most public
 * methods open the database themselves and close it before returning.
 */
package com.ixvorix.investorrelationscore.dbmanagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixvorix.investorrelationscore.IRApplication;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentType;
import com.ixvorix.investorrelationscore.tools.IRStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance keeps the link map from its own last ordered read, so code that needs
 * getLinkIndexMap must use the same instance that ran getAllDocumentObjectsOrdered.
 */
public class DBManager extends SQLiteOpenHelper {
	
	/**
	 * Column names shared by queries and ContentValues; the CREATE TABLE strings spell the same
	 * names literally, so renaming a constant also needs the SQL changed.
	 */
	public final static String ROW_ID = "_id";
	public final static String CATEGORYNAME = "category_name";
	public final static String DEFAULT_IMAGE_NAME = "default_image";
	public final static String DOCUMENT_TYPE = "documenttype";
	public final static String CATEGORY_INDEX = "category_index";
	public final static String LANGUAGE = "language";
	public final static String SUBSCRIBED = "subscribed";
	/**
	 * TITLE is a column in both tables, so the same constant serves category and document rows.
	 */
	public final static String TITLE = "title";
	
	public final static String DATE = "date";
	public final static String PUBLISHING_DATE = "publishing_date";
	public final static String DELETED_BY_USER = "deleted_by_user";
	public final static String IDENTIFIER = "identifier";	
	public final static String IMAGEPATH = "imagepath";
	public final static String IMAGELINK = "imagelink";
	public final static String IMAGESIZE = "imagesize";
	public final static String LINK = "link";
	public final static String PATH = "path";
	public final static String TEASER = "teaser";
	public final static String VERSION = "version";
	public final static String CATEGORYID = "category_id";
	
	private static final String TAG = DBManager.class.getSimpleName();
	
	private static final String	DEBUG_TAG = "PLCDBManager";

    private static final String DATABASE_NAME = "AllianzIR.db";
    /**
     * onUpgrade does nothing, so raising this number alone changes no schema on devices that
     * already have the file.
     */
    private static final int DATABASE_VERSION = 1;	
	private static final String IRCATEGORY_TABLE = "IRDocumentCategory";	
	private static final String IRDOCUMENT_TABLE = "IRDocument";
	
	/**
	 * Scratch holder for the last DDL string built; nothing reads it back.
	 */
	private String createDB;
	/**
	 * Null until getAllDocumentObjectsOrdered runs; each value is {category position, position
	 * within that category} for one link.
	 */
	private HashMap<String, int[]> linkIndexMap;
	
	public DBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// The documents' ON DELETE CASCADE takes effect only with foreign keys on.
		db.setForeignKeyConstraintsEnabled(true);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file does not exist yet.
		createTableStructure(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//do nothing for now		
	}
	
	public void createTableStructure(SQLiteDatabase db) {
		
		
		createDB = "CREATE TABLE IF NOT EXISTS " + IRCATEGORY_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_name TEXT, default_image TEXT, documenttype INTEGER, category_index INTEGER, language TEXT, subscribed INTEGER, title TEXT)"; 
		db.execSQL(createDB);
		// Because onConfigure enables foreign keys, deleting a category row also deletes every
		// document whose category_id points at it; dates are kept as text.
		createDB = "CREATE TABLE IF NOT EXISTS " + IRDOCUMENT_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date Text, publishing_date Text, deleted_by_user INTEGER, identifier TEXT, imagepath TEXT, imagelink TEXT, imagesize TEXT, link TEXT, path TEXT, teaser TEXT, title TEXT, version REAL, category_id INTEGER, FOREIGN KEY (category_id) REFERENCES IRDocumentCategory (_id) ON DELETE CASCADE)"; 
		db.execSQL(createDB);
	}
	
	/**
	 * Inserts every category in one transaction and writes each new row id back into its object,
	 * so later document inserts can use it as category_id.
	 */
	public void addCategoryObjects(List<IRCategoryObject> categoryObjects) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		createDB = "CREATE TABLE IF NOT EXISTS " + IRCATEGORY_TABLE + " "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_name TEXT, "
				+ "default_image TEXT, documenttype INTEGER, "
				+ "category_index INTEGER, language TEXT, subscribed INTEGER, title TEXT)"; 
		// IF NOT EXISTS makes this a no-op when the table is already present.
		db.execSQL(createDB);
		
		Cursor cursor = db.rawQuery("SELECT * FROM " + IRCATEGORY_TABLE, null);
		int postCount = cursor.getCount();
		cursor.close();
		
		// All inserts commit together; if one throws, none of them stays.
		db.beginTransaction();
		
		try {
			for (IRCategoryObject catObject : categoryObjects) {
				
				Log.d(TAG, "getCategoryName: " + catObject.getCategoryName());
				
				ContentValues cv = new ContentValues();
				
				cv.put(CATEGORYNAME, catObject.getCategoryName());
				cv.put(DEFAULT_IMAGE_NAME, catObject.getDefaultImageName());
				cv.put(DOCUMENT_TYPE, catObject.getDocumentType().getID());
				cv.put(CATEGORY_INDEX, catObject.getIndex());
				cv.put(LANGUAGE, catObject.getLanguage());
				// Boolean is stored as a number and read back in getAllCategoryObjects as
				// subscribed when greater than zero.
				cv.put(SUBSCRIBED, catObject.isSubscribed());
				cv.put(TITLE, catObject.getTitle());
				
				// SQLiteDatabase.insert returns -1 on failure, and that -1 is what setID then
				// receives.
				long rowId = db.insert(IRCATEGORY_TABLE, null, cv);
				catObject.setID(rowId);
				
			}
			
			db.setTransactionSuccessful();

		} catch (Exception e) {
	        Log.e(TAG, "addCategoryObjects: ", e);
		} finally {
			db.endTransaction();
		}
		
		close();
	}
	
	/**
	 * Deletes every category of one language and, through the cascade, all their documents; the
	 * database is left open afterwards.
	 */
	public void removeCategoryObjectTable(String lang) {
		
		SQLiteDatabase db = getWritableDatabase();
		String WHERE = "WHERE " + LANGUAGE + "=?";   		
		
		db.execSQL("DELETE FROM " + IRCATEGORY_TABLE + " " + WHERE, new Object[] { lang });
		
	}
	
	/**
	 * Deletes by category_index plus language, one statement per object, so two categories sharing
	 * an index in that language are both removed.
	 */
	public void removeCategoryObjectTable(List<IRCategoryObject> catObjects, String lang) {
		
		SQLiteDatabase db = getWritableDatabase();		
		int size = catObjects.size();
	
		for (int i = 0; i < size; i++) {
	
			IRCategoryObject catObject = catObjects.get(i);
			int catIndex = catObject.getIndex();
			
			String WHERE = "WHERE " + CATEGORY_INDEX + "=" + catIndex + " " 
					+ " AND " + LANGUAGE + "=?";			
			db.execSQL("DELETE FROM " + IRCATEGORY_TABLE + " " + WHERE, new Object[] { lang });
		}
	
	}
	
	/**
	 * Matches the row by the object's own category name and the given locale, not by row id, so an
	 * object whose name differs from the stored one updates nothing.
	 */
	public void updateCategoryObjectFromCategoryName(IRCategoryObject catObject, String locale) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		final String TABLE_STRING = IRCATEGORY_TABLE;
		final String SELECTION = CATEGORYNAME + "=?" + " AND " + LANGUAGE + "=?";
		
		String SQL = "SELECT * FROM " + TABLE_STRING;
		Cursor cursor = db.rawQuery(SQL, null);
		int postCount = cursor.getCount();
		cursor.close();
		
		ContentValues cv = new ContentValues();		

		cv.put(CATEGORYNAME, catObject.getCategoryName());
		cv.put(DEFAULT_IMAGE_NAME, catObject.getDefaultImageName());
		cv.put(DOCUMENT_TYPE, catObject.getDocumentType().getID());
		cv.put(CATEGORY_INDEX, catObject.getIndex());
		cv.put(LANGUAGE, catObject.getLanguage());
		// SUBSCRIBED is left as stored: the subscription is the user's, not the server's.
		cv.put(TITLE, catObject.getTitle());

		// Rows whose name and locale match are all overwritten with the same values.
		db.update(TABLE_STRING, cv, SELECTION, new String[] { catObject.getCategoryName(), locale });
		
		cursor = db.rawQuery(SQL, null);
		int newPostCount = cursor.getCount();
		cursor.close();
		
		// The row count is compared before and after the update; a mismatch throws after the
		// update is already applied and without closing the database.
		if(newPostCount != postCount){
			throw new RuntimeException("Error during CategoryUpdate");
		}
		
		close();
	}
	
	/**
	 * Updates by row id and, unlike the name-based variant, also writes SUBSCRIBED; an object
	 * whose id matches no row changes nothing.
	 */
	public void updateCategoryObject(IRCategoryObject catObject) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		final String TABLE_STRING = IRCATEGORY_TABLE;
		final String SELECTION = ROW_ID + "=?";
		
		String SQL = "SELECT * FROM " + TABLE_STRING;
		Cursor cursor = db.rawQuery(SQL, null);
		int postCount = cursor.getCount();
		cursor.close();
		
		ContentValues cv = new ContentValues();		

		cv.put(CATEGORYNAME, catObject.getCategoryName());
		cv.put(DEFAULT_IMAGE_NAME, catObject.getDefaultImageName());
		cv.put(DOCUMENT_TYPE, catObject.getDocumentType().getID());
		cv.put(CATEGORY_INDEX, catObject.getIndex());
		cv.put(LANGUAGE, catObject.getLanguage());
		cv.put(SUBSCRIBED, catObject.isSubscribed());
		cv.put(TITLE, catObject.getTitle());

		db.update(TABLE_STRING, cv, SELECTION, new String[] { String.valueOf(catObject.getID())});
		
		
		cursor = db.rawQuery(SQL, null);
		int newPostCount = cursor.getCount();
		cursor.close();
		
		if(newPostCount != postCount){
			throw new RuntimeException("Error during CategoryUpdate");
		}
		
		close();
	}
	
	/**
	 * Returns the language's categories sorted by category_index ascending, and an empty array,
	 * never null, when there are none.
	 */
	public IRCategoryObject[] getAllCategoryObjects(String lang) {
		SQLiteDatabase db = getReadableDatabase();		
		IRCategoryObject[] catObjects = null;
		
		final String TABLE_STRING = IRCATEGORY_TABLE;
		final String SELECTION = LANGUAGE + " = ?";	
		String[] theArgs = new String[] { lang };
		
		Cursor cursor = db.query(TABLE_STRING, null, SELECTION, theArgs, null, null, CATEGORY_INDEX + " ASC");
		
		int count = cursor.getCount();
		catObjects = new IRCategoryObject[count];
		
		int ID_INDEX = cursor.getColumnIndex(ROW_ID);
		int CATEGORIY_NAME_INDEX = cursor.getColumnIndex(CATEGORYNAME);
		int DEFAULT_IMAGE_NAME_INDEX = cursor.getColumnIndex(DEFAULT_IMAGE_NAME);
		int DOCUMENT_TYPE_INDEX = cursor.getColumnIndex(DOCUMENT_TYPE);
		int CATEGORY_INDEX_INDEX = cursor.getColumnIndex(CATEGORY_INDEX);
		int LANGUAGE_INDEX = cursor.getColumnIndex(LANGUAGE);
		int SUBSCRIBED_INDEX = cursor.getColumnIndex(SUBSCRIBED);
		int TITLE_INDEX = cursor.getColumnIndex(TITLE);
		
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			
			IRCategoryObject catObject = new IRCategoryObject();
			catObject.setID(cursor.getLong(ID_INDEX));
			catObject.setCategoryName(cursor.getString(CATEGORIY_NAME_INDEX));
			catObject.setDefaultImageName(cursor.getString(DEFAULT_IMAGE_NAME_INDEX));
			// The stored integer is mapped back through IRDocumentType.fromInteger, the inverse of
			// getID used on write.
			catObject.setDocumentType(IRDocumentType.fromInteger(cursor.getInt(DOCUMENT_TYPE_INDEX)));
			catObject.setIndex(cursor.getInt(CATEGORY_INDEX_INDEX));
			catObject.setLanguage(cursor.getString(LANGUAGE_INDEX));
			catObject.setSubscribed(cursor.getInt(SUBSCRIBED_INDEX) > 0 ? true : false);
			catObject.setTitle(cursor.getString(TITLE_INDEX));
			
			catObjects[i] = catObject;
		}
		
		cursor.close();
		close();
		
		return catObjects;
	}

	
	/**
	 * Rewrites a document row by row id; imagesize and version are not in the values, so they keep
	 * what is stored.
	 */
	public void updateDocumentObject(IRDocumentObject docObject) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		try {
			
			ContentValues cv = new ContentValues();

			String date = IRStringUtils.stringFromDate(docObject.getDate());

			cv.put(DATE, date);
			cv.put(PUBLISHING_DATE, IRStringUtils.stringFromDate(docObject.getPublishingDate()));
			cv.put(DELETED_BY_USER, docObject.wasDeletedByUser() ? 1 : 0);
			cv.put(IDENTIFIER, docObject.getIdentifier());
			cv.put(IMAGEPATH, docObject.getImagePath());
			cv.put(IMAGELINK, docObject.getImageLink());
			cv.put(LINK, docObject.getLink());
			cv.put(PATH, docObject.getPath());
			cv.put(TEASER, docObject.getTeaser());
			cv.put(TITLE, docObject.getTitle());
			cv.put(CATEGORYID, docObject.getCategoryID());
			
			String whereClause = ROW_ID + "=?";

			db.update(IRDOCUMENT_TABLE, cv, whereClause, new String[] { String.valueOf(docObject.getID())});

		} catch (Exception e) {
	        Log.e(TAG, "updateDocumentObject: ", e);
		}
		
		close();		
	}
	
	/**
	 * Inserts all documents in one transaction and writes each new row id back into its object;
	 * each object's category id must already name a stored category.
	 */
	public void addDocumentObjects(ArrayList<IRDocumentObject> docObjects) {
		
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {
			
			for (IRDocumentObject docObject : docObjects) {

				ContentValues cv = new ContentValues();
				
				Date date = docObject.getDate();
				// A null date leaves the date column NULL rather than passing null to the
				// formatter.
				if (date != null) {
					cv.put(DATE, IRStringUtils.stringFromDate(date));
				}

				cv.put(PUBLISHING_DATE, IRStringUtils.stringFromDate(docObject.getPublishingDate()));
				cv.put(DELETED_BY_USER, docObject.wasDeletedByUser() ? 1 : 0);
				cv.put(IDENTIFIER, docObject.getIdentifier());
				cv.put(IMAGEPATH, docObject.getImagePath());
				cv.put(IMAGELINK, docObject.getImageLink());
				cv.put(LINK, docObject.getLink());
				cv.put(PATH, docObject.getPath());
				cv.put(TEASER, docObject.getTeaser());
				cv.put(TITLE, docObject.getTitle());
				cv.put(CATEGORYID, docObject.getCategoryID());

				long rowId = db.insert(IRDOCUMENT_TABLE, null, cv);
				docObject.setID(rowId);

			}
			
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e(DEBUG_TAG, "addDocumentObjects", e);			
		} finally {
			db.endTransaction();
		}
		
		close();
	}

	/**
	 * Returns documents of one language grouped by category id; each list is in descending date
	 * order and categories are visited by ascending category_index.
	 */
	public HashMap<Long, ArrayList<IRDocumentObject>> getAllDocumentObjectsOrdered(String language) {
		
		SQLiteDatabase db = getReadableDatabase();
		
		HashMap<Long, ArrayList<IRDocumentObject>> map = new HashMap<>();
		HashMap<String, int[]> indexMap = new HashMap<>();
		
		// The join keeps only documents whose category has this language; date is TEXT, so DESC
		// compares the stored strings.
		String SQL =
			"SELECT docTable.*  FROM " +
			IRDOCUMENT_TABLE + " AS docTable, " + IRCATEGORY_TABLE + " AS catTable " +
			"WHERE docTable." + CATEGORYID + " = catTable." + ROW_ID + " AND catTable." + LANGUAGE + " = ? " +
			"ORDER BY catTable." + CATEGORY_INDEX + " ASC, docTable." + DATE + " DESC";
				
		// The language is lowercased before binding, so category rows must store it in lower case
		// to match.
		Cursor cursor = db.rawQuery(SQL, new String[] { language.toLowerCase() } );
		
		// With no rows, the map stays empty and the link map is replaced with an empty one.
		if (cursor.moveToFirst()) {
			
			int ID_INDEX = cursor.getColumnIndex(ROW_ID);
			int DATE_INDEX = cursor.getColumnIndex(DATE);
			int PUBLISHING_DATE_INDEX = cursor.getColumnIndex(PUBLISHING_DATE);
			int DELETED_BY_USER_INDEX = cursor.getColumnIndex(DELETED_BY_USER);
			int IDENTIFIER_INDEX = cursor.getColumnIndex(IDENTIFIER);
			int IMAGEPATH_INDEX = cursor.getColumnIndex(IMAGEPATH);
			int IMAGELINK_INDEX = cursor.getColumnIndex(IMAGELINK);
			int LINK_INDEX = cursor.getColumnIndex(LINK);
			int PATH_INDEX = cursor.getColumnIndex(PATH);
			int TEASER_INDEX = cursor.getColumnIndex(TEASER);
			int TITLE_INDEX = cursor.getColumnIndex(TITLE);
			int CATEGORYID_INDEX = cursor.getColumnIndex(CATEGORYID);
			
			ArrayList<IRDocumentObject> ordered = null;
			IRDocumentObject docObject = null;
			
			long categoryKey = -1;
			int linkIndex = 0;
			// Starts at -1 so the first category seen becomes position 0.
			int categoryIndex = -1;
			
			long rowId;
			
			do {

				docObject = new IRDocumentObject();
				
				rowId = cursor.getLong(CATEGORYID_INDEX);
				
				// A new list starts whenever category_id differs from the previous row's; e.g.
				// rows with ids 7, 7, 3 give map {7: two docs, 3: one doc} and link positions
				// [0,0], [0,1], [1,0].
				if(rowId != categoryKey){
					ordered = new ArrayList<>();
					categoryKey = rowId;
					map.put(categoryKey, ordered);
					categoryIndex ++;
					linkIndex = 0;
				}
				
				docObject.setCategoryID(cursor.getLong(CATEGORYID_INDEX));
				
				rowId = cursor.getLong(ID_INDEX);
				docObject.setID(rowId);
				
				docObject.setDate(IRStringUtils.dateFromString(cursor.getString(DATE_INDEX)));
				docObject.setPublishingDate(IRStringUtils.dateFromString(cursor.getString(PUBLISHING_DATE_INDEX)));
				
				boolean deletedByUser = cursor.getInt(DELETED_BY_USER_INDEX) > 0 ? true : false;				
				docObject.setDeletedByUser(deletedByUser);
				
				docObject.setIdentifier(cursor.getString(IDENTIFIER_INDEX));
				docObject.setImagePath(cursor.getString(IMAGEPATH_INDEX));
				docObject.setImageLink(cursor.getString(IMAGELINK_INDEX));
				docObject.setLink(cursor.getString(LINK_INDEX));
				docObject.setPath(cursor.getString(PATH_INDEX));
				docObject.setTeaser(cursor.getString(TEASER_INDEX));
				docObject.setTitle(cursor.getString(TITLE_INDEX));
				
				int[] indexArray = new int[]{categoryIndex, linkIndex};				
				// A link that appears twice keeps only the position of its last row.
				indexMap.put(docObject.getLink(), indexArray);
				
				linkIndex++;
								
				ordered.add(docObject);
				

			} while (cursor.moveToNext());
			
			
		}
		
		setLinkIndexMap(indexMap);
		
		cursor.close();
		close();
		
		return map;
	}
	
	private void setLinkIndexMap(HashMap<String, int[]> linkIndexMap) {
		// Copies the map so later changes to the local map do not reach the field.
		this.linkIndexMap = new HashMap<>(linkIndexMap);
		
	}

	/**
	 * Returns the field itself, so changes by the caller reach this instance's map.
	 */
	public HashMap<String, int[]> getLinkIndexMap() {
		return linkIndexMap;
	}

	
	/**
	 * Collects identifiers of documents whose category has the given type and language; empty
	 * identifiers are skipped, and an empty list is returned when nothing matches.
	 */
	public ArrayList<String> getDocumentObjectIdentifierArray(IRDocumentType type, String language) {
		
		
		SQLiteDatabase db = getReadableDatabase();		
		ArrayList<String> identifierArray = null;
		
		String documentTypeID = String.valueOf(type.getID());
		
		// The subquery picks category ids by type and language, and the outer query takes
		// documents in those categories.
		String SQL =
			"SELECT " + IDENTIFIER + " FROM " + IRDOCUMENT_TABLE + " WHERE " + CATEGORYID + " IN " +
			"(SELECT _id FROM " + IRCATEGORY_TABLE + " WHERE " + DOCUMENT_TYPE + " = ? AND " + LANGUAGE + " = ?)";
		
		
		Cursor cursor = db.rawQuery(SQL, new String[]{documentTypeID, language});
		
		
		identifierArray = new ArrayList<>();		
		
		if (cursor.moveToFirst()) {
			
			int IDENTIFIER_INDEX = cursor.getColumnIndex(IDENTIFIER);
			
			do {
				String identifier = cursor.getString(IDENTIFIER_INDEX);
				
				if (identifier.length() > 0){
					identifierArray.add(identifier);
				}				
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		close();
		
		return identifierArray;
	}
	
	
	/**
	 * Deletes documents whose identifier is in the list, first collecting their image and document
	 * file paths so the files can be removed too.
	 */
	public void removeObsoleteDocumentObjects(ArrayList<String> filteredDocumentObjectIdentifier) {
		
		ArrayList<String> newIdentifierTokens = new ArrayList<>(filteredDocumentObjectIdentifier.size());
		String[] identifierArgs = new String[filteredDocumentObjectIdentifier.size()];
		
		int argIndex = 0;
		for (final String identifier : filteredDocumentObjectIdentifier) {
			// One bind placeholder per identifier
			newIdentifierTokens.add("?");
			identifierArgs[argIndex++] = String.valueOf(identifier);
		}
		
		SQLiteDatabase db = getWritableDatabase();
		
		// For three identifiers toString gives "[?, ?, ?]", which the two replaces turn into "?,
		// ?, ?", one placeholder per bound argument.
		String obsoleteDocumentObjectIdentifier = newIdentifierTokens.toString();
		
		// Remove '[' and ']' which java inserts when using toString() on a collection.		
		obsoleteDocumentObjectIdentifier = obsoleteDocumentObjectIdentifier.replace("[", "");
		obsoleteDocumentObjectIdentifier = obsoleteDocumentObjectIdentifier.replace("]", "");
		String SQL = "SELECT " + IMAGEPATH + ", " + PATH + " FROM " + IRDOCUMENT_TABLE + " WHERE " + IDENTIFIER + " IN (" + obsoleteDocumentObjectIdentifier + ")";
		final ArrayList<String> docPathList = new ArrayList<>();
		Cursor cursor = db.rawQuery(SQL, identifierArgs);
		if (cursor.moveToFirst()) {
			
			int IMAGE_PATH_INDEX = cursor.getColumnIndex(IMAGEPATH);
			int PATH_INDEX = cursor.getColumnIndex(PATH);

			do {
				final String imagePath = cursor.getString(IMAGE_PATH_INDEX);
				final String path = cursor.getString(PATH_INDEX);
				
				// Empty paths are skipped, so only rows that actually name a file add to the
				// delete list.
				if (imagePath.length() > 0){
					docPathList.add(imagePath);
				}

				if (path.length() > 0){
					docPathList.add(path);
				}

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		Log.d(DEBUG_TAG, "docPathList: " + docPathList);
		
		if (docPathList.size() > 0) {			
			// Files are deleted on a separate thread, which may still run after the rows below are
			// gone; it works only from the collected list, so it does not need them.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					for (final String path : docPathList) {
						
						Log.d(DEBUG_TAG, "*** Deleting file: " + path);
						
						// getFileStreamPath resolves the name inside the app's private files
						// directory.
						File file = IRApplication.getContext().getFileStreamPath(path);
						if(file.exists()){
							Log.d(DEBUG_TAG, "File exists. Deleting it.");
							file.delete();
						} else {
							Log.d(DEBUG_TAG, "File does not exists. Doing nothing.");
						}
					}

				}
				
			}).start();
		}

		Log.d(DEBUG_TAG, "obsoleteDocumentObjectIdentifier: " + filteredDocumentObjectIdentifier);				
		// Uses the same placeholder list and arguments as the SELECT, so exactly the rows whose
		// paths were collected are deleted.
		SQL = "DELETE FROM " + IRDOCUMENT_TABLE + " WHERE " + IDENTIFIER + " IN (" + obsoleteDocumentObjectIdentifier + ")";
		
		db.execSQL(SQL, identifierArgs);
		
		// Closes the database object directly instead of through the helper's close.
		db.close();	
		
	}
	
	/**
	 * Deletes categories named exactly 'Podcasts' in every language; the cascade removes their
	 * documents.
	 */
	public void removePodcastCategoryFromDB() {
		SQLiteDatabase db = getWritableDatabase();
		
		db.beginTransaction();

		try {
			String WHERE = CATEGORYNAME + " = 'Podcasts'";
			db.delete(IRCATEGORY_TABLE, WHERE, null);
			
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e(DEBUG_TAG, "removePodcastCategoryFromDB", e);
		} finally {
			db.endTransaction();
		}
		
		db.close();
		
	}
	
	/**
	 * Deletes categories with this exact name in every language; their documents go with them by
	 * cascade.
	 */
	public void removeCategoryFromDB(String categoryName) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		db.beginTransaction();

		try {
			String WHERE = CATEGORYNAME + " = ?";
			db.delete(IRCATEGORY_TABLE, WHERE, new String[] { categoryName });
			
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e(DEBUG_TAG, "removeCategoryFromDB", e);
		} finally {
			db.endTransaction();
		}
		
		db.close();
		
	}
	
	
	/*
	 * Renames outdated category titles in the local database.
	 */
	public void performCategoryRenamePatch() {
		SQLiteDatabase db = getWritableDatabase();
		
		// Maps old title to new title; the target text for one entry depends on the app language,
		// and another entry is added only for English.
		HashMap<String, String> category_patches = new HashMap<String, String>();
		category_patches.put("Gesch\u00e4fts- und Zwischenberichte", "Gesch\u00e4fts- und Halbjahresberichte");
		category_patches.put("Spreadsheets", "Financial supplement");
		category_patches.put("Financial supplements", "Financial supplement");
		if (MainController.getInstance().getLanguage().equals(MainController.Locales.EN)) {
			category_patches.put("Embedded Value Reports", "SFCR and MCEV Reports");
		} else {
			category_patches.put("Embedded Value Reports", "SFCR und MCEV-Berichte");
		}
		
		if (MainController.getInstance().getLanguage().equals(MainController.Locales.EN)) {
			category_patches.put("Nachhaltigkeitsberichte", "Sustainability Reports");
		}
			
		db.beginTransaction();

		try {
			// Each entry renames matching titles in every language's rows, all in one transaction
			// that rolls back if any update throws.
			for (Map.Entry<String, String> patch : category_patches.entrySet()) {
				String oldName = patch.getKey();
				String newName = patch.getValue();

				ContentValues cv = new ContentValues();
				cv.put(TITLE, newName);

				// Matches on the title column, not category_name, so rows are found by their
				// displayed title.
				String whereClause = TITLE + " = '" + oldName + "'";

				db.update(IRCATEGORY_TABLE, cv, whereClause, null);
			}
			
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e(DEBUG_TAG, "addDocumentObjects", e);			
		} finally {
			db.endTransaction();
		}
		
		db.close();
	}
	
	
	/**
	 * Logs the table's column names, then every row's values as strings, for inspection while
	 * debugging.
	 */
	private void dumpDatabaseTable(String table) {

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query(table, null, null, null, null, null, null);
		
		String[] fieldNameArray = cursor.getColumnNames();

		for (String fieldName : fieldNameArray) {
			Log.d(DEBUG_TAG, "fieldName: " + fieldName);
		}

		cursor.close();
		
		// Column names come from the first query, so each row's values are logged in that same
		// column order.
		cursor = db.rawQuery("SELECT * FROM " + table, null);

		if (cursor.moveToFirst()) {
			do { // Process the data

				for (String fieldName : fieldNameArray) {
					String content = cursor.getString(cursor.getColumnIndex(fieldName));

					Log.d(DEBUG_TAG, fieldName + ": " + content);
				}

			} while (cursor.moveToNext());

		}

		cursor.close();
		close();
	}
	
}
