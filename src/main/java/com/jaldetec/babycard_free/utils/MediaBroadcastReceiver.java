/*
 * Watches for storage unmount and sharing broadcasts and reports each state change through a
 * Handler. The shared Utils.mSDState field records the last state, so a repeated broadcast of the
 * same kind sends no second message; other actions are ignored.
 */
package com.jaldetec.babycard_free.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class MediaBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "MountBroadcastReceiver";

    private Handler mHandler;

    public MediaBroadcastReceiver(Handler handler) {

        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The intent's action must not be null, or equals() here throws NullPointerException.
        if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){

            if(Utils.mSDState != Utils.SD_UNMOUNT){

                Utils.mSDState = Utils.SD_UNMOUNT;
                Utils.log(TAG, "ACTION_MEDIA_UNMOUNTED.......");
                //Notify the handler that the media was unmounted.
                mHandler.sendEmptyMessage(Utils.MSG_MEDIA_UNMOUNTED);
            }
        }

        else if(action.equals(Intent.ACTION_MEDIA_SHARED)){

            Utils.log(TAG, "ACTION_MEDIA_SHARED.......");

            if(Utils.mSDState != Utils.MEDIA_SHARED){

                Utils.mSDState = Utils.MEDIA_SHARED;
                //Notify the handler that the media is shared.
                mHandler.sendEmptyMessage(Utils.MSG_MEDIA_SHARED);
            }
        }
    }
}
