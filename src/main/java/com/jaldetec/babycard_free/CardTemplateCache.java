/*
 * Collects the layout rectangles of a card template: one card-area Rect, and ordered lists of
 * image, audio and text slots, each read back by index with a matching count. It also keeps a
 * template path with a default value and the card width and height, which stay 0 until a positive
 * value is set.
 */
package com.jaldetec.babycard_free;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class CardTemplateCache {
    private List<Rect> mImgs = new ArrayList<Rect>();
    private String mTemplatePath = "/assets/templates/template1/800x480/";
    private List<Rect> mAudios = new ArrayList<Rect>();
    private List<Rect> mTexts = new ArrayList<Rect>();
    private Rect mCardAreaRect;
    private int mCardH;
    private int mCardW;

    public void setTemplatePath(String path) {
        mTemplatePath = path;
    }

    public String getTemplatePath() {
        return mTemplatePath;
    }

    /**
     * Replaces any earlier area rather than adding to a list, so getCardAreaRect returns only the
     * last one given, or null before any call.
     */
    public void addCardArea(Rect rect) {
        mCardAreaRect = rect;
    }

    public void addImg(Rect rect) {
        mImgs.add(rect);
    }

    public void addAudio(Rect rect) {
        mAudios.add(rect);
    }

    public void addText(Rect rect) {
        mTexts.add(rect);
    }

    /**
     * Fixed at 4 whatever has been added; no list backs this count.
     */
    public int getBgCount() {
        return 4;
    }

    public int getImgCount() {
        return mImgs.size();
    }

    public Rect getCardAreaRect() {
        return mCardAreaRect;
    }

    public Rect getImg(int location) {
        return mImgs.get(location);
    }

    public int getAudioCount() {
        return mAudios.size();
    }

    public Rect getAudio(int location) {
        return mAudios.get(location);
    }
    
    public int getTextCount() {
        return mTexts.size();
    }

    public Rect getText(int location) {
        return mTexts.get(location);
    }

    public int getCardH() {
        return mCardH;
    }

    public int getCardW() {
        return mCardW;
    }

    public void setCardH(int h) {
        if (h > 0)
            mCardH = h;
    }

    public void setCardW(int w) {
        if (w > 0)
            mCardW = w;
    }
}
