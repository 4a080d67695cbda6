package com.jaldetec.babycard_free.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;


import com.jaldetec.babycard_free.MainApplication;
import com.jaldetec.babycard_free.io.Decompress;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @After
    public void tearDown() {
        Utils.closeDBAdapter();
        Utils.deleteDirectory(Utils.ROOT_PATH);
    }

    @Test
    public void firstStartUnzipsAndOpensTheDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new Decompress(context.getAssets().open("build_in_cards.zip"), Utils.ROOT_PATH).unzip();
        assertTrue(new File(Utils.ROOT_PATH + MainApplication.getDatabaseName()).exists());

        Utils.openDBAdapter(context);
        AlbumItem album = new AlbumItem();
        album.setAlbumName("First");
        Utils.getDBAdapter().insertAlbum(album);
        Utils.openDBAdapter(context);
        assertEquals(1, Utils.getDBAdapter().getAlbumCount());
        Cursor tables = Utils.getDBAdapter().getDB().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE '%Table'", null);
        assertEquals(4, tables.getCount());
        tables.close();
    }
}
