/*
 * Builds what the picture view draws from a base matrix and a user matrix. The base matrix is
 * rebuilt whenever the bitmap, the quarter-turn rotation or the view size changes. The user matrix
 * holds only uniform zoom and pan, and is kept across rotations. After each change the combined
 * matrix is handed to ImageView, and center() clamps the result so the picture stays centred or
 * covers the view.
 */
package com.jaldetec.babycard_free.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The card picture editor. The picture is drawn through two matrices: the base one turns it by
 * the quarter turns made with rotate() and fits it into the view, and the user's one adds zoom
 * (1.0 is the fitted size) and pan. What the view draws is what gets saved as the card's image.
 */
public class CardImage extends ImageView {

	/**
	 * Set only by setImageBitmapResetBase; clear() leaves it as it was.
	 */
	public Bitmap mBitmap = null;
	// The zoom-in button steps up while the scale is below this.
	public float mMaxZoom = 3.0f;

	/**
	 * This class only stores the flag; getEditable reports it to callers.
	 */
	private boolean mEditable = false;
	/**
	 * Always 0, 90, 180 or 270 degrees clockwise, and reset to 0 by each new bitmap and by clear.
	 */
	private int mRotation = 0;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * A scratch buffer for Matrix.getValues, shared by getScale and zoomTo.
	 */
	private final float[] mValues = new float[9];

	public CardImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes ImageView draw through setImageMatrix rather than doing its own fitting.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void enableEditable() {
		mEditable = true;
	}

	public void disableEditable() {
		mEditable = false;
	}

	public boolean getEditable() {
		return mEditable;
	}

	/**
	 * Shows bitmap upright and fitted to the view; resetSupp also drops the zoom and pan.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		mRotation = 0;
		setImageBitmap(bitmap);
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		// Runs after setImageBitmap, because the base matrix reads the new drawable's intrinsic
		// size.
		setBaseMatrix();
		center(true, true);
	}

	/**
	 * Shows nothing, so the bitmap can be recycled.
	 */
	public void clear() {
		setImageDrawable(null);
		mRotation = 0;
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		// Both matrices are reset, so the view gets the identity matrix.
		setImageMatrix(getImageViewMatrix());
	}

	public void panBy(float dx, float dy) {
		// A post-translation is in view pixels, applied after the base fit and the zoom.
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Centres the picture along each axis asked for where it is smaller than the view, and
	 * where it is larger moves it so no edge of the view is left uncovered.
	 */
	public void center(boolean horizontal, boolean vertical) {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		// The drawable's own bounds are mapped through the full matrix to give its on-screen
		// rectangle.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = horizontal ? centerOffset(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? centerOffset(rect.top, rect.bottom, getHeight()) : 0;
		panBy(dx, dy);
	}

	/**
	 * Turns the picture a quarter turn clockwise, keeping the zoom.
	 */
	public void rotate() {
		// Wraps around: 270 + 90 gives 360 % 360 = 0.
		mRotation = (mRotation + 90) % 360;
		setBaseMatrix();
		center(true, true);
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// The user matrix only ever scales uniformly and translates, so MSCALE_X is the zoom; it
		// is 1.0 after a reset.
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * Zooms about the centre of the view to scale times the fitted size.
	 */
	public void zoomTo(float scale) {
		mSuppMatrix.getValues(mValues);
		// The ratio of the new zoom to the old one, e.g. 2.0 when going from 1.0 to 2.0.
		float delta = scale / mValues[Matrix.MSCALE_X];
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Set rather than multiplied, so getScale() gives back exactly the scale asked for.
		mSuppMatrix.setScale(scale, scale);
		// Keeps the point under the view centre fixed: with cx 200, an old translation of 0 and a
		// delta of 2, the new translation is 200 + (0 - 200) * 2 = -200, so view x 200 still maps
		// to 400 - 200 = 200.
		mSuppMatrix.postTranslate(cx + (mValues[Matrix.MTRANS_X] - cx) * delta,
				cy + (mValues[Matrix.MTRANS_Y] - cy) * delta);
		setImageMatrix(getImageViewMatrix());
		// Zooming out can leave a view edge uncovered, so the picture is clamped again.
		center(true, true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The picture may be set while the view is hidden and not yet sized.
		if (changed) {
			// The base fit depends on the view size, which is known only after layout.
			setBaseMatrix();
			center(true, true);
		}
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// postConcat applies the base first and the user matrix second, which is why pan and zoom
		// act in view pixels.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private void setBaseMatrix() {
		Drawable d = getDrawable();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		mBaseMatrix.reset();
		// Without a drawable, or before the view has a size, the base matrix stays identity.
		if (d != null && viewWidth > 0 && viewHeight > 0) {
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			// A quarter turn swaps the sides: an 800x600 picture turned 90 degrees in a 400x400
			// view is 600x800, so the scale is min(400/600, 400/800) = 0.5.
			boolean quarter = mRotation % 180 != 0;
			float turnedWidth = quarter ? h : w;
			float turnedHeight = quarter ? w : h;
			float scale = Math.min(viewWidth / turnedWidth, viewHeight / turnedHeight);
			// The order matters: move the picture's centre to the origin, turn it about that
			// point, scale it, then move it to the view's centre.
			mBaseMatrix.postTranslate(-w / 2, -h / 2);
			mBaseMatrix.postRotate(mRotation);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate(viewWidth / 2, viewHeight / 2);
		}
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Offset along one axis. For a 400 view and a picture at 50..250 (smaller), it gives (400 -
	 * 200) / 2 - 50 = 50, moving it to 100..300. For a picture at 30..630 it gives -30. For a
	 * picture at -300..300 it gives 100, moving it to -200..400.
	 */
	private static float centerOffset(float low, float high, float size) {
		if (high - low < size) {
			return (size - (high - low)) / 2 - low;
		}
		if (low > 0) {
			return -low;
		}
		if (high < size) {
			return size - high;
		}
		return 0;
	}
}
