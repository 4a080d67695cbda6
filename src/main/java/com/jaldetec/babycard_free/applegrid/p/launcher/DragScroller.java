package com.jaldetec.babycard_free.applegrid.p.launcher;

/**
 * Implemented by views that need to autoscroll as items are dragged around.
 *
 */
public interface DragScroller {
    
    /**
     * Scroll to the left
     */
    public void scrollLeft();

    /**
     * Scroll to the right
     */
    public void scrollRight();
}
