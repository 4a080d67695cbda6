/*
 * Caches decoded card pictures in a SparseArray keyed by card index. loadBitmap decodes on a miss,
 * or when the cached picture has been recycled, and stores only non-null results. The two clear
 * methods trim the cache: one empties it, the other keeps only a window around the current card.
 */
package com.jaldetec.babycard_free;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.jaldetec.babycard_free.utils.Utils;

/**
 * Decodes the cards' pictures for the card gallery and keeps each one by card index, so a card
 * scrolled back into view is not decoded again.
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";

	/**
	 * Keyed by card index; a failed decode is never stored, so every value was non-null when put.
	 */
	private SparseArray<Bitmap> mBitmaps = new SparseArray<Bitmap>();
	// Pictures are decoded no smaller than needed for the screen width.
	private int mShortSide;

	public AsyncImageLoader(Context context) {
		mShortSide = context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Returns the picture of the card at index, decoding the file at path the first time.
	 */
	public Bitmap loadBitmap(int index, String path) {
		Bitmap bitmap = mBitmaps.get(index);
		// A recycled bitmap left in the map counts as a miss and is replaced by a fresh decode.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = Utils.LoadBitmap(path, mShortSide, 0, false);
			if (bitmap != null) {
				mBitmaps.put(index, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Drops all pictures. They are not recycled, since the gallery may still show them.
	 */
	public void clear() {
		mBitmaps.clear();
	}

	/**
	 * Drops all pictures but those of the card at current and its two neighbours in a gallery of
	 * count cards that wraps around: with 5 cards and current 0, cards 4, 0 and 1 are kept.
	 */
	public void clear(int current, int count) {
		// Walks backwards so that removeAt does not shift the entries still to be visited.
		for (int i = mBitmaps.size() - 1; i >= 0; i--) {
			int index = mBitmaps.keyAt(i);
			int distance = Math.abs(index - current);
			// Distance is taken both ways round: with count 5, current 0 and index 4, distance is
			// 4 and count - distance is 1, so card 4 stays; an index at or past count belongs to
			// no card and goes.
			if (index >= count || Math.min(distance, count - distance) > 1) {
				Utils.log(TAG, "drop picture of card " + index);
				mBitmaps.removeAt(i);
			}
		}
	}
}
