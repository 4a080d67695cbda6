/*
 * Draws a centred row of screen dots whose spacing and size both come from the view's height.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per screen, the current screen's dot blue and the others light grey.
 */
public class ScreenIndicator extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mScreen = 0;
	private int mCount = 0;

	public ScreenIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Takes the number of screens and the current one from the workspace. */
	void setWorkspace(Workspace workspace) {
		// Copies the count at the time of the call; later changes to the workspace's screens are
		// not followed.
		setScreen(workspace.getCurrentScreen(), workspace.getChildCount());
	}

	void setScreen(int screen, int count) {
		mScreen = screen;
		mCount = count;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Dots sit one view height apart, each with a radius of a quarter of the height: with
		// width 300, height 20 and 3 dots, they fall at x 130, 150 and 170.
		float step = getHeight();
		float x = (getWidth() - (mCount - 1) * step) / 2;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mScreen ? 0xff2196f3 : Color.LTGRAY);
			canvas.drawCircle(x + i * step, step / 2, step / 4, mPaint);
		}
	}
}
