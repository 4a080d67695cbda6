/*
 * Exercises the data layer on top of the unpacked built-in cards: album and page ordering in
 * DBAdapter, template loading and copies, bitmap configs, rotation and merging, and the Saver and
 * Loader round trip of a card file. setUp() unzips the bundled cards into Utils.ROOT_PATH and
 * opens the shared adapter. tearDown() closes it before deleting the files and the database file,
 * so each test starts from a fresh store. order() turns a cursor into a name-plus-ItemIndex
 * string, so each ordering check is a single comparison.
 */
package com.jaldetec.babycard_free.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.jaldetec.babycard_free.CurrentCard;
import com.jaldetec.babycard_free.MainApplication;
import com.jaldetec.babycard_free.io.Decompress;
import com.jaldetec.babycard_free.io.Loader;
import com.jaldetec.babycard_free.io.Saver;
import com.jaldetec.babycard_free.io.TemplateLoader;

import com.midetia.library.zglEngine.zglUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;
    private DBAdapter db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the first start: Starter unpacks the shipped zip into the user data folder
        new Decompress(context.getAssets().open("build_in_cards.zip"), Utils.ROOT_PATH).unzip();
        Utils.openDBAdapter(context);
        db = Utils.getDBAdapter();
    }

    @After
    public void tearDown() {
        Utils.closeDBAdapter();
        Utils.deleteDirectory(Utils.ROOT_PATH);
        new File(((MainApplication) context).getDatabasePath()).delete();
    }

    /**
     * Appends after the current last album, at count - 1; on an empty table that is -1, and the
     * album is then expected at index 0 (as D0 shows). The returned value is used as the album id.
     */
    private int album(String name) {
        AlbumItem album = new AlbumItem();
        album.setAlbumName(name);
        return db.insertAlbumAfterward(db.getAlbumCount() - 1, album);
    }

    /**
     * after is the ItemIndex of the page to insert behind, -1 for the front. Tracing the first
     * test: p at -1 gives p0, q after 0 gives p0 q1, r after 0 gives p0 r1 q2. The returned value
     * is the page id that ChangedItem takes.
     */
    private int page(int albumId, int after, String title) {
        PageItem page = new PageItem();
        page.setAlbumID(albumId);
        page.setPageTitle(title);
        return db.insertPageAfterward(albumId, after, page);
    }

    /**
     * Closes the cursor when done, so each query result is read once; rows appear in cursor order,
     * so the string shows both the sort and the stored indexes.
     */
    private String order(Cursor c, String column) {
        StringBuilder names = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            names.append(c.getString(c.getColumnIndex(column))).append(c.getInt(c.getColumnIndex("ItemIndex"))).append(' ');
        }
        c.close();
        return names.toString().trim();
    }

    @Test
    public void albumsGoAfterTheLastAndDeletingClosesTheGap() {
        album("A");
        int b = album("B");
        album("C");
        assertEquals("A0 B1 C2", order(db.getAllAlbums(), "AlbumName"));
        // A page is given to B so the next checks can see deleteAlbum take its pages too, while C
        // renumbers from 2 to 1 without a gap.
        page(b, -1, "p");
        assertTrue(db.deleteAlbum(b));
        assertEquals("A0 C1", order(db.getAllAlbums(), "AlbumName"));
        assertEquals(0, db.getPage(b).getCount());
        // Deleting an id already gone leaves the other albums as they were; its return value is
        // not checked.
        db.deleteAlbum(b);
        assertEquals("A0 C1", order(db.getAllAlbums(), "AlbumName"));
        db.deleteAllAlbums();
        album("D");
        assertEquals("D0", order(db.getAllAlbums(), "AlbumName"));
    }

    @Test
    public void pagesInsertAfterACardDeleteByIndexAndChangeIndex() {
        int a = album("A");
        int other = album("O");
        page(a, -1, "p");
        int q = page(a, 0, "q");
        page(a, 0, "r");
        page(other, -1, "x");
        assertEquals("p0 r1 q2", order(db.getPage(a), "PageTitle"));
        // Removing index 1 (r) shifts q down to 1, while album O's x keeps index 0, so indexes
        // count per album.
        db.deletePageByIndex(a, 1);
        assertEquals("p0 q1", order(db.getPage(a), "PageTitle"));
        assertEquals("x0", order(db.getPage(other), "PageTitle"));

        // Each ChangedItem pairs a row id with its new ItemIndex. Here q moves to 0, and the page
        // at index 0 (p, looked up before the change) gets -1, after which only q0 remains.
        ArrayList<Utils.ChangedItem> changes = new ArrayList<Utils.ChangedItem>();
        Utils.ChangedItem moved = new Utils.ChangedItem(q, 0);
        moved.setTableName("PagesTable");
        changes.add(moved);
        Utils.ChangedItem gone = new Utils.ChangedItem(db.getPageIdByIndex(a, 0), -1);
        gone.setTableName("PagesTable");
        changes.add(gone);
        db.ChangeIndex(changes);
        assertEquals("q0", order(db.getPage(a), "PageTitle"));

        // inserting before a card and dragging over two places leave the other album alone
        PageItem first = new PageItem();
        first.setAlbumID(a);
        first.setPageTitle("f");
        // insertPageForward takes no album id, only the PageItem's own; f goes in at index 0 and q
        // moves up to 1. s then goes after index 1, giving f0 q1 s2.
        int f = db.insertPageForward(0, first);
        int s = page(a, 1, "s");
        assertEquals("f0 q1 s2", order(db.getPage(a), "PageTitle"));
        Utils.ChangedItem src = new Utils.ChangedItem(s, 2);
        src.setTableName("PagesTable");
        Utils.ChangedItem dest = new Utils.ChangedItem(f, 0);
        dest.setTableName("PagesTable");
        // The two-item form drags s from index 2 onto f's index 0, and the cards between move down
        // one place (f 0 to 1, q 1 to 2), giving s0 f1 q2.
        db.ChangeIndex(src, dest);
        assertEquals("s0 f1 q2", order(db.getPage(a), "PageTitle"));
        assertEquals("x0", order(db.getPage(other), "PageTitle"));
    }

    @Test
    public void templateFileAndTemplateItems() {
        // Only checks that card data comes back for the path; its content is not examined.
        assertNotNull(new TemplateLoader(context).getTemplateManagerData("/template.xml").mTemplateManagerCardData);
        TemplateDetailsItem details = new TemplateDetailsItem();
        details.setCardAreaRect("0,0,10,10");
        assertEquals("0,0,10,10", details.copy().getCardAreaRect());
        TemplateItem one = new TemplateItem();
        one.setTemplateTitle("One");
        one.setTemplatePath("t");
        TemplateItem two = one.copy();
        two.setTemplateTitle("Two");
        // Changing the copy's title must leave the original unequal to it, so the copy shares no
        // title with its source and equals looks at the title.
        assertFalse(one.equals(two));
    }

    /**
     * Always writes to the same path at quality 100, so each call replaces the previous picture.
     */
    private static String save(Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        String path = Utils.ROOT_PATH + "picture";
        new File(Utils.ROOT_PATH).mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(format, 100, out);
        out.close();
        return path;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesTakeTheAskedConfigTurnUnmirroredAndCoversWithoutAPicture() throws Exception {
        // A 20 x 10 picture, blue except its top-left 10 x 5 block, which is red.
        Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.BLUE);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 5; y++) {
                red.setPixel(x, y, Color.RED);
            }
        }
        // Both the scaling and the file loading must give RGB_565 when asked, even from an
        // ARGB_8888 source.
        Bitmap converted = zglUtils.getScaledBitmap(red, 20, 10, Bitmap.Config.RGB_565);
        assertEquals(Bitmap.Config.RGB_565, converted.getConfig());
        assertEquals(Bitmap.Config.RGB_565, zglUtils.getBitmapFromFile(save(red, Bitmap.CompressFormat.JPEG), Bitmap.Config.RGB_565).getConfig());
        // turned a quarter clockwise, the red top left corner lies top right
        Bitmap turned = Utils.LoadBitmap(save(red, Bitmap.CompressFormat.PNG), 0, 0, 90);
        // Turned clockwise, the 20 x 10 picture becomes 10 x 20 and a pixel (x, y) moves to (9 -
        // y, x). The red block (x 0-9, y 0-4) thus covers x 5-9, y 0-9, so (7,3) is red and (2,3)
        // is blue.
        assertEquals(Color.RED, turned.getPixel(7, 3));
        assertEquals(Color.BLUE, turned.getPixel(2, 3));
        // With null as the second picture, the result still shows the first one's pixels: (15,2)
        // lies in its blue right half.
        assertEquals(Color.BLUE, Utils.mergeBitmap(red, null).getPixel(15, 2));
    }

    @Test
    public void cardFileRoundTrip() {
        new File(Utils.ROOT_PATH + "Album/1/").mkdirs();
        // Saver gets a path relative to ROOT_PATH, while Loader gets the full one. The text holds
        // & and < so the round trip shows markup characters survive saving.
        new Saver().save("Album/1/", new CurrentCard.CardData("Album/1/image.jpg", "Hello & <b>", "Album/1/a.amr"));
        CurrentCard.CardData card = new Loader().load(Utils.ROOT_PATH + "Album/1/");
        assertEquals("Album/1/image.jpg", card.getImagePath());
        assertEquals("Hello & <b>", card.getText());
        assertEquals("Album/1/a.amr", card.getAudioPath());
        // the user data folder lies in the external storage, however deep that is
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/" + MainApplication.getUserDataFolderName() + "/",
                MainApplication.getUserDataFolderPath());
    }
}
