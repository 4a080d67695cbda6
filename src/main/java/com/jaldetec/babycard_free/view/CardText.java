/*
 * An EditText that carries an extra string and a width and height set by its owner. On each layout
 * it logs its width and applies Utils.setEditTextFilter to itself again.
 */
package com.jaldetec.babycard_free.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jaldetec.babycard_free.utils.Utils;

public class CardText extends EditText {
	private float rectW;
	private float rectH;
	private String mData;
	
	
	public CardText(Context context) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		mData = "";
	}
	
	/**
	 * Unlike the one-argument constructor, this one leaves the background as it is and mData null
	 * until setData is called.
	 */
	public CardText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getData() {
		return mData;
	}

	public void setData(String data) {
		this.mData = data;
	}

	public float getRectW() {
		return rectW;
	}

	public void setRectW(float rectW) {
		this.rectW = rectW;
	}

	public float getRectH() {
		return rectH;
	}

	public void setRectH(float rectH) {
		this.rectH = rectH;
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Utils.log("CardText", "onLayout...width = " + (right-left));
        Utils.setEditTextFilter(this);
	}
}
