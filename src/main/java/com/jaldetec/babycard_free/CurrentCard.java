/*
 * Tracks the card at one index of an album and its editable content. init looks the card up in the
 * database, keeps its id and paths, and loads its CardData from the absolute path; the change
 * methods update that data and mark it dirty, and save writes it back through the Saver by
 * relative path only when something changed. init must run before the change methods, which read
 * the loaded data.
 */
package com.jaldetec.babycard_free;

import android.database.Cursor;

import com.jaldetec.babycard_free.io.Loader;
import com.jaldetec.babycard_free.io.Saver;
import com.jaldetec.babycard_free.utils.Utils;

public class CurrentCard {
    private static final String TAG = "CurrentCard";
    private int mCardId;
    private int mCardIndex;
    private String mAbsoluteCardPath;
    private String mRelativeCardPath;
    private Cursor mCursor;
    private CardData mCardData;
    private int mAlbumId;
    private Saver mSaver;
    /**
     * Set by the change methods and cleared by init and save, so repeated save calls write at most
     * once per batch of edits.
     */
    private boolean needsSave;
    private Loader mLoader;

    public CurrentCard(int albumId) {
        mAlbumId = albumId; 
        mSaver = new Saver();
        mLoader = new Loader();
    }

    public void init(int cardIndex) {
        mCardIndex = cardIndex;

        mCursor = Utils.getDBAdapter().getPageByIndex(mAlbumId, mCardIndex);
        // A null cursor leaves the id, paths and data from any earlier init in place.
        if (mCursor == null) {
            Utils.log(TAG, "album is null(album id:" + mAlbumId + ")");
        } else if (mCursor.getCount() <= 0) {
            Utils.log(TAG, "empty album(album id:" + mAlbumId + ")");
            closeCursor();
        } else {
            if (!mCursor.moveToFirst()) {
                Utils.log(TAG, "no such card(card index:" + mCardIndex + ")");
            }
            mCardId = mCursor.getInt(mCursor.getColumnIndex("_id"));
            mRelativeCardPath = mCursor.getString(mCursor.getColumnIndex("Path"));
            // The stored path is relative to Utils.ROOT_PATH; the absolute form is used for
            // loading and the relative one for saving.
            mAbsoluteCardPath = Utils.ROOT_PATH + mRelativeCardPath;
            closeCursor();

            // A fresh load replaces any unsaved edits, and needsSave is reset to match.
            mCardData = mLoader.load(mAbsoluteCardPath);
            needsSave = false;
        }
    }

    public void save(){
        if (needsSave){
            mSaver.save(mRelativeCardPath, mCardData);
            needsSave = false;
        }
    }

    public Saver getSaver(){
        return mSaver;
    }

    public CardData getCardData(){
        return mCardData;
    }

    public String getRelativeCardPath() {
        return mRelativeCardPath;
    }

    public String getAbsoluteCardPath() { 
        return mAbsoluteCardPath;
    }

    public int getCardId() {
        return mCardId;
    }

    public int getCardIndex() {
        return mCardIndex;
    }

    /**
     * Unlike textChanged, this stores the path even when it equals the current one, and returns
     * false only when no card data was loaded.
     */
    public boolean imageChanged(String img) {
        boolean isDataChanged = false;
        if (mCardData != null) {
            mCardData.setImagePath(img);
            isDataChanged = true;
            needsSave = true;
        }
        
        return isDataChanged;
    }

    public boolean textChanged(String text) {
        boolean isDataChanged = false;

        // Equal text counts as no change, so needsSave stays as it was and false is returned.
        if (!text.equals(mCardData.getText())){
            mCardData.setText(text);
            isDataChanged = true;
            needsSave = true;
        }

        return isDataChanged;
    }
    
    public boolean audioChanged(String audio) {
        if("".equals(mCardData.getAudioPath())){
        }

        // Always stores the path and marks the card dirty, so it returns true even when the path
        // is unchanged.
        mCardData.setAudioPath(audio);
        needsSave = true;        
        return true;
    }

    private void closeCursor() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
    }

    public String toString(){
        return "absolute card path:" + mAbsoluteCardPath;
    }

    /**
     * Plain holder for a card's image path, text and audio path; the no-argument form starts all
     * three as empty strings.
     */
    public static class CardData {
        private String mImagePath = "";
        private String mText = "";
        private String mAudioPath = "";

        public CardData(){
            mImagePath = "";
            mText = "";
            mAudioPath = "";
        }

        public CardData(final String imagePath, final String text, final String audioPath){
            mImagePath = imagePath;
            mText = text;
            mAudioPath = audioPath;
        }

        public void setImagePath(final String path){
            mImagePath = path;
        }

        public String getImagePath(){
            return mImagePath;
        }

        public void setText(final String text){
            mText = text;
        }

        public String getText(){
            return mText;
        }

        public void setAudioPath(final String path){
            mAudioPath = path;
        }

        public String getAudioPath(){
            return mAudioPath;
        }
    }
}
