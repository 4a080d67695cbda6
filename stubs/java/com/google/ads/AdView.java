/*
 * A plain stand-in for the ad service's AdView: a grey placeholder (the layouts give its height), and loadAd()
 * loads nothing and asks no server.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFBDBDBD);
	}

	public void loadAd(AdRequest request) {
	}
}
