/*
 * Shows the cards of one album as a paged grid of thumbnails, three rows by three columns per
 * screen. Tapping a card opens it in BabyCard, and the menu can switch the grid into an editing
 * state for reordering and deleting cards. onCreate checks the album id from the intent against
 * the database. init then loads the album, wires the buttons and fills the grid from the page
 * cursor. Leaving editing state runs a chain: saving dialog, delayed handler message, background
 * thread that writes order and deletions, then a second message that closes the dialog.
 */
package com.jaldetec.babycard_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.jaldetec.babycard_free.applegrid.p.launcher.MyDraglayer;
import com.jaldetec.babycard_free.utils.DBAdapter;
import com.jaldetec.babycard_free.utils.MediaBroadcastReceiver;
import com.jaldetec.babycard_free.utils.Utils;
import com.midetia.library.zglEngine.zglUtils;

import java.io.File;
import java.util.ArrayList;

public class CardBrowser extends Activity implements MyDraglayer.AlbumIsEmpty{

    private static final String TAG = "CardBrowser";

    /**
     * Dialog ids: only DIALOG_ID_MENU goes through showDialog and onCreateDialog, while
     * DIALOG_ID_FINISH_EDITING is shown by displayDialog.
     */
    private static final int DIALOG_ID_MENU = 1;
    private static final int DIALOG_ID_FINISH_EDITING = 2;

    /**
     * Handler codes: MSG_FINISH_EDITTING starts saving an editing session, and
     * MSG_ON_EDITING_FINISHED closes the saving dialog after the background save has run.
     */
    private static final int MSG_FINISH_EDITTING = 1;
    private static final int MSG_ON_EDITING_FINISHED = 2;

    private ImageButton mBackBtn = null;
    private ImageButton mMenuBtn = null;

    private EditText mAlbumNameView = null;

    /**
     * Paging grid of page thumbnails; its anim state, UNEDITING or EDITING, drives the UI lock,
     * back handling and whether a tap opens a page.
     */
    private MyDraglayer mPageGridView = null;
    /**
     * Adapter from Utils.getDBAdapter(); closeDatabase only drops this reference.
     */
    private DBAdapter mDatabase = null;

    private Dialog mMenuDialog = null;
    private AlertDialog mAboutDialog = null;
    /**
     * Saving dialog shown by displayDialog while the edited order is written, dismissed from the
     * handler on MSG_ON_EDITING_FINISHED.
     */
    private AlertDialog mFinishEditingDialog = null;

    /**
     * Registered in onResume and unregistered in onPause, so it is only set while the activity is
     * in the foreground.
     */
    private MediaBroadcastReceiver mReceiver;


    /**
     * When true, onResume rebuilds the grid; onActivityResult clears it after a changed-data
     * result has already rebuilt or cleared the grid.
     */
    private boolean mReloadNeeded = false;

    // Album starts from here
    private int mAlbumId = -1;
    /**
     * Album position and name read from the album row by loadAlbumInfo; mAlbumId itself comes from
     * the "Album Id ref" intent extra in preInit.
     */
    private int mAlbumIndex = -1;
    private String mAlbumName = null;
    
    /**
     * The only request code onActivityResult acts on; any other code is just logged.
     */
    private static int REQUEST_CODE_REVIEW_CARD = 1;
    
    /**
     * Each grid screen holds 3 x 3 = 9 thumbnails, which reloadPageGridView uses to turn a screen
     * number into a page index.
     */
    private static final int PAGE_GRID_ROWS = 3;
    private static final int PAGE_GRID_COLUMNS = 3;    
    
    /**
     * Created while the activity object is built, so its messages are handled on the main thread;
     * the save thread posts to it and onResume hands it to the media receiver.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FINISH_EDITTING:
                // Reached 100 ms after prepareToFinishEditingPageGrid has shown the saving dialog.
                requestToFinishEditingPageGrid();
                break;
            case MSG_ON_EDITING_FINISHED:
                if (mFinishEditingDialog != null) {
                    mFinishEditingDialog.dismiss();
                }
                break;
            case Utils.MSG_MEDIA_SHARED:
                // Media has been shared
                View contentView = LayoutInflater.from(CardBrowser.this).inflate(R.layout.dialog_content, null);
                TextView msgView = (TextView) contentView.findViewById(R.id.dialog_content_msg);
                if (msgView != null) {
                    msgView.setText(R.string.media_shared);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CardBrowser.this).setView(contentView);
                // The dialog is not cancelable, so OK is the only way out; it sets
                // RESULT_CODE_EXIT and asks the application to exit.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(Utils.RESULT_CODE_EXIT);
                        MainApplication app = (MainApplication) getApplication();
                        app.notifyToExit();
                    }
                }).setCancelable(false).show();
                break;
            }
            super.handleMessage(msg);
        }
    };

    
    /**
     * The framework calls this the first time showDialog(DIALOG_ID_MENU) runs and reuses the
     * returned dialog on later calls for that id. Add card leaves for the card editor. Delete card
     * only switches the grid into editing state. Other ids fall through to the default
     * implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_ID_MENU: {
            ViewGroup contentView = (ViewGroup) LayoutInflater.from(CardBrowser.this).inflate(
                    R.layout.card_browser_menu_dialog, null);
            // Transparent background style so only the inflated menu layout is visible; a touch
            // outside closes it.
            mMenuDialog = new Dialog(CardBrowser.this, R.style.DialogBgTransparent);
            View itemView = contentView.findViewById(R.id.add_card_item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.log(TAG,  "onClick(): MENU Add card");
                    mMenuDialog.dismiss();
                    addPage();
                }
            });
            itemView = contentView.findViewById(R.id.delete_card_item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.log(TAG,  "onClick(): MENU Delete card");
                    mMenuDialog.dismiss();
                    // Switch from normal state to editing state
                    if (mPageGridView != null && mPageGridView.getAnimState() == MyDraglayer.UNEDITING) {
                        mPageGridView.setAnimState(MyDraglayer.EDITING);
                    }
                }
            });
            mMenuDialog.setContentView(contentView);
            mMenuDialog.setCanceledOnTouchOutside(true);
            return mMenuDialog;
        }
        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * If preInit fails, the activity finishes before any layout is set. Otherwise it registers
     * itself with the application, and onDestroy undoes that through removeActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!preInit()) {
            finish();
            return;
        }

        setContentView(R.layout.card_browser);

        init();

        MainApplication app = (MainApplication) getApplication();
        app.pushActivity(this);

    }

    /**
     * Takes the album id from the "Album Id ref" extra, 0 when absent. Only a null page cursor
     * counts as failure, so an album with no pages still passes. The cursor is closed at once
     * because only its existence is checked.
     */
    private boolean preInit() {
        openDatabase();
        if (mDatabase == null) {
            return false;
        }
        mAlbumId = getIntent().getIntExtra("Album Id ref", 0);
        Cursor cursor = mDatabase.getPage(mAlbumId);
        if (cursor == null) {
            return false;
        } else {
            cursor.close();
        }

        return true;
    }


    /**
     * Each early return leaves the bare layout on screen: no listeners, no ad request and an empty
     * grid. loadAlbumInfo must run before setAlbumName, and the grid's listeners are set before
     * the grid is filled.
     */
    private void init() {
        if (!loadAlbumInfo()) {
            return;
        }
        if (!findViews()) {
            return;
        }
        loadAdvertisement();
        setViewListeners();
        setAlbumName(mAlbumName);
        initPageGridView();

        // Item index to show first; a missing extra gives 0 and negative values are clamped to 0,
        // so in those cases the grid opens on its first screen.
        int lastIndex = getIntent().getIntExtra("result_key_last_index", 0);
        Utils.log(TAG, "getIntent() RESULT_KEY_LAST_INDEX=" + lastIndex);
        if (lastIndex < 0) {
            lastIndex = 0;
        }
        loadPageGridView(mAlbumId, lastIndex);
    }

	/**
	 * Takes the shared adapter only when none is held, so repeated calls from onCreate and
	 * onResume keep the same reference.
	 */
	private void openDatabase() {
		if (mDatabase == null) {
			mDatabase = Utils.getDBAdapter();
		}
	}

	private void closeDatabase() {
	    mDatabase = null;
	}

    /**
     * An ad is requested only when the layout contains the ad view; without it nothing is shown
     * and no error is raised.
     */
    private void loadAdvertisement() {
        AdView adView = (AdView) findViewById(R.id.ad);
        if (adView != null) {
            AdRequest request = new AdRequest();
            adView.loadAd(request);
        }
    }

    /**
     * Looks up all four views even after one is missing and logs each missing one; the result is
     * false if any lookup returned null.
     */
    private boolean findViews() {
        boolean isSuccessful = true;

        // Setup navigation bar
        mBackBtn = (ImageButton) findViewById(R.id.back_btn);
        if (mBackBtn == null) {
            Utils.log(TAG,  "---- onCreate() mBackBtn is null");
            isSuccessful = false;
        }
        mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
        if (mMenuBtn == null) {
            Utils.log(TAG,  "---- onCreate() mMenuBtn is null");
            isSuccessful = false;
        }


        // find views
        mAlbumNameView = (EditText) findViewById(R.id.album_name_view);
        if (mAlbumNameView == null) {
            Utils.log(TAG,  "---- onCreate() mAlbumNameView is null");
            isSuccessful = false;
        }

        mPageGridView = (MyDraglayer) findViewById(R.id.page_grid_view);
        if (mPageGridView == null) {
            Utils.log(TAG,  "---- onCreate() mPageGridView is null");
            isSuccessful = false;
        }

        return isSuccessful;
    }

    /**
     * Shows the name already held in mAlbumName; does nothing until findViews has found the field.
     */
    private void setAlbumName(String name) {
        if (mAlbumNameView != null) {
            mAlbumNameView.setText(name);
        }
    }

    /**
     * Reads the name from the album row and updates both the field and mAlbumName. Nothing changes
     * when the field, database or cursor is missing, so the empty default is never shown. The
     * cursor is read as returned, without moveToFirst.
     */
    private void setAlbumName(int id) {
        String albumName = "";
        if (mAlbumNameView != null) {
            if (mDatabase != null) {
                Cursor cursor = mDatabase.getAlbum(id);
                if (cursor != null) {
                    albumName = cursor.getString(cursor.getColumnIndex("AlbumName"));
                    cursor.close();
                    mAlbumNameView.setText(albumName);
                    mAlbumName = albumName;
                    Utils.log(TAG,  "setAlbumName() ID=" + id + " NAME=" + albumName);
                }
            }
        }
    }

    /**
     * Registers this activity as the grid's AlbumIsEmpty callback. Item clicks go through the grid
     * first, and only then is it decided whether to open a page.
     */
    private void initPageGridView() {
        if (mPageGridView == null) {
            return;
        }
        mPageGridView.setInterface(this);
        mPageGridView.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid handles the click first. A page opens only in normal state (UNEDITING); in
                // editing state the click belongs to the grid.
                mPageGridView.handleOnItemClick(v);
                switch (mPageGridView.getAnimState()) {
                case MyDraglayer.UNEDITING:
                    int index = mPageGridView.getViewIndex();
                    onPageGridViewItemClick(index);
                     break;
                default:
                    break;
                }
            }
        });
        
    }

    /**
     * Rebuilds every grid item from the album's page cursor, one thumbnail per row in cursor
     * order, then moves to the screen holding index. A null or empty cursor clears the grid and
     * returns false. A missing thumbnail is replaced by the blank page image; if that also fails,
     * the item is bound with a null drawable.
     */
    private boolean loadPageGridView(int albumId, int index) {
        // onActivityResult and reloadPageGridView also call this, so the grid is looked up and
        // wired again if init never set it.
        if (mPageGridView == null) {
            mPageGridView = (MyDraglayer) findViewById(R.id.page_grid_view);
            if (mPageGridView == null) {
                Utils.log(TAG,  "mPageGridView is null");
                return false;
            }
            initPageGridView();
        }

        Bitmap scaledBitmap = null;
        Cursor cursor = mDatabase.getPage(albumId);
        if (cursor == null) {
            mPageGridView.removeItems();
            return false;
        }
        int numOfPages = cursor.getCount();
        if (numOfPages <= 0 || !cursor.moveToFirst()) {
            mPageGridView.removeItems();
            cursor.close();
            return false;
        }

        // The grid is sized before any bitmap is decoded; with 10 pages and 9 per screen it needs
        // two screens.
        mPageGridView.init(numOfPages, PAGE_GRID_ROWS, PAGE_GRID_COLUMNS);
        int width = Utils.DECODED_THUMBNAIL_WIDTH;
        int height = Utils.DECODED_THUMBNAIL_HEIGHT;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        BitmapDrawable drawable = null;
        for (int i = 0; i < numOfPages; i++) {
            try {
                // Running out of memory stops the loop: rows from this one on get no bindItems
                // call, while the grid keeps the size given to init.
                bitmap =  Utils.getPageThumbnail(cursor, i);
            } catch (java.lang.OutOfMemoryError e) {
                e.printStackTrace();
                break ;
            }

            scaledBitmap = null;
            int srcWidth = 0;
            int srcHeight = 0;
            Bitmap.Config srcConfig = null;
            
            // Scale the thumbnail to the item size
            if (bitmap != null) {
                srcWidth = bitmap.getWidth();
                srcHeight = bitmap.getHeight();
                srcConfig = bitmap.getConfig();
                // Any mismatch in width, height or config triggers a rescale to the thumbnail size
                // in ARGB_8888. The source is then recycled so only the scaled copy stays in
                // memory.
                if (srcWidth != width || srcHeight != height || srcConfig != config) {
                    Utils.log(TAG,  "---- binView() Need to be scaled");
                    scaledBitmap = zglUtils.getScaledBitmap(bitmap, width, height, config);
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                    scaledBitmap = null;
                }
            }
            
            // Fall back to the blank page image
            if (bitmap == null) {
                Utils.log(TAG,  "---- binView() Filled with default image");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Purgeable, input-shareable decoding lets the system reclaim the blank image's
                // pixel memory; an OutOfMemoryError while decoding leaves bitmap null.
                options.inPurgeable = true;
                options.inInputShareable = true;
                bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank_page, options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                if (bitmap != null) {
                    srcWidth = bitmap.getWidth();
                    srcHeight = bitmap.getHeight();
                    srcConfig = bitmap.getConfig();
                    if (srcWidth != width || srcHeight != height || srcConfig != config) {
                        Utils.log(TAG,  "---- binView() Need to be scaled");
                        scaledBitmap = zglUtils.getScaledBitmap(bitmap, width, height, config);
                        bitmap.recycle();
                        bitmap = scaledBitmap;
                        scaledBitmap = null;
                    }
                }
            }

            // Now, we have got bitmap and bind it to view.
            drawable = null;
            // A null bitmap still binds position i, with a null drawable, so grid positions stay
            // aligned with cursor rows.
            if (bitmap != null) {
                drawable = new BitmapDrawable(bitmap);
            }
            mPageGridView.bindItems(drawable, i);
        }

        // The cursor is closed on both exits of the loop, the normal end and the out-of-memory
        // break.
        cursor.close();
        cursor = null;

        // Takes an item index, not a screen number; with 9 items per screen, index 12 lands on the
        // second screen.
        mPageGridView.setCurrentScreenByItemIndex(index);
        return true;
    }


    /**
     * Keeps the user on the current screen across a reload by passing that screen's first item
     * index. A grid that had to be looked up again starts at screen 0.
     */
    private void reloadPageGridView(int albumId)  {
        int currentScreen = 0;
        if (mPageGridView == null) {
            mPageGridView = (MyDraglayer) findViewById(R.id.page_grid_view);
            if (mPageGridView == null) {
                Utils.log(TAG,  "mPageGridView is null");
                return;
            }
            initPageGridView();
        } else {
            currentScreen = mPageGridView.getCurrenScreen();
        }

        // Example: on screen 2 the page index is 2 * 9 = 18, the first item of the third screen.
        int pageIndex = currentScreen * (PAGE_GRID_ROWS * PAGE_GRID_COLUMNS);

        loadPageGridView(mAlbumId, pageIndex);
    }

    /**
     * Empties the grid without touching the database.
     */
    private void clearPageGridView() {
        if (mPageGridView != null) {
            mPageGridView.removeItems();
        }
    }

    /**
     * While the grid is editing, both buttons count as locked. Back then starts saving the edit
     * instead of closing the activity, and the menu does not open.
     */
    private void setViewListeners() {
        if (mBackBtn != null) {
            mBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUILocked(v.getId())) {
                        if (isEditingPageGrid()) {
                            prepareToFinishEditingPageGrid();
                        }
                    } else {
                        finish();
                    }
                }
            });
        }
        if (mMenuBtn != null) {
            mMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isUILocked(v.getId())) {
                        showMenu();
                    }
                }
            });
        }
    }

    /**
     * Goes through onCreateDialog, so the menu dialog is built once and reused.
     */
    private void showMenu() {
        showDialog(DIALOG_ID_MENU);
    }

    /**
     * Checks free space first, then the per-album page limit; each failure shows a non-cancelable
     * notice and returns. Otherwise it opens the card editor for a new page and closes this
     * browser.
     */
    private void addPage() {
        if (!Utils.checkSpace()) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content, null);
            TextView msgView = (TextView) contentView.findViewById(R.id.dialog_content_msg);
            if (msgView != null) {
                msgView.setText(R.string.not_enough_space);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(contentView);
            builder.setPositiveButton(R.string.ok, null).setCancelable(false).show();
            return;
        }
        
        if (mDatabase.getPageCount(mAlbumId) >= Utils.MAX_CARDS_IN_ALBUM) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content, null);
            TextView msgView = (TextView) contentView.findViewById(R.id.dialog_content_msg);
            if (msgView != null) {
                String msg = this.getString(R.string.max_pages, Utils.MAX_CARDS_IN_ALBUM);
                msgView.setText(msg);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(contentView);
            builder.setPositiveButton(R.string.ok, null).setCancelable(false).show();
            return;
        }

        int pageIndex = -1;
        // pageIndex is the index of the last existing page, or -1 for an empty album; with 5 pages
        // it is 4.
        int pageCount = mDatabase.getPageCount(mAlbumId);
        if (pageCount > 0) {
            pageIndex = pageCount - 1;
        }

        Intent intent = new Intent();
        intent.putExtra("Album Id ref", mAlbumId);
        intent.putExtra("AlbumName", mAlbumName);
        intent.putExtra("PageIndex", pageIndex);
        // Marks the request as a new page, in contrast to FROM_BROWSER used by reviewPage.
        intent.putExtra(Utils.FROM, Utils.FROM_NEW_PAGE);
        intent.setClassName(getPackageName(), BabyCard.class.getName());
        startActivity(intent);
        // The browser closes right after starting the editor instead of waiting for a result.
        finish();
    }

    /**
     * True when there is no database, no album cursor or no album rows; the cursor is closed
     * before returning.
     */
    private boolean isDatabaseEmpty() {
        if (mDatabase == null) {
            return true;
        }
        Cursor cursor = mDatabase.getAllAlbums();
        if (cursor == null) {
            return true;
        }
        boolean result = true;
        if (cursor.getCount() > 0) {
            result = false;
        }
        cursor.close();
        return result;
    }

    /**
     * index is a position in the all-albums cursor, not an album id. An out-of-range index becomes
     * album id -1 and is looked up as such.
     */
    private boolean isAlbumEmpty(int index) {
        if (mDatabase == null) {
            return true;
        }
        int albumId = getAlbumIdByIndex(index);
        Cursor cursor = mDatabase.getPage(albumId);
        if (cursor == null) {
            return true;
        }
        boolean result = true;
        if (cursor.getCount() > 0) {
            result = false;
        }
        cursor.close();
        return result;
    }

    /**
     * Maps a row position in the all-albums cursor to that row's _id. A missing database or
     * cursor, or a position the cursor cannot move to, gives -1.
     */
    private int getAlbumIdByIndex(int index) {
        int albumId = -1;
        if (mDatabase == null) {
            return albumId;
        }
        Cursor cursor = mDatabase.getAllAlbums();
        if (cursor == null) {
            return albumId;
        }
        boolean result = cursor.moveToPosition(index);
        if (result) {
            albumId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close(); 
        return albumId;
    }

    /**
     * Null when the database or album cursor is missing; the AlbumName column is read from the
     * cursor as returned.
     */
    private String getAlbumName(int albumId) {
        if (mDatabase == null) {
            return null;
        }
        String name = null;
        Cursor cursor = mDatabase.getAlbum(albumId);
        if (cursor != null) {
            name = cursor.getString(cursor.getColumnIndex("AlbumName"));
            cursor.close(); 
        }
        return name;
    }

    /**
     * Fills mAlbumIndex and mAlbumName from the album row for mAlbumId. A missing database or row
     * returns false, which makes init and updateViews stop early.
     */
    private boolean loadAlbumInfo() {
        if (mDatabase == null) {
            return false;
        }
        Cursor cursor = mDatabase.getAlbum(mAlbumId);
        if (cursor != null && cursor.getCount() > 0) {
            mAlbumIndex = cursor.getInt(cursor.getColumnIndex("ItemIndex"));
            mAlbumName = cursor.getString(cursor.getColumnIndex("AlbumName"));
            cursor.close(); 
            return true;
        }
        // no such album
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Re-reads the album and rebuilds the grid on the current screen; nothing happens if the album
     * row is gone.
     */
    private void updateViews() {
        if (!loadAlbumInfo()) {
            return;
        }
        setAlbumName(mAlbumName);
        reloadPageGridView(mAlbumId);
    }

    /**
     * The grid's own id is never locked in isPageGridViewBusy, so once this is reached the page
     * always opens.
     */
    private void onPageGridViewItemClick(int index) {
        if (isUILocked(mPageGridView.getId())) {
            return;
        }
        reviewPage(index);
    }

    /**
     * Opens the tapped page in the card editor with FROM_BROWSER and closes the browser; index is
     * the grid item index, which follows the row order of the page cursor.
     */
    private void reviewPage(int index) {
        Intent intent = new Intent();
        intent.putExtra("Album Id ref", mAlbumId);
        intent.putExtra("AlbumName", mAlbumName);
        intent.putExtra("PageIndex", index);
        intent.putExtra(Utils.FROM, Utils.FROM_BROWSER);
        intent.setClassName(getPackageName(), BabyCard.class.getName());
        startActivity(intent);
        finish();
    }

    /**
     * Acts only on REQUEST_CODE_REVIEW_CARD. A changed-data result rebuilds the grid at the
     * returned index, or clears every view when the index is -1. A missing index gives -2 and
     * leaves the grid as it is. RESULT_CODE_EXIT is passed on to this activity's caller before
     * finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Utils.log(TAG, "card browser onactivityresult:resultcode=" + resultCode);
    	if (requestCode == REQUEST_CODE_REVIEW_CARD) {  		
    		// RESULT_CODE_DATA_NO_CHANGE means no change. Only the screen is moved, and only for an index above
    		// 0, so index 0 leaves the current screen as it is.
    		if (resultCode == Utils.RESULT_CODE_DATA_NO_CHANGE) {
    			int lastIndex = data.getIntExtra("result_key_last_index", -1);
    			Utils.log(TAG, "REQUEST_CODE_DATA_NO_CHANGE: " + lastIndex);
    			if (lastIndex > 0 && mPageGridView != null) {
    				mPageGridView.setCurrentScreenByItemIndex(lastIndex);
    			}
    		} else if (resultCode == Utils.RESULT_CODE_DATA_CHANGED) {
    			int lastIndex = data.getIntExtra("result_key_last_index", -2);
    			Utils.log(TAG, "REQUEST_CODE_DATA_CHANGED: " + lastIndex);
    			if (lastIndex >= 0) {
    				loadPageGridView(mAlbumId, lastIndex);
    			} else if (lastIndex == -1 && mPageGridView != null) {
                    mPageGridView.removeAllViews();
                }
    			// The grid was already rebuilt or cleared here, so onResume must not reload it
    			// again.
    			mReloadNeeded = false;
            } else if (resultCode == Utils.RESULT_CODE_EXIT){
    			setResult(Utils.RESULT_CODE_EXIT);
    			finish();
    		}
    	} else {
    		Utils.log(TAG, "onActivityResult() Invalid request code: " + requestCode);
    	}
    }

    @Override
    protected void onStart() {
        Utils.log(TAG,  "---- onStart()");
        super.onStart();
    }

    /**
     * Reopens the database and reloads the grid if mReloadNeeded is set, then registers the media
     * receiver with the handler. If storage is already shared, the same exit dialog as the
     * handler's appears, except that this one can be cancelled.
     */
    @Override
    protected void onResume() {
        Utils.log(TAG,  "---- onResume()");
        super.onResume();

        openDatabase();
        if (mReloadNeeded) {
            reloadPageGridView(mAlbumId);
        }
        
        mReceiver = new MediaBroadcastReceiver(mHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file URI as data, and a filter that names no scheme does not
        // match intents that have data.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
        if (Utils.checkShared()) {
        	View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content, null);
        	TextView msgView = (TextView) contentView.findViewById(R.id.dialog_content_msg);
        	if (msgView != null) {
        		msgView.setText(R.string.media_shared);
        	}
        	AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(contentView);
        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) {
        			setResult(Utils.RESULT_CODE_EXIT);
        			MainApplication app = (MainApplication) getApplication();
        			app.notifyToExit();
        		}
        	}).setCancelable(true).show();
        }
    }
    
    /**
     * Removes rows whose files are gone: albums whose folder under ROOT_PATH is missing, then
     * pages whose XmlPath is missing. Returns false when anything was deleted, true otherwise or
     * when a cursor is null. When the root folder itself is missing, it sets the first-run flag in
     * shared preferences to false and returns false without touching the database.
     */
    private boolean cleanDB() {
    	Utils.log(TAG, "clean db");
    	String root = Utils.ROOT_PATH;
    	boolean bExist = true;
    	
    	File file = new File(root);
    	if (!file.exists()) {
    		Utils.log(TAG, "root path does not exist");
    		SharedPreferences prefs = this.getSharedPreferences("shared_prefs", MODE_PRIVATE);
    		prefs.edit().putBoolean("application_first_run", false).commit();
    		return false;
    	} else {	
    		Utils.log(TAG, "root path exists");
    		Cursor albums = Utils.getDBAdapter().getAllAlbums();
    		if (albums != null) {
    			// Managed cursors are handed to the activity, which deactivates and closes them
    			// with its own lifecycle, so they are not closed here.
    			startManagingCursor(albums);
    			if (albums.moveToFirst()) {
    				do {
    					int albumId = albums.getInt(albums.getColumnIndex("_id"));
    					String albumname = albums.getString(albums.getColumnIndex("AlbumName"));
    					String path = Utils.ROOT_PATH + albumname;
    					if (!Utils.isFileOrFolderExists(path)) {
    						Utils.log(TAG, "album:" + albumname + " does not exist");
    						Utils.getDBAdapter().deleteAlbum(albumId);
    						bExist = false;
    					}
    				} while (albums.moveToNext());
    			}

    			Cursor cursor = Utils.getDBAdapter().getAllPages();
    			if (cursor != null) {
    				startManagingCursor(cursor);
    				if (cursor.moveToFirst()) {
    					do {
    						int cardid = cursor.getInt(cursor.getColumnIndex("_id"));
    						String cardname = cursor.getString(cursor.getColumnIndex("PageTitle"));
    						String cardpath = cursor.getString(cursor.getColumnIndex("XmlPath"));
    						if (!Utils.isFileOrFolderExists(cardpath)) {
    							Utils.getDBAdapter().deleteAndUpdatePage(cardid);
    							bExist = false;
    							Utils.log(TAG, "card:" + cardname + " does not exist");
    						}
    					} while (cursor.moveToNext());
    				}
    			} else {
    				bExist = true;
    			}
    		} else {
    			bExist = true;
    		}
    	}

    	return bExist;
    }

    /**
     * Balances the registration in onResume; resetting the field keeps a second pause from
     * unregistering twice.
     */
    @Override
    protected void onPause() {
        Utils.log(TAG,  "---- onPause()");
        super.onPause();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        Utils.log(TAG,  "---- onStop()");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Utils.log(TAG,  "---- onRestart()");
        super.onRestart();
    }

    /**
     * An edit still open at destruction is saved synchronously on the main thread, not through the
     * delayed handler path.
     */
    @Override
    protected void onDestroy() {
        Utils.log(TAG,  "---- onDestroy()");
        super.onDestroy();

        
        if (isEditingPageGrid()) {
            exitEditingPageGrid();
        }
        MainApplication app = (MainApplication) getApplication();
        app.removeActivity(this);
    }


    /**
     * A view counts as locked exactly when isPageGridViewBusy says so for its id.
     */
    private boolean isUILocked(int id) {
        if (isPageGridViewBusy(id)) {
            return true;
        }
        return false;
    }

    /**
     * The grid itself is never locked. Every other view id counts as busy only while the grid is
     * in editing state (anim state 1). Without a grid, as when init() stopped early, nothing is.
     */
    private boolean isPageGridViewBusy(int id) {
        if (mPageGridView == null || mPageGridView.getId() == id) {
            return false;
        }
        // Busy while the grid is in editing state
        return mPageGridView.getAnimState() == MyDraglayer.EDITING;
    }

    /**
     * @return if we consume the event in here, return true.
     */
    private boolean filterTouchEvent(View view, MotionEvent event) {
        boolean canConsume = true;
        // A null view is treated as id 0, so it is locked whenever the grid is editing, unless the
        // grid's own id is 0.
        int id = 0;
        if (view != null) {
            id = view.getId();
        }

        if (isUILocked(id)) {
            canConsume = true;
            Utils.log(TAG,  "---- filterTouchEvent() filtered");
        } else {
            canConsume = false;
        }

        return canConsume;
    }

    /**
     * Touches that reach the activity are swallowed while the grid is editing; otherwise they get
     * the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (filterTouchEvent(null, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Back while editing starts the save flow and keeps the activity open instead of closing it.
     */
    @Override
    public void onBackPressed() {
        Utils.log(TAG,  "---- onBackPressed()");
        if (isEditingPageGrid()) {
            prepareToFinishEditingPageGrid();
            return ;
        }
        super.onBackPressed();
    }

    /**
     * Shows the saving dialog and schedules MSG_FINISH_EDITTING 100 ms later, so the save starts
     * from the handler after the dialog's show call has returned.
     */
    private void prepareToFinishEditingPageGrid() {
        // A second back before the queued save runs adds no second save.
        if (mHandler != null && mHandler.hasMessages(MSG_FINISH_EDITTING)) {
            return;
        }
        displayDialog(DIALOG_ID_FINISH_EDITING);
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_FINISH_EDITTING, 100);
            return ;
        }
    }

    /**
     * Leaves editing state on the main thread first, so isEditingPageGrid is false before the save
     * starts. The changes are then written on a new thread, which posts MSG_ON_EDITING_FINISHED
     * 100 ms later to close the saving dialog. The thread reads the grid order and the database
     * while the main thread keeps running.
     */
    private void requestToFinishEditingPageGrid() {
        mPageGridView.setAnimState(MyDraglayer.UNEDITING);
        Thread t = new Thread() {
            @Override
            public void run() {
                finishEditingPageGrid();

                // Send message to dismiss the progress dialog.
                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(MSG_ON_EDITING_FINISHED, 100);
                }
            }
        };
        t.start();
    }

    /**
     * False without a grid, so callers may ask before init has found the views.
     */
    private boolean isEditingPageGrid() {
        if (mPageGridView == null) {
            return false;
        }
        if (mPageGridView.getAnimState() == MyDraglayer.EDITING) {
            Utils.log(TAG,  "mPageGridView: EDITTING");
            return true;
        }

        return false;
    }

    /**
     * Synchronous counterpart of requestToFinishEditingPageGrid, used by onDestroy and the exit
     * dialog; it shows no saving dialog and needs a non-null grid.
     */
    private void exitEditingPageGrid() {
        mPageGridView.setAnimState(MyDraglayer.UNEDITING);
        finishEditingPageGrid();
    }

    /**
     * Turns the grid's drag and delete result into database updates. Each entry of
     * getOrdernumberforAllItems() is read as the item's old row in the page cursor, or a negative
     * value for a removed item. The cursor rows must therefore be in the same order that
     * loadPageGridView bound them. Any entry of count or more makes keptRows.set throw.
     */
    private void finishEditingPageGrid() {
        if (mDatabase == null || mPageGridView == null || mDatabase == null) {
            return ;
        }
        // A fresh cursor is queried on whichever thread calls this; the cursor from
        // loadPageGridView is already closed.
        Cursor pageCursor = mDatabase.getPage(mAlbumId);
        if (pageCursor == null) {
            return ;
        }
        // An album with no pages has nothing to reorder or delete.
        boolean result = pageCursor.moveToFirst();
        if (!result) {
            pageCursor.close();
            return ;
        }
        ArrayList<Integer> current = mPageGridView.getOrdernumberforAllItems();
        ArrayList<Integer> keptRows = new ArrayList<Integer>();
        ArrayList<Integer> newOrder = new ArrayList<Integer>();
        int count = current.size();
        // keptRows starts at -1 for each entry; a slot changes only when some entry of current
        // names that old row.
        for (int i = 0; i < count; i++) {
            keptRows.add(new Integer(-1));
        }
        // Example: current = [2, -1, 0] gives keptRows = [0, -1, 2] and newOrder = [2, 0]. Old row 1
        // is never named, so it lands in abandoned.
        for (int i = 0; i < count; i++) {
            int index = current.get(i).intValue();
            if (index >= 0) {
                newOrder.add(new Integer(index));
                keptRows.set(index, new Integer(index));
            }
        }

        // Every old row still at -1 was removed during editing.
        ArrayList<Integer> abandoned = new ArrayList<Integer>();
        count = keptRows.size();
        for (int i = 0; i < count; i++) {
            if (keptRows.get(i).intValue() < 0) {
                abandoned.add(new Integer(i));
            }
        }
        
        int oldIndex;
        int newIndex;
        ArrayList<Utils.ChangedItem> changedItems = new ArrayList<Utils.ChangedItem>();
        // The position in newOrder is the new index. With newOrder = [2, 0], the page at old row 2
        // gets index 0 and the page at old row 0 gets index 1. Pages that kept their position are
        // skipped.
        count = newOrder.size();
        for (int i = 0; i < count; i++) {
            oldIndex = newOrder.get(i).intValue();
            newIndex = i;
            if (oldIndex == newIndex) {
                continue ;
            }
            // A row the cursor cannot reach is skipped with no update.
            result = pageCursor.moveToPosition(oldIndex);
            if (!result) {
                continue ;
            }
            Utils.ChangedItem item = new Utils.ChangedItem();
            item.id = pageCursor.getInt(pageCursor.getColumnIndex("_id"));
            item.index = newIndex;
            item.tablename = "PagesTable";
            changedItems.add(item);
        }
        count = abandoned.size();
        for (int i = 0; i < count; i++) {
            oldIndex = abandoned.get(i).intValue();
            // Removed pages get index -1, and their folder, ROOT_PATH plus the Path column, is
            // deleted from storage.
            newIndex = -1;
            result = pageCursor.moveToPosition(oldIndex);
            if (!result) {
                continue ;
            }
            Utils.ChangedItem item = new Utils.ChangedItem();
            item.id = pageCursor.getInt(pageCursor.getColumnIndex("_id"));
            item.index = newIndex;
            item.tablename = "PagesTable";
            changedItems.add(item);
            String path = Utils.ROOT_PATH + pageCursor.getString(pageCursor.getColumnIndex("Path"));
            Utils.deleteDirectory(path);
        }
        pageCursor.close();

        // All index changes go to the database in one ChangeIndex call. The album cover is
        // refreshed only when at least one page moved or was removed, with empty_album_cover as
        // the resource passed.
        if (changedItems.size() > 0) {
            mDatabase.ChangeIndex(changedItems);
            Utils.updateAlbumCover(this, mAlbumId, R.drawable.empty_album_cover);
        }
    }

    // Implements AlbumIsEmpty
    public void onDbUpdate() {
        // Starts the save flow when the grid reports a change during editing; outside editing
        // state the callback only logs.
        Utils.log(TAG,  "onDbUpdate()");
        if (isEditingPageGrid()) {
            prepareToFinishEditingPageGrid();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, including ids not listed, so the selection is reported as
     * handled in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case R.id.menu_share:
            share();
            break;
        case R.id.menu_more_apps:
            moreApps();
            break;
        case R.id.menu_about:
            about();
            break;
        case R.id.menu_exit:
            exit();
            break;
        default:
            break;
        }
        return true;
    }
    
    private void about() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content, null);
        // Copyright && version
        String freeHint = getString(R.string.free_prefix);
        String msg = getResources().getString(R.string.jaldetec_copyright, freeHint, MainApplication.getVersionName(this));
        TextView msgView = (TextView) contentView.findViewById(R.id.dialog_content_msg);
        if (msgView != null) {
            msgView.setText(msg);
            msgView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        // Quick email
        TextView linkView = (TextView) contentView.findViewById(R.id.dialog_content_link);
        if (linkView != null) {
            String mailAddress = getString(R.string.feedback_mail);
            String mailHint = getString(R.string.feedback_hint, mailAddress);
            linkView.setText(mailHint, TextView.BufferType.SPANNABLE);
            // The span covers the last mailAddress.length() characters, which relies on the
            // formatted hint ending with the address; for a 30-character hint and a 12-character
            // address it spans 18 to 30.
            int start = linkView.getText().length() - mailAddress.length();
            int end = linkView.getText().length();
            Spannable spans = (Spannable) linkView.getText();
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Dismiss the dialog
                    if (mAboutDialog != null) {
                        mAboutDialog.dismiss();
                    }
                    
                    sendMail(null);
                }
            };
            spans.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
            linkView.setMovementMethod(LinkMovementMethod.getInstance());
            linkView.setVisibility(View.VISIBLE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.app_name)
            .setView(contentView)
            .setPositiveButton(R.string.ok, null);
        mAboutDialog = builder.show();
    }

    /**
     * Opens a mail chooser with the feedback address, the app name and version as subject, and
     * device details as body. path is an optional attachment whose extension picks the MIME type:
     * .gz gives application/x-gzip, .txt gives text/plain, anything else application/octet-stream.
     * Without an existing file the type stays message/partial.
     */
    private void sendMail(String path) {
        Intent i = new Intent(Intent.ACTION_SEND);
        String tos[] = { getString(R.string.feedback_mail) };
        i.putExtra(Intent.EXTRA_EMAIL, tos);
        String subject = getString(R.string.app_name) + " " + MainApplication.getVersionName(this);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        String baseDefaultContent = getString(R.string.feedback_default_content, Build.MANUFACTURER, Build.PRODUCT, Build.MODEL, Build.VERSION.RELEASE);
        i.putExtra(Intent.EXTRA_TEXT, baseDefaultContent);
        
        String type = "message/partial";
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                String name = file.getName();
                if (name.endsWith(".gz")) {
                    type = "application/x-gzip";
                } else if (name.endsWith(".txt")) {
                    type = "text/plain";
                } else {
                    type = "application/octet-stream";
                }
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }
        i.setType(type);
        // When no app can take the intent, the failure is only printed and nothing is shown to the
        // user.
        try {
            startActivity(Intent.createChooser(i, getString(R.string.email_chooser_hint)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }    
    
    /**
     * Offers a plain-text share, built around the application's retail URL, through a chooser.
     */
    private void share() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String subject = getString(R.string.share_subject);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        MainApplication app = (MainApplication) getApplication();
        String msg = getString(R.string.share_msg, app.getRetailUrl());
        i.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(i, getString(R.string.share_client_chooser_hint)));
    }

    /**
     * Opens the listing for the retailer MainApplication reports: first the store client URL, then
     * the web URL on ActivityNotFoundException. When neither retailer check is true, nothing
     * happens, and a failure of the web URL is not caught.
     */
    private void moreApps() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (MainApplication.isRetailerGoogle()) {
            try {
                intent.setData(Uri.parse(getString(R.string.android_market_client_url)));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setData(Uri.parse(getString(R.string.android_market_web_server_url)));
                startActivity(intent);
            }
        } else if (MainApplication.isRetailerAmazon()) {
            try {
                intent.setData(Uri.parse(getString(R.string.amazon_market_client_url)));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setData(Uri.parse(getString(R.string.amazon_market_web_server_url)));
                startActivity(intent);
            }
        }
    }
    
    /**
     * Asks for confirmation; Cancel just closes the dialog. OK saves any open edit synchronously,
     * copies the database file into the user data folder, sets RESULT_CODE_EXIT and asks the
     * application to exit.
     */
    private void exit() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content, null);
        TextView msgView = (TextView) contentView.findViewById(R.id.dialog_content_msg);
        if (msgView != null) {
            msgView.setText(R.string.exit_message);
            msgView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name).setView(contentView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (isEditingPageGrid()) {
                    exitEditingPageGrid();
                }
                // Copy the database to the user data folder
                MainApplication application = (MainApplication) getApplication();
                String dst = MainApplication.getUserDataFolderPath() + MainApplication.getDatabaseName();
                String src = application.getDatabasePath();
                // Arguments are the path in the user data folder first and the current database
                // path second.
                Utils.copyFile(dst, src);
                // RESULT_CODE_EXIT tells the caller to exit as well.
                setResult(Utils.RESULT_CODE_EXIT);
                application.notifyToExit();
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
    }
    
    
    /**
     * Only DIALOG_ID_FINISH_EDITING shows anything; the dialog is stored so the handler can
     * dismiss it when the save ends.
     */
    private void displayDialog(int id) {
        switch (id) {
        case DIALOG_ID_FINISH_EDITING:
            mFinishEditingDialog = showProgressDialog(R.string.message_saving_card);
            break;
        default:
            break;
        }
    }

    /**
     * Builds the same button-less alert as showAlertDialog; no progress indicator is added.
     */
    private AlertDialog showProgressDialog(int resourceId) {
        return showAlertDialog(resourceId);
    }
    
    private AlertDialog showProgressDialog(String msg) {
        return showAlertDialog(msg);
    }

    private AlertDialog showAlertDialog(int resourceId) {
        return showAlertDialog(getString(resourceId));
    }

    /**
     * Puts msg into the shared dialog_content layout with no buttons and returns the dialog
     * already showing, so the caller has to dismiss it.
     */
    private AlertDialog showAlertDialog(String msg) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content, null);
        TextView msgView = (TextView) contentView.findViewById(R.id.dialog_content_msg);
        if (msgView != null) {
            msgView.setText(msg);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(contentView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }
}
