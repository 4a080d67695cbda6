/*
 * Position of a grid item, in the same screen and cell numbering that Workspace arranges items by.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

/**
 * One item of the grid: the screen and cell it sits in, and ChildNumber, its number in the order
 * the items were bound (the page's row when the grid was loaded).
 */
class ItemInfo {
	int screen;
	int cellX;
	int cellY;
	int ChildNumber;
}
