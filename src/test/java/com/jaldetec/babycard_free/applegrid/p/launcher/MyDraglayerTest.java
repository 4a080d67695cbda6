package com.jaldetec.babycard_free.applegrid.p.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaldetec.babycard_free.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The grid is 300 px wide and 466 px high: under the 16 px indicator, cells of 100 x 150 px. */
@RunWith(RobolectricTestRunner.class)
public class MyDraglayerTest {
    private MyDraglayer grid;
    private Workspace workspace;
    private int clicked = -1;
    private long time = 1000;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new MyDraglayer(activity, null);
        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(300, 466));
        activity.setContentView(root);
        grid.setOnItemClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                grid.handleOnItemClick(v);
                if (grid.getAnimState() == MyDraglayer.UNEDITING) {
                    clicked = grid.getViewIndex();
                }
            }
        });
        grid.init(20, 3, 3);
        for (int i = 0; i < 20; i++) {
            grid.bindItems(new BitmapDrawable(activity.getResources(),
                    Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888)), i);
        }
        grid.setCurrentScreenByItemIndex(0);
        idle(100);
        workspace = (Workspace) grid.findViewById(R.id.workspace);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        time += 20;
        MotionEvent ev = MotionEvent.obtain(time, time, action, x, y, 0);
        grid.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    /** Where item n (bound n-th) is drawn, as a cell number counted row by row, screen by screen. */
    private int where(int n) {
        for (int s = 0; s < workspace.getChildCount(); s++) {
            ViewGroup screen = (ViewGroup) workspace.getChildAt(s);
            for (int j = 0; j < screen.getChildCount(); j++) {
                View item = screen.getChildAt(j);
                if (((ItemInfo) item.getTag()).ChildNumber == n) {
                    return s * 9 + item.getTop() / 150 * 3 + item.getLeft() / 100;
                }
            }
        }
        return -1;
    }

    @Test
    public void twentyItemsFillThreeScreensInOrder() {
        assertEquals(3, workspace.getChildCount());
        for (int n = 0; n < 20; n++) {
            assertEquals(n, where(n));
        }
    }

    @Test
    public void tapGivesTheItemIndexOnEachScreen() {
        tap(150, 225);
        assertEquals(4, clicked);

        touch(MotionEvent.ACTION_DOWN, 280, 200);
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 20, 200);
        touch(MotionEvent.ACTION_UP, 20, 200);
        idle(500);
        assertEquals(1, grid.getCurrenScreen());
        assertEquals(4, clicked);
        tap(250, 75);
        assertEquals(11, clicked);
    }

    @Test
    public void editingTapDeletesOnConfirmAndLeavingGivesTheNewOrder() {
        grid.setAnimState(MyDraglayer.EDITING);
        tap(250, 75);
        assertEquals(-1, clicked);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(grid.getResources().getString(R.string.confirm_to_delete_card),
                ((TextView) dialog.findViewById(R.id.dialog_content_msg)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        for (int n = 0; n < 20; n++) {
            assertEquals(n < 2 ? n : (n == 2 ? -1 : n - 1), where(n));
        }

        grid.setAnimState(MyDraglayer.UNEDITING);
        ArrayList<Integer> expected = new ArrayList<Integer>();
        for (int n = 0; n < 20; n++) {
            if (n != 2) {
                expected.add(n);
            }
        }
        expected.add(-1);
        assertEquals(expected, grid.getOrdernumberforAllItems());
    }

    @Test
    public void longPressAndDragMovesAnItemToAnotherCell() {
        touch(MotionEvent.ACTION_DOWN, 50, 75);
        idle(1000);
        assertEquals(MyDraglayer.EDITING, grid.getAnimState());
        touch(MotionEvent.ACTION_MOVE, 120, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 250, 375);
        touch(MotionEvent.ACTION_UP, 250, 375);
        idle(500);
        assertEquals(8, where(0));
        for (int n = 1; n < 20; n++) {
            assertEquals(n <= 8 ? n - 1 : n, where(n));
        }
        assertEquals(-1, clicked);
    }
}
