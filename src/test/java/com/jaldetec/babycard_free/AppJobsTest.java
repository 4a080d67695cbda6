/*
 * Tests app-wide jobs that every screen shares, using walk() to start the app and step through its
 * four screens in order. The About, Share, More apps and Exit menu items are checked on each
 * screen. A storage-shared dialog is checked for both of its triggers, a state seen at resume and
 * broadcasts while on screen. The first-run test checks that the database is unpacked once and
 * reused later. Loops call cleanStorage between runs, so each run starts with no database.
 */
package com.jaldetec.babycard_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jaldetec.babycard_free.utils.AlbumItem;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1-3 and 17: start, About, Share / More apps / Exit, and storage shared or unmounted. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppDriver {
    /**
     * The share text must end with this link to the app's own store page.
     */
    private static final String STORE_URL = "market://details?id=com.jaldetec.babycard_free";

    /**
     * Called by walk for each screen it reaches; n is 0 for Starter up to 3 for BabyCard.
     */
    private interface Check {
        /** Runs at the n-th screen of the walk while it is on top. */
        void at(ActivityController<? extends Activity> screen, int n) throws Exception;
    }

    /**
     * Starts the app and walks Starter, AlbumBrowser, CardBrowser, BabyCard up to the last-th,
     * pausing each screen it leaves; returns the screens walked.
     */
    private List<Activity> walk(int last, Check check) throws Exception {
        List<Activity> walked = new ArrayList<Activity>();
        ActivityController<Starter> starter = start(Robolectric.buildActivity(Starter.class));
        // Starter counts as ready once the database file exists.
        waitFor(() -> Utils.isFileOrFolderExists(app.getDatabasePath()));
        walked.add(starter.get());
        check.at(starter, 0);
        if (last == 0) {
            return walked;
        }
        click(starter.get(), R.id.main_start_btn);
        ActivityController<AlbumBrowser> albums = next(starter.get(), AlbumBrowser.class);
        // Starter is destroyed on leaving it, while AlbumBrowser is only paused and stopped, so it
        // is still alive under CardBrowser.
        starter.pause().stop().destroy();
        walked.add(albums.get());
        check.at(albums, 1);
        if (last == 1) {
            return walked;
        }
        // One album has to exist before CardBrowser can be reached.
        addAlbum(albums.get(), "A");
        waitFor(() -> "A".equals(((TextView) albums.get().findViewById(R.id.album_name_view)).getText().toString()));
        tapGallery(albums.get());
        ActivityController<CardBrowser> cards = next(albums.get(), CardBrowser.class);
        albums.pause().stop();
        walked.add(cards.get());
        check.at(cards, 2);
        if (last == 2) {
            return walked;
        }
        click(cards.get(), R.id.menu_btn);
        clickInDialog(R.id.add_card_item);
        ActivityController<BabyCard> card = next(cards.get(), BabyCard.class);
        // CardBrowser is destroyed once BabyCard has been taken from its intent.
        cards.pause().stop().destroy();
        waitFor(() -> !((TextView) card.get().findViewById(R.id.babycard_index)).getText().toString().isEmpty());
        walked.add(card.get());
        check.at(card, 3);
        return walked;
    }

    /** Opens the screen's options menu and taps the item. */
    private static void menu(Activity screen, int item) {
        // RoboMenu lets the test call onCreateOptionsMenu and pick an item directly, without
        // showing a menu.
        Menu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        screen.onOptionsItemSelected(menu.findItem(item));
        idle();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog.
     */
    private static void pressOk() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void firstRunUnpacksCardsLaterRunOpensExistingDatabase() throws Exception {
        ActivityController<Starter> first = start(Robolectric.buildActivity(Starter.class));
        // On a first run, a loading dialog shows while the cards are unpacked.
        assertEquals("Loading cards…", dialogMessage());
        waitFor(() -> Utils.isFileOrFolderExists(app.getDatabasePath()));
        assertEquals("Start", ((TextView) first.get().findViewById(R.id.main_start_btn)).getText().toString());
        assertEquals("About", ((TextView) first.get().findViewById(R.id.main_about_btn)).getText().toString());
        assertFalse(latestDialog().isShowing());
        // The unpack leaves a database file under Utils.ROOT_PATH.
        assertTrue(new File(Utils.ROOT_PATH + "Ptah.db").exists());
        AlbumItem album = new AlbumItem();
        album.setAlbumName("Kept");
        // Adds a marker row, so the second start can show that the database was reused rather than
        // unpacked again.
        Utils.getDBAdapter().insertAlbumAfterward(-1, album);
        first.pause().stop().destroy();

        // The reset makes latestDialog see only the second start's dialogs; null then means no
        // loading dialog was shown.
        ShadowDialog.reset();
        start(Robolectric.buildActivity(Starter.class));
        idle();
        assertNull(latestDialog());
        assertTrue(Utils.getDBAdapter().checkAlbumExist("Kept"));
    }

    @Test
    public void aboutShowsNameVersionAndMailLinkOnEveryScreen() throws Exception {
        walk(3, (screen, n) -> {
            Activity activity = screen.get();
            // Starter has an About button as well as the menu item, and both are checked.
            if (activity instanceof Starter) {
                click(activity, R.id.main_about_btn);
                checkAbout(activity);
            }
            menu(activity, R.id.menu_about);
            checkAbout(activity);
        });
    }

    private static void checkAbout(Activity screen) {
        AlertDialog about = (AlertDialog) latestDialog();
        assertEquals("Baby Card Free", shadowOf(about).getTitle().toString());
        assertEquals("Baby Card Free\nVersion 1.0\nCopyright Jaldetec", dialogMessage());
        TextView link = about.findViewById(R.id.dialog_content_link);
        assertEquals("Questions or ideas? Write to feedback@example.com", link.getText().toString());
        // a tap on the mail address, as the link's movement method reads it
        Layout layout = link.getLayout();
        // Three characters from the end lies inside the mail address that ends the text.
        int offset = link.getText().length() - 3;
        int line = layout.getLineForOffset(offset);
        // x is the padding plus the offset's horizontal position, and y is the middle of its line,
        // so the touch lands on the link span.
        float x = link.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = link.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        link.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        link.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The tap starts a chooser that wraps a send intent addressed to the link's mail address.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The dialog is closed once the link has been followed.
        assertFalse(about.isShowing());
    }

    @Test
    public void shareMoreAppsAndExitOnEveryScreen() throws Exception {
        // Only the web search page has a handler at first; the store intent has none, so it cannot
        // be resolved.
        String web = "https://play.google.com/store/search?q=pub:Jaldetec";
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Jaldetec"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                handler("com.android.browser"));
        // Each pass walks to screen "last" and checks only that screen: the check returns early
        // for every screen before it.
        for (int last = 0; last < 4; last++) {
            final int at = last;
            List<Activity> walked = walk(last, (screen, n) -> {
                Activity activity = screen.get();
                if (n < at) {
                    return;
                }
                menu(activity, R.id.menu_share);
                Intent chooser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE_URL));

                // unresolved intents throw, as on a device: without a store app the web page opens
                shadowOf(app).checkActivities(true);
                menu(activity, R.id.menu_more_apps);
                // With no handler for the store intent, More apps falls back to the web page.
                assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
                // Once a store handler exists, More apps opens the store link instead.
                shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, handler("com.android.vending"));
                menu(activity, R.id.menu_more_apps);
                assertEquals(store.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
                // The handler is removed so the next pass starts without it.
                shadowOf(app.getPackageManager()).removeResolveInfosForIntent(store, "com.android.vending");
                shadowOf(app).checkActivities(false);

                File copy = new File(Utils.ROOT_PATH + "Ptah.db");
                // The file under ROOT_PATH is deleted, then Exit is confirmed, and afterwards it
                // must be a byte-for-byte copy of the app database.
                copy.delete();
                menu(activity, R.id.menu_exit);
                assertEquals("Exit Baby Card?", dialogMessage());
                pressOk();
                assertArrayEquals(Files.readAllBytes(new File(app.getDatabasePath()).toPath()),
                        Files.readAllBytes(copy.toPath()));
            });
            // Exit finishes every screen the walk opened, not only the top one.
            for (Activity screen : walked) {
                assertTrue(screen.getLocalClassName(), screen.isFinishing());
            }
            // Each pass starts the app anew, so storage and the database are cleared between
            // passes; @After runs it again at the end.
            cleanStorage();
        }
    }

    /**
     * A resolve entry naming only a package and an activity, which is enough for the package
     * manager to resolve an intent.
     */
    private static ResolveInfo handler(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    @Test
    public void sharedStorageGivesDialogAndOkExitsOnEveryScreen() throws Exception {
        Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
        for (int last = 0; last < 4; last++) {
            final int at = last;
            walk(last, (screen, n) -> {
                if (n < at) {
                    return;
                }
                // shared while the screen was away: the dialog at resume
                screen.pause();
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
                screen.resume();
                idle();
                assertEquals("The storage is shared with a computer. Baby Card will close.", dialogMessage());
                // The dialog is dismissed and the storage mounted again, so the broadcast part
                // starts clean.
                latestDialog().cancel();
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

                // shared while on screen: unmounted, then shared broadcasts
                app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, storage));
                app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, storage));
                idle();
                assertTrue(latestDialog().isShowing());
                assertEquals("The storage is shared with a computer. Baby Card will close.", dialogMessage());
                pressOk();
                // OK on the dialog finishes the screen.
                assertTrue(screen.get().isFinishing());
            });
            cleanStorage();
        }
    }
}
