/*
 * Holds one album's values in memory: an index, a cover border, name, date and path strings, and
 * thumbnail bytes, paralleling the AlbumsTable columns that DatabaseHelper creates. String setters
 * trim their input, copy() duplicates the record, and equals() and hashCode() compare by value.
 */
package com.jaldetec.babycard_free.utils;

import java.util.Arrays;

public class AlbumItem {

    private int    mIndex = 0;          //index of ablums in the db
    private int    mCoverBorder = 0;       //border of cover style
    private String mName = null;        //name of album
    private String mDate = null;        //date of album
    private String mPath = null;        //path of album
    private byte[] mThumbnail = null;   //thumbnail image

    public int getIndex() {

            return mIndex;
    }

    public void setIndex(int value) {

        mIndex = value;
    }

    public int getCoverBorder() {

        return mCoverBorder;
    }

    public void setCoverBorder(int value) {

        mCoverBorder = value;
    }

    public String getAlbumDate() {

        return mDate;
    }

    /**
     * Trims before storing, so the date never keeps leading or trailing whitespace; a null
     * argument throws NullPointerException from trim(). The path and name setters follow the same
     * rule.
     */
    public void setAlbumDate(String value) {

        mDate = value.trim();
    }

    public String getAlbumPath() {

        return mPath;
    }

    public void setAlbumPath(String value) {

        mPath = value.trim();
    }

    public String getAlbumName() {

        return mName;
    }

    public void setAlbumName(String value) {

        mName = value.trim();
    }

    public byte[] getAlbumThumbnail() {

        return mThumbnail;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later writes to that array change this
     * item's thumbnail.
     */
    public void setAlbumThumbnail(byte[] value) {

        mThumbnail = value;
    }

    /**
     * Shallow copy: strings are immutable, but the thumbnail array is shared, so editing its bytes
     * through either item affects both.
     */
    public AlbumItem copy() {

        AlbumItem copy = new AlbumItem();
        copy.mIndex = this.mIndex;
        copy.mCoverBorder = this.mCoverBorder;
        copy.mDate = this.mDate;
        copy.mPath = this.mPath;
        copy.mThumbnail = this.mThumbnail;
        copy.mName = this.mName;
        return copy;
    }

    @Override
    public String toString() {

        final String Enter = "\n";
        final String strAlbum = "Album ";

        // The thumbnail is printed through the array's default toString, which shows its type and
        // identity hash rather than its bytes.
        return strAlbum + "index " + mIndex + Enter +
               strAlbum + "cover border " + mCoverBorder + Enter +
               strAlbum + "Name " + mName + Enter +
               strAlbum + "Date " + mDate + Enter +
               strAlbum + "Path " + mPath + Enter +
               strAlbum + "Thumbnail " + mThumbnail;
    }

    @Override
    public int hashCode() {

        // Hashes path, name, date and thumbnail contents but not index or cover border; equals()
        // checks those too, so equal items still get equal hashes. With every hashed field null
        // the result is 31 to the fourth power, 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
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
        // Exact class match, so an instance of a subclass is never equal to a plain AlbumItem.
        if (getClass() != obj.getClass())
            return false;
        AlbumItem other = (AlbumItem) obj;
        if (mIndex != other.mIndex)
            return false;
        if (mCoverBorder != other.mCoverBorder)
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
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        if (mThumbnail == null) {
            if (other.mThumbnail != null)
                return false;
        } else if (!Arrays.equals(mThumbnail, other.mThumbnail))
            return false;
        return true;
    }
}
