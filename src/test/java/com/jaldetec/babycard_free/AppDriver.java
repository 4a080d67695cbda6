/*
 * The base for app-level tests: it gives them shared external storage with a set amount of free
 * space, starts screens from the intents the app itself sent, and wraps clicks, dialogs, back
 * presses and synthetic touches. Each helper idles the main looper afterwards, and waitFor polls
 * while worker threads run. Every started controller is recorded so teardown can destroy it.
 * Teardown then closes the database and deletes the album folder and the database file, so the
 * next test's Starter unpacks again.
 */
package com.jaldetec.babycard_free;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Drives the app through its own screens as a user would: Starter, then AlbumBrowser, CardBrowser
 * and BabyCard, each started from the intent the screen before it sent.
 */
public abstract class AppDriver {
    protected MainApplication app;
    /**
     * Holds controllers in start order, so teardown can destroy the newest first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUpStorage() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // one storage for the whole run, as on a device: Utils keeps the first test's paths
        File storage = new File(Utils.SDCARD_PATH);
        // The folder is created before it is registered as external storage, so the app can write
        // under it.
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // 100000 blocks with 50000 free and available: enough for the adds; tests lower these to
        // force a space error.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @After
    public void cleanStorage() {
        // closes the screens still open, which stops their worker threads
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = screens.get(i);
            // Screens a test already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Lets work posted during destroy run before the database is closed under it.
        idle();
        // The database is closed before its files are deleted.
        Utils.closeDBAdapter();
        Utils.deleteDirectory(Utils.ROOT_PATH);
        new File(app.getDatabasePath()).delete();
    }

    /** Runs the main looper until the condition holds, letting the app's worker threads run. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10-second deadline. Each round idles the main looper and then sleeps 10 ms, so
        // background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever the change that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Starter startApp() throws Exception {
        Starter starter = start(Robolectric.buildActivity(Starter.class)).get();
        // Starter counts as ready once the database file exists.
        waitFor(() -> Utils.isFileOrFolderExists(app.getDatabasePath()));
        return starter;
    }

    /** Starts the screen that the given one asked for with startActivity(ForResult). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> start(ActivityController<T> screen) {
        // Recorded for teardown before setup runs.
        screens.add(screen);
        // setup() takes the screen through create, start, resume and visible.
        return screen.setup();
    }

    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent, so each started screen can be taken only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // The actual class name is the failure message.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
        // Built from the intent the app sent, so its extras reach the new screen.
        return start(Robolectric.buildActivity(screen, intent));
    }

    protected AlbumBrowser openAlbumBrowser() throws Exception {
        Starter starter = startApp();
        starter.findViewById(R.id.main_start_btn).performClick();
        return next(starter, AlbumBrowser.class).get();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        // The message view id that the app's own dialogs use.
        TextView msg = latestDialog().findViewById(R.id.dialog_content_msg);
        return msg.getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idled so the work the click posted runs before the test reads the result.
        idle();
    }

    protected static void clickInDialog(int id) {
        latestDialog().findViewById(id).performClick();
        idle();
    }

    /** A quick touch on the album gallery: it opens the highlighted album. */
    protected static void tapGallery(AlbumBrowser browser) throws Exception {
        ViewGroup container = browser.findViewById(R.id.album_gallery_container);
        View gallery = container.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart, with no move between them: a tap.
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 100, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 160, 100, 0));
        // Peeks rather than takes, so the intent is left for next().
        waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
    }

    protected static void pressBack(Activity activity) {
        // Both halves are sent, because an Activity acts on back when the key comes up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Starts the app and adds an album by that name: the album browser then shows it. */
    protected AlbumBrowser openAlbumBrowserWith(String album) throws Exception {
        AlbumBrowser browser = openAlbumBrowser();
        addAlbum(browser, album);
        waitFor(() -> album.equals(((TextView) browser.findViewById(R.id.album_name_view)).getText().toString()));
        return browser;
    }

    /** Opens the highlighted album. */
    protected CardBrowser openAlbum(AlbumBrowser browser) throws Exception {
        tapGallery(browser);
        return next(browser, CardBrowser.class).get();
    }

    /** Starts the app, adds an album by that name and opens it. */
    protected CardBrowser openCardBrowser(String album) throws Exception {
        return openAlbum(openAlbumBrowserWith(album));
    }

    /** CardBrowser's menu, Add card: BabyCard opens on the new card. */
    protected BabyCard addCard(CardBrowser cards) throws Exception {
        click(cards, R.id.menu_btn);
        clickInDialog(R.id.add_card_item);
        BabyCard card = next(cards, BabyCard.class).get();
        // The index label is filled once the card has loaded.
        waitFor(() -> !((TextView) card.findViewById(R.id.babycard_index)).getText().toString().isEmpty());
        return card;
    }

    /** Touches the grid's n-th card, which must be on the current screen. */
    protected static void touchCard(CardBrowser cards, int n, int action) {
        View grid = cards.findViewById(R.id.page_grid_view);
        View item = cardView(cards, n);
        // The coordinates are relative to the grid: the item's window position minus the grid's,
        // plus half its size. A grid at (0, 80) and a 100x100 item at (110, 190) give (160, 160).
        int[] g = new int[2];
        int[] c = new int[2];
        grid.getLocationInWindow(g);
        item.getLocationInWindow(c);
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, action,
                c[0] - g[0] + item.getWidth() / 2, c[1] - g[1] + item.getHeight() / 2, 0);
        grid.dispatchTouchEvent(event);
        // The event is recycled once dispatched, since the grid does not keep it.
        event.recycle();
    }

    protected static void tapCard(CardBrowser cards, int n) {
        touchCard(cards, n, MotionEvent.ACTION_DOWN);
        touchCard(cards, n, MotionEvent.ACTION_UP);
        idle();
    }

    /** The grid's view of the card in the n-th cell (nine cells a screen). */
    protected static View cardView(CardBrowser cards, int n) {
        ViewGroup workspace = cards.findViewById(R.id.workspace);
        // n / 9 picks the screen and n % 9 the cell: n = 10 gives screen 1, cell 1.
        return ((ViewGroup) workspace.getChildAt(n / 9)).getChildAt(n % 9);
    }

    /**
     * Does not wait for the outcome; callers check the dialog or the shown name themselves.
     */
    protected void addAlbum(AlbumBrowser browser, String name) throws Exception {
        click(browser, R.id.menu_btn);
        clickInDialog(R.id.add_album_item);
        ((EditText) latestDialog().findViewById(R.id.input_dialog_text)).setText(name);
        clickInDialog(R.id.dialog_confirm_btn);
    }
}
