/*
 * Static helper that scales a grid icon down to the width of one grid column.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

final class Utilities {
	/**
	 * Shrinks the icon, keeping its shape, to the width of one grid column (a third of the screen
	 * width). An icon that already fits is returned as it is.
	 */
	static Drawable createIconThumbnail(Drawable icon, Context context) {
		int maxWidth = context.getResources().getDisplayMetrics().widthPixels / CellLayout.COUNT_X;
		int width = icon.getIntrinsicWidth();
		if (width <= maxWidth) {
			return icon;
		}
		// Height is scaled by the same factor in integer math, multiplying first to keep
		// precision: a 600 by 400 icon in a 360 column gives 400 * 360 / 600 = 240.
		int height = icon.getIntrinsicHeight() * maxWidth / width;
		Bitmap thumb = Bitmap.createBitmap(maxWidth, height, Bitmap.Config.ARGB_8888);
		// This also changes the bounds of the icon that was passed in.
		icon.setBounds(0, 0, maxWidth, height);
		icon.draw(new Canvas(thumb));
		return new BitmapDrawable(context.getResources(), thumb);
	}
}
