/*
 * Touch-event codes passed to nativeHandleTouchEvent for down, move and up.
 */
package com.midetia.library.zglEngine;

public final class WidgetEvent 
{
	// touch event
	public static final int TOUCH_DOWN = 0;
	public static final int TOUCH_MOVE = 1;
	public static final int TOUCH_UP   = 2;
}
