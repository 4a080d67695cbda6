package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.view.View;

/**
 * Interface defining an object that can originate Workspace drags.
 *
 */
public interface DragSource {
    /**
     * Called after a drag has originated on this DragSource and the drop has been completed.
     *
     * @param target The DropTarget for the drop (or null if a drop didn't happen).
     * @param success Whether the drop was successful.
     */
    public void onDropCompleted(View target, boolean success);
}
