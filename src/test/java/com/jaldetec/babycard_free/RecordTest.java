/*
 * Drives the Record activity in copy mode on a prepared sound file, checking playback through its
 * audio view, the seek bar and the elapsed time label, and the path it hands back on OK.
 * writeSound() has to run before start(), because the shadow media player only knows durations
 * registered for a path beforehand. click() idles the main looper after each click, so posted work
 * has run before the checks. tearDown() removes everything under Utils.ROOT_PATH after each test.
 */
package com.jaldetec.babycard_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private Record mActivity;

    @After
    public void tearDown() {
        Utils.deleteDirectory(Utils.ROOT_PATH);
    }

    /** Stands in for the audio the microphone or another app wrote: the shadows write no file. */
    private static void writeSound(String path) throws Exception {
        // mkdirs is needed because ROOT_PATH is deleted after every test, so the sound file's
        // folder may not exist yet.
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        out.write(new byte[100]);
        out.close();
        // Registers a duration of 5000 ms and a preparation delay of 0 for this path; without it
        // the shadow player has no media info for the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private void start(String path, boolean copy) {
        Intent intent = new Intent();
        intent.putExtra("babycard_path_ref", path);
        intent.putExtra("babycard_copy_audio", copy);
        mActivity = Robolectric.buildActivity(Record.class, intent).setup().get();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void copyModePlaysTheFileAndReturnsItsPath() throws Exception {
        String song = Utils.ROOT_PATH + "song.mp3";
        writeSound(song);
        start(song, true);
        assertFalse(shown(R.id.recordbtn));
        click(R.id.recplaybtn);
        assertTrue(mActivity.mAudioView.getMediaPlayer().isPlaying());
        assertTrue(shown(R.id.recpausebtn));
        // After 2500 ms of looper time the label is expected to read 00:02, so the half second is
        // dropped, not rounded up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The seek bar's maximum equals the 5000 ms registered in writeSound().
        assertEquals(5000, ((SeekBar) mActivity.findViewById(R.id.audioseek)).getMax());
        assertEquals("00:02", ((TextView) mActivity.findViewById(R.id.playduration)).getText().toString());
        // pause and play again: the paused player is let go
        click(R.id.recpausebtn);
        MediaPlayer paused = mActivity.mAudioView.getMediaPlayer();
        click(R.id.recplaybtn);
        // END is the state a released player reaches, so pressing play after pause must release
        // the paused player and start another, not resume the old one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        click(R.id.audio_btn_ok);
        // After OK the activity holds no player, and the result carries the same path it was
        // started with, under the key "audio path ref" instead of "babycard_path_ref".
        assertNull(mActivity.mAudioView.getMediaPlayer());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(song, shadowOf(mActivity).getResultIntent().getStringExtra("audio path ref"));
    }
}
