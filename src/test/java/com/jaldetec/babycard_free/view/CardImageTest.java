package com.jaldetec.babycard_free.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardImageTest {

	private CardImage mImage;

	@Before
	public void setUp() {
		// A 200 x 100 picture in a 300 x 400 view fits at 300 x 150, centred: 0,125 - 300,275.
		mImage = new CardImage(RuntimeEnvironment.getApplication(), null);
		mImage.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		mImage.layout(0, 0, 300, 400);
		mImage.setImageBitmapResetBase(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), true);
	}

	// BabyCard's zoom-in and zoom-out buttons.
	private void zoomIn() {
		float scale = mImage.getScale();
		if (scale < mImage.mMaxZoom) {
			mImage.zoomTo(scale + 0.5f);
		}
	}

	private void zoomOut() {
		float scale = mImage.getScale();
		if (scale > 1.5f) {
			mImage.zoomTo(scale - 0.5f);
		} else {
			mImage.zoomTo(1.0f);
		}
	}

	private void assertShown(float left, float top, float right, float bottom) {
		RectF rect = new RectF(0, 0, 200, 100);
		mImage.getImageMatrix().mapRect(rect);
		assertEquals(left, rect.left, 0.01f);
		assertEquals(top, rect.top, 0.01f);
		assertEquals(right, rect.right, 0.01f);
		assertEquals(bottom, rect.bottom, 0.01f);
	}

	private void assertCorner(float x, float y) {
		float[] corner = { 0, 0 };
		mImage.getImageMatrix().mapPoints(corner);
		assertEquals(x, corner[0], 0.01f);
		assertEquals(y, corner[1], 0.01f);
	}

	@Test
	public void zoomStepsAboutTheCentreUpToTheMaximumAndBackToTheFit() {
		zoomIn();
		assertEquals(1.5f, mImage.getScale(), 0f);
		assertShown(-75, 87.5f, 375, 312.5f);
		for (int i = 0; i < 5; i++) {
			zoomIn();
		}
		assertEquals(mImage.mMaxZoom, mImage.getScale(), 0f);
		for (int i = 0; i < 3; i++) {
			zoomOut();
		}
		assertEquals(1.5f, mImage.getScale(), 0f);
		zoomOut();
		assertEquals(1.0f, mImage.getScale(), 0f);
		assertShown(0, 125, 300, 275);
	}

	@Test
	public void panMovesThePictureButKeepsTheViewCovered() {
		// At 1.5 the picture is 450 x 225: wider than the view, so it pans sideways, and lower,
		// so it stays centred up and down, as BabyCard's move handler centres after each pan.
		zoomIn();
		mImage.panBy(50, 30);
		mImage.center(true, true);
		assertShown(-25, 87.5f, 425, 312.5f);
		mImage.panBy(100, 0);
		mImage.center(true, true);
		assertShown(0, 87.5f, 450, 312.5f);
	}

	@Test
	public void rotateTurnsAQuarterClockwise() {
		assertCorner(0, 125);
		mImage.rotate();
		// Turned, the picture is 100 x 200 and fits at 200 x 400; its top left corner is now
		// at the top right.
		assertShown(50, 0, 250, 400);
		assertCorner(250, 0);
		mImage.rotate();
		assertCorner(300, 275);
		mImage.rotate();
		mImage.rotate();
		assertCorner(0, 125);
		assertShown(0, 125, 300, 275);
	}
}
