/*
 * Drives CircularGalleryView inside a bare Robolectric activity, recording every PluginListener
 * callback as text, and checks that a long press switches the working mode and that a following
 * tap reports removeClick. setUp() puts the gallery on screen, adds three items and waits with
 * sync(). touch() keeps one down time per gesture so its events read as one gesture. tearDown()
 * runs the activity down through pause, stop and destroy.
 */
package com.midetia.library.zglEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The gallery reports to its listener from its render thread; sync() waits until that thread has
 * run everything queued so far.
 */
@RunWith(RobolectricTestRunner.class)
public class CircularGalleryViewTest {
    /**
     * Filled from the render thread and read on the test thread, hence the synchronized list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private ActivityController<Activity> controller;
    private CircularGalleryView gallery;
    private long downTime;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        gallery = new CircularGalleryView(controller.get());
        controller.get().setContentView(gallery);
        gallery.setPluginListener(new PluginListener() {
            public void onItemClick(int index, int key) { calls.add("click " + index + " " + key); }
            public void onItemRemoved(int index, int key) { calls.add("removed " + index + " " + key); }
            public void onItemRemoveClick(int index, int key) { calls.add("removeClick " + index + " " + key); }
            public void onRequestResource(int index, int key) { calls.add("request " + index + " " + key); }
            public void onHighlightChanged(int index, int key) { calls.add("highlight " + index + " " + key); }
            public void onHighlightChangedAfterRemove(int index, int key) { calls.add("afterRemove " + index + " " + key); }
            public void onWorkingModeChanged(int previous, int current) { calls.add("mode " + previous + " " + current); }
        });
        // Runs pending main-looper work from setContentView before items are added.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            gallery.addItem(i);
        }
        sync();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        gallery.queueEvent(done::countDown);
        // If the render thread has not reached the latch within 5 s, the assertion fails instead
        // of hanging the run.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void touch(int action, float x, long afterDown) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The event time is downTime + afterDown, so the gallery sees how long the finger was
        // held; y is fixed at 100 and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + afterDown, action, x, 100, 0);
        gallery.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap() throws InterruptedException {
        // A 50 ms press and release at x 160 stays well within the long-press timeout, so it
        // counts as a tap.
        touch(MotionEvent.ACTION_DOWN, 160, 0);
        touch(MotionEvent.ACTION_UP, 160, 50);
        sync();
    }

    @Test
    public void longPressEntersEditingModeWhereATapAsksToRemove() throws Exception {
        calls.clear();
        // Held 10 ms past the long-press timeout, with the main looper advanced over that time so
        // a delayed long-press check runs before the release.
        long held = ViewConfiguration.getLongPressTimeout() + 10;
        touch(MotionEvent.ACTION_DOWN, 160, 0);
        ShadowLooper.idleMainLooper(held, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, 160, held);
        sync();
        assertEquals(CircularGalleryView.EDIT_WORKING_MODE, gallery.getWorkingMode());
        tap();
        // The long press reports only the mode change from 0 to 1; the tap then reports
        // removeClick for index 0, key 0, and no click at all.
        assertEquals(Arrays.asList("mode 0 1", "removeClick 0 0"), calls);
    }
}
