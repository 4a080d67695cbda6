/*
 * Hosts a circular image gallery whose state, drawing and touch hit-testing live in a native
 * library, with this class as the bridge. Creation builds the native object; each surface creation
 * hands the stored background and placeholder images to native before nativeInit; each frame asks
 * native whether to draw and then draws. Item, highlight and mode changes are wrapped in small
 * runnables that are handed to queueEvent, and each one calls a single native method and then asks
 * for a render. A long press switches the gallery from review to edit mode, and destroying the
 * surface together with its context tears the native object down.
 */
package com.midetia.library.zglEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jaldetec.babycard_free.utils.Utils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL11;

public class CircularGalleryView extends GL11SurfaceView implements GL11SurfaceView.Renderer, MyGestureDetector.OnGestureListener
{
	/**
	 * Working-mode values passed straight to nativeSetWorkingMode; a long press moves from REVIEW
	 * to EDIT, and UNDEFINED is only the placeholder default of WorkingModeChangedRunnable.
	 */
	public static final int REVIEW_WORKING_MODE    = 0;
	public static final int EDIT_WORKING_MODE      = 1;
	public static final int UNDEFINED_WORKING_MODE = -1;
	
	/**
	 * Display-mode values passed to nativeSetDisplayMode; UNDEFINED is only the placeholder
	 * default of DisplayModeChangedRunnable.
	 */
	public static final int FULL_DISPLAY_MODE      = 0;
	public static final int PARTIAL_DISPLAY_MODE   = 1;
	public static final int UNDEFINED_DISPLAY_MODE = -1;
	
	private static final String TAG = "CircularGalleryView";
	
	private Context mContext     = null;
	/**
	 * Surface size, still 0 until onSurfaceChanged; handleTouchEvent uses it to find the view
	 * centre, so a touch before then keeps x as is and only negates y.
	 */
	private int     mWidth       = 0;
	private int     mHeight      = 0;
	
	/**
	 * Resource ids are only stored by the setters and read in onSurfaceCreated, so they take
	 * effect at the next surface creation; a value of 0 or below means none.
	 */
	private int     mBackgroundResource     = 0;
	private int     mBackgroundColor        = 0;
	private int     mDefaultImageResource   = 0;
	private int     mLoadingImageResource   = 0;
	private int     mRemoveImageResource    = 0;
	
	private RenderInterface mRenderInterface = null; 
	private int             mWorkingMode     = REVIEW_WORKING_MODE;
	private int             mDisplayMode     = FULL_DISPLAY_MODE;
	
	private MyGestureDetector mGestureDetector = null;
    /**
     * Default slop radius, given to the gesture detector in init and changed only through
     * setTouchHoldSlopRadius.
     */
    private int mTouchHoldSlopRadius           = 10;
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	// ctor
	public CircularGalleryView(Context context)
	{
		super(context);
		
		mContext = context;
		
		init();
	}
	
	public CircularGalleryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mContext = context;
		
		init();
	}
	
	/**
	 * Called by both constructors after the super constructor, so gesture detection, the EGL and
	 * surface settings and the native object are ready before the view is shown.
	 */
	private void init()
	{
		// create GestureDetector
		mGestureDetector = new MyGestureDetector(this);
		mGestureDetector.setLongPressSlopRadius(mTouchHoldSlopRadius);

		// set egl config 8888+16
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		
		// set renderer
		setRenderer(this);
		// set render mode
		setRenderMode(0);
		// set surface format
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
		// set z-order of surface
		setZOrderOnTop(true);
		
		// init native
		nativeConstructor();
	}
	
	/**
	 * Negative radii are ignored, while zero is accepted; the stored value and the detector are
	 * kept in step.
	 */
	public void setTouchHoldSlopRadius(int radius)
	{
		if(radius >= 0) 
		{
			mTouchHoldSlopRadius = radius;
		
			if(mGestureDetector != null)
				mGestureDetector.setLongPressSlopRadius(radius);
		}
	}
	
	/**
	 * Pushes each configured image to native, recycling each bitmap right after the native call,
	 * and calls nativeInit last so that it runs after every image and the colour are set; a
	 * resource that fails to decode is skipped.
	 */
	@Override
	public void onSurfaceCreated(GL11 gl, EGLConfig config)
	{
		Utils.log(TAG, "onSurfaceCreated()");
		Bitmap bitmap;
		
		// set background
		if(mBackgroundResource > 0)
		{
			bitmap = zglUtils.getTextureFromPngResource(getContext(), mBackgroundResource);
			
			if(bitmap != null)
			{
				nativeSetBackground(bitmap);
				bitmap.recycle();
			}
		}
		
		// set background color
		nativeSetBackgroundColor(mBackgroundColor);
		
		// set default image
		if(mDefaultImageResource > 0)
		{
			bitmap = zglUtils.getTextureFromPngResource(getContext(), mDefaultImageResource);
			
			if(bitmap != null)
			{
				nativeSetDefaultImage(bitmap);
				bitmap.recycle();
			}
		}

		// set loading image
		if(mLoadingImageResource > 0)
		{
			bitmap = zglUtils.getTextureFromPngResource(getContext(), mLoadingImageResource);
			
			if(bitmap != null)
			{
				nativeSetLoadingImage(bitmap);
				bitmap.recycle();
			}
		}
		
		// set remove image
		if(mRemoveImageResource > 0)
		{
			bitmap = zglUtils.getTextureFromPngResource(getContext(), mRemoveImageResource);
			
			if(bitmap != null)
			{
				nativeSetRemoveImage(bitmap);
				bitmap.recycle();
			}
		}
		
		nativeInit();
	}

	@Override
	public void onSurfaceChanged(GL11 gl, int width, int height)
	{
		Utils.log(TAG, "onSurfaceChanged(): " + width + "," + height);
		mWidth = width;
		mHeight = height;
		nativeResize(width, height);
	}
	        
	/**
	 * Native state is finished and then destroyed only when the context goes too; otherwise it is
	 * kept for the next surface.
	 */
	@Override
	public void onSurfaceDestroy(boolean destroyContext)
	{
		Utils.log(TAG, "onSurfaceDestroy(): " + destroyContext);
		if(destroyContext)
		{
			nativeFinish();
			nativeDestructor();
		}
	}
		
	/**
	 * Returns whether a frame should be drawn: native decides first, and only when it reports
	 * nothing to draw is the RenderInterface, if set, asked for its own answer.
	 */
	@Override
	public boolean onUpdate(GL11 gl, long elapsedMillis) 
	{
		boolean drawFrame = nativeUpdate(elapsedMillis);
		
		if(!drawFrame)
		{
			if(mRenderInterface != null)
				drawFrame = mRenderInterface.onRenderIdle();
		}
		
		return drawFrame;
	}
	
	/**
	 * Calls requestRender after every draw, so drawing carries on frame after frame.
	 */
	@Override
	public void onDrawFrame(GL11 gl)
	{
		nativeDrawFrame();
		
		// allow continuous rendering
		requestRender();
	}
	
	/**
	 * Coordinates and time are copied into finals because the runnables use them later rather than
	 * reading the event then; ACTION_CANCEL and any other action are not sent to native, but every
	 * event still goes to the gesture detector.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = false;
		final int x = (int)event.getX();
		final int y = (int)event.getY();
		final long eventTime = event.getEventTime();
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				queueEvent(new Runnable() {
				    public void run() {
				    	handleTouchEvent(WidgetEvent.TOUCH_DOWN, x, y, eventTime);
				    }});
				handled = true;
				break;
				
			case MotionEvent.ACTION_UP:
				queueEvent(new Runnable() {
				    public void run() {
				    	handleTouchEvent(WidgetEvent.TOUCH_UP, x, y, eventTime);
				    }});
				handled = true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				queueEvent(new Runnable() {
				    public void run() {
				    	handleTouchEvent(WidgetEvent.TOUCH_MOVE, x, y, eventTime);
				    }});
				handled = true;
				break;
				
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		
		// handle gesture
		handled |= mGestureDetector.onTouchEvent(event);
		
		return handled;
	}
	
	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return false;
	}

	/**
	 * Enters edit mode only from review mode with at least one item; the switch is queued, so
	 * getWorkingMode may still report review until the queued runnable has run.
	 */
	@Override
	public void onLongPress(MotionEvent e)
	{
		Utils.log(TAG, "onLongPress() action=" + e.getAction());
		
		if(getWorkingMode() == CircularGalleryView.REVIEW_WORKING_MODE && 
				getItemCount() > 0)
		{
			setWorkingMode(EDIT_WORKING_MODE);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	
	/**
	 * Moves the origin to the surface centre with y pointing up, e.g. on 480x800 a touch at (0,0)
	 * becomes (-240,400) and (240,400) becomes (0,0); the int cast truncates toward zero, so width
	 * 481 with x=0 gives -240. A render is requested only when native consumes the touch.
	 */
	private boolean handleTouchEvent(int event, int x, int y, long eventTime)
	{
		// change to origin locating at the center of view surface
		final int mx = (int)(x - mWidth / 2.0f);
		final int my = (int)(mHeight / 2.0f - y);
		boolean consumed = nativeHandleTouchEvent(event, mx, my, eventTime);
		if(consumed)
			requestRender();
		
		return consumed;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// native (JNI)
    static 
	{ 
		// A failed load is only printed; any native call made afterwards then throws
		// UnsatisfiedLinkError.
		try
    	{
    		System.loadLibrary("zglbabycard_jni");
    	}
    	catch (UnsatisfiedLinkError ule)
    	{
    		System.err.println("WARNING: Could not load libzglbabycard_jni.so");
    	}
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // public call
    public void setPluginListener(PluginListener listener)
    {
    	// Unlike the item methods, this and setItemReferencedDimension call native at once instead
    	// of queuing.
    	nativeSetPluginListener(listener);
    }
    
    public void setItemReferencedDimension(int width, int height)
    {
    	nativeSetItemReferencedDimension(width, height);
    }
    
    public void setRenderInterface(RenderInterface listener)
    {
    	mRenderInterface = listener;
    }
    
    public void setBackground(int resource)
    {
    	mBackgroundResource = resource;
    }
    
    public void setBackgroundColor(int color)
    {
    	mBackgroundColor = color;
    }
    
    public void setDefaultImage(int resource)
    {
    	mDefaultImageResource = resource;
    }
    
    public void setLoadingImage(int resource)
    {
    	mLoadingImageResource = resource;
    }
    
    public void setRemoveImage(int resource)
    {
    	mRemoveImageResource = resource;
    }
    
    /**
     * A null image is ignored; the bitmap is recycled once native has taken it, so the caller must
     * not use it after this call. Every item method passes itemKey as both index and key.
     */
    public void setItemImage(Bitmap itemImage, int itemKey)
    {
    	if(itemImage != null)
    		queueEvent(new ItemImageRunnable(itemImage, itemKey, itemKey));
    }
    
    public void addItem(int itemKey)
    {
    	queueEvent(new ItemAddedRunnable(itemKey, itemKey));
    }
    
    public void insertItem(int itemKey)
    {
    	queueEvent(new ItemInsertedRunnable(itemKey, itemKey));
    }
    
    public void removeItem(int itemKey)
    {
    	queueEvent(new ItemRemovedRunnable(itemKey, itemKey));
    }
    
    /**
     * Read from native at call time, so changes still waiting in the queue are not counted yet.
     */
    public int getItemCount()
    {
    	return nativeGetItemCount();
    }
    
    public void reset()
    {
    	queueEvent(new Runnable() {
    		public void run() {
    			nativeReset();
    			requestRender();
			}});
    }
    
    public void setHighlight(int itemKey)
    {
    	queueEvent(new ItemHighlightedRunnable(itemKey, itemKey));
    }
    
    public void setWorkingMode(int workingMode)
    {
    	queueEvent(new WorkingModeChangedRunnable(workingMode));
    }
    
    public int getWorkingMode()
    {
    	return nativeGetWorkingMode();
    }
    
    /**
     * Cached on the Java side so getDisplayMode answers at once, whereas the working mode is
     * always read back from native.
     */
    public void setDisplayMode(int displayMode)
    {
    	mDisplayMode = displayMode;
    	queueEvent(new DisplayModeChangedRunnable(displayMode));
    }
    
    public int getDisplayMode()
    {
    	return mDisplayMode;
    }
    
    /**
     * Calls native directly rather than through the queue, then requests one more render.
     */
    public void onPreDestroy()
    {
    	nativePreFinish();
    	requestRender();
    }
    
    @Override
	protected void onAttachedToWindow() {
	  super.onAttachedToWindow();
	}
    
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
    
    @Override
	public void onResume() {
		super.onResume();
	}
    
    @Override
  	public void onPause() {
  		super.onPause();
  	}
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // native lifecycle call
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    private native boolean nativeUpdate(long elapsedMillis);
    private native void nativeDrawFrame();
    private native void nativeResize(int width, int height);
    
    private native void nativeInit();
    private native void nativePreFinish();
    private native void nativeFinish();

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // native method call
    private native void nativeSetPluginListener(PluginListener listener);
    private native void nativeSetItemReferencedDimension(int width, int height); 
    
    private native void nativeSetBackground(Bitmap bitmap);
    private native void nativeSetBackgroundColor(int color);
    private native void nativeSetDefaultImage(Bitmap bitmap);
    private native void nativeSetLoadingImage(Bitmap bitmap);
    private native void nativeSetRemoveImage(Bitmap bitmap);
    private native void nativeSetWorkingMode(int workingMode);
    private native void nativeSetDisplayMode(int displayMode);
    
    private native void nativeSetItemImage(Bitmap bitmap, int itemIndex, int itemKey);
    private native void nativeAddItem(int itemIndex, int itemKey);
    private native void nativeInsertItem(int itemIndex, int itemKey, long currentTime);
    private native void nativeRemoveItem(int itemIndex, int itemKey, long currentTime);
    private native void nativeSetHighlight(int itemIndex, int itemKey, long currentTime);
    private native void nativeReset();

    private native boolean nativeHandleTouchEvent(int event, float x, float y, long eventTime);
    private native int nativeGetWorkingMode();
    private native int nativeGetItemCount();
    
    // interface to listen to render idle
	public interface RenderInterface
	{
		boolean onRenderIdle();
	}
    
	
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // runnable 
	private class ItemImageRunnable implements Runnable
	{
		private Bitmap bitmap = null;
		private int index = 0;
		private int key = 0;
		
		public ItemImageRunnable(Bitmap bitmap, int index, int key)
		{
			this.bitmap = bitmap;
			this.index = index;
			this.key = key;
		}
		
		/**
		 * The bitmap is recycled and its reference cleared after the native call, so this runnable
		 * gives up the image once it has run.
		 */
		public void run()
		{
			nativeSetItemImage(bitmap, index, key);
			bitmap.recycle();
			bitmap = null;
			
			requestRender();
		}
	}
	
	private class ItemAddedRunnable implements Runnable
	{
		private int index = 0;
		private int key = 0;
		
		public ItemAddedRunnable(int index, int key)
		{
			this.index = index;
			this.key = key;
		}
		
		public void run()
		{
			nativeAddItem(index, key);
			requestRender();
		}
	}
	
	private class ItemInsertedRunnable implements Runnable
	{
		private int index = 0;
		private int key = 0;
		
		public ItemInsertedRunnable(int index, int key)
		{
			this.index = index;
			this.key = key;
		}
		
		/**
		 * The timestamp is taken when the runnable runs, not when insertItem was called; removal
		 * and highlight do the same, while adding passes no time.
		 */
		public void run()
		{
			nativeInsertItem(index, key, SystemClock.uptimeMillis());
			requestRender();
		}
	}
		
	private class ItemRemovedRunnable implements Runnable
	{
		private int index = 0;
		private int key = 0;
		
		public ItemRemovedRunnable(int index, int key)
		{
			this.index = index;
			this.key = key;
		}
		
		public void run()
		{
			nativeRemoveItem(index, key, SystemClock.uptimeMillis());
			requestRender();
		}
	}

	private class ItemHighlightedRunnable implements Runnable
	{
		private int index = 0;
		private int key = 0;
		
		public ItemHighlightedRunnable(int index, int key)
		{
			this.index = index;
			this.key = key;
		}
		
		public void run()
		{
			nativeSetHighlight(index, key, SystemClock.uptimeMillis());
			requestRender();
		}
	}
	
	private class WorkingModeChangedRunnable implements Runnable
	{
		/**
		 * The UNDEFINED default is always replaced in the constructor.
		 */
		private int mode = UNDEFINED_WORKING_MODE;
		
		public WorkingModeChangedRunnable(int workingMode)
		{
			mode = workingMode;
		}
		
		public void run()
		{
			nativeSetWorkingMode(mode);
			requestRender();
		}
	}
	
	private class DisplayModeChangedRunnable implements Runnable
	{
		private int mode = UNDEFINED_DISPLAY_MODE;
		
		public DisplayModeChangedRunnable(int displayMode)
		{
			mode = displayMode;
		}
		
		public void run()
		{
			nativeSetDisplayMode(mode);
			requestRender();
		}
	}
}
