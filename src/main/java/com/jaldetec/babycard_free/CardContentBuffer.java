/*
 * Holds a card's content as three separate ordered lists of Data entries, one each for images,
 * audio and text, plus a background id. Entries are appended by the add methods and read back by
 * zero-based index, so each count method gives the valid index range for its own list.
 */
package com.jaldetec.babycard_free;

import java.util.ArrayList;
import java.util.List;

public class CardContentBuffer {
    private List<Data> mImageContentList = new ArrayList<Data>();
    private List<Data> mAudioContentList = new ArrayList<Data>();
    private List<Data> mTextContentList = new ArrayList<Data>();
    private int mBgId;
    public CardContentBuffer() {
        
    }

    public void addImageContent(final Data data) {
        mImageContentList.add(data);
    }

    public void addAudioContent(final Data data) {
        mAudioContentList.add(data);
    }

    public void addTextContent(final Data data) {
        mTextContentList.add(data);
    }

    /**
     * Throws IndexOutOfBoundsException when location is negative or not below
     * getImageContentCount(); the audio and text getters behave the same way for their own lists.
     */
    public Data getImageContent(int location) {
        return mImageContentList.get(location);
    }

    public Data getAudioContent(int location) {
        return mAudioContentList.get(location);
    }

    public Data getTextContent(int location) {
        return mTextContentList.get(location);
    }

    public int getImageContentCount() {
        return mImageContentList.size();
    }

    public int getAudioContentCount() {
        return mAudioContentList.size();
    }

    public int getTextContentCount() {
        return mTextContentList.size();
    }

    public int getBgId() {
        return mBgId;
    }

    public void setBgId(int id) {
        mBgId = id;
    }

    /**
     * Mutable wrapper around a single string, which stays null until setData is called.
     */
    public static class Data {
        private String mData;
        
        public String getData() {
            return mData;
        }

        public void setData(String data) {
            mData = data;
        }
    }
}
