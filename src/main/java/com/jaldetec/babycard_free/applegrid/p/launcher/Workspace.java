/*
 * Holds one CellLayout per screen side by side, scrolls between them with a Scroller stepped on
 * animation frames, and serves as source, target and scroller for DragLayer drags. Every item move
 * goes through arrange, which rebuilds all screens from one flat list, so list order alone decides
 * positions; deleteView removes a view from that list, and onDrop removes the dragged view and
 * reinserts it. A touch becomes a horizontal scroll once it passes the touch slop, which also
 * cancels long press. On lifting, speed or position picks the screen to snap to, and each snap
 * reports the new screen to the launcher.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * The screens of the grid, each a CellLayout, laid side by side and paged with a sideways swipe.
 * The items fill the cells in order, screen after screen: an item dragged to another cell takes
 * that place and the items in between move up or back one cell; a deleted item's followers all move
 * back one cell, across screens.
 */
public class Workspace extends ViewGroup implements DropTarget, DragSource, DragScroller {
	/**
	 * Horizontal speed, in pixels per second, above which a fling turns the page however far it
	 * was dragged.
	 */
	private static final int SNAP_VELOCITY = 600;
	private static final int SNAP_DURATION = 300;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private int mCurrentScreen = 0;
	private boolean mAllowLongPress = true;
	private int mTouchState = TOUCH_STATE_REST;
	private float mDownX;
	private float mLastMotionX;
	private VelocityTracker mVelocityTracker;
	private OnLongClickListener mLongClickListener;
	private DragController mDragger;
	private MyDraglayer mLauncher;
	private CellLayout.CellInfo mDragInfo;

	/**
	 * Posts itself on each animation frame until the scroller finishes, moving the scroll one step
	 * each time.
	 */
	private final Runnable mScrollStep = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	void setLauncher(MyDraglayer launcher) {
		mLauncher = launcher;
	}

	int getCurrentScreen() {
		return mCurrentScreen;
	}

	/** Shows the screen at once, without scrolling to it. */
	void setCurrentScreen(int screen) {
		mScroller.forceFinished(true);
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		// Uses the current width, so before the first layout it scrolls to 0; onLayout later
		// aligns the scroll to this screen once touches and snaps are at rest.
		scrollTo(mCurrentScreen * getWidth(), 0);
	}

	boolean allowLongPress() {
		return mAllowLongPress;
	}

	void setAllowLongPress(boolean allowLongPress) {
		mAllowLongPress = allowLongPress;
	}

	/** The listener goes to the screens and to their items, and to every item added later. */
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		mLongClickListener = l;
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout layout = (CellLayout) getChildAt(i);
			layout.setOnLongClickListener(l);
			for (int j = 0; j < layout.getChildCount(); j++) {
				layout.getChildAt(j).setOnLongClickListener(l);
			}
		}
	}

	/**
	 * Puts child in the given cell of the screen. An inserted child takes the place in the
	 * screen's child order that its cell has; otherwise it goes after the others.
	 */
	void addInScreen(View child, int screen, int cellX, int cellY, int spanX, int spanY, boolean insert) {
		CellLayout layout = (CellLayout) getChildAt(screen);
		CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
		lp.cellX = cellX;
		lp.cellY = cellY;
		lp.cellHSpan = spanX;
		lp.cellVSpan = spanY;
		// With insert, the index is the cell's number on the screen: cell (2, 1) gives 1 * 3 + 2 =
		// 5, capped at the child count so it never passes the end; -1 appends.
		int index = insert ? Math.min(cellY * CellLayout.COUNT_X + cellX, layout.getChildCount()) : -1;
		layout.addView(child, index, lp);
		child.setOnLongClickListener(mLongClickListener);
	}

	/** Removes the item; the items after it move back one cell. */
	void deleteView(View view) {
		// A view that is not among the items leaves the list unchanged, and arrange only re-packs
		// the rest.
		ArrayList<View> items = getItems();
		items.remove(view);
		arrange(items, null);
	}

	void startDrag(CellLayout.CellInfo cellInfo, int dragAction) {
		View child = cellInfo.cell;
		// Kept until onDropCompleted, because onDrop and onDropCompleted take the dragged view
		// from it rather than from dragInfo.
		mDragInfo = cellInfo;
		// The child's tag is passed as drag info; acceptDrop ignores it and only checks that the
		// source is this workspace.
		mDragger.startDrag(child, this, child.getTag(), dragAction);
		// Hidden after DragLayer has drawn the snapshot, so the image still shows the item;
		// CellLayout skips invisible children when finding the touched cell.
		child.setVisibility(INVISIBLE);
	}

	/** All items in order, screen after screen. */
	private ArrayList<View> getItems() {
		ArrayList<View> items = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout layout = (CellLayout) getChildAt(i);
			for (int j = 0; j < layout.getChildCount(); j++) {
				items.add(layout.getChildAt(j));
			}
		}
		return items;
	}

	/**
	 * Places item i in cell i, counted row by row and screen by screen, keeping each screen's
	 * children in cell order; a view left out of items leaves the workspace. An item that moves
	 * one cell within its screen slides there, except the one just dropped.
	 */
	private void arrange(ArrayList<View> items, View dropped) {
		// Clears running animations before detaching, so no earlier slide continues on a view that
		// is about to be placed again.
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout layout = (CellLayout) getChildAt(i);
			for (int j = 0; j < layout.getChildCount(); j++) {
				layout.getChildAt(j).clearAnimation();
			}
			// Detaches without requesting a layout each time; a single requestLayout follows at
			// the end.
			layout.removeAllViewsInLayout();
		}
		for (int i = 0; i < items.size(); i++) {
			View child = items.get(i);
			ItemInfo info = (ItemInfo) child.getTag();
			// The old running index, read from the tag before it is overwritten: screen 1 and cell
			// (0, 2) give 9 + 6 + 0 = 15.
			int from = info.screen * CellLayout.CELLS + info.cellY * CellLayout.COUNT_X + info.cellX;
			// New position from index i: i = 13 gives screen 1, cellX 1 and cellY 4 % 3 = 1. The
			// list must fit in the existing screens, CELLS items per screen.
			info.screen = i / CellLayout.CELLS;
			info.cellX = i % CellLayout.COUNT_X;
			info.cellY = i / CellLayout.COUNT_X % CellLayout.COUNT_Y;
			CellLayout layout = (CellLayout) getChildAt(info.screen);
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
			lp.cellX = info.cellX;
			lp.cellY = info.cellY;
			// Added in list order, so each screen's children stay in cell order, which getItems
			// and addInScreen's insert index rely on.
			layout.addView(child);
			// Only one-cell moves within a screen slide: an item going from cell 4 to 5 slides,
			// one going from 8 to 9 changes screen and simply appears.
			if (child != dropped && from / CellLayout.CELLS == info.screen && Math.abs(i - from) == 1) {
				MyAnimtion animation = new MyAnimtion(layout.getCellWidth(), layout.getCellHeight());
				// moveDirction gives the way from the old cell to the new one; the view already
				// stands in the new cell, so it slides in from the old one.
				int[] move = animation.moveDirction(from % CellLayout.CELLS, i > from ? 1 : 0);
				child.startAnimation(animation.get_TranslateAnimation(-move[1], 0, -move[3], 0, 0));
			}
		}
		requestLayout();
	}

	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// Only drags started by this workspace are accepted.
		return source == this;
	}

	/** The dragged item takes the cell under the finger, or the last filled cell if that is empty. */
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// x is in content coordinates spanning all screens, so dividing by the width gives the
		// screen: at width 1080, x 1180 gives screen 1.
		int screen = Math.max(0, Math.min(x / getWidth(), getChildCount() - 1));
		CellLayout layout = (CellLayout) getChildAt(screen);
		// Subtracting the layout's left, which is screen times width, gives a point inside that
		// screen for pointToCell.
		int[] cell = layout.pointToCell(x - layout.getLeft(), y - layout.getTop());
		ArrayList<View> items = getItems();
		View child = mDragInfo.cell;
		items.remove(child);
		int index = screen * CellLayout.CELLS + cell[1] * CellLayout.COUNT_X + cell[0];
		// The dragged view is removed first, so later items shift down one; a target past the end
		// is capped: with 5 items, a drop on cell 7 of screen 0 gives index 7, capped to 4, the
		// last place.
		items.add(Math.min(index, items.size()), child);
		arrange(items, child);
	}

	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	public void onDropCompleted(View target, boolean success) {
		// Shows the dragged view again whatever the outcome; after a failed drop it is still in
		// its old cell.
		mDragInfo.cell.setVisibility(VISIBLE);
		mDragInfo = null;
	}

	public void scrollLeft() {
		snapToScreen(mCurrentScreen - 1);
	}

	public void scrollRight() {
		snapToScreen(mCurrentScreen + 1);
	}

	private void snapToScreen(int screen) {
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		// Measured from the current scroll, so a snap started mid-swipe animates only the
		// remaining distance.
		int dx = mCurrentScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		// Drops any pending step so that two step chains never run at once.
		removeCallbacks(mScrollStep);
		postOnAnimation(mScrollStep);
		// setLauncher must have been called before the first snap, since every snap reports to it.
		mLauncher.indicateScreen(mCurrentScreen);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mLastMotionX = mDownX;
			mAllowLongPress = true;
			// A down while a snap is still animating starts in the scrolling state, so the touch
			// is intercepted and stops the snap instead of reaching an item.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal travel past the touch slop counts; vertical movement never
			// intercepts.
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mAllowLongPress = false;
				// Restarts from the current X, so the first scroll step does not jump by the slop
				// distance.
				mLastMotionX = ev.getX();
			}
			break;
		default:
			// Up, cancel and any other action return the state to rest.
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState == TOUCH_STATE_SCROLLING;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a running snap where it is, so the finger takes over from that point.
			mScroller.forceFinished(true);
			removeCallbacks(mScrollStep);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState != TOUCH_STATE_SCROLLING && Math.abs(x - mDownX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mAllowLongPress = false;
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				int scrollX = getScrollX() + (int) (mLastMotionX - x);
				// Clamped between the first and last screens: with 3 screens of width 1080, the
				// scroll stays within 0..2160.
				scrollTo(Math.max(0, Math.min(scrollX, (getChildCount() - 1) * getWidth())), 0);
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				// Positive velocity is a rightward swipe, which shows the previous screen;
				// negative shows the next.
				if (velocity > SNAP_VELOCITY) {
					snapToScreen(mCurrentScreen - 1);
				} else if (velocity < -SNAP_VELOCITY) {
					snapToScreen(mCurrentScreen + 1);
				} else {
					// Otherwise snaps to the screen covering more than half the view: scroll 1700
					// at width 1080 gives (1700 + 540) / 1080 = 2.
					snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
				}
			}
			mTouchState = TOUCH_STATE_REST;
			// Recycled at the end of each gesture and obtained afresh on the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Screen i starts at i times the width, so the scroll for screen i is i times the
			// width.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Realigns the scroll to the current screen after a size change, but not during a swipe or
		// a snap, which would otherwise jump.
		if (mTouchState == TOUCH_STATE_REST && mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}
}
