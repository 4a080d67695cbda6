package com.jaldetec.babycard_free.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.jaldetec.babycard_free.utils.Utils;

/**
 * Picks the largest fixed size whose text fits the view width, and recomputes it on every text
 * change and layout.
 */
public class AutoSizeTextView extends TextView {
	private static String TAG = "AutoSizeLabel";
	
	// The latest setted size.
	private float mSize = 0;

	public AutoSizeTextView(Context context) {
		super(context);
	}

	public AutoSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		float size = setTextAutoSize(this, text.toString());
		// setTextSize is called only on a change, since each call triggers a new layout that would
		// recompute the size again.
		// Empty text gives 0, which keeps the last size.
		if(size > 0 && size != mSize) {
			mSize = size;
			setTextSize(size);
		}
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        String text = this.getText().toString();
        if(!"".equals(text)) {
	        float size = setTextAutoSize(this, text);
			if(size != mSize) {
				mSize = size;
				setTextSize(size);
			}
        }
    }

	private float setTextAutoSize(TextView labelView, String labelString) {
		if (labelView == null || "".equals(labelString)) {
			Utils.log(TAG, "no need to set size of textview");
			return 0;
		}
		
		// In case that we cannot get the screen's DisplayMetrics info.
		float scale = 1.0f;
		DisplayMetrics dm = Utils.getDM();
		if(dm != null)
			scale = dm.density;

		int paddingH = 30;
		int labelWidth = labelView.getWidth();
		// Before the first layout the width is 0, so 400 - 30 = 370 px is used.
		if(labelWidth <= 0) {
			// No layout width yet, use an estimated width.
			labelWidth = 400;
		}
		labelWidth -= paddingH;
		
		// Candidate sizes, largest first.
		float[] sizes = {55,50,40,30,25,20,15};
		
		int i=0;
		Paint p = new Paint();
		
		for (; i < sizes.length; i++) {
			p.setTextSize(sizes[i]);
			if (p.measureText(labelString) < labelWidth) {
				break;
			}
		}
		
		// If nothing fits, the smallest size, 15, is used.
		if(i >= sizes.length)
			i = sizes.length - 1;
		
		// Sizes are measured as raw pixels and divided by density. Example: 40 px at density 2
		// gives 20.
		float resultSize = sizes[i] / scale;
		Utils.log(TAG, "set text size to " + resultSize);
		return resultSize;
	}
}
