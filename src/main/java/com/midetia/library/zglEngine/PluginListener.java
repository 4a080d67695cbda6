/*
 * Callbacks given to the native layer through setPluginListener, each naming an item by index and
 * key.
 */
package com.midetia.library.zglEngine;

public interface PluginListener
{
	void onItemClick(int itemIndex, int itemKey);
	void onItemRemoved(int itemIndex, int itemKey);
	void onItemRemoveClick(int itemIndex, int itemKey);
	void onRequestResource(int itemIndex, int itemKey);
	void onHighlightChanged(int itemIndex, int itemKey);
	void onHighlightChangedAfterRemove(int itemIndex, int itemKey);
	void onWorkingModeChanged(int itemIndex, int itemKey);
}
