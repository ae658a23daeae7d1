package com.ixvorix.investorrelationscore.documents;

import java.util.Date;
import java.util.Observable;

/**
 * This model class contains all the headline information for one Document/Article, incl. the local storage path for offline download.
 */
@SuppressWarnings("unused")
public class IRDocumentObject extends Observable {
    
    private String mTitle;
    private String mLink;
    private Date mDate;
    private Date mPublishingDate;
    private String mImagePath;
    /**
     * negative value means it has not been set yet
     */
    private float mDownloadProgress = -1.0f;
    private String mIdentifier;
    private String mImageLink;
    private String mPath;
    private String mTeaser;
    private long mID;
    private long mCategoryID;
    private boolean mDeletedByUser;
    
    
    /**
     * String fields start empty instead of null so checks such as isOfflineAvailable work; title
     * and both dates stay null until set.
     */
    public IRDocumentObject() {
        mLink = "";
        mImagePath = "";
        mIdentifier = "";
        mImageLink = "";
        mPath = "";
        mTeaser = "";
    }
    
    /**
     * This is the Publishing Date which is delivered with the document data. It should be used for displaying and sorting purpose, rather than the date of creation in the database!
     */
    public Date getPublishingDate() {
        return mPublishingDate;
    }
    
    /**
     * Sorting and display should use this date; it stays null until set.
     */
    public void setPublishingDate(Date mPublishingDate) {
        this.mPublishingDate = mPublishingDate;
    }
    
    public boolean wasDeletedByUser() {
        return mDeletedByUser;
    }
    
    /**
     * Unlike progress and path, this flag changes without notifying observers.
     */
    public void setDeletedByUser(boolean mDeletedByUser) {
        this.mDeletedByUser = mDeletedByUser;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }
    
    public String getLink() {
        return mLink;
    }
    
    public void setLink(String mLink) {
        this.mLink = mLink;
    }
    
    public Date getDate() {
        return mDate;
    }
    
    public void setDate(Date mDate) {
        this.mDate = mDate;
    }
    
    public String getImagePath() {
        return mImagePath;
    }
    
    public void setImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }
    
    /**
     * @return A positive float value between 0 and one. If the download progress has not been set yet, it will have a negativ value.
     */
    public float getDownloadProgress() {
        return mDownloadProgress;
    }
    
    public void setDownloadProgress(float mDownloadProgress) {
        // Every call notifies observers, even when the value does not change, so observers see
        // each progress step.
        this.mDownloadProgress = mDownloadProgress;
        setChanged();
        notifyObservers();
    }
    
    /**
     * Offline availability depends only on a non-empty local path, not on download progress; a
     * document at progress 1 with an empty path still counts as not offline.
     */
    public boolean isOfflineAvailable() {
        return (mPath != null && mPath.length() > 0);
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }
    
    public void setIdentifier(String mIdentifier) {
        this.mIdentifier = mIdentifier;
    }
    
    public String getImageLink() {
        return mImageLink;
    }
    
    public void setImageLink(String mImageLink) {
        this.mImageLink = mImageLink;
    }
    
    public String getPath() {
        return mPath;
    }
    
    public void setPath(String mPath) {
        // Notifies observers because a new path can change the result of isOfflineAvailable.
        this.mPath = mPath;
        setChanged();
        notifyObservers();
    }
    
    public String getTeaser() {
        return mTeaser;
    }
    
    public void setTeaser(String mTeaser) {
        this.mTeaser = mTeaser;
    }
    
    public long getID() {
        return mID;
    }
    
    public void setID(long mID) {
        this.mID = mID;
    }
    
    public long getCategoryID() {
        return mCategoryID;
    }
    
    public void setCategoryID(long mCategoryID) {
        this.mCategoryID = mCategoryID;
    }
    
    @Override
    public String toString() {
        return "IRDocumentObject{" +
                "mTitle='" + mTitle + '\'' +
                ", mLink='" + mLink + '\'' +
                ", mDate=" + mDate +
                ", mPublishingDate=" + mPublishingDate +
                ", mImagePath='" + mImagePath + '\'' +
                ", mDownloadProgress=" + mDownloadProgress +
                ", mIdentifier='" + mIdentifier + '\'' +
                ", mImageLink='" + mImageLink + '\'' +
                ", mPath='" + mPath + '\'' +
                ", mTeaser='" + mTeaser + '\'' +
                ", mID=" + mID +
                ", mCategoryID=" + mCategoryID +
                ", mDeletedByUser=" + mDeletedByUser +
                '}';
    }
}
