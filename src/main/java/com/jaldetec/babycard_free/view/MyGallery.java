/*
 * A Gallery subclass that adds nothing beyond the two-argument constructor that layout inflation
 * calls.
 */
package com.jaldetec.babycard_free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The album browser's page gallery: the platform's Gallery under the type AlbumBrowser declares.
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
