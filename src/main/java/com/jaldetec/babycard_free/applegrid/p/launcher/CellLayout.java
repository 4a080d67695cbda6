/*
 * Lays out its children on a fixed three-by-three grid and, on each touch down, records the
 * touched cell and child as this view's tag. onMeasure gives each child exactly the cells it
 * spans, and onLayout places it at its cell's top-left corner. The intercept never takes the
 * touch, so children still receive it.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One screen of the workspace: a grid of COUNT_X by COUNT_Y equal cells, each child placed in the
 * cell(s) of its LayoutParams. When a touch goes down, the touched cell is described by a CellInfo
 * that becomes this layout's tag.
 */
public class CellLayout extends ViewGroup {
	static final int COUNT_X = 3;
	static final int COUNT_Y = 3;
	/**
	 * Cells per screen, 9; Workspace uses it to turn an item's running index into a screen number.
	 */
	static final int CELLS = COUNT_X * COUNT_Y;

	/** The touched cell: the item in it (null for an empty cell) and whether it lies in the grid. */
	static final class CellInfo {
		View cell;
		int cellX;
		int cellY;
		int screen;
		boolean valid;
	}

	/**
	 * Spans default to one cell; Workspace sets all four fields through addInScreen and arrange.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		int cellX;
		int cellY;
		int cellHSpan = 1;
		int cellVSpan = 1;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}

	public CellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	int getCellWidth() {
		// Integer division: with 1080 pixels of content width each cell is 360 wide, and any
		// remainder is left unused at the right.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / COUNT_X;
	}

	int getCellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / COUNT_Y;
	}

	/** The cell {x, y} holding the point, the nearest one for a point outside the grid. */
	int[] pointToCell(int x, int y) {
		// Integer division truncates toward zero, so a point up to one cell left of or above the
		// padding still gives cell 0; the clamp keeps any other value within 0..2.
		int cellX = (x - getPaddingLeft()) / getCellWidth();
		int cellY = (y - getPaddingTop()) / getCellHeight();
		return new int[] { Math.max(0, Math.min(cellX, COUNT_X - 1)), Math.max(0, Math.min(cellY, COUNT_Y - 1)) };
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Adds the scroll so the point is in content coordinates, the same frame the children
			// are laid out in.
			int x = (int) ev.getX() + getScrollX();
			int y = (int) ev.getY() + getScrollY();
			CellInfo info = new CellInfo();
			int[] cell = pointToCell(x, y);
			info.cellX = cell[0];
			info.cellY = cell[1];
			// The screen is this layout's index among its parent's children; the cast requires the
			// parent to be a ViewGroup.
			info.screen = ((ViewGroup) getParent()).indexOfChild(this);
			// valid is false for touches in the padding, even though pointToCell has already
			// clamped them to an edge cell.
			info.valid = x >= getPaddingLeft() && x < getWidth() - getPaddingRight()
					&& y >= getPaddingTop() && y < getHeight() - getPaddingBottom();
			// No break: if spans overlap, the last matching child wins. An invisible child, such
			// as one being dragged, is never chosen.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (child.getVisibility() == VISIBLE
						&& info.cellX >= lp.cellX && info.cellX < lp.cellX + lp.cellHSpan
						&& info.cellY >= lp.cellY && info.cellY < lp.cellY + lp.cellVSpan) {
					info.cell = child;
				}
			}
			setTag(info);
		}
		// Returning false leaves the event with the children; this layout only observes it.
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Same cell size as getCellWidth and getCellHeight, but taken from the measure specs
		// because the view's own size is not set yet.
		int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / COUNT_X;
		int cellHeight = (height - getPaddingTop() - getPaddingBottom()) / COUNT_Y;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Each child is forced to exactly its span of cells, so onLayout can place it by its
			// measured size.
			child.measure(MeasureSpec.makeMeasureSpec(lp.cellHSpan * cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(lp.cellVSpan * cellHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.cellX * getCellWidth();
			int top = getPaddingTop() + lp.cellY * getCellHeight();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Accepts only this class's LayoutParams, so the casts in measuring, layout and touch
		// handling hold.
		return p instanceof LayoutParams;
	}
}
