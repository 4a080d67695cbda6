/*
 * Holds what a list row or grid cell shows for one file or folder, plus the parent path needed to
 * rebuild its full path.
 */
package com.jaldetec.babycard_free.io;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One entry of the FileExplorer lists: a file or folder with the icon and size text the views
 * show. Items sort folders first, then by name, ignoring case.
 */
public class FileItem implements Comparable<FileItem> {
	private String mName;
	private String mParentPath;
	private Drawable mIcon;
	private String mSize;
	private boolean mIsFolder;

	public FileItem(String name, String parentPath, Drawable icon, String size, boolean isFolder) {
		mName = name;
		mParentPath = parentPath;
		mIcon = icon;
		mSize = size;
		mIsFolder = isFolder;
	}

	public String getName() {
		return mName;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public String getSize() {
		return mSize;
	}

	public String getFilePath() {
		// Joins the parent path and the name with the platform separator: parent "/sdcard" and
		// name "a.png" give "/sdcard/a.png".
		return new File(mParentPath, mName).getPath();
	}

	@Override
	public int compareTo(FileItem another) {
		if (mIsFolder != another.mIsFolder) {
			// Folders compare lower than files, so an ascending sort lists them first; names that
			// differ only in case, such as "Alpha" and "alpha", compare equal.
			return mIsFolder ? -1 : 1;
		}
		return mName.compareToIgnoreCase(another.mName);
	}
}
