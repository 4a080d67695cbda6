/*
 * Shows an audio panel that either records a new clip from the microphone or plays an existing
 * file. The constructor picks the mode: record when the given path ends with a separator, play
 * otherwise. A recording goes to "audio_temp" in that directory. Stopping it releases the recorder
 * and switches the panel to playback of the temp file. OK renames the temp file to "audio" and
 * returns its relative path to the hosting Record activity. The player, the recorder and myHandler
 * (progress polling plus the time limit) are shared by the click handlers, the media listeners and
 * the dialogs, so the context must be a Record.
 */
package com.jaldetec.babycard_free.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldetec.babycard_free.R;
import com.jaldetec.babycard_free.Record;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;

public class AudioView extends LinearLayout implements View.OnClickListener {
	/**
	 * Result path read by the OK button: mPath + "audio" once recording starts, or the constructor
	 * path itself in copy mode.
	 */
	private String mAudioPath = null;
	private String mAudioPathTemp = null;
	private LayoutInflater mInflater = null;
	
	private ImageView mRecord = null;
	private ImageView mPlay = null;
	private ImageView mPause = null;
	private ImageView mStop = null;
	private SeekBar mSeek = null; // 快进条
	private Chronometer mRecDuration = null; // 录音时间
	private TextView mPlayDuration = null; // 播放时间
	private Button mBtnOk = null;

	private String mPath = null;
	private File myRecAudioFile;
	/**
	 * Stays null until startRecord runs; in record mode playRecord plays this file and OK renames
	 * it.
	 */
	private File myRecAudioFileTemp;
	/**
	 * Set once in the constructor before findViews, which reads it to choose the visible controls.
	 */
	public boolean isRecord;
	Handler mHandler = new Handler();
	MediaPlayer mPlayer = null;
	MediaRecorder mMediaRecorder;
	/**
	 * Resume position in milliseconds, saved on pause or when playRecord replaces a player, and
	 * reset to 0 on completion or stop.
	 */
	private int mPlayedTime = 0;
	
	private static final int PROGRESS_CHANGED = 0;
	/**
	 * Delay for MSG_OVER_TIME, posted when recording starts; releaseRecorder removes it so a
	 * recording that was already stopped is not cut later.
	 */
	private static final long MAX_RECORD_TIME = 3601000L;  // 60 mins and 1 second.
	private static final int MSG_OVER_TIME = 1;
	private Context mContext;
	private String mClickPadPath;
	/**
	 * Set at the very start of startRecord, so it is true even if the recorder later fails; OK
	 * uses it to choose RESULT_OK or RESULT_CANCELED.
	 */
	private boolean flag_recorded = false;
	private int mViewPosition;
	/**
	 * In copy mode the stop button is hidden, OK shows at once, and OK returns the given path
	 * unchanged.
	 */
	private boolean mCopyAudioFile;
	

	public AudioView(Context context, String clickpad_path, int view_position, boolean copyAudioFile) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.audio, this);
		mContext = context;
		mClickPadPath = clickpad_path;
		mViewPosition = view_position;
		mCopyAudioFile = copyAudioFile;
		if(mCopyAudioFile)
			this.setAudioPath(mClickPadPath);
		mPath = mClickPadPath;
		// A path ending with a separator is a directory to record into.
		if (mPath.lastIndexOf(File.separator) == mPath.length() - 1) {
			// For "/a/b/" the last separator is at index 4 = length 5 − 1, so this is record mode;
			// for "/a/b" it is at index 2 ≠ 3, so play mode. An empty path gives −1 on both sides
			// and so also selects record mode.
			isRecord = true;
		} else {
			isRecord = false;
		}
		findViews();

	}

	/**
	 * Only user drags reach seekTo; the handler's own setProgress calls pass fromuser false, so
	 * polling does not feed back into seeking. Progress is in milliseconds because the maximum is
	 * set to the duration.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromuser) {
			try {
				if (fromuser && mPlayer != null) {
					Utils.log("audio view", "seek to progress:" + progress);
					mPlayer.seekTo(progress);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {

		}

	};

	/**
	 * Binds the controls and sets the first layout. Pause starts hidden in both modes and is
	 * swapped with play by the click handlers. Without copy mode, OK stays hidden until
	 * stopPlayAndRecord ends a recording.
	 */
	private void findViews() {
		mRecord = (ImageView) findViewById(R.id.recordbtn);
		mRecord.setOnClickListener(this);
		mPlay = (ImageView) findViewById(R.id.recplaybtn);
		mPlay.setOnClickListener(this);
		mPause = (ImageView) findViewById(R.id.recpausebtn);
		mPause.setOnClickListener(this);
		mStop = (ImageView) findViewById(R.id.recstopbtn);
		mStop.setOnClickListener(this);
		mSeek = (SeekBar) findViewById(R.id.audioseek);
		mSeek.setOnSeekBarChangeListener(seekListener);
		mSeek.setVisibility(View.VISIBLE);
		mRecDuration = (Chronometer) findViewById(R.id.recduration);
		mBtnOk = (Button) findViewById(R.id.audio_btn_ok);
		mBtnOk.setOnClickListener(this);
		mPlayDuration = (TextView) findViewById(R.id.playduration);
		if (isRecord) {
			mRecord.setVisibility(View.VISIBLE);
			mRecDuration.setVisibility(View.VISIBLE);
			mPlay.setVisibility(View.GONE);
			mPause.setVisibility(View.GONE);
			mSeek.setVisibility(View.GONE);
			mPlayDuration.setVisibility(View.GONE);
			
		} else {
			mRecord.setVisibility(View.GONE);
			mRecDuration.setVisibility(View.GONE);
			mPlay.setVisibility(View.VISIBLE);
			mPause.setVisibility(View.GONE);
			mSeek.setVisibility(View.VISIBLE);
			mPlayDuration.setVisibility(View.VISIBLE);
			
		}
		if(mCopyAudioFile)
			mStop.setVisibility(View.GONE);
		else
			mBtnOk.setVisibility(View.GONE);
	}

	/**
	 * Sets the seek bar range to the duration in ms, shows the total as mm:ss, and starts the
	 * progress polling. For example, 125,000 ms becomes 125 s and "02:05"; hours are not shown, so
	 * 3,725 s also reads "02:05".
	 */
	private MediaPlayer.OnPreparedListener prepareListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			Utils.log("AudioView", "OnPrepareded.");
			try {
				if (mPlayer != null) {
					int time = mPlayer.getDuration();
					Log.d("onCompletion", "" + time);
					mSeek.setMax(time);
					time = time / 1000;
					int hour = time / 60 / 60;
					int minute = time / 60 % 60;
					int second = time % 60;
					mPlayDuration.setText(String.format("%02d:%02d",
							minute, second));
					myHandler.sendEmptyMessage(PROGRESS_CHANGED);
				}
			} catch (Exception e) {
				Utils.log("AudioView", "OnPreparedListener exception");
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Releases the finished player and resets the seek bar and mPlayedTime to 0, so the next play
     * starts from the beginning. It also puts back the play button and stops the polling chain.
     */
    private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			try {
				if (null != mPlayer) {
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
					mSeek.setProgress(0);
					mPlay.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.GONE);
					mPlayedTime = 0;
					myHandler.removeMessages(PROGRESS_CHANGED);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Shows a dialog that cannot be cancelled; the recorder is released only when the user taps
     * OK.
     */
    private MediaRecorder.OnErrorListener recordErr = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
			View view = LayoutInflater.from(AudioView.this.mContext).inflate(
					R.layout.dialog_content, null); 
			TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
			if (tv != null) {
				tv.setText(R.string.record_error_text_unknown);
			}
			new AlertDialog.Builder(AudioView.this.mContext)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					releaseRecorder();
				}
			}).setCancelable(false).show();
        }
    };
    
    /**
     * Resets the controls through completeListener, then shows a dialog whose OK finishes the
     * Record activity. Returning true marks the error as handled, so MediaPlayer does not call
     * onCompletion again.
     */
    private MediaPlayer.OnErrorListener playErr = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Utils.log("AudioView", "play errorrrr..");
			if (completeListener != null)
				completeListener.onCompletion(mPlayer);
			if (mPlayer != null) {
				Utils.log("AudioView", "stop mplayer..");
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
			View view = LayoutInflater.from(AudioView.this.mContext).inflate(
					R.layout.dialog_content, null); 
			TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
			if (tv != null) {
				tv.setText(R.string.record_play_error_text);
			}
			new AlertDialog.Builder(AudioView.this.mContext)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Record r = (Record)mContext;
					r.finish();
				}
			}).setCancelable(false).show();
			return true;
		}
	};
    
    /**
     * Created on the constructing thread's looper, so messages run there. PROGRESS_CHANGED reposts
     * itself every 100 ms while a player exists; the chain ends when mPlayer is null or the
     * message is removed.
     */
    Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				try {
					if (null != mPlayer) {
						int position = mPlayer.getCurrentPosition();
						int duration = mPlayer.getDuration();
						// Keeps the progress within the maximum set in prepareListener.
						if (position < duration) {
							mSeek.setProgress(position);
						}
						// For example, 61,500 ms becomes 61 s, shown as "01:01".
						position /= 1000;  // milli-seconds to seconds
						int hour = position / 60 / 60;
						int minute = position / 60 % 60;
						int second = position % 60;
						mPlayDuration.setText(String.format("%02d:%02d", minute,
								second));
						sendEmptyMessageDelayed(PROGRESS_CHANGED, 100);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_OVER_TIME:
	    		// Releases the recorder and switches to the playback layout before telling the
	    		// user the limit was reached.
	    		stopPlayAndRecord();
				View view = LayoutInflater.from(AudioView.this.mContext).inflate(
						R.layout.dialog_content, null); 
				TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
				String message = getResources().getString(R.string.record_time_limit);
				if (tv != null) {
					tv.setText(message);
				}
				new AlertDialog.Builder(AudioView.this.mContext).setView(view).setPositiveButton(R.string.ok, null)
						.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Records to mPath + "audio_temp" and sets the final path to mPath + "audio". MediaRecorder
	 * needs this order: source, format, encoder, output file, prepare, start. Any failure is only
	 * printed, and flag_recorded stays true.
	 */
	private void startRecord() {
		try {
			flag_recorded = true;
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			myRecAudioFileTemp = new File(mPath + "audio_temp");
			this.setAudioPath(mPath + "audio");
			this.setAudioPathTemp(myRecAudioFileTemp.getAbsolutePath());
				mMediaRecorder = new MediaRecorder();
				mMediaRecorder.setOnErrorListener(recordErr);
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// 设置输出格式
				mMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				// 设置编码格式
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mMediaRecorder.setOutputFile(myRecAudioFileTemp.getAbsolutePath());
				// 准备
				mMediaRecorder.prepare();

				mRecDuration.setFormat("%s");
				// Arms the time limit before recording starts; releaseRecorder cancels it.
				myHandler.sendEmptyMessageDelayed(MSG_OVER_TIME, MAX_RECORD_TIME);
				mRecDuration.setBase(SystemClock.elapsedRealtime());
				mRecDuration.start();
				mMediaRecorder.start();
				// Disabled so a second tap cannot start another recorder.
				mRecord.setEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Stops and releases the recorder if there is one, then stops the chronometer and the time
	 * limit. stop() throws when nothing was recorded yet; the recorder is released anyway.
	 */
	private void releaseRecorder() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		mRecDuration.stop();
		myHandler.removeMessages(MSG_OVER_TIME);
	}

	/**
	 * In play mode this plays mPath; in record mode it plays the temp file, and does nothing if no
	 * recording exists yet. An existing player is stopped after its position is saved, and the new
	 * player resumes from mPlayedTime. If the player cannot be created, a dialog finishes the
	 * activity.
	 */
	private void playRecord() {
		if (!isRecord) {
			myRecAudioFile = new File(mPath);
		} else
			myRecAudioFile = myRecAudioFileTemp;
		if (myRecAudioFile != null && myRecAudioFile.exists()) {
			if (mPlayer != null) {
				mPlayedTime = mPlayer.getCurrentPosition();
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
			Uri myUri = Uri.parse(myRecAudioFile.getAbsolutePath());
			mPlayer = MediaPlayer.create(mContext, myUri);
			if(mPlayer == null) {
				Utils.log("AudioView", "mPlayer create fail");
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_content, null); 
				TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
				if (tv != null) {
					tv.setText(R.string.record_play_error_text);
				}
				new AlertDialog.Builder(mContext)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Record r = (Record)mContext;
						r.finish();
					}
				}).setCancelable(false).show();					
			}
			else {
				mPlayer.setOnErrorListener(playErr);
				mPlayer.setOnPreparedListener(prepareListener);
				mPlayer.setOnCompletionListener(completeListener);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
					// mPlayedTime is the paused position, or 0 after completion or stop.
					mPlayer.seekTo(mPlayedTime);
					mPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Handles the player and the recorder separately, so it is safe to call when either is null.
	 * Ending a recording switches the panel to playback of the temp file and shows OK, so the user
	 * can listen before confirming.
	 */
	public void stopPlayAndRecord()
	{
		try {
			if (mPlayer != null) {
				mPlayer.stop();
				mSeek.setProgress(0);
				myHandler.removeMessages(PROGRESS_CHANGED);
				mPlayer.release();
				mPlayer = null;
				mPlayedTime = 0;
				mPlayDuration.setText("00:00");
				mPlay.setVisibility(View.VISIBLE);
				mPause.setVisibility(View.GONE);
			}
			if (mMediaRecorder != null) {
				releaseRecorder();
				mRecord.setVisibility(View.GONE);
				mPlay.setVisibility(View.VISIBLE);
				mRecDuration.setVisibility(View.GONE);
				mSeek.setVisibility(View.VISIBLE);
				mPlayDuration.setVisibility(View.VISIBLE);
				mStop.setVisibility(View.GONE);
				mBtnOk.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recordbtn:
			startRecord();
			break;
		case R.id.recplaybtn:
			playRecord();
			// The pause button is shown even if playRecord found no file to play.
			mPlay.setVisibility(View.GONE);
			mPause.setVisibility(View.VISIBLE);
			break;
		case R.id.recpausebtn:
			try {
				if (mPlayer != null) {
					// Saves the position so the next play tap resumes here.
					mPlayedTime = mPlayer.getCurrentPosition();
					mPlayer.pause();
				}
				mPlay.setVisibility(View.VISIBLE);
				mPause.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.recstopbtn:
			stopPlayAndRecord();
			break;
		case R.id.audio_btn_ok:
			// Stops everything first, so the recorder has finished the temp file before it is
			// renamed.
			stopPlayAndRecord();
			Record r = (Record)mContext;
			// Outside copy mode, the temp file is moved to the final path and its relative path is
			// returned with the view position. If nothing was recorded, only the position is
			// returned, as a cancel.
			if(!mCopyAudioFile) {
				if(hasRecorded()) {
					final String tAudioPath = getAudioPath();
					myRecAudioFileTemp.renameTo(new File(tAudioPath));
					Intent intent = new Intent();
					intent.putExtra("audio path ref", Utils.getRelativeAudioPath(tAudioPath));
					intent.putExtra("view_position_ref", mViewPosition);
					r.setResult(Activity.RESULT_OK, intent);
				}
				else {
					Intent intent = new Intent();
					intent.putExtra("view_position_ref", mViewPosition);
					r.setResult(Activity.RESULT_CANCELED, intent);
				}
			}
			else {
				// In copy mode the constructor path goes back as given, with no view position.
				final String tAudioPath = getAudioPath();
				Intent intent = new Intent();
				intent.putExtra("audio path ref", tAudioPath);
				r.setResult(Activity.RESULT_OK, intent);
			}
			r.finish();
			break;
		default:
			break;
		}

	}

	public void setAudioPath(String tAudioPath) {
		mAudioPath = tAudioPath;
	}

	public String getAudioPath() {
		return mAudioPath;
	}

	public void setAudioPathTemp(String path) {
		mAudioPathTemp = path;
	}

	public String getAudioPathTemp() {
		return mAudioPathTemp;
	}

	/**
	 * True once recording was started, even if it failed.
	 */
	public boolean hasRecorded() {
		return flag_recorded;
	}

	public MediaPlayer getMediaPlayer() {
		return mPlayer;
	}

	public MediaRecorder getMediaRecorder() {
		return mMediaRecorder;
	}
}
