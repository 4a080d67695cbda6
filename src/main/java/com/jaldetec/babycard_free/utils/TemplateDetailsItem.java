/*
 * Holds one template's layout details: a template ID, a resolution string, the card area
 * rectangle, and for card images, card audio, card text, cover images and cover titles a count
 * paired with a string of rectangles. The fields parallel TemplateDetailsTable in DatabaseHelper.
 * Its fields are public, so callers may read or write them directly as well as through the
 * accessors; string setters trim, copy() duplicates, and equals() and hashCode() compare by value.
 */
package com.jaldetec.babycard_free.utils;

public class TemplateDetailsItem {

    /**
     * Public fields bypass the trimming done by the setters, so a value written directly may keep
     * surrounding whitespace.
     */
    public int    mTempID = 0;
    public String mResolution = null;
    public int    mCardImgNum = 0;
    public String mCardImgRects = null;
    /**
     * Has no explicit initializer, but as an object field it still starts as null.
     */
    public String mCardAreaRect;
    public int    mCardAudNum = 0;
    public String mCardAudRects = null;
    public int    mCardTextNum = 0;
    public String mCardTextRects = null;
    public int    mCoverImgNum = 0;
    public String mCoverImgRects = null;
    public int    mCoverTitleNum = 0;
    public String mCoverTitleRects = null;

    public int getTempID() {

        return mTempID;
    }

    public void setTempID(int value) {

        mTempID = value;
    }

    public String getResolution() {

        return mResolution;
    }

    /**
     * Trims before storing; a null argument throws NullPointerException from trim(). Every String
     * setter here follows this rule, while int setters store the value unchanged.
     */
    public void setResolution(String value) {

        mResolution = value.trim();
    }

    public void setCardAreaRect(String value) {

        mCardAreaRect = value.trim();
    }

    public String getCardAreaRect() {

        return mCardAreaRect;
    }

    public int getCardImgNum() {

        return mCardImgNum;
    }

    /**
     * Counts are stored as given; nothing here checks them against the number of rectangles in the
     * matching string.
     */
    public void setCardImgNum(int value) {

        mCardImgNum = value;
    }

    public String getCardImgRects() {

        return mCardImgRects;
    }

    public void setCardImgRects(String value) {

        mCardImgRects = value.trim();
    }

    public int getCardAudNum() {

        return mCardAudNum;
    }

    public void setCardAudNum(int value) {

        mCardAudNum = value;
    }

    public String getCardAudRects() {

        return mCardAudRects;
    }

    public void setCardAudRects(String value) {

        mCardAudRects = value.trim();
    }

    public int getCardTextNum() {

        return mCardTextNum;
    }

    public void setCardTextNum(int value) {

        mCardTextNum = value;
    }

    public String getCardTextRects() {

        return mCardTextRects;
    }

    public void setCardTextRects(String value) {

        mCardTextRects = value.trim();
    }

    public int getCoverImgNum() {

        return mCoverImgNum;
    }

    public void setCoverImgNum(int value) {

        mCoverImgNum = value;
    }

    public String getCoverImgRects() {

        return mCoverImgRects;
    }

    public void setCoverImgRects(String value) {

        mCoverImgRects = value.trim();
    }

    public int getCoverTitleNum() {

        return mCoverTitleNum;
    }

    public void setCoverTitleNum(int value) {

        mCoverTitleNum = value;
    }

    public String getCoverTitleRects() {

        return mCoverTitleRects;
    }

    public void setCoverTitleRects(String value) {

        mCoverTitleRects = value.trim();
    }

    /**
     * Copies all thirteen fields; strings are immutable, so the copy is independent of the
     * original.
     */
    public TemplateDetailsItem copy() {

        TemplateDetailsItem temp = new TemplateDetailsItem();
        temp.mTempID = this.mTempID;
        temp.mResolution = this.mResolution;
        temp.mCardAreaRect = this.mCardAreaRect;
        temp.mCardAudNum = this.mCardAudNum;
        temp.mCardAudRects = this.mCardAudRects;
        temp.mCardImgNum = this.mCardImgNum;
        temp.mCardImgRects = this.mCardImgRects;
        temp.mCardTextNum = this.mCardTextNum;
        temp.mCardTextRects = this.mCardTextRects;
        temp.mCoverImgNum = this.mCoverImgNum;
        temp.mCoverImgRects = this.mCoverImgRects;
        temp.mCoverTitleNum = this.mCoverTitleNum;
        temp.mCoverTitleRects = this.mCoverTitleRects;
        return temp;
    }

    @Override
    public String toString() {

        final String Enter = "\n";
        final String strTempDetails = "Template ";

        // Prints the ID, resolution and the five rectangle strings; the counts and card area
        // rectangle are not included.
        return strTempDetails + "ID " + mTempID + Enter +
               strTempDetails + "Resolution " + mResolution + Enter +
               strTempDetails + "CardImgRects " + mCardImgRects + Enter +
               strTempDetails + "CardAudioRects " + mCardAudRects + Enter +
               strTempDetails + "CardTextRects " + mCardTextRects + Enter +
               strTempDetails + "CoverImgRects " + mCoverImgRects + Enter +
               strTempDetails + "CoverTitleRects " + mCoverTitleRects;
    }

    @Override
    public int hashCode() {

        // Hashes the resolution and the five rectangle strings only; the ID and counts are left to
        // equals(), so items that differ only in those collide but equal items still hash alike.
        // With all six strings null the result is 31 to the sixth, 887503681, which stays below
        // the int limit.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mResolution == null) ? 0 : mResolution.hashCode());
        result = prime * result + ((mCardImgRects == null) ? 0 : mCardImgRects.hashCode());
        result = prime * result + ((mCardAudRects == null) ? 0 : mCardAudRects.hashCode());
        result = prime * result + ((mCardTextRects == null) ? 0 : mCardTextRects.hashCode());
        result = prime * result + ((mCoverImgRects == null) ? 0 : mCoverImgRects.hashCode());
        result = prime * result + ((mCoverTitleRects == null) ? 0 : mCoverTitleRects.hashCode());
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
        TemplateDetailsItem other = (TemplateDetailsItem) obj;

        // Numbers are compared first, which is cheaper than the string comparisons that follow.
        if (mTempID != other.mTempID)
            return false;
        if (mCardImgNum != other.mCardImgNum)
            return false;
        if (mCardAudNum != other.mCardAudNum)
            return false;
        if (mCardTextNum != other.mCardTextNum)
            return false;
        if (mCoverImgNum != other.mCoverImgNum)
            return false;
        if (mCoverTitleNum != other.mCoverTitleNum)
            return false;
        // Each string check treats two nulls as equal and a null against a non-null value as
        // unequal before calling String.equals.
        if (mResolution == null) {
            if (other.mResolution != null)
                return false;
        } else if (!mResolution.equals(other.mResolution))
            return false;
        if (mCardImgRects == null) {
            if (other.mCardImgRects != null)
                return false;
        } else if (!mCardImgRects.equals(other.mCardImgRects))
            return false;
        if (mCardAudRects == null) {
            if (other.mCardAudRects != null)
                return false;
        } else if (!mCardAudRects.equals(other.mCardAudRects))
            return false;
        if (mCardTextRects == null) {
            if (other.mCardTextRects != null)
                return false;
        } else if (!mCardTextRects.equals(other.mCardTextRects))
            return false;
        if (mCoverImgRects == null) {
            if (other.mCoverImgRects != null)
                return false;
        } else if (!mCoverImgRects.equals(other.mCoverImgRects))
            return false;
        if (mCoverTitleRects == null) {
            if (other.mCoverTitleRects != null)
                return false;
        } else if (!mCoverTitleRects.equals(other.mCoverTitleRects))
            return false;
        return true;
    }
}
