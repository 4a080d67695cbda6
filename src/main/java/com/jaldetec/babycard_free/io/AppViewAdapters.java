/*
 * Two BaseAdapter subclasses that differ only in the layout and view ids they bind. The shared
 * base inflates a row or cell, reusing convertView when it is given, and fills the icon, the name
 * and, where the layout has one, the size from the FileItem at that position.
 */
package com.jaldetec.babycard_free.io;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetec.babycard_free.R;

import java.util.List;

/**
 * The two adapters of FileExplorer. Both read the list they are given, so changes to it show the
 * next time the view lays out its items.
 */
public class AppViewAdapters {

	private static class FileItemAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		protected List<FileItem> mItems;
		private int mLayout;
		private int mIconId;
		private int mNameId;

		FileItemAdapter(Context context, List<FileItem> items, int layout, int iconId, int nameId) {
			mInflater = LayoutInflater.from(context);
			mItems = items;
			mLayout = layout;
			mIconId = iconId;
			mNameId = nameId;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids change whenever the list changes order.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view is reused as it is; each field it shows is set again below, so
			// nothing from its previous item remains.
			if (view == null) {
				view = mInflater.inflate(mLayout, parent, false);
			}
			FileItem item = mItems.get(position);
			((ImageView) view.findViewById(mIconId)).setImageDrawable(item.getIcon());
			((TextView) view.findViewById(mNameId)).setText(item.getName());
			// only the list rows have a size
			TextView size = (TextView) view.findViewById(R.id.ListView_size);
			if (size != null) {
				size.setText(item.getSize());
			}
			return view;
		}
	}

	/**
	 * Rows with the icon, the name and the size text.
	 */
	public static class AppListViewAdapter extends FileItemAdapter {
		public AppListViewAdapter(Context context, List<FileItem> items) {
			super(context, items, R.layout.file_list_item, R.id.ListView_icon, R.id.ListView_name);
		}
	}

	/**
	 * Grid cells with the icon above the name.
	 */
	public static class AppIconViewAdapter extends FileItemAdapter {
		public AppIconViewAdapter(Context context, List<FileItem> items) {
			super(context, items, R.layout.file_icon_item, R.id.IconView_icon, R.id.IconView_name);
		}
	}
}
