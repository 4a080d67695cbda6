/*
 * Turns a raw touch stream into gesture callbacks. Each DOWN copies the event and posts delayed
 * show-press and long-press messages; moves are measured against the slop radius. A move past the
 * radius cancels those messages and switches to scroll callbacks. UP then either reports a tap,
 * reports a fling measured by a per-gesture VelocityTracker, or does nothing after a long press.
 * The Handler and onTouchEvent share the down event and the long-press flag, so touch events are
 * expected on the main thread.
 */
package com.midetia.library.zglEngine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Gesture detector whose long press has its own slop radius: a finger held down without leaving
 * the radius for the platform's long-press time gives onLongPress. Leaving the radius cancels the
 * press and starts scrolling; lifting the finger inside it is a single tap, outside it a fling
 * when fast enough. Press messages run on the main looper.
 */
public class MyGestureDetector
{
	public interface OnGestureListener
	{
		boolean onDown(MotionEvent e);
		void onShowPress(MotionEvent e);
		boolean onSingleTapUp(MotionEvent e);
		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
		void onLongPress(MotionEvent e);
		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}
	
	private static final int SHOW_PRESS = 1;
	private static final int LONG_PRESS = 2;
	
	private final OnGestureListener mListener;
	private final Handler mHandler;
	/**
	 * Squared, so it can be compared with a squared distance without a square root. It stays 0
	 * until setLongPressSlopRadius is called, which makes any nonzero move leave the region.
	 */
	private int mSlopSquare = 0;
	
	/**
	 * A copy of the DOWN event, passed as e1 to onScroll and onFling and to the press callbacks.
	 * It is recycled when the next DOWN arrives.
	 */
	private MotionEvent mCurrentDownEvent = null;
	private float mLastX = 0;
	private float mLastY = 0;
	/**
	 * True from DOWN until the finger first goes past the radius. While it holds, an UP counts as
	 * a tap.
	 */
	private boolean mInSlopRegion = false;
	private boolean mInLongPress = false;
	private VelocityTracker mVelocityTracker = null;
	
	public MyGestureDetector(OnGestureListener listener)
	{
		mListener = listener;
		// Bound to the main looper, so the press callbacks run on the main thread whichever thread
		// built the detector.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case SHOW_PRESS:
						mListener.onShowPress(mCurrentDownEvent);
						break;
					case LONG_PRESS:
						mInLongPress = true;
						mListener.onLongPress(mCurrentDownEvent);
						break;
				}
			}
		};
	}
	
	public void setLongPressSlopRadius(int radius)
	{
		// With radius 10 the limit is 100: a move of (6, 8) gives 36 + 64 = 100, which is not
		// above it, so the finger is still inside.
		mSlopSquare = radius * radius;
	}
	
	public boolean onTouchEvent(MotionEvent ev)
	{
		final float x = ev.getX();
		final float y = ev.getY();
		boolean handled = false;
		
		// The tracker is obtained on the first event of a gesture and released on UP or CANCEL, so
		// releaseVelocityTracker always finds one.
		if(mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		
		switch(ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// The previous gesture's copy is recycled before it is replaced.
				if(mCurrentDownEvent != null)
					mCurrentDownEvent.recycle();
				mCurrentDownEvent = MotionEvent.obtain(ev);
				mLastX = x;
				mLastY = y;
				mInSlopRegion = true;
				mInLongPress = false;
				// Clears messages left from an earlier gesture before new ones are posted.
				cancelPress();
				// Timed from the event's down time, so any delay in delivering the event shortens
				// the wait.
				mHandler.sendEmptyMessageAtTime(SHOW_PRESS, ev.getDownTime() + ViewConfiguration.getTapTimeout());
				mHandler.sendEmptyMessageAtTime(LONG_PRESS, ev.getDownTime() + ViewConfiguration.getLongPressTimeout());
				handled = mListener.onDown(ev);
				break;
				
			case MotionEvent.ACTION_MOVE:
				// Once onLongPress has fired, moves are ignored until the finger lifts.
				if(mCurrentDownEvent == null || mInLongPress)
					break;
				
				if(mInSlopRegion)
				{
					final float dx = x - mCurrentDownEvent.getX();
					final float dy = y - mCurrentDownEvent.getY();
					// Distance is measured from the down point, not from the last move.
					if(dx * dx + dy * dy > mSlopSquare)
					{
						mInSlopRegion = false;
						cancelPress();
					}
				}
				
				if(!mInSlopRegion)
				{
					// The distance is the last position minus the current one, so a finger moving
					// 5 pixels right gives distanceX -5. Because mLastX starts at the down point,
					// the first scroll includes the distance travelled inside the slop region.
					handled = mListener.onScroll(mCurrentDownEvent, ev, mLastX - x, mLastY - y);
					mLastX = x;
					mLastY = y;
				}
				break;
				
			case MotionEvent.ACTION_UP:
				// Cancelled first, so a long press cannot fire after the finger has lifted.
				cancelPress();
				// A gesture whose long press already fired ends with no tap and no fling.
				if(mCurrentDownEvent != null && !mInLongPress)
				{
					if(mInSlopRegion)
					{
						handled = mListener.onSingleTapUp(ev);
					}
					else
					{
						// Units of 1000 give pixels per second, capped at the platform's maximum
						// fling speed.
						mVelocityTracker.computeCurrentVelocity(1000, ViewConfiguration.getMaximumFlingVelocity());
						final float velocityX = mVelocityTracker.getXVelocity();
						final float velocityY = mVelocityTracker.getYVelocity();
						final int minVelocity = ViewConfiguration.getMinimumFlingVelocity();
						// Fast enough on either axis is enough to count as a fling.
						if(Math.abs(velocityX) > minVelocity || Math.abs(velocityY) > minVelocity)
							handled = mListener.onFling(mCurrentDownEvent, ev, velocityX, velocityY);
					}
				}
				// Reset here so the next DOWN starts clean, even though DOWN resets it as well.
				mInLongPress = false;
				releaseVelocityTracker();
				break;
				
			case MotionEvent.ACTION_CANCEL:
				cancelPress();
				mInLongPress = false;
				releaseVelocityTracker();
				break;
		}
		
		return handled;
	}
	
	private void cancelPress()
	{
		mHandler.removeMessages(SHOW_PRESS);
		mHandler.removeMessages(LONG_PRESS);
	}
	
	private void releaseVelocityTracker()
	{
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}
}
