/*
 * An empty holder whose constructor takes a Context and keeps nothing from it.
 */
package com.jaldetec.babycard_free.utils;

import android.content.Context;

/**
 * The application's background music holder, kept by Utils.get_music.
 */
public class BackGroundMusic {
    public BackGroundMusic(Context context) {
    }
}
