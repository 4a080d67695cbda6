/*
 * Wraps a single MediaPlayer. play first releases any earlier player through stop, then prepares
 * the new one synchronously, and the completion listener releases it when its sound ends, so at
 * most one player is held at a time.
 */
package com.jaldetec.babycard_free;

import android.content.Context;
import android.media.MediaPlayer;

import com.jaldetec.babycard_free.utils.Utils;

/**
 * Plays a card's sound file, one at a time.
 */
public class AudioPlay {
	private static final String TAG = "AudioPlay";

	private MediaPlayer mPlayer = null;

	public AudioPlay(Context context) {
	}

	/**
	 * Stops any sound still playing, then plays the file at path. A file that cannot be played is
	 * only logged.
	 */
	public void play(String path) {
		stop();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			Utils.log(TAG, "can not play " + path + ": " + e);
			player.release();
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A player replaced by a later play call has already been released by stop; this
				// check keeps its completion from stopping the newer player.
				if (mPlayer == mp) {
					stop();
				}
			}
		});
		mPlayer = player;
		mPlayer.start();
	}

	public void stop() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
	}
}
