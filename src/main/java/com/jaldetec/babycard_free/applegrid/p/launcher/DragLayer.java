/*
 * Runs one drag at a time over its children. startDrag snapshots the view and sets mDragging; from
 * then on both touch entry points pass events to handleDragEvent. Moves track the drop target
 * under the finger with enter, over and exit calls and arm a delayed edge scroll. Up ends the drag
 * at the target under the finger, cancel ends it with none. endDrag always calls the source's
 * onDropCompleted and clears the drag state, and while dragging dispatchDraw paints the snapshot
 * translucent over the children.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame that carries a drag: once a drag starts it takes the touches, draws the dragged view's
 * image under the finger, tells the drop target below the finger about it and drops there when the
 * finger lifts. Held near the left or right edge, it asks its DragScroller to change screen.
 */
public class DragLayer extends FrameLayout implements DragController {
	/**
	 * Milliseconds the finger must stay in an edge zone before a screen change is requested.
	 */
	private static final int SCROLL_DELAY = 600;

	/**
	 * 20 dp in pixels: at density 2.0 the zone is 40 pixels wide at each side.
	 */
	private final int mScrollZone;
	private final Paint mDragPaint = new Paint();
	private boolean mDragging = false;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchOffsetX;
	private int mTouchOffsetY;
	private Bitmap mDragBitmap;
	private DragSource mDragSource;
	private Object mDragInfo;
	private DropTarget mLastDropTarget;
	private DragScroller mDragScroller;
	private int mScrollDirection = 0;

	private final Runnable mScrollRunnable = new Runnable() {
		public void run() {
			// Resets the direction to 0 after scrolling, so the next move still inside the zone
			// arms another scroll after a further delay.
			if (mScrollDirection < 0) {
				mDragScroller.scrollLeft();
			} else if (mScrollDirection > 0) {
				mDragScroller.scrollRight();
			}
			mScrollDirection = 0;
		}
	};

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScrollZone = (int) (20 * getResources().getDisplayMetrics().density);
		// Alpha 180 of 255 draws the dragged image partly see-through.
		mDragPaint.setAlpha(180);
	}

	public void setDragScoller(DragScroller scroller) {
		mDragScroller = scroller;
	}

	public void startDrag(View v, DragSource source, Object info, int dragAction) {
		// Maps the view's bounds into this layer's coordinates so the offset is measured from the
		// view's top-left corner: a touch at (150, 400) on a view starting at (100, 300) gives
		// offsets 50 and 100.
		Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
		offsetDescendantRectToMyCoords(v, r);
		// Uses the position saved by onInterceptTouchEvent, so startDrag must come after this
		// layer has seen the gesture's events.
		mTouchOffsetX = (int) mLastMotionX - r.left;
		mTouchOffsetY = (int) mLastMotionY - r.top;
		// A view with no size yet gets no snapshot; the drag still runs, but nothing is drawn
		// under the finger.
		if (v.getWidth() > 0 && v.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(mDragBitmap));
		}
		mDragSource = source;
		mDragInfo = info;
		mDragging = true;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records every event's position even when not dragging, so that startDrag knows where the
		// finger is.
		mLastMotionX = ev.getX();
		mLastMotionY = ev.getY();
		if (mDragging) {
			// The event that is taken from the child is not delivered again to onTouchEvent.
			handleDragEvent(ev);
		}
		// Once dragging, returning true takes the rest of the gesture away from the children.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Declines the gesture when no drag is running.
		if (!mDragging) {
			return false;
		}
		handleDragEvent(ev);
		return true;
	}

	private void handleDragEvent(MotionEvent ev) {
		mLastMotionX = ev.getX();
		mLastMotionY = ev.getY();
		int x = (int) mLastMotionX;
		int y = (int) mLastMotionY;
		int[] coords = new int[2];
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			invalidate();
			// The search starts from this layer, and coords come back in the found target's own
			// content coordinates.
			DropTarget target = findDropTarget(this, x, y, coords);
			// A change of target sends exit to the old one and enter to the new one, and an
			// unchanged target gets over; exit receives the coords found for the new target, or 0,
			// 0 when there is none.
			if (target != mLastDropTarget) {
				if (mLastDropTarget != null) {
					mLastDropTarget.onDragExit(mDragSource, coords[0], coords[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
				}
				if (target != null) {
					target.onDragEnter(mDragSource, coords[0], coords[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
				}
				mLastDropTarget = target;
			} else if (target != null) {
				target.onDragOver(mDragSource, coords[0], coords[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
			}
			// -1 inside the left zone, 1 inside the right zone, 0 in between: with width 1080 and
			// zone 40, x 10 gives -1 and x 1050 gives 1.
			int direction = x < mScrollZone ? -1 : (x >= getWidth() - mScrollZone ? 1 : 0);
			// Only a change of zone re-arms the timer, so moving within one zone does not keep
			// pushing the scroll back.
			if (direction != mScrollDirection) {
				removeCallbacks(mScrollRunnable);
				mScrollDirection = direction;
				if (direction != 0 && mDragScroller != null) {
					postDelayed(mScrollRunnable, SCROLL_DELAY);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			endDrag(findDropTarget(this, x, y, coords), coords);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(null, coords);
			break;
		}
	}

	private void endDrag(DropTarget target, int[] coords) {
		// Cancels any pending edge scroll first, so no screen change happens after the drag ends.
		removeCallbacks(mScrollRunnable);
		mScrollDirection = 0;
		mDragging = false;
		if (mLastDropTarget != null) {
			mLastDropTarget.onDragExit(mDragSource, coords[0], coords[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
			mLastDropTarget = null;
		}
		// onDrop is called only when the target accepts.
		boolean success = target != null
				&& target.acceptDrop(mDragSource, coords[0], coords[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
		if (success) {
			target.onDrop(mDragSource, coords[0], coords[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
		}
		// The source is told even for a cancelled or refused drop, with a null view; the cast
		// holds because findDropTarget only returns child views.
		mDragSource.onDropCompleted(success ? (View) target : null, success);
		mDragSource = null;
		mDragInfo = null;
		mDragBitmap = null;
		invalidate();
	}

	/**
	 * The deepest visible DropTarget under the point (x, y), given in group's coordinates; coords
	 * receives the point in the target's content coordinates (its scroll included).
	 */
	private DropTarget findDropTarget(ViewGroup group, int x, int y, int[] coords) {
		// Goes from the last child to the first, so the child drawn on top is found first.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			// Converts the point into the child's frame by adding this group's scroll and
			// subtracting the child's position.
			int childX = x + group.getScrollX() - child.getLeft();
			int childY = y + group.getScrollY() - child.getTop();
			if (child.getVisibility() != VISIBLE || childX < 0 || childY < 0
					|| childX >= child.getWidth() || childY >= child.getHeight()) {
				continue;
			}
			// Searches inside a group before testing the group itself, so a target nested in
			// another target wins over it.
			if (child instanceof ViewGroup) {
				DropTarget target = findDropTarget((ViewGroup) child, childX, childY, coords);
				if (target != null) {
					return target;
				}
			}
			if (child instanceof DropTarget) {
				// Adds the target's own scroll, so for a scrolled Workspace x runs across all
				// screens: at scroll 1080, a point 100 pixels in gives 1180.
				coords[0] = childX + child.getScrollX();
				coords[1] = childY + child.getScrollY();
				return (DropTarget) child;
			}
		}
		return null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so it lies on top, placed so the grabbed point stays under the
		// finger.
		super.dispatchDraw(canvas);
		if (mDragging && mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mLastMotionX - mTouchOffsetX, mLastMotionY - mTouchOffsetY, mDragPaint);
		}
	}
}
