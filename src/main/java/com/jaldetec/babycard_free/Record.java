/*
 * Hosts one AudioView that plays and records audio for the card path passed in the launching
 * intent, inside a horizontal layout. While resumed, it listens for storage unmount broadcasts and
 * resets the shared Utils.mSDState flag. Pausing unregisters that listener and stops playback and
 * recording. A back press stops the view, deletes the temporary recording when not in copy mode,
 * and always returns a cancelled result.
 */
package com.jaldetec.babycard_free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jaldetec.babycard_free.utils.Utils;
import com.jaldetec.babycard_free.view.AudioView;

import java.io.File;

public class Record extends Activity implements View.OnClickListener
{
	private static final String TAG = "Record";
	LinearLayout layoutMain = null;
	AudioView mAudioView = null;
	private String mKidCardPath;
	private int mViewPosition;
	private boolean mCopyAudioFile = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Intent i = getIntent();
		mKidCardPath = i.getStringExtra("babycard_path_ref");
		mViewPosition = i.getIntExtra("view_position_ref", 0);
		mViewPosition = 0;

		// Copy mode defaults to false when the extra is absent, and it decides in onBackPressed
		// whether the temporary recording is deleted.
		mCopyAudioFile = i.getBooleanExtra("babycard_copy_audio", false);

		layoutMain = new LinearLayout(this);
		layoutMain.setOrientation(LinearLayout.HORIZONTAL);

		mAudioView = new AudioView(Record.this, mKidCardPath, mViewPosition, mCopyAudioFile);

		try
		{
			layoutMain.addView(mAudioView);
		}
		catch (Exception e)
		{
		}

		setContentView(layoutMain);
	}

	@Override
	public void onClick(View v)
	{
	}

	private MyBroadcastReceiver mReceiver;

	@Override
	public void onResume()
	{
		super.onResume();

		// A fresh receiver is registered on each resume and unregistered in onPause, so the two
		// calls must stay paired; unregistering one never registered throws.
		mReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
		// Unmount broadcasts carry a file-scheme data URI, so the filter matches them only with
		// this scheme added.
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);

	}

	@Override
	public void onPause()
	{
		super.onPause();

		unregisterReceiver(mReceiver);

		if (mAudioView != null)
		{
			mAudioView.stopPlayAndRecord();
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED"))
			{
				// Only the first unmount after a nonzero state logs; later broadcasts see 0 and do
				// nothing.
				if (Utils.mSDState != 0)
				{
					Utils.mSDState = 0;
					Utils.log(TAG, "ACTION_MEDIA_UNMOUNTED.......");
					Utils.log(TAG, "media unmounted!!!!!!!!!!!!!!!!!!!!");
					if(mCopyAudioFile){
						Utils.log(TAG, "path:" + mKidCardPath);
					}
				}

			}
		}
	}
	
	@Override
	public void onBackPressed(){
		mAudioView.stopPlayAndRecord();
		// Each branch reports RESULT_CANCELED; only non-copy mode with a finished recording also
		// removes the temporary file.
		if(!mCopyAudioFile){
			if(mAudioView.hasRecorded()){ // if has recorded then need to remove temp audio file
				String tempAudioPath = mAudioView.getAudioPathTemp();
				File f = new File(tempAudioPath);
				if(f.exists())
					f.delete();
				setResult( Activity.RESULT_CANCELED);
			}else{
				setResult( Activity.RESULT_CANCELED);
			}
		}
		else{
			setResult( Activity.RESULT_CANCELED);
		}
		super.onBackPressed();
	}

}
