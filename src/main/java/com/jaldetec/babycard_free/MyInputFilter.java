/*
 * Trims inserted text from its end until the whole resulting line, measured in pixels with the
 * paint, fits mWidth.
 */
package com.jaldetec.babycard_free;

import android.graphics.Paint;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps an edit field's text to one line of the given width, measured with the given paint. A
 * width of 0 (the field not laid out yet) lets all text in.
 */
public class MyInputFilter implements InputFilter {
	private Paint mPaint;
	private int mWidth;

	public MyInputFilter(Paint paint, int width) {
		mPaint = paint;
		mWidth = width;
	}

	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		if (mWidth <= 0) {
			return null;
		}
		String before = dest.subSequence(0, dstart).toString();
		String after = dest.subSequence(dend, dest.length()).toString();
		// Drops one character at a time from the end of the insertion and re-measures the full
		// text each time; if nothing fits, keep reaches start and the empty sequence returned
		// rejects the insertion.
		int keep = end;
		while (keep > start
				&& mPaint.measureText(before + source.subSequence(start, keep) + after) > mWidth) {
			keep--;
		}
		// Returning null tells the framework to accept the source unchanged.
		return (keep == end) ? null : source.subSequence(start, keep);
	}
}
