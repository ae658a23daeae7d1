/*
 * Holds one document category's settings as a mutable bean that observers can watch. Only a
 * subscription change notifies them, so edits to the title, language or other fields reach no
 * observer. defaultCategory builds a fallback category with a sheet type and a bundled shelf
 * image.
 */
package com.ixvorix.investorrelationscore.documents;

import com.ixvorix.investorrelationscore.R;

import java.util.Observable;

//todo check for attribute necessity and JavaDoc
@SuppressWarnings("unused")
public class IRCategoryObject extends Observable {
    
    private long mID;
    private boolean mSubscribed;
    private String mCategoryName;
    private IRDocumentType mDocumentType;
    private int mIndex;
    private String mLanguage;
    private String mTitle;
    /**
     * Paired with mDefaultImageName: defaultCategory sets both to the same shelf presentation
     * image, once as a drawable resource ID and once as a file name.
     */
    private int mDefaultResourceID;
    private String mDefaultImageName;
    
    public String getDefaultImageName() {
        return mDefaultImageName;
    }
    
    public void setDefaultImageName(String defaultImageName) {
        this.mDefaultImageName = defaultImageName;
    }
    
    public boolean isSubscribed() {
        return mSubscribed;
    }
    
    public void setSubscribed(boolean subscribed) {
        // setChanged must come before notifyObservers, because Observable skips notification when
        // the changed flag is not set. Observers then run on the calling thread before this setter
        // returns.
        this.mSubscribed = subscribed;
        setChanged();
        notifyObservers();
    }
    
    public String getCategoryName() {
        return mCategoryName;
    }
    
    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }
    
    public IRDocumentType getDocumentType() {
        return mDocumentType;
    }
    
    public void setDocumentType(IRDocumentType documentType) {
        this.mDocumentType = documentType;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    public void setIndex(int index) {
        this.mIndex = index;
    }
    
    public String getLanguage() {
        return mLanguage;
    }
    
    public void setLanguage(String language) {
        this.mLanguage = language;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public void setTitle(String title) {
        this.mTitle = title;
    }
    
    public long getID() {
        return mID;
    }
    
    public void setID(long ID) {
        this.mID = ID;
    }
    
    /**
     * This getter and the matching setter read and write mDefaultResourceID despite the different
     * spelling of their names.
     */
    public int getDefaultRessourceID() {
        return mDefaultResourceID;
    }
    
    public void setDefaultRessourceID(int defaultRessourceID) {
        this.mDefaultResourceID = defaultRessourceID;
    }
    
    public static IRCategoryObject defaultCategory() {
        
        // Fields not set below keep Java defaults: ID 0, index 0 and not subscribed.
        IRCategoryObject category = new IRCategoryObject();
        category.mDocumentType = IRDocumentType.IRDocSheet;
        category.mCategoryName = "default";
        category.mLanguage = "default";
        category.mTitle = "default";
        category.mDefaultImageName = "shelf_presentation.png";
        category.mDefaultResourceID = R.drawable.shelf_presentation;
        
        return category;
    }
    
    @Override
    public String toString() {
        // Each string field is wrapped in single quotes, so a null one prints as 'null'.
        return "IRCategoryObject{" +
                "mID=" + mID +
                ", mSubscribed=" + mSubscribed +
                ", mCategoryName='" + mCategoryName + '\'' +
                ", mDocumentType=" + mDocumentType +
                ", mIndex=" + mIndex +
                ", mLanguage='" + mLanguage + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mDefaultResourceID=" + mDefaultResourceID +
                ", mDefaultImageName='" + mDefaultImageName + '\'' +
                '}';
    }
}
