/*
 * Checks which entries FileExplorer lists from a temporary folder tree, in what order and in both
 * list and icon view, and how it moves between folders. setUp() builds the tree, starts the
 * activity on its root and waits for the first scan to finish. Every later step also goes through
 * scanned() before the views are read. names() and open() work on whichever of the two views is
 * visible, so the same checks hold in either mode.
 */
package com.jaldetec.babycard_free.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jaldetec.babycard_free.R;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
    /**
     * Expected top level: folders first (Empty, Songs), then audio files by name, the upper-case
     * a.WAV included. .hidden, NoMedia (it holds a .nomedia file), e.jpg, f.txt and noext are left
     * out.
     */
    private static final List<String> TOP = Arrays.asList("Empty", "Songs", "a.WAV", "b.mp3", "c.ogg", "d.amr");
    private File mRoot;
    private FileExplorer mActivity;

    @Before
    public void setUp() throws Exception {
        mRoot = Files.createTempDirectory("explorer").toFile();
        for (String folder : new String[] { "Songs", "Empty", ".hidden", "NoMedia" }) {
            new File(mRoot, folder).mkdirs();
        }
        for (String file : new String[] { "b.mp3", "a.WAV", "c.ogg", "d.amr", "e.jpg", "f.txt", "noext",
                "Songs/song.mp3", "NoMedia/.nomedia", "NoMedia/x.mp3", ".hidden/y.mp3" }) {
            FileOutputStream out = new FileOutputStream(new File(mRoot, file));
            out.write(new byte[10]);
            out.close();
        }
        Intent intent = new Intent();
        intent.putExtra("path", mRoot.getPath());
        intent.putExtra("files format", 3);
        mActivity = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
        scanned();
    }

    @After
    public void tearDown() {
        Utils.deleteDirectory(mRoot.getPath());
    }

    /** Runs the main looper until the scan thread's result has closed the scan dialog. */
    private void scanned() {
        // Waits at most 10 s of wall time, because the scan result only reaches the dialog when
        // the main looper is idled. The do-while idles at least once, so a step that shows no
        // dialog still runs its posted work.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end);
    }

    private AbsListView shown() {
        AbsListView list = (AbsListView) mActivity.findViewById(R.id.ListViewBody);
        // Only one of the two views is visible at a time; the list view is checked first, and the
        // icon view is taken otherwise.
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) mActivity.findViewById(R.id.IconViewBody);
    }

    private List<String> names() {
        AbsListView view = shown();
        // The rows of the two views keep the name in different TextViews, so the id follows the
        // view.
        int nameId = view.getId() == R.id.ListViewBody ? R.id.ListView_name : R.id.IconView_name;
        List<String> names = new ArrayList<String>();
        // Reads the rows the view has laid out as children, not the adapter's items.
        for (int i = 0; i < view.getChildCount(); i++) {
            names.add(((TextView) view.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private void open(String name) {
        AbsListView view = shown();
        int position = names().indexOf(name);
        // The position doubles as the row id; a name that is not shown gives -1 and a null child.
        view.performItemClick(view.getChildAt(position), position, position);
        scanned();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        scanned();
    }

    private boolean emptyTextShown() {
        TextView empty = (TextView) mActivity.findViewById(R.id.empty_folder_text);
        return empty.getVisibility() == View.VISIBLE
                && empty.getText().toString().equals(mActivity.getString(R.string.empty_folder));
    }

    @Test
    public void listsFoldersThenAudioFilesInListAndIconView() {
        assertEquals(TOP, names());
        // The toggle must flip the view from whichever mode the activity started in, and both
        // modes list the same entries.
        boolean wasList = shown().getId() == R.id.ListViewBody;
        click(R.id.btn_listview);
        assertEquals(!wasList, shown().getId() == R.id.ListViewBody);
        assertEquals(TOP, names());
        if (wasList) {
            // Goes back to list view if it started there, because the size check below reads
            // R.id.ListView_size from a list row.
            click(R.id.btn_listview);
        }
        // Row 3 of TOP is b.mp3, written with 10 bytes in setUp(), so it shows as "10 B".
        TextView size = (TextView) shown().getChildAt(3).findViewById(R.id.ListView_size);
        assertEquals("10 B", size.getText().toString());
    }

    @Test
    public void goesIntoFoldersBackAndForward() {
        open("Songs");
        assertEquals(Arrays.asList("song.mp3"), names());
        // Back from Songs returns to the parent folder instead of finishing the activity.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        scanned();
        assertEquals(TOP, names());
        open("Empty");
        assertTrue(names().isEmpty());
        assertTrue(emptyTextShown());
        // btn_prev goes back to the top folder and hides the empty text; btn_next then goes
        // forward to Empty again.
        click(R.id.btn_prev);
        assertEquals(TOP, names());
        assertTrue(!emptyTextShown());
        click(R.id.btn_next);
        assertTrue(emptyTextShown());
        assertTrue(!mActivity.isFinishing());
    }
}
