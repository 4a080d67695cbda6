/*
 * Holds one page of an album in memory: the owning album's ID, the page's index, title, date, path
 * and XML path strings, and thumbnail bytes, paralleling the PagesTable columns in DatabaseHelper.
 * String setters trim input, copy() duplicates the record, and equals() and hashCode() compare by
 * value.
 */
package com.jaldetec.babycard_free.utils;

import java.util.Arrays;

public class PageItem {

    /**
     * A long, while the PagesTable AlbumID column is declared INTEGER, which SQLite stores in up
     * to 64 bits.
     */
    private long	mAlbumID = 0;               //album ID
    private int		mIndex = 0;				//page index in the album
    private String	mTitle = null;			//title of page
    private String	mDate = null;			//create date of page
    private String	mPath = null;			//path of page
    private String  mXmlPath = null;        //xml path of page
    private byte[]	mThumbnail = null;		//page thumbnail image


    public long getAlbumID() {

        return mAlbumID;
    }

    public void setAlbumID(long value) {

        mAlbumID = value;
    }

    public int getIndex() {

        return mIndex;
    }

    public void setIndex(int value) {

        mIndex = value;
    }

    public String getPageTitle() {

        return mTitle;
    }

    /**
     * Trims before storing; a null argument throws NullPointerException from trim(). The date,
     * path and XML path setters work the same way.
     */
    public void setPageTitle(String value) {

        mTitle = value.trim();
    }

    public String getPageDate() {

        return mDate;
    }

    public void setPageDate(String value) {

        mDate = value.trim();
    }

    public String getPagePath() {

        return mPath;
    }

    public void setPagePath(String value) {

        mPath = value.trim();
    }

    public String getPageXmlPath() {

        return mXmlPath;
    }

    public void setPageXmlPath(String value) {

        mXmlPath = value.trim();
    }

    public byte[] getPageThumbnail() {

        return mThumbnail;
    }

    /**
     * Keeps the caller's array, not a copy.
     */
    public void setPageThumbnail(byte[] value) {

        mThumbnail = value;
    }

    /**
     * Shallow copy: all seven fields are carried over, but the thumbnail array is shared with the
     * original.
     */
    public PageItem copy() {

        PageItem copy = new PageItem();
        copy.mAlbumID = this.mAlbumID;
        copy.mIndex = this.mIndex;
        copy.mDate = this.mDate;
        copy.mPath = this.mPath;
        copy.mThumbnail = this.mThumbnail;
        copy.mTitle = this.mTitle;
        copy.mXmlPath = this.mXmlPath;
        return copy;
    }

    @Override
    public String toString() {

        final String Enter = "\n";
        final String strPage = "Page ";

        // The line labelled Album index prints this page's mIndex; the thumbnail appears as the
        // array's type and identity hash, not its bytes.
        return "Album ID " + mAlbumID + Enter +
               "Album index " + mIndex + Enter +
               strPage + "Title " + mTitle + Enter +
               strPage + "Date " + mDate + Enter +
               strPage + "Path " + mPath + Enter +
               strPage + "Xml Path " + mXmlPath + Enter +
               strPage + "Thumbnail " + mThumbnail;
    }

    @Override
    public int hashCode() {

        // Uses title, path, XML path, date and thumbnail contents but leaves out album ID and
        // index, which equals() also checks, so equal pages still hash alike while pages differing
        // only by album or position collide. With all five hashed fields null the result is 31 to
        // the fifth, 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mXmlPath == null) ? 0 : mXmlPath.hashCode());
        result = prime * result + ((mDate == null) ? 0 : mDate.hashCode());
        result = prime * result + Arrays.hashCode(mThumbnail);
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PageItem other = (PageItem) obj;
        if (mAlbumID != other.mAlbumID)
            return false;
        if (mIndex != other.mIndex)
            return false;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        if (mDate == null) {
            if (other.mDate != null)
                return false;
        } else if (!mDate.equals(other.mDate))
            return false;
        if (mPath == null) {
            if (other.mPath != null)
                return false;
        } else if (!mPath.equals(other.mPath))
            return false;
        if (mXmlPath == null) {
            if (other.mXmlPath != null)
                return false;
        } else if (!mXmlPath.equals(other.mXmlPath))
            return false;
        // Arrays.equals compares contents, so two thumbnails match when their bytes match even in
        // separate arrays; null matches only null.
        if (mThumbnail == null) {
            if (other.mThumbnail != null)
                return false;
        } else if (!Arrays.equals(mThumbnail, other.mThumbnail))
            return false;
        return true;
    }
}
