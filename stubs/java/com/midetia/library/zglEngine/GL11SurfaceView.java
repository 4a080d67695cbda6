// A plain stand-in for the gallery renderer's GL surface. No GL runs here: the renderer gets a null
// GL11 and EGLConfig, and one render thread runs the queued events and the requested frames.
package com.midetia.library.zglEngine;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL11;

/**
 * The render thread runs while the view is attached and not paused; pausing or detaching ends it
 * (and waits for it). Queued events wait for the next thread. Once the view has a size, the thread
 * calls onSurfaceCreated and onSurfaceChanged; each requested render calls onUpdate and, when that
 * returns true, onDrawFrame. Its callers use render mode 0 only: it draws when requested.
 */
public class GL11SurfaceView extends SurfaceView
{
	private final ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	private Renderer mRenderer = null;
	private RenderThread mThread = null;
	private boolean mRenderRequested = false;
	private boolean mAttached = false;
	private boolean mPaused = false;
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	
	public interface Renderer
	{
		void onSurfaceCreated(GL11 gl, EGLConfig config);
		void onSurfaceChanged(GL11 gl, int width, int height);
		void onSurfaceDestroy(boolean destroyContext);
		boolean onUpdate(GL11 gl, long elapsedMillis);
		void onDrawFrame(GL11 gl);
	}
	
	public GL11SurfaceView(Context context)
	{
		super(context);
	}
	
	public GL11SurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize)
	{
		// no EGL here
	}
	
	public void setRenderer(Renderer renderer)
	{
		mRenderer = renderer;
		startThread();
	}
	
	public void setRenderMode(int renderMode)
	{
		// mode 0 only: frames are drawn when requested
	}
	
	public void requestRender()
	{
		synchronized(mEventQueue)
		{
			mRenderRequested = true;
			mEventQueue.notifyAll();
		}
	}
	
	public void queueEvent(Runnable r)
	{
		synchronized(mEventQueue)
		{
			mEventQueue.add(r);
			mEventQueue.notifyAll();
		}
	}
	
	public void onResume()
	{
		mPaused = false;
		startThread();
	}
	
	public void onPause()
	{
		mPaused = true;
		stopThread(false);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		mAttached = true;
		startThread();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		mAttached = false;
		stopThread(true);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		synchronized(mEventQueue)
		{
			mSurfaceWidth = w;
			mSurfaceHeight = h;
			mEventQueue.notifyAll();
		}
	}
	
	private void startThread()
	{
		if(mAttached && !mPaused && mRenderer != null && mThread == null)
		{
			mThread = new RenderThread();
			mThread.start();
		}
	}
	
	private void stopThread(boolean destroyContext)
	{
		if(mThread != null)
		{
			synchronized(mEventQueue)
			{
				mThread.mExit = true;
				mThread.mDestroyContext = destroyContext;
				mEventQueue.notifyAll();
			}
			
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}
	
	private class RenderThread extends Thread
	{
		private boolean mExit = false;
		private boolean mDestroyContext = false;
		
		@Override
		public void run()
		{
			setName("GL11RenderThread " + getId());
			boolean created = false;
			int width = 0;
			int height = 0;
			long lastUpdate = SystemClock.uptimeMillis();
			
			while(true)
			{
				Runnable event = null;
				boolean render = false;
				boolean resize = false;
				
				synchronized(mEventQueue)
				{
					while(!mExit)
					{
						if(mSurfaceWidth > 0 && mSurfaceHeight > 0 
								&& (!created || width != mSurfaceWidth || height != mSurfaceHeight))
						{
							width = mSurfaceWidth;
							height = mSurfaceHeight;
							resize = true;
							break;
						}
						
						if(!mEventQueue.isEmpty())
						{
							event = mEventQueue.remove(0);
							break;
						}
						
						if(created && mRenderRequested)
						{
							mRenderRequested = false;
							render = true;
							break;
						}
						
						try {
							mEventQueue.wait();
						} catch (InterruptedException e) {
							mExit = true;
						}
					}
					
					if(mExit)
						break;
				}
				
				if(resize)
				{
					if(!created)
					{
						created = true;
						mRenderer.onSurfaceCreated(null, null);
					}
					mRenderer.onSurfaceChanged(null, width, height);
					requestRender();
				}
				else if(event != null)
				{
					event.run();
				}
				else if(render)
				{
					long now = SystemClock.uptimeMillis();
					if(mRenderer.onUpdate(null, now - lastUpdate))
						mRenderer.onDrawFrame(null);
					lastUpdate = now;
				}
			}
			
			if(created || mDestroyContext)
				mRenderer.onSurfaceDestroy(mDestroyContext);
		}
	}
}
