package com.jaldetec.babycard_free.applegrid.p.launcher;

/**
 * Interface defining an object that can receive Workspace drops.
 *
 */
public interface DropTarget {
    /**
     * Handle an object being dropped on the DropTarget
     * 
     * @param source The originator of the drag.
     * @param x The x coordinate of the drop location
     * @param y The y coordinate of the drop location
     * @param xOffset The x offset from the left of <code>dragView</code> to the place within 
     *        <code>dragView</code> where it was original touched
     * @param yOffset The y offset from the top of <code>dragView</code> to the place within 
     *        <code>dragView</code> where it was original touched
     * @param dragInfo The data associated with the object that is being dropped.
     */
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo); 

    /**
     * Handle an object being dragged into the DropTarget
     *
     * @param source DragSource where the drag started
     * @param x X coordinate of the drag location
     * @param y Y coordinate of the drag location
     * @param xOffset Horizontal offset with the object being dragged where the original
     *          touch happened
     * @param yOffset Vertical offset with the object being dragged where the original
     *          touch happened
     * @param dragInfo The data associated with the object that is being dragged.
     */
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
        Object dragInfo);

    /**
     * Handle an object being dragged over the DropTarget
     *
     * @param source DragSource where the drag started
     * @param x X coordinate of the drag location
     * @param y Y coordinate of the drag location
     * @param xOffset Horizontal offset with the object being dragged where the original
     *          touch happened
     * @param yOffset Vertical offset with the object being dragged where the original
     *          touch happened
     * @param dragInfo The data associated with the object that is being dragged.
     */
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
        Object dragInfo);
    
    /**
     * Handle an object being dragged away from the DropTarget
     *
     * @param source DragSource where the drag started
     * @param x X coordinate of the drag location
     * @param y Y coordinate of the drag location
     * @param xOffset Horizontal offset with the object being dragged where the original
     *          touch happened
     * @param yOffset Vertical offset with the object being dragged where the original
     *          touch happened
     * @param dragInfo The data associated with the object that is being dragged.
     */
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
        Object dragInfo);
    
    /**
     * Check if a drop action can occur at, or near, the requested location.
     * This will be called just before onDrop.
     * @param source DragSource where the drag started
     * @param x X coordinate of the drop location
     * @param y Y coordinate of the drop location
     * @param xOffset Horizontal offset with the object being dragged where the original
     *          touch happened
     * @param yOffset Vertical offset with the object being dragged where the original
     *          touch happened
     * @param dragInfo The data associated with the object that is being dragged.
     * @return True if the drop will be accepted, false otherwise.
     */
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo);
}
