/*
 * Holds one template's title, path and thumbnail bytes in memory, paralleling TemplateTable in
 * DatabaseHelper. String setters trim their input, copy() duplicates the record, and equals() and
 * hashCode() compare the three fields.
 */
package com.jaldetec.babycard_free.utils;

public class TemplateItem {

    private String mTitle = null;
    private String mPath = null;
    private byte[] mThumbnail = null;

    public String getTemplateTitle() {

        return mTitle;
    }

    /**
     * Trims before storing; a null argument throws NullPointerException from trim(), and
     * setTemplatePath works the same way.
     */
    public void setTemplateTitle(String value) {

        mTitle = value.trim();
    }

    public String getTemplatePath() {

        return mPath;
    }

    public void setTemplatePath(String value) {

        mPath = value.trim();
    }

    public byte[] getTemplateThumbnail() {

        return mThumbnail;
    }

    /**
     * Keeps the caller's array, not a copy.
     */
    public void setTemplateThumbnail(byte[] value) {

        mThumbnail = value;
    }

    /**
     * Shallow copy: the new item shares the same thumbnail array as the original.
     */
    public TemplateItem copy() {

        TemplateItem temp = new TemplateItem();
        temp.mPath = this.mPath;
        temp.mThumbnail = this.mThumbnail;
        temp.mTitle = this.mTitle;
        return temp;
    }

    @Override
    public String toString() {

        final String Enter = "\n";
        final String strTemplate = "Template ";

        return strTemplate + "Title " + mTitle + Enter +
               strTemplate + "Path " + mPath + Enter +
               strTemplate + "Thumbnail " + mThumbnail;
    }

    @Override
    public int hashCode() {

        // Mixes the three fields in with multiplier 31; with all of them null the result is 31
        // cubed, 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mThumbnail == null) ? 0 : mThumbnail.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        // The same reference returns true before any field is read.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TemplateItem other = (TemplateItem) obj;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        if (mPath == null) {
            if (other.mPath != null)
                return false;
        } else if (!mPath.equals(other.mPath))
            return false;
        if (mThumbnail == null) {
            if (other.mThumbnail != null)
                return false;
        } else if (!mThumbnail.equals(other.mThumbnail))
            return false;
        return true;
    }
}
