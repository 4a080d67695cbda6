/*
 * Drives the album browser as a user would. Each test starts Starter, taps Start, and works
 * through menus, input dialogs and synthetic touch strokes on the CircularGalleryView. Results are
 * checked in three places: the shown album name, the rows returned by Utils.getDBAdapter, and the
 * folders and covers under Utils.ROOT_PATH. Cards are made by walking into CardBrowser and
 * BabyCard and back, with the album browser's controller paused, stopped, restarted and resumed
 * the way the platform would.
 */
package com.jaldetec.babycard_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldetec.babycard_free.utils.Utils;
import com.midetia.library.zglEngine.CircularGalleryView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 4 to 8: the album browser, adding, renaming, deleting and opening albums. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest extends AppDriver {

    /**
     * The label under the gallery that names the highlighted album.
     */
    private static String shownName(AlbumBrowser browser) {
        return ((TextView) browser.findViewById(R.id.album_name_view)).getText().toString();
    }

    private static CircularGalleryView gallery(AlbumBrowser browser) {
        // The gallery is expected as the container's first child; any other view there makes the
        // cast fail.
        return (CircularGalleryView) ((ViewGroup) browser.findViewById(R.id.album_gallery_container)).getChildAt(0);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the controller, not the activity, so addCards can move the screen through its
     * lifecycle.
     */
    private ActivityController<AlbumBrowser> albumBrowser() throws Exception {
        Starter starter = startApp();
        starter.findViewById(R.id.main_start_btn).performClick();
        return next(starter, AlbumBrowser.class);
    }

    private void addAndWait(AlbumBrowser browser, String name) throws Exception {
        addAlbum(browser, name);
        // Waits for both the database row and the input dialog closing, so the next step does not
        // start while the add is still in progress.
        waitFor(() -> Utils.getDBAdapter().checkAlbumExist(name) && !latestDialog().isShowing());
    }

    /** Waits letting delayed messages (the album browser posts some 100 ms ahead) come due. */
    private static void waitLater(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each check advances the main looper's clock by 100 ms; waitFor's plain idle runs
            // only messages already due, so delayed posts would never come due.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    private static Cursor album(String name) {
        return Utils.getDBAdapter().getAlbum(name);
    }

    /** A stroke on the gallery from x0 to x1: DOWN, two MOVEs, UP; x0 == x1 makes a tap. */
    private static void stroke(AlbumBrowser browser, int x0, int x1) {
        // stroke(200, 140) sends DOWN at 200, MOVEs at 170 and 140 and UP at 140, 20 ms apart: a
        // 60-pixel leftward drag. stroke(160, 160) keeps every event at 160.
        View g = gallery(browser);
        long down = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, 100, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 100, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x1, 100, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x1, 100, 0));
    }

    /**
     * Opens the highlighted album, adds n cards there (CardBrowser's Add card, then BabyCard's)
     * and comes back to the album browser.
     */
    private void addCards(ActivityController<AlbumBrowser> screen, int n) throws Exception {
        // The tap opens the highlighted album, and the browser is then paused and stopped as it
        // would be once covered.
        tapGallery(screen.get());
        screen.pause().stop();
        BabyCard card = addCard(next(screen.get(), CardBrowser.class).get());
        // Starts at 2 because addCard already made the first card.
        for (int i = 2; i <= n; i++) {
            click(card, R.id.babycard_menu_btn);
            clickInDialog(R.id.menu_add_card);
            // After each add the label reads "i / i", e.g. "3 / 3" for the third card, showing
            // that the new card is the last one and is on screen.
            String index = i + " / " + i;
            waitFor(() -> index.equals(((TextView) card.findViewById(R.id.babycard_index)).getText().toString()));
        }
        // Back from the card screen returns to a fresh CardBrowser built from the intent it sent;
        // back there finishes it.
        pressBack(card);
        CardBrowser cards = next(card, CardBrowser.class).get();
        pressBack(cards);
        assertTrue(cards.isFinishing());
        // The album browser comes back to the foreground, as it would once the screens above it
        // finish.
        screen.restart().resume();
    }

    @Test
    public void browseAlbumsSwipeAndBack() throws Exception {
        AlbumBrowser browser = openAlbumBrowser();
        addAndWait(browser, "Summer");
        addAndWait(browser, "Winter");
        // The first album added is the one highlighted, and the gallery holds both.
        waitFor(() -> "Summer".equals(shownName(browser)) && gallery(browser).getItemCount() == 2);
        // A 60-pixel drag to the left moves the highlight to the next album.
        stroke(browser, 200, 140);
        waitFor(() -> "Winter".equals(shownName(browser)));
        click(browser, R.id.back_btn);
        assertTrue(browser.isFinishing());
        // Back starts Starter again, and next() builds it from that intent.
        Starter starter = next(browser, Starter.class).get();
        assertTrue(starter.findViewById(R.id.main_start_btn).isShown());
    }

    @Test
    public void addAlbumMakesFolderRowAndCover() throws Exception {
        AlbumBrowser browser = openAlbumBrowser();
        // A name of blanks only is refused.
        addAlbum(browser, "  ");
        assertEquals(text(R.string.warning_to_enter_album_name), dialogMessage());
        addAlbum(browser, "Sum/mer");
        // The warning has the list of refused characters formatted into it.
        assertEquals(browser.getString(R.string.illegal_chars_warning, "*,<,>,!,',\",|,?,:,/"), dialogMessage());
        addAndWait(browser, "Summer");
        waitFor(() -> "Summer".equals(shownName(browser)));
        assertTrue(new File(Utils.ROOT_PATH + "Summer").isDirectory());
        assertTrue(new File(Utils.ROOT_PATH + "Summer/cover.png").isFile());
        Cursor row = album("Summer");
        assertEquals(1, row.getCount());
        // The cover path is stored relative to Utils.ROOT_PATH.
        assertEquals("Summer/cover.png", row.getString(row.getColumnIndex("CoverPath")));
        assertNotNull(row.getBlob(row.getColumnIndex("AlbumThumb")));
        row.close();
        // A name differing only in case counts as existing.
        addAlbum(browser, "summer");
        assertEquals(text(R.string.album_exists), dialogMessage());
        // Leaves only 10 free and available blocks out of 100000, against 50000 in setUp, so the
        // next add fails for lack of space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
        addAlbum(browser, "Winter");
        assertEquals(text(R.string.not_enough_space), dialogMessage());
        // The refused add leaves no row behind.
        assertFalse(Utils.getDBAdapter().checkAlbumExist("Winter"));
    }

    private AlbumBrowser summerWithACardAndWinter() throws Exception {
        ActivityController<AlbumBrowser> screen = albumBrowser();
        AlbumBrowser browser = screen.get();
        addAndWait(browser, "Summer");
        addAndWait(browser, "Winter");
        waitFor(() -> "Summer".equals(shownName(browser)));
        addCards(screen, 1);
        return browser;
    }

    @Test
    public void renameAlbumByLongPressOnItsName() throws Exception {
        AlbumBrowser browser = summerWithACardAndWinter();
        // A long press on the name opens the rename dialog filled with the current name.
        browser.findViewById(R.id.album_name_view).performLongClick();
        Dialog dialog = latestDialog();
        EditText edit = dialog.findViewById(R.id.edit_album_name_text);
        View ok = dialog.findViewById(R.id.edit_album_name_ok_btn);
        assertEquals("Summer", edit.getText().toString());
        edit.setText("Sum:mer");
        ok.performClick();
        // The same check as on add refuses ':' here.
        assertEquals(browser.getString(R.string.illegal_chars_warning, "*,<,>,!,',\",|,?,:,/"), dialogMessage());
        edit.setText("Winter");
        ok.performClick();
        // Renaming to another album's name is refused.
        assertEquals(text(R.string.album_exists), dialogMessage());
        edit.setText("Autumn");
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Autumn", shownName(browser));
        assertFalse(Utils.getDBAdapter().checkAlbumExist("Summer"));
        assertEquals(1, album("Autumn").getCount());
        assertTrue(new File(Utils.ROOT_PATH + "Autumn/cover.png").isFile());
        // The folder is moved: the old one is gone and the cover sits under the new name.
        assertFalse(new File(Utils.ROOT_PATH + "Summer").exists());
        // Column 0 of the album row is used as the album id to find its page, whose stored paths
        // now point into the renamed folder.
        Cursor page = Utils.getDBAdapter().getPage(album("Autumn").getInt(0));
        String path = page.getString(page.getColumnIndex("Path"));
        assertTrue(path, path.startsWith("Autumn/"));
        assertTrue(new File(Utils.ROOT_PATH + page.getString(page.getColumnIndex("XmlPath"))).isFile());
    }

    @Test
    public void deleteAlbumInEditingMode() throws Exception {
        AlbumBrowser browser = summerWithACardAndWinter();
        // Read before deleting, since the row disappears afterwards.
        int id = album("Summer").getInt(0);
        assertEquals(1, Utils.getDBAdapter().getPageCount(id));

        click(browser, R.id.menu_btn);
        clickInDialog(R.id.delete_album_item);
        // The menu's delete item switches the gallery into edit mode instead of deleting anything.
        waitFor(() -> gallery(browser).getWorkingMode() == CircularGalleryView.EDIT_WORKING_MODE);
        // A tap on the highlighted album in edit mode asks for confirmation.
        stroke(browser, 160, 160);
        waitFor(() -> latestDialog() instanceof AlertDialog
                && text(R.string.confirm_to_delete_album_dialog_msg).equals(dialogMessage()));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitLater is used because the removal finishes through delayed posts.
        waitLater(() -> !Utils.getDBAdapter().checkAlbumExist("Summer") && "Winter".equals(shownName(browser)));
        // The album's pages are removed along with its row.
        assertEquals(0, Utils.getDBAdapter().getPageCount(id));
        assertFalse(new File(Utils.ROOT_PATH + "Summer").exists());
        assertEquals(1, gallery(browser).getItemCount());
        // The gallery stays in edit mode after a delete, so more albums can be removed. Back only
        // returns to review mode and does not finish the screen.
        assertEquals(CircularGalleryView.EDIT_WORKING_MODE, gallery(browser).getWorkingMode());
        pressBack(browser);
        waitFor(() -> gallery(browser).getWorkingMode() == CircularGalleryView.REVIEW_WORKING_MODE);
        assertFalse(browser.isFinishing());
    }

    @Test
    public void openAlbumShowsItsCardGrid() throws Exception {
        ActivityController<AlbumBrowser> screen = albumBrowser();
        AlbumBrowser browser = screen.get();
        addAndWait(browser, "Summer");
        waitFor(() -> "Summer".equals(shownName(browser)));
        // Ten cards fill the grid as nine on the first screen and one on the second.
        // cardView(cards, 9) is screen 9 / 9 = 1, cell 9 % 9 = 0.
        addCards(screen, 10);
        tapGallery(browser);
        CardBrowser cards = next(browser, CardBrowser.class).get();
        assertEquals("Summer", ((TextView) cards.findViewById(R.id.album_name_view)).getText().toString());
        ViewGroup workspace = cards.findViewById(R.id.workspace);
        assertEquals(2, workspace.getChildCount());
        assertEquals(9, ((ViewGroup) workspace.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) workspace.getChildAt(1)).getChildCount());
        assertNotNull(cardView(cards, 9).getBackground());
        assertEquals(View.VISIBLE, cards.findViewById(R.id.screen_indicator).getVisibility());
        // The ad view is checked as shown on the card grid.
        assertTrue(cards.findViewById(R.id.ad).isShown());
    }
}
