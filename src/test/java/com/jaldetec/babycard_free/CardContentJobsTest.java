/*
 * Drives BabyCard's menu in Robolectric to give one card a text, a picture (from a content
 * provider or the camera) and a sound (from a file or the microphone), then checks the card's XML
 * file, its folder and the views it shows. The card's XML and folder paths are read back from the
 * single page row through raw SQL. Before each final confirm a test nulls the page and album
 * thumbnails, and it takes their return plus the closed dialog as proof that saving has finished.
 * Sound tests give ShadowMediaPlayer fake durations for their files and record each new player in
 * mLastPlayer, and the Music folder is deleted after every test.
 */
package com.jaldetec.babycard_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetec.babycard_free.io.FileExplorer;
import com.jaldetec.babycard_free.io.FileItem;
import com.jaldetec.babycard_free.utils.Utils;
import com.jaldetec.babycard_free.view.CardImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 12-15: a card's text, picture and sound, set through BabyCard's menu. */
@RunWith(RobolectricTestRunner.class)
public class CardContentJobsTest extends AppDriver {
    /**
     * Sound files for the tests go in this folder under the storage root, and cleanMusic removes
     * it so no file turns up in another test's FileExplorer listing.
     */
    private static final String MUSIC = Utils.SDCARD_PATH + "Music/";
    /**
     * Holds the latest player the app created once watchPlayers is on; a test sets it back to null
     * to prove a later action makes a new player.
     */
    private MediaPlayer mLastPlayer;

    /** The image library: serves content://images.test/<file path> with that path as _data. */
    public static class ImageLibrary extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            c.addRow(new Object[] { uri.getPath() });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Reports every item as a JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: insert gives null, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void cleanMusic() {
        Utils.deleteDirectory(MUSIC);
    }

    /**
     * Returns the first column of the first row as a string, or null for SQL NULL; with one card
     * in the database that is the card's own value.
     */
    private static String column(String sql) {
        Cursor c = Utils.getDBAdapter().getDB().rawQuery(sql, null);
        c.moveToFirst();
        String value = c.isNull(0) ? null : c.getString(0);
        c.close();
        return value;
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the contains checks see the raw file content
     * whatever encoding the app wrote.
     */
    private static String cardXml() throws Exception {
        return new String(Files.readAllBytes(new File(Utils.ROOT_PATH
                + column("SELECT XmlPath FROM PagesTable")).toPath()), "ISO-8859-1");
    }

    /**
     * Tests append file names such as image.jpg or audio directly to this path.
     */
    private static String cardFolder() {
        return Utils.ROOT_PATH + column("SELECT Path FROM PagesTable");
    }

    /** Clears the page row's thumbnail and the album cover, so a test sees them written again. */
    private static void clearThumbnails() {
        // Call this after the card is open but before the confirming step, or waitForThumbnails
        // may pass on the old thumbnails.
        Utils.getDBAdapter().getDB().execSQL("UPDATE PagesTable SET PageThumb = NULL");
        Utils.getDBAdapter().getDB().execSQL("UPDATE AlbumsTable SET AlbumThumb = NULL");
    }

    /** Waits until the card's thumbnails are written again and the saving message has gone. */
    private static void waitForThumbnails() throws Exception {
        // SQLite gives IS NOT NULL as 1, read here as the string "1"; the dialog check makes the
        // wait last until the saving message has closed, not just until the rows are written.
        waitFor(() -> column("SELECT PageThumb IS NOT NULL FROM PagesTable").equals("1")
                && column("SELECT AlbumThumb IS NOT NULL FROM AlbumsTable").equals("1")
                && !latestDialog().isShowing());
    }

    /**
     * A subItem of 0 means the item opens no second dialog.
     */
    private static void menu(BabyCard card, int item, int subItem) {
        click(card, R.id.babycard_menu_btn);
        clickInDialog(item);
        if (subItem != 0) {
            clickInDialog(subItem);
        }
    }

    /**
     * Draws a 64×48 image filled with one opaque colour and closes the stream, so callers pass a
     * fresh stream and do not close it.
     */
    private static void writeJpeg(OutputStream out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * setLength gives a file of exactly that size with no real audio in it; the ShadowMediaPlayer
     * entry of 3000 ms duration and no preparation delay lets the app's player accept this path.
     */
    private static void writeSound(String path, long size) throws Exception {
        new File(path).getParentFile().mkdirs();
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.setLength(size);
        file.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Down time and event time are both now, and the coordinates are relative to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Reads a copy of the image matrix into nine values, so steps can be compared by
     * Matrix.MSKEW_X, MTRANS_X and so on.
     */
    private static float[] matrix(CardImage image) {
        float[] values = new float[9];
        new Matrix(image.getImageMatrix()).getValues(values);
        return values;
    }

    /** Answers the screen the card started for a result with what that screen set. */
    private static void handBack(BabyCard card, ActivityController<? extends Activity> screen) {
        // The screen must already be finishing; its start intent pairs the result with the request
        // the card made, and idle lets the card act on it.
        ShadowActivity done = shadowOf(screen.get());
        assertTrue(screen.get().isFinishing());
        shadowOf(card).receiveResult(screen.get().getIntent(), done.getResultCode(), done.getResultIntent());
        idle();
    }

    /** Follows the players the app creates, to see what it plays. */
    private void watchPlayers() {
        // Every player created from now on passes through this listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mLastPlayer = player);
    }

    private void assertPlaying(String path) {
        assertNotNull("nothing played", mLastPlayer);
        assertTrue(mLastPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(mLastPlayer).getDataSource());
    }

    @Test
    public void cardText() throws Exception {
        BabyCard card = addCard(openCardBrowser("Texts"));
        // Cleared before editing, so the wait below sees the thumbnails the text confirm writes.
        clearThumbnails();
        menu(card, R.id.menu_add_text, 0);
        EditText edit = latestDialog().findViewById(R.id.input_dialog_text);
        edit.setText("First steps");
        clickInDialog(R.id.dialog_confirm_btn);
        waitForThumbnails();
        // The text is kept as the data attribute of a text element; the XML is the failure
        // message.
        assertTrue(cardXml(), cardXml().contains("<text data=\"First steps\">"));
        TextView shown = card.findViewById(R.id.babycard_gallery_text);
        assertEquals("First steps", shown.getText().toString());
    }

    @Test
    public void cardPictureFromLibrary() throws Exception {
        BabyCard card = addCard(openCardBrowser("Pictures"));
        // Registers ImageLibrary under the authority images.test, so the second pick below
        // resolves.
        Robolectric.setupContentProvider(ImageLibrary.class, "images.test");
        String picture = Utils.ROOT_PATH + "library/kid.jpg";
        new File(picture).getParentFile().mkdirs();
        writeJpeg(new FileOutputStream(picture));

        // a picked item no provider serves
        menu(card, R.id.menu_add_image, R.id.menu_add_image_local);
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // No provider has the authority nobody.test, so the card must show invalid_image.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody.test/1")));
        idle();
        assertEquals(card.getString(R.string.invalid_image), dialogMessage());

        menu(card, R.id.menu_add_image, R.id.menu_add_image_local);
        pick = shadowOf(card).getNextStartedActivityForResult().intent;
        // With the authority followed by the absolute path, the URI's path is exactly the JPEG's
        // file path.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images.test" + picture)));
        idle();
        // A readable picture opens the edit layer with the image fitted.
        assertEquals(View.VISIBLE, card.findViewById(R.id.babycard_image_edit_layer).getVisibility());
        CardImage image = card.findViewById(R.id.babycard_image);
        float[] fitted = matrix(image);
        click(card, R.id.babycard_zoom_rotate_btn);
        float[] rotated = matrix(image);
        // A rotate changes the skew entry of the matrix.
        assertNotEquals(fitted[Matrix.MSKEW_X], rotated[Matrix.MSKEW_X], 0.001);
        click(card, R.id.babycard_zoom_in_btn);
        // One zoom-in step gives a scale of 1.5.
        assertEquals(1.5f, image.getScale(), 0.001);
        float[] zoomed = matrix(image);
        // Dragging 20 px left and 30 px up must move the translation on at least one axis.
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 80, 70);
        touch(image, MotionEvent.ACTION_UP, 80, 70);
        float[] panned = matrix(image);
        assertTrue(zoomed[Matrix.MTRANS_X] != panned[Matrix.MTRANS_X] || zoomed[Matrix.MTRANS_Y] != panned[Matrix.MTRANS_Y]);
        click(card, R.id.babycard_zoom_out_btn);
        // One zoom-out after one zoom-in brings the scale back to 1.
        assertEquals(1.0f, image.getScale(), 0.001);

        clearThumbnails();
        // OK saves the edited picture as image.jpg in the card folder and closes the edit layer.
        click(card, R.id.babycard_zoom_ok_btn);
        waitForThumbnails();
        assertEquals(View.GONE, card.findViewById(R.id.babycard_image_edit_layer).getVisibility());
        assertTrue(new File(cardFolder() + "image.jpg").isFile());
        assertTrue(cardXml(), cardXml().contains("image.jpg"));
        assertNotNull(((ImageView) card.findViewById(R.id.babycard_gallery_image)).getDrawable());
    }

    @Test
    public void cardPictureFromCamera() throws Exception {
        BabyCard card = addCard(openCardBrowser("Camera"));
        menu(card, R.id.menu_add_image, R.id.menu_add_image_camera);
        Intent capture = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes its picture to the file of the MediaStore item the app gave as EXTRA_OUTPUT
        Cursor item = card.getContentResolver().query(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        item.moveToFirst();
        // The _data column of the item named by EXTRA_OUTPUT gives the file path, whose folder may
        // not exist yet.
        File photo = new File(item.getString(0));
        item.close();
        photo.getParentFile().mkdirs();
        writeJpeg(new FileOutputStream(photo));
        // The result carries no intent, because the picture is already in the EXTRA_OUTPUT file.
        shadowOf(card).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, card.findViewById(R.id.babycard_image_edit_layer).getVisibility());
        clearThumbnails();
        click(card, R.id.babycard_zoom_ok_btn);
        waitForThumbnails();
        assertTrue(new File(cardFolder() + "image.jpg").isFile());
        assertTrue(cardXml(), cardXml().contains("image.jpg"));
    }

    /** Taps the entry by that name in FileExplorer's list (or icon view), once the scan has listed it. */
    private static void pick(FileExplorer explorer, String name) throws Exception {
        AdapterView<?> list = explorer.findViewById(R.id.ListViewBody);
        // FileExplorer shows either a list or an icon grid; the hidden one is skipped.
        if (list.getVisibility() != View.VISIBLE) {
            list = explorer.findViewById(R.id.IconViewBody);
        }
        // Copied to an effectively final local for use in the lambda.
        AdapterView<?> shown = list;
        waitFor(() -> find(shown, name) >= 0);
        int i = find(shown, name);
        // Clicks with no view; position and id are both the found index.
        shown.performItemClick(null, i, i);
        idle();
    }

    /**
     * Returns the first position whose FileItem has that name, or -1 when none matches.
     */
    private static int find(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileItem) list.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Menu, Add audio, from library: FileExplorer opens at the storage root, listing audio files. */
    private ActivityController<FileExplorer> chooseSoundFile(BabyCard card, String name) throws Exception {
        menu(card, R.id.menu_add_audio, R.id.menu_add_audio_local);
        ActivityController<FileExplorer> explorer = next(card, FileExplorer.class);
        // The intent must start at SDCARD_PATH and carry files format 3.
        assertEquals(Utils.SDCARD_PATH, explorer.get().getIntent().getStringExtra("path"));
        assertEquals(3, explorer.get().getIntent().getIntExtra("files format", 0));
        // Enters the Music folder, then taps the file in its listing.
        pick(explorer.get(), "Music");
        pick(explorer.get(), name);
        handBack(card, explorer);
        return explorer;
    }

    @Test
    public void cardSoundFromFile() throws Exception {
        // One KB over the limit: for a limit of 5 MB this is (5×1024+1)×1024 = 5,243,904 bytes
        // against 5,242,880.
        writeSound(MUSIC + "big.mp3", (Utils.MAX_AUDIO_SIZE_IN_MB * 1024 + 1) * 1024);
        writeSound(MUSIC + "song.mp3", 2000);
        // Not an audio file, so the explorer's listing must leave it out.
        writeSound(MUSIC + "notes.txt", 10);
        watchPlayers();
        BabyCard card = addCard(openCardBrowser("Sounds"));

        chooseSoundFile(card, "big.mp3");
        // Too big a file gives the audio_too_big message and starts no Record screen.
        assertEquals(card.getString(R.string.audio_too_big, Long.valueOf(Utils.MAX_AUDIO_SIZE_IN_MB)), dialogMessage());
        assertNull(shadowOf(card).peekNextStartedActivity());

        ActivityController<FileExplorer> explorer = chooseSoundFile(card, "song.mp3");
        assertEquals(-1, find((AdapterView<?>) explorer.get().findViewById(R.id.ListViewBody), "notes.txt"));
        ActivityController<Record> record = next(card, Record.class);
        // A sound chosen from a file starts Record with babycard_copy_audio set.
        assertTrue(record.get().getIntent().getBooleanExtra("babycard_copy_audio", false));
        click(record.get(), R.id.recplaybtn);
        // Play in Record plays the chosen source file, not a copy.
        assertPlaying(MUSIC + "song.mp3");
        click(record.get(), R.id.audio_btn_ok);
        clearThumbnails();
        // Accepting copies the sound into the card folder as audio, 2000 bytes like its source,
        // and the XML keeps its relative path.
        handBack(card, record);
        waitForThumbnails();
        String copy = cardFolder() + "audio";
        assertTrue(cardXml(), cardXml().contains("<audio data=\"" + Utils.getRelativeAudioPath(copy) + "\">"));
        assertEquals(2000, new File(copy).length());
        // The copy needs its own shadow entry before the card can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // the card's audio button
        View audio = card.findViewById(R.id.babycard_gallery_audio);
        touch(audio, MotionEvent.ACTION_DOWN, 5, 5);
        touch(audio, MotionEvent.ACTION_UP, 5, 5);
        assertPlaying(copy);
        // a tap on the card's picture
        mLastPlayer = null;
        View picture = card.findViewById(R.id.babycard_gallery_image);
        View gallery = card.findViewById(R.id.babycard_gallery);
        int[] p = new int[2];
        int[] g = new int[2];
        picture.getLocationInWindow(p);
        gallery.getLocationInWindow(g);
        // The picture's centre in gallery coordinates is its window offset minus the gallery's
        // plus half its size: a 200×160 picture at (40, 120) in a gallery at (0, 100) gives (140,
        // 100).
        touch(gallery, MotionEvent.ACTION_DOWN, p[0] - g[0] + picture.getWidth() / 2, p[1] - g[1] + picture.getHeight() / 2);
        touch(gallery, MotionEvent.ACTION_UP, p[0] - g[0] + picture.getWidth() / 2, p[1] - g[1] + picture.getHeight() / 2);
        idle();
        assertPlaying(copy);
    }

    @Test
    public void cardSoundFromMicrophone() throws Exception {
        watchPlayers();
        BabyCard card = addCard(openCardBrowser("Voices"));
        // Audio files are expected in the card's own folder.
        String folder = cardFolder();

        // back cancels and drops the recording
        menu(card, R.id.menu_add_audio, R.id.menu_add_audio_mic);
        ActivityController<Record> record = next(card, Record.class);
        click(record.get(), R.id.recordbtn);
        // Creates audio_temp in the card folder with 500 bytes and a known duration, as the file
        // Record plays and later keeps as audio.
        writeSound(folder + "audio_temp", 500);
        pressBack(record.get());
        handBack(card, record);
        // Back deletes audio_temp and leaves the card's audio data empty.
        assertFalse(new File(folder + "audio_temp").exists());
        assertTrue(cardXml(), cardXml().contains("<audio data=\"\">"));

        menu(card, R.id.menu_add_audio, R.id.menu_add_audio_mic);
        record = next(card, Record.class);
        click(record.get(), R.id.recordbtn);
        writeSound(folder + "audio_temp", 500);
        click(record.get(), R.id.recstopbtn);
        click(record.get(), R.id.recplaybtn);
        // After stop, play uses audio_temp, and pause halts that player.
        assertPlaying(folder + "audio_temp");
        click(record.get(), R.id.recpausebtn);
        assertFalse(mLastPlayer.isPlaying());
        click(record.get(), R.id.audio_btn_ok);
        clearThumbnails();
        handBack(card, record);
        waitForThumbnails();
        // OK leaves the sound at audio with its relative path in the XML, and audio_temp is gone.
        assertTrue(cardXml(), cardXml().contains("<audio data=\"" + Utils.getRelativeAudioPath(folder + "audio") + "\">"));
        assertTrue(new File(folder + "audio").isFile());
        assertFalse(new File(folder + "audio_temp").exists());
    }
}
