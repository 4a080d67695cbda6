/*
 * Adds the drawable shown for a grid item to the position data it inherits.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.graphics.drawable.Drawable;

/**
 * A grid item with its picture; filtered tells that the icon has already been made a thumbnail.
 */
class ApplicationInfo extends ItemInfo {
	Drawable icon;
	boolean filtered;
}
