/*
 * Checks that CardImage pans a zoomed picture but keeps the view covered, by mapping the picture's
 * bounds, 0,0-200,100, through the image matrix and comparing the rectangle shown. setUp()
 * measures and lays out the view before setting the bitmap, so the picture is fitted to a 300 x
 * 400 view.
 */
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

    private void assertShown(float left, float top, float right, float bottom) {
        RectF rect = new RectF(0, 0, 200, 100);
        mImage.getImageMatrix().mapRect(rect);
        assertEquals(left, rect.left, 0.01f);
        assertEquals(top, rect.top, 0.01f);
        assertEquals(right, rect.right, 0.01f);
        assertEquals(bottom, rect.bottom, 0.01f);
    }

    @Test
    public void panMovesThePictureButKeepsTheViewCovered() {
        // At 1.5 the picture is 450 x 225: wider than the view, so it pans sideways, and lower,
        // so it stays centred up and down, as BabyCard's move handler centres after each pan.
        mImage.zoomTo(1.5f);
        // At 1.5 the picture, centred, spans -75..375 across and 87.5..312.5 down. Panning by 50
        // moves it to -25..425, which still covers 0..300, and centring undoes the 30 vertical.
        mImage.panBy(50, 30);
        mImage.center(true, true);
        assertShown(-25, 87.5f, 425, 312.5f);
        // Another 100 would put the left edge at 75, leaving a gap, so centring pulls it back to
        // 0..450.
        mImage.panBy(100, 0);
        mImage.center(true, true);
        assertShown(0, 87.5f, 450, 312.5f);
    }
}
