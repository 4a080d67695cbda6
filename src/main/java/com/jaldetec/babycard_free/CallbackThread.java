/*
 * Runs queued Runnables one at a time, oldest first, on this thread; queueEvent appends under the
 * list's lock, and the loop polls every 10 ms until requestExit is called.
 */
package com.jaldetec.babycard_free;

import java.util.ArrayList;

class CallbackThread extends Thread {
	/**
	 * Volatile so that a requestExit call from another thread is seen by the loop.
	 */
	private volatile boolean mShouldExit = false;
	private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();

	// Once the threads has exit, it cannot be start()-ed again
	private void guardedRun() throws InterruptedException {
		Runnable event = null;

		while (!mShouldExit) {
		    synchronized (mEventQueue) {
		        if (!mEventQueue.isEmpty()) {
					event = mEventQueue.remove(0);
			    }
		    }

		    if (event != null) {
				event.run();
				event = null;
				// Skips the sleep, so a backlog of events drains without pauses between them.
				continue;
			}

			sleep(10);
		}
	}

	public void run() {
		setName("CallbackThread " + getId());

		try {
			guardedRun();
		} catch (InterruptedException e) {
		}
	}

	public void queueEvent(Runnable r) {
		synchronized (mEventQueue) {
			mEventQueue.add(r);
		}
	}

	public void requestExit() {
		mShouldExit = true;
	}
}
