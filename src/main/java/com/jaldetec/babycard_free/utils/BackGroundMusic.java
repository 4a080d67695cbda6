package com.jaldetec.babycard_free.utils;

import android.content.Context;

/**
 * The application's background music holder, kept by Utils.get_music.
 */
public class BackGroundMusic {
	private Context mContext;

	public BackGroundMusic(Context context) {
		mContext = context;
	}
}
