/*
 * Covers the life of the cards in one album under Robolectric: adding cards is refused on low
 * storage and at a count limit; cards are deleted and dragged in CardBrowser's grid and saved on
 * back; a missing album opens; BabyCard's swipes wrap around; and cards are deleted from the card
 * screen. seedCards makes cards without the UI, creating each folder, writing an empty
 * babycard.xml and appending a page row, so a test starts with n cards. cardPaths and column read
 * the album's page rows in the order getPage returns them, which the tests take as card order.
 */
package com.jaldetec.babycard_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldetec.babycard_free.applegrid.p.launcher.MyDraglayer;
import com.jaldetec.babycard_free.io.Saver;
import com.jaldetec.babycard_free.utils.PageItem;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 9, 10, 11 and 16: adding, arranging, opening and deleting cards. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest extends AppDriver {
    /**
     * Seeded cards live under this album as seedN folders.
     */
    private static final String ALBUM = "Summer";

    @Test
    public void addCardMakesFolderXmlAndRowUpToTheLimit() throws Exception {
        CardBrowser cards = openCardBrowser(ALBUM);
        // 100 available blocks must be refused with not_enough_space, leaving no card screen and
        // no row; 50000 blocks are enough.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        click(cards, R.id.menu_btn);
        clickInDialog(R.id.add_card_item);
        assertEquals(app.getString(R.string.not_enough_space), dialogMessage());
        assertNull(shadowOf(cards).peekNextStartedActivity());
        assertEquals(0, cardPaths().size());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        BabyCard card = addCard(cards);
        // The index reads position / count.
        assertEquals("1 / 1", index(card));
        click(card, R.id.babycard_menu_btn);
        clickInDialog(R.id.menu_add_card);
        // Adding from the card screen inserts after the shown card and shows the new one: 1 / 1
        // becomes 2 / 2.
        waitFor(() -> "2 / 2".equals(index(card)));
        // A left swipe on the last card wraps to the first, so the next add lands in second place
        // as 2 / 3.
        swipe(card, -200);
        assertEquals("1 / 2", index(card));
        click(card, R.id.babycard_menu_btn);
        clickInDialog(R.id.menu_add_card);
        waitFor(() -> "2 / 3".equals(index(card)));
        for (String xml : column("XmlPath")) {
            assertTrue(xml, new File(Utils.ROOT_PATH + xml).isFile());
        }
        // the newest row follows the card that was shown
        List<Integer> ids = new ArrayList<Integer>();
        for (String id : column("_id")) {
            ids.add(Integer.valueOf(id));
        }
        // The newest row, with the largest _id, sits second, just after the card that was shown.
        assertEquals(1, ids.indexOf(Collections.max(ids)));

        // 3 cards plus 51 seeds make 54; one more add is refused with max_pages formatted with 54,
        // and the count stays 54.
        seedCards(51);
        click(card, R.id.babycard_menu_btn);
        clickInDialog(R.id.menu_add_card);
        assertEquals(app.getString(R.string.max_pages, 54), dialogMessage());
        idle();
        assertEquals(54, cardPaths().size());
    }

    @Test
    public void deleteAndDragInTheGridAreSavedOnBack() throws Exception {
        CardBrowser cards = openWithCards(4);
        click(cards, R.id.menu_btn);
        clickInDialog(R.id.delete_card_item);
        // Delete mode gives each card a left compound drawable with non-empty bounds.
        assertNotNull(((TextView) cardView(cards, 0)).getCompoundDrawables()[0]);
        assertFalse(((TextView) cardView(cards, 0)).getCompoundDrawables()[0].getBounds().isEmpty());
        tapCard(cards, 1);
        assertEquals(app.getString(R.string.confirm_to_delete_card), dialogMessage());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ViewGroup screen = (ViewGroup) cardView(cards, 0).getParent();
        assertEquals(3, screen.getChildCount());

        // long press on the first card, drag it onto the third cell
        View grid = cards.findViewById(R.id.page_grid_view);
        View target = cardView(cards, 2);
        touchCard(cards, 0, MotionEvent.ACTION_DOWN);
        // Advances the main looper by 1000 ms so the held touch counts as a long press and starts
        // the drag.
        settle(1000);
        int[] g = new int[2];
        int[] c = new int[2];
        grid.getLocationInWindow(g);
        target.getLocationInWindow(c);
        // The target's centre in grid coordinates; the first move stops 20 px short on each axis.
        int x = c[0] - g[0] + target.getWidth() / 2;
        int y = c[1] - g[1] + target.getHeight() / 2;
        touch(grid, MotionEvent.ACTION_MOVE, x - 20, y - 20);
        touch(grid, MotionEvent.ACTION_MOVE, x, y);
        touch(grid, MotionEvent.ACTION_UP, x, y);
        idle();

        // The cover is deleted so its return proves that saving rewrote it.
        new File(Utils.ROOT_PATH + ALBUM + "/cover.png").delete();
        pressBack(cards);
        Dialog saving = latestDialog();
        assertEquals(app.getString(R.string.message_saving_card), dialogMessage());
        waitFor(() -> {
            // Each poll advances the clock by 50 ms so delayed saving work can run.
            settle(50);
            return !saving.isShowing();
        });
        // After seed1 is deleted, seed0 moves from first to third: [0, 2, 3] becomes [2, 3, 0];
        // seed1's folder is gone and the grid leaves editing.
        assertEquals(List.of(seed(2), seed(3), seed(0)), cardPaths());
        assertFalse(new File(Utils.ROOT_PATH + seed(1)).exists());
        assertTrue(new File(Utils.ROOT_PATH + ALBUM + "/cover.png").isFile());
        assertEquals(MyDraglayer.UNEDITING, ((MyDraglayer) cards.findViewById(R.id.page_grid_view)).getAnimState());
        assertFalse(cards.isFinishing());
    }

    @Test
    public void aMissingAlbumOpensWithoutAGridAndTouchesPass() throws Exception {
        startApp();
        CardBrowser cards = start(Robolectric.buildActivity(CardBrowser.class,
                new Intent().putExtra("Album Id ref", 99))).get();
        // With no grid, the touch is not consumed.
        assertFalse(cards.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    @Test
    public void openCardSwipesWrapAndBackShowsItsScreen() throws Exception {
        CardBrowser cards = openWithCards(10);
        BabyCard card = openCard(cards, 1);
        assertEquals("2 / 10", index(card));
        swipe(card, -200);
        assertEquals("3 / 10", index(card));
        swipe(card, 200);
        // Three right swipes from 3 / 10 go to 2, 1 and then wrap to 10.
        swipe(card, 200);
        swipe(card, 200);
        assertEquals("10 / 10", index(card));
        swipe(card, -200);
        assertEquals("1 / 10", index(card));
        swipe(card, 200);
        assertEquals("10 / 10", index(card));

        pressBack(card);
        CardBrowser back = next(card, CardBrowser.class).get();
        // Back reports the shown card zero-based as 9, and the grid opens on its second screen,
        // numbered 1.
        assertEquals(9, back.getIntent().getIntExtra("result_key_last_index", -1));
        assertEquals(1, ((MyDraglayer) back.findViewById(R.id.page_grid_view)).getCurrenScreen());
        // a tap on the second screen opens the card by its place in the whole album
        BabyCard last = openCard(back, 9);
        assertEquals("10 / 10", index(last));
    }

    @Test
    public void deleteCardInCardScreenAndTheLastResetsTheCover() throws Exception {
        CardBrowser cards = openWithCards(2);
        BabyCard card = openCard(cards, 0);
        assertEquals("1 / 2", index(card));
        deleteShownCard(card);
        // the delete runs on a worker thread; its progress dialog closes when all of it is done
        Dialog progress = latestDialog();
        waitFor(() -> !progress.isShowing());
        // Deleting the first of two cards leaves the other one shown as 1 / 1.
        assertEquals("1 / 1", index(card));
        assertEquals(List.of(seed(1)), cardPaths());
        assertFalse(new File(Utils.ROOT_PATH + seed(0)).exists());

        File cover = new File(Utils.ROOT_PATH + ALBUM + "/cover.png");
        cover.delete();
        // Deleting the last card empties the album, removes its folder, rewrites the cover and
        // starts CardBrowser for the same album.
        deleteShownCard(card);
        waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        assertEquals(0, cardPaths().size());
        assertFalse(new File(Utils.ROOT_PATH + seed(1)).exists());
        assertTrue(cover.isFile());
        CardBrowser back = next(card, CardBrowser.class).get();
        assertEquals(ALBUM, ((TextView) back.findViewById(R.id.album_name_view)).getText().toString());
    }

    /**
     * Opens the card menu, checks the confirm message and accepts it.
     */
    private void deleteShownCard(BabyCard card) {
        click(card, R.id.babycard_menu_btn);
        clickInDialog(R.id.menu_delete_card);
        assertEquals(app.getString(R.string.confirm_to_delete_card), dialogMessage());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Starts the app and adds the album, whose n cards are then put in place, and opens it. */
    private CardBrowser openWithCards(int n) throws Exception {
        AlbumBrowser browser = openAlbumBrowserWith(ALBUM);
        seedCards(n);
        return openAlbum(browser);
    }

    private static String seed(int n) {
        // Relative to ROOT_PATH, with a trailing separator, for example Summer/seed3/.
        return ALBUM + "/seed" + n + "/";
    }

    private static int albumId() {
        Cursor album = Utils.getDBAdapter().getAlbum(ALBUM);
        int id = album.getInt(album.getColumnIndex("_id"));
        album.close();
        return id;
    }

    /** Cards appended as the app makes them: folder, babycard.xml and page row. */
    private static void seedCards(int n) {
        // Numbering starts at the current page count, so names never clash with earlier seeds, and
        // inserting after position i-1 appends each card.
        int albumId = albumId();
        int count = Utils.getDBAdapter().getPageCount(albumId);
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        // All seeds share one blank 180×300 PNG as their thumbnail.
        Bitmap.createBitmap(180, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, thumb);
        for (int i = count; i < count + n; i++) {
            Utils.createNewCard(Utils.ROOT_PATH + seed(i));
            // Writes babycard.xml from an empty CardData.
            new Saver().save(seed(i), new CurrentCard.CardData());
            PageItem page = new PageItem();
            page.setAlbumID(albumId);
            page.setPageDate(Utils.getDate());
            page.setPagePath(seed(i));
            page.setPageTitle("seed" + i);
            page.setPageXmlPath(seed(i) + "babycard.xml");
            page.setPageThumbnail(thumb.toByteArray());
            Utils.getDBAdapter().insertPageAfterward(albumId, i - 1, page);
        }
    }

    /** The album's card folders in card order. */
    private static List<String> cardPaths() {
        return column("Path");
    }

    private static List<String> column(String name) {
        List<String> values = new ArrayList<String>();
        // Every page row of the album, in the order getPage returns them; each value is read as a
        // string.
        Cursor pages = Utils.getDBAdapter().getPage(albumId());
        for (boolean more = pages.moveToFirst(); more; more = pages.moveToNext()) {
            values.add(pages.getString(pages.getColumnIndex(name)));
        }
        pages.close();
        return values;
    }

    /** Taps the grid's n-th card and opens the card screen that the tap asked for. */
    private BabyCard openCard(CardBrowser cards, int n) {
        tapCard(cards, n);
        // The tap must have started BabyCard; idle lets it finish showing the card.
        BabyCard card = next(cards, BabyCard.class).get();
        idle();
        return card;
    }

    private static String index(BabyCard card) {
        return ((TextView) card.findViewById(R.id.babycard_index)).getText().toString();
    }

    private static void settle(long ms) {
        // Moves the main looper's clock ahead by ms, running tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick sideways swipe over the card strip: to the left (dx < 0) shows the next card. */
    private static void swipe(BabyCard card, int dx) {
        View gallery = card.findViewById(R.id.babycard_gallery);
        // The gesture starts at centre minus dx/2 and moves dx in thirds over 30 ms, fast enough
        // to read as a fling: width 480 and dx -200 give x 340, then 274, 207 and up at 140.
        int x = gallery.getWidth() / 2 - dx / 2;
        int y = gallery.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, x + dx * i / 3, y, 0);
            gallery.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }
}
