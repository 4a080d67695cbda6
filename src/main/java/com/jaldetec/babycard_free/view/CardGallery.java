/*
 * Shows cards one at a time in a Gallery whose items fill the whole strip. Dragging is swallowed,
 * and a fling moves the selection by exactly one card, so the selected position is the only state
 * that changes.
 */
package com.jaldetec.babycard_free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * The card strip of the card screen: a Gallery whose items fill it, so one card shows at a time.
 * A swipe puts the next or previous card in place at once; the strip does not slide, since the
 * Gallery's slide reposts itself on the main thread until its time has run out.
 */
public class CardGallery extends Gallery {

	public CardGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Items inflated without a parent get these, so each card takes the whole gallery.
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * The card stays in place while the finger moves, so it is still centred when the finger
	 * lifts.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	/**
	 * A swipe to the left shows the next card, a swipe to the right the previous one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX means the finger moved right, so the position drops by one: from
		// card 3, a right swipe asks for card 2 and a left swipe asks for card 4.
		int target = getSelectedItemPosition() + (velocityX > 0 ? -1 : 1);
		// At the first or last card the out-of-range target is dropped, so the strip never wraps
		// and does not move.
		if (target >= 0 && target < getCount()) {
			setSelection(target);
		}
		// Returns true even when nothing changed, so the Gallery's own fling handling does not
		// run.
		return true;
	}
}
