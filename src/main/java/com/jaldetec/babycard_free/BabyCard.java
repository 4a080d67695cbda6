/*
 * Shows the cards of one album in a gallery that repeats around and around, and lets the user add,
 * delete and edit a card's image, text and audio. The album id and name come from the starting
 * intent. CurrentAlbum and CurrentCard track the album and the selected card, and
 * CardGalleryAdapter loads each card's data from the database row and its xml file into a gallery
 * item. Binding an item posts MSG_UI_UPDATED. If a change set needsCapture, that message draws the
 * gallery into a bitmap and writes the card and album thumbnails to the database. Creating,
 * deleting, copying audio and saving thumbnails run on plain threads and report back through
 * mHandler. The handler closes the progress dialog and refreshes the gallery. Flags such as
 * needsCapture, newCard, deleteCard and isBackKeyPressed pass state between listeners, worker
 * threads and the handler, so the order in which they are set matters.
 */
package com.jaldetec.babycard_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.jaldetec.babycard_free.io.FileExplorer;
import com.jaldetec.babycard_free.io.Loader;
import com.jaldetec.babycard_free.io.Saver;
import com.jaldetec.babycard_free.utils.MediaBroadcastReceiver;
import com.jaldetec.babycard_free.utils.PageItem;
import com.jaldetec.babycard_free.utils.Utils;
import com.jaldetec.babycard_free.view.AutoSizeTextView;
import com.jaldetec.babycard_free.view.CardGallery;
import com.jaldetec.babycard_free.view.CardImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity for one album's cards. Its own state lives in the fields below, and the inner
 * CardGalleryAdapter reads and writes several of them directly.
 */
public class BabyCard extends Activity {

    /**
     * Log tag for every Utils.log call in this activity and in its adapter.
     */
    public static final String TAG = "BabyCard";

    // msg type
    protected static final int MSG_UI_UPDATED = 1;
    /**
     * Sent by the thumbnail worker in updateThumbnail. Its arg1 carries the finish flag that came
     * in with MSG_UI_UPDATED.
     */
    protected static final int MSG_THUMBNAIL_UPDATED = 2;
    /**
     * Sent once a new card's folder, database row and xml file exist and mCard points at it. Its
     * arg1 is NEW_FROM_BROWSER or NEW_FROM_CARD.
     */
    protected static final int MSG_CARD_CREATED = 3;
    /**
     * No handler case reads this code. Capture results come back through MSG_THUMBNAIL_UPDATED.
     */
    protected static final int MSG_CAPTURE_DONE = 4;
    /**
     * Carries the absolute destination path of the copied audio in msg.obj.
     */
    protected static final int MSG_COPY_AUDIO_DONE = 5;
    /**
     * Posted by the back button and back key so editImageDone runs from the message queue rather
     * than inside the key or click callback.
     */
    protected static final int MSG_IMAGE_EDIT_DONE = 6;
    /**
     * Handled by finishActivity(false), which returns the current card index to the browser.
     */
    protected static final int MSG_FINISH_ACTIVITY = 7;
    /**
     * Sent by the delete thread in onItemSelected after the row and folder are removed.
     */
    protected static final int MSG_CARD_DELETED = 8;
    /**
     * Sent only when the album's single card was deleted and the album cover reset. The handler
     * then finishes with index -1.
     */
    protected static final int MSG_ALBUM_COVER_UPDATED = 9;

    // menu id
    private static final int ID_MENU_DIALOG = 1;
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog the first time its id is shown
     * and keeps it in a field for reuse.
     */
    private static final int ID_MENU_ADD_IMAGE_DIALOG = 2;
    private static final int ID_MENU_ADD_AUDIO_DIALOG = 3;
    private static final int ID_TEXT_INPUT_DIALOG = 4;
    /**
     * Offset for gallery positions. A selection is cardCount * SELECTION + index, so with 3 cards
     * index 1 becomes 30001, and 30001 % 3 is 1. The repeating gallery therefore starts far from
     * position 0 and can scroll both ways.
     */
    private static final int SELECTION = 10000;

    /**
     * Finish flag that travels as arg1 from the adapter's MSG_UI_UPDATED into
     * MSG_THUMBNAIL_UPDATED. FINISH_ACTIVITY there makes the handler leave the activity after
     * saving.
     */
    public static final int REMAIN_ACTIVITY = -1;
    public static final int FINISH_ACTIVITY = 1;
    /**
     * Values of arg1 in MSG_CARD_CREATED. They share values with the finish flags, but each pair
     * only appears in its own message type.
     */
    public static final int NEW_FROM_BROWSER = 1;
    public static final int NEW_FROM_CARD = 2;

    /**
     * File name of the edited card image inside the card folder. addImage builds both the absolute
     * and the relative path from it.
     */
    public static final String CARD_IMAGE_NAME = "image.jpg";
    
    // Intent requests
    private static final int REQUEST_IMG_PATH_FROM_LOCAL = 1;
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them.
     */
    private static final int REQUEST_IMG_PATH_FROM_CAMERA = 2;
    private static final int REQUEST_AUDIO_PATH_FROM_LOCAL = 3;
    private static final int REQUEST_AUDIO_PATH_FROM_MIC = 4;
    /**
     * Second step of adding local audio: after the file is picked, Record is started with the copy
     * flag, and its result leads to startCopyAudio.
     */
    private static final int REQUEST_COPY_AUDIO_FILE = 5;

    /**
     * Scale change per zoom button press. Zoom out snaps to 1.0 once the scale is at or below
     * ZOOM_STEP * 3, which is 1.5.
     */
    private static final float ZOOM_STEP = 0.5f;

    // Views
    private RelativeLayout mGalleryArea = null;
    /**
     * Repeating card gallery. Its positions map to card indexes by position % card count.
     */
    private CardGallery mGallery = null;
    private Button mMenuBtn = null;
    private Button mBackBtn = null;
    private EditText mAlbumNameView = null;
    private TextView mIndexView = null;
    /**
     * Layer that holds the image editor and its buttons. It is shown while an image is edited, and
     * the gallery area is hidden at the same time.
     */
    private FrameLayout mImageEditLayer = null;
    /**
     * Zoomable image used while editing. Its editable state decides what the back button, back key
     * and menu button do.
     */
    private CardImage mCardImageView = null;
    private TextView mCardTextView = null;
    private Button mCardAudioBtn = null;
    private Button mRotateBtn = null;
    private Button mZoomInBtn = null;
    private Button mZoomOutBtn = null;
    private Button mZoomOkBtn = null;

    // Dialogs
    private Dialog mMenuDialog = null;
    private Dialog mAddImageDialog = null;
    private Dialog mAddAudioDialog = null;
    private Dialog mTextInputDialog = null;
    /**
     * Most recent progress dialog. Each showProgressDialog call replaces the reference, and
     * dismissProgressDialog closes the one held here.
     */
    private AlertDialog mProgressDialog = null;
    private AlertDialog mAboutDialog = null;

    // Other classes
    private MediaBroadcastReceiver mReceiver;
    /**
     * Created in init. Every worker thread posts its results here so the UI changes run on the
     * main thread.
     */
    private Handler mHandler;
    /**
     * Created in onResume when null and set to null in clearMemory, so stopAudioPlay checks it
     * before use.
     */
    private AudioPlay mPlayer;
    /**
     * Holds the album id, name and card count that the gallery and the database calls use.
     */
    private CurrentAlbum mAlbum;
    /**
     * The selected card. Its index moves on selection, creation and deletion, and its data is what
     * the menu actions edit.
     */
    private CurrentCard mCard;
    /**
     * Bitmap cache for gallery images. It is cleared after edits and deletes so changed pictures
     * are reloaded from disk.
     */
    private AsyncImageLoader mAsyncImageLoader;
    private CardGalleryAdapter mAdapter;

    // temp variables
    // temp camera jpg
    public String mTempFile = Utils.ROOT_PATH + "tempCamera.jpg";
    /**
     * Last capture of the gallery. getCardViewBitmap recycles it before a new capture, and
     * clearMemory releases it.
     */
    private Bitmap mCardBitmap;
    /**
     * Capture of the edited image before it is written as image.jpg. It is recycled right after
     * saving.
     */
    private Bitmap mImageBitmap;
    /**
     * EditText of the text input dialog, set when that dialog is built.
     */
    private EditText mCurrentEditText;
    /**
     * When true the adapter reports the real count, so a single card is not repeated. Otherwise
     * the count is Integer.MAX_VALUE.
     */
    private boolean onlyOneCard = true;
    /**
     * Set by refreshData. The next onItemSelected only clears it, and skips card init, audio and
     * any pending delete.
     */
    private boolean onlyRefreshData = false;
    /**
     * Set by every add, delete and edit path. finishActivity picks its result code from it.
     */
    private boolean isCardChanged = false;
    /**
     * Set through setCaptureFlag when card content really changed. The first updateThumbnail after
     * that consumes it.
     */
    private boolean needsCapture = false;
    /**
     * Marks a card just created. updateThumbnail then writes its thumbnails on the UI thread
     * without the saving dialog.
     */
    private boolean newCard = false;
    /**
     * Set by the first back press in edit mode. While set, further back presses only log, and
     * addImage asks the adapter to finish the activity after the save.
     */
    private boolean isBackKeyPressed = false;
    /**
     * Set when the menu button is pressed in edit mode. MSG_THUMBNAIL_UPDATED opens the menu once
     * the save is done.
     */
    private boolean needsShowMenu = false;
    /**
     * Set by deleteCard() before it moves the gallery. The resulting onItemSelected clears it and
     * runs the delete thread.
     */
    private boolean deleteCard = false;
    /**
     * Tell the delete thread which neighbour the gallery moved to, and whether the album cover
     * must be redrawn from the new first card.
     */
    private boolean deleteFirstCard = false;
    private boolean deleteLastCard = false;
    /**
     * Absolute folder of the card being deleted. It is removed only when the database delete
     * succeeds.
     */
    private String mDelCardPath = "";

    // x,y position of the click on image
    private int mImageClickX = -1;
    /**
     * Point of the last touch-down on a gallery image, recorded by the adapter's image touch
     * listener. -1 means no pending touch.
     */
    private int mImageClickY = -1;
    /**
     * Centre of the circle on the gallery image that plays audio when clicked. It is computed on
     * the first click, from the image bounds.
     */
    private int mImageCircleX = -1;
    private int mImageCircleY = -1;
    // radius of the circle on the image that plays the audio
    private int mImageCircleR = -1;

    // Touch state
    private float mLastMotionX;
    /**
     * Last touch point on the edit image, used to pan by the distance moved since the previous
     * event.
     */
    private float mLastMotionY;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the window setup comes before setContentView, init creates the
        // objects, findViews gets the views, setupListeners needs both, and enterCard uses all of
        // them.
        super.onCreate(savedInstanceState);

        // Utils.DM, filled just below, later sets the size of each gallery capture bitmap.
        Utils.log(TAG, "onCreate()");

        // set volume key to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // get display metrics
        getWindowManager().getDefaultDisplay().getMetrics(Utils.DM);

        // Fullscreen and FEATURE_NO_TITLE must be requested before setContentView, because
        // requestWindowFeature is refused once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflates the layout that holds the gallery area, the edit layer and the ad view that
        // findViews looks up.
        setContentView(R.layout.babycard);

        // initialize
        init();

        // Every view field is filled here. Later code checks only some of them for null, so each
        // id has to exist in the babycard layout.
        findViews();

        // Listeners read mAlbum, mCard and mAdapter when they fire, so init must already have run.
        setupListeners();

        // enter card
        enterCard();
        
        // for clear data easily when exit the application.
        ((MainApplication) getApplication()).pushActivity(BabyCard.this);
    }

    /*
     * Initialize data
     */
    private void init() {

        // Album id defaults to 0 when the extra is missing. The card index is read later, in
        // enterCard.
        int albumId = getIntent().getIntExtra("Album Id ref", 0);
        String albumName = getIntent().getStringExtra("AlbumName");

        // create classes
        mAsyncImageLoader = new AsyncImageLoader(this);
        // The adapter is only attached to the gallery in enterCard or on MSG_CARD_CREATED, so no
        // item is bound before a card exists.
        mAdapter = new CardGalleryAdapter(this);
        // Holds the album id and name from the intent. Its card count drives the gallery positions
        // and getCount.
        mAlbum = new CurrentAlbum(albumId, albumName);
        // The card only knows its album here. Its index is set later by mCard.init on selection or
        // creation.
        mCard = new CurrentCard(albumId);

        // create a handler to update UI
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Runs on the main thread, so it can touch views that the worker threads must not.
                switch (msg.what) {

                /*
                 * Update image,text and audio in the CardGalleryAdapter to let
                 * views show
                 */
                case MSG_UI_UPDATED:
                    // arg1 is the adapter's finish flag, which is passed on to the thumbnail
                    // worker.
                    updateThumbnail(msg.arg1);
                    break;

                /*
                 * When capture of gallery and album thumbnail done,dismiss the
                 * progress dialog.If the arg1 is FINISH_ACTIVITY,return to
                 * CardBrowser,sending MSG_FINISH_ACTIVITY.
                 */
                case MSG_THUMBNAIL_UPDATED:
                    // Closes the saving dialog shown in updateThumbnail, or the one from
                    // startCopyAudio that updateThumbnail kept.
                    dismissProgressDialog();
                    if (msg.arg1 == FINISH_ACTIVITY) {
                        mHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
                    }
                    // The menu asked for during image edit waits until this point, so it opens
                    // over the saved card. This only happens on the worker-thread path of
                    // updateThumbnail.
                    if (needsShowMenu) {
                        needsShowMenu = false;
                        showMenu();
                    }
                    break;

                /*
                 * When create card done,dismiss the progress dialog.Setting
                 * needsCapture to update the thumbnail of the new card and
                 * album. If the arg1 is NEW_FROM_BROWSER,set gallery's
                 * adapter,else if the arg1 is NEW_FROM_CARD,update the
                 * adapter's data. Finally judge the count of card to change
                 * the onlyOneCard,and set the selection of the gallery.
                 */
                case MSG_CARD_CREATED:
                    dismissProgressDialog();
                    // Makes the next updateThumbnail capture the new card. With newCard set, it
                    // writes the thumbnails on the UI thread.
                    setCaptureFlag(true);
                    if (msg.arg1 == NEW_FROM_BROWSER) {
                        mGallery.setAdapter(mAdapter);
                    } else if (msg.arg1 == NEW_FROM_CARD) {
                        mAdapter.update();
                    }
                    // A single card uses real position 0 with no repeat. Otherwise the adapter is
                    // refreshed and the gallery jumps to the offset position, for example 4 cards
                    // and new index 2 give 40002.
                    if (mAlbum.getCardCount() == 1) {
                        onlyOneCard = true;
                        mGallery.setSelection(0);
                    } else {
                        onlyOneCard = false;
                        mAdapter.notifyDataSetChanged();
                        mGallery.setSelection(mCard.getCardIndex()
                                + mAlbum.getCardCount() * SELECTION);
                    }
                    break;

                /*
                 * When copy audio done,pass the destination path to addAudio().
                 */
                case MSG_COPY_AUDIO_DONE:
                    // msg.obj is the absolute destination from startCopyAudio. It is stored
                    // relative to the root path, like the other card paths.
                    String audioPath = (String) msg.obj;
                    addAudio(Utils.getRelativeAudioPath(audioPath));
                    break;

                /*
                 * Handler MSG handled in the editImageDone()
                 */
                case MSG_IMAGE_EDIT_DONE:
                    editImageDone();
                    break;

                /*
                 * User return to card browser
                 */
                case MSG_FINISH_ACTIVITY:
                    finishActivity(false);
                    break;

                /*
                 * SDCard is shared with pc
                 */
                case Utils.MSG_MEDIA_SHARED:
                    // Storage is shared with a computer. Because the dialog cannot be cancelled,
                    // the only way out is OK, which sets the exit result and asks the application
                    // to close every activity.
                    View content = LayoutInflater.from(BabyCard.this).inflate(
                            R.layout.dialog_content, null);
                    TextView tv = (TextView) content
                            .findViewById(R.id.dialog_content_msg);
                    if (tv != null) {
                        tv.setText(R.string.media_shared);
                    }

                    new AlertDialog.Builder(BabyCard.this)
                            .setView(content)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            setResult(Utils.RESULT_CODE_EXIT);
                                            ((MainApplication) getApplication())
                                                    .notifyToExit();
                                        }
                                    }).setCancelable(false).show();
                    break;

                /*
                 * When delete card done,dismiss the progress dialog.Update
                 * CardGallery and judge the selection.If there is only one card
                 * in the album,do not iterate the gallery,it will set
                 * onlyOneCard to true.When there are two cards or more,it will
                 * iterate the gallery.
                 */
                case MSG_CARD_DELETED:
                    // The delete thread has already moved mCard to the index that should stay
                    // selected, so the index shown here comes from that.
                    dismissProgressDialog();

                    // Rebinds the gallery so the removed card disappears and the new count is
                    // used.
                    mAdapter.update();

                    // Example: deleting index 0 of 3 leaves mCard at 0 and 2 cards, so the gallery
                    // goes to 20000. Deleting the last of 3 leaves mCard at 1, so it goes to
                    // 20001.
                    int selection = showCardIndex();
                    Utils.log(TAG, "message card deleted,selection:"
                            + selection);
                    // With one card left, getCount returns 1, so the selection is plain position
                    // 0.
                    if (mAlbum.getCardCount() == 1) {
                        onlyOneCard = true;
                        mAdapter.notifyDataSetChanged();
                        mGallery.setSelection(0);
                    } else {
                        onlyOneCard = false;
                        mAdapter.notifyDataSetChanged();
                        mGallery.setSelection(mAlbum.getCardCount() * SELECTION
                                + selection);
                    }

                    // clear the image loader
                    if (mAsyncImageLoader != null) {
                        // Cached bitmaps belong to the old indexes, so the whole cache is dropped.
                        mAsyncImageLoader.clear();
                    }
                    break;

                // Reached only after the album's single card is deleted. true makes finishActivity
                // send index -1.
                case MSG_ALBUM_COVER_UPDATED:
                    dismissProgressDialog();
                    finishActivity(true);
                }
            }

        };

    }

    /*
     * Find views
     */
    private void findViews() {
        // Views of the card screen and of the image edit layer. The edit buttons are enabled only
        // through setImageEditButtonClickable.
        mGalleryArea = (RelativeLayout) findViewById(R.id.babycard_gallery_area);
        mGallery = (CardGallery) findViewById(R.id.babycard_gallery);
        mMenuBtn = (Button) findViewById(R.id.babycard_menu_btn);
        mBackBtn = (Button) findViewById(R.id.babycard_back_btn);
        mAlbumNameView = (EditText) findViewById(R.id.babycard_album_name_view);
        mIndexView = (TextView) findViewById(R.id.babycard_index);
        mCardImageView = (CardImage) findViewById(R.id.babycard_image);
        mCardTextView = (TextView) findViewById(R.id.babycard_text);
        mCardAudioBtn = (Button) findViewById(R.id.babycard_audio);

        // image edit layer
        mImageEditLayer = (FrameLayout) findViewById(R.id.babycard_image_edit_layer);
        mRotateBtn = (Button) findViewById(R.id.babycard_zoom_rotate_btn);
        mZoomInBtn = (Button) findViewById(R.id.babycard_zoom_in_btn);
        mZoomOutBtn = (Button) findViewById(R.id.babycard_zoom_out_btn);
        mZoomOkBtn = (Button) findViewById(R.id.babycard_zoom_ok_btn);

        // Loads a banner into the ad view in the layout. The layout must contain R.id.ad, because
        // the result is used without a null check.
        AdView adView = (AdView)findViewById(R.id.ad);
        adView.loadAd(new AdRequest());
        
    }

    /*
     * Set up view listeners
     */
    public void setupListeners() {

        /*
         * Gallery listeners:item selected listener and item click listener
         */
        if (mGallery != null) {

            /*
             * Item selected listener. The gallery repeats the cards of the
             * album, so the card index is: index = position % card count.
             * When deleting a card, the gallery is moved to the neighbouring
             * card first, then the card is removed from the database, and
             * last the gallery is updated.
             */
            mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Every selection, including one made by setSelection, lands here. That is how the
                // gallery moves, card reloads and deletes are tied together.
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {

                    // Consumes the flag set by refreshData, so the selection made right after
                    // opening an album does not reload the card or play audio.
                    if (onlyRefreshData) {

                        onlyRefreshData = false;

                    } else {

                        // Maps the gallery position to a card, for example position 30002 with 3
                        // cards gives card 2.
                        int whichCard = position % mAlbum.getCardCount();
                        Utils.log(TAG, "card gallery item selected,index="
                                + whichCard);
                        // Loads the selected card into mCard before the index text, audio and
                        // delete below read it.
                        mCard.init(whichCard);
                        showCardIndex();

                        // play audio
                        String audioPath = "";
                        CurrentCard.CardData cardData = mCard.getCardData();
                        if (cardData != null) {
                            if (!"".equals(mCard.getCardData().getAudioPath())) {
                                audioPath = Utils.ROOT_PATH
                                        + mCard.getCardData().getAudioPath();
                            }
                        }

                        // The previous card's sound is stopped before the new card's audio starts,
                        // or left silent when the card has none.
                        stopAudioPlay();
                        playAudio(audioPath);
                        // clear to reduce the memory leak.
                        mAsyncImageLoader.clear(whichCard,
                                mAlbum.getCardCount());

                        /*
                         * Delete card here
                         */
                        if (deleteCard) {
                            // deleteCard() moved the gallery to a neighbour, so mCard now points
                            // at that neighbour and not at the card being deleted.
                            deleteCard = false;
                            mProgressDialog = showProgressDialog(R.string.msg_del_card);

                            // The database and file delete runs off the UI thread and ends by
                            // posting MSG_CARD_DELETED.
                            new Thread() {
                            	@Override
                                public void run() {

                                    Utils.log(TAG, "delete the card");

                                    // Example with 3 cards, deleting index 1: the gallery went to
                                    // 2, so selection is 2 and updateSelection is 1, the deleted
                                    // card, and mCard is set back to 1, which becomes the next
                                    // card after the delete.
                                    int albumId = mAlbum.getAlbumId();
                                    int selection = mCard.getCardIndex();
                                    int updateSelection = selection - 1;

                                    // When the last card is deleted, the gallery moved back one,
                                    // so the deleted card is selection + 1 and mCard stays on the
                                    // previous card. With 3 cards and index 2 deleted, selection
                                    // is 1 and updateSelection is 2.
                                    if (deleteLastCard) {
                                        updateSelection = selection + 1;
                                        deleteLastCard = false;
                                    } else {
                                        // update index
                                        mCard.init(updateSelection);
                                    }

                                    // card info
                                    boolean ret = Utils.getDBAdapter()
                                            .deletePageByIndex(albumId, updateSelection);

                                    // The folder is removed only when the row delete succeeds, so
                                    // a failed delete leaves both row and files.
                                    if (ret) {
                                        Utils.log(TAG,
                                                "delete card item successfully");
                                        // delete the file
                                        Utils.deleteDirectory(mDelCardPath);
                                        mDelCardPath = "";
                                    }

                                    // if the deleted card was the first one of
                                    // the album, update the thumbnail of album
                                    if (deleteFirstCard) {
                                        // The first card is gone, so the album cover is redrawn
                                        // from the gallery, which now shows the card that becomes
                                        // first.
                                        deleteFirstCard = false;
                                        mCardBitmap = getCardViewBitmap(mGallery);
                                        updateAlbumThumbnail(mCardBitmap);
                                    }

                                    // The handler refreshes the adapter, sets the final selection
                                    // and clears the image cache.
                                    mHandler.sendEmptyMessage(MSG_CARD_DELETED);
                                }
                            }.start();
                        }
                    }
                }

                // Nothing happens when the selection is lost.
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            /*
             * Item click listener.Play audio if user click the audio button of
             * the card in gallery
             */
            mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // if user click on the image to play audio
                    if (mImageClickX != -1 && mImageClickY != -1) {

                        // This only runs after a touch-down on the gallery image stored its
                        // coordinates, so a click anywhere else does not play audio.
                        ImageView imageView = (ImageView) view
                                .findViewById(R.id.babycard_gallery_image);

                        // The circle is set once from the first clicked image, with centre at half
                        // its right and bottom edges and radius half its right edge.
                        if (mImageCircleX == -1 || mImageCircleX == 0) {
                            mImageCircleX = imageView.getRight() / 2;
                            mImageCircleY = imageView.getBottom() / 2;
                            mImageCircleR = mImageCircleX;
                        }

                        // Example: image right 400 and bottom 300 give centre (200,150) and radius
                        // 200. A click at (350,150) is 150 away and plays the audio.
                        int dx = mImageClickX - mImageCircleX;
                        int dy = mImageClickY - mImageCircleY;
                        int distance = (int) Math.sqrt(dx * dx + dy
                                * dy);

                        // Outside the circle, the click only resets the stored point.
                        if (distance < mImageCircleR) {
                            // play audio
                            String audioPath = "";
                            CurrentCard.CardData cardData = mCard.getCardData();

                            if (cardData != null) {
                                if (!"".equals(mCard.getCardData()
                                        .getAudioPath())) {
                                    audioPath = Utils.ROOT_PATH
                                            + mCard.getCardData()
                                                    .getAudioPath();
                                }
                            }

                            stopAudioPlay();
                            playAudio(audioPath);
                        }

                        // Reset so the next click needs a fresh touch-down on the image.
                        mImageClickX = -1;
                        mImageClickY = -1;
                    }

                }
            });
        }

        /*
         * Back button listener
         */
        if (mBackBtn != null) {

            // Works like the back key in onKeyDown. In edit mode the first press saves the image,
            // and afterwards the activity finishes once the save is written.
            mBackBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.log(TAG, "back btn clicked");

                    // Back goes straight to the browser when the image view is missing.
                    if (mCardImageView != null) {
                        if (mCardImageView.getEditable()) {

                            // Repeated presses are ignored while the save for the first one is
                            // still running.
                            if (isBackKeyPressed) {
                                Utils.log(TAG, "back key has been pressed");
                            } else {
                                Utils.log(TAG, "strat invoke imageEditDone");
                                // addImage sees this flag and tells the adapter to finish after
                                // the thumbnail save.
                                isBackKeyPressed = true;
                                mHandler.sendEmptyMessage(MSG_IMAGE_EDIT_DONE);
                            }
                        } else {
                            Utils.log(TAG, "mCardImageView getEditable is false");

                            if (isBackKeyPressed) {
                                Utils.log(TAG, "do not finish the activity");
                            } else {
                                // Outside edit mode, back returns to the browser with the current
                                // card index.
                                finishActivity(false);
                            }
                        }// end if mCardImageView editable
                    } else {
                        finishActivity(false);
                    }// end if mCardImageView

                }
            });

        }// end back btn

        /*
         * Menu button listener
         */
        if (mMenuBtn != null) {

            // The menu never opens over the image editor. The edit is saved first, and
            // MSG_THUMBNAIL_UPDATED opens the menu later.
            mMenuBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Utils.log(TAG, "menu btn clicked");

                    // Outside edit mode the menu opens at once.
                    if (!mCardImageView.getEditable()) {
                        showMenu();
                    } else {
                        // editImageDone only queues a gallery refresh. The thumbnail message that
                        // reads needsShowMenu comes later through the handler, so setting the flag
                        // afterwards still works.
                        editImageDone();
                        needsShowMenu = true;
                    }
                }
            });

        }// end menu button

        /*
         * Card image : pan,touch,zoom, etc.
         */
        if (mCardImageView != null) {

            // Pans the edit image by the finger's movement between events.
            mCardImageView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    Utils.log(TAG, "card image view:on touch");

                    // Only down and move matter. Other actions leave the stored point as it is.
                    final int action = event.getAction();
                    final float x = event.getX();
                    final float y = event.getY();

                    switch (action) {
                    // Saves the start point so the first move pans by the right distance.
                    case MotionEvent.ACTION_DOWN: {
                        mLastMotionX = x;
                        mLastMotionY = y;
                        break;
                    }

                    // Pans by the distance since the last event, then centres so the image stays
                    // inside the view.
                    case MotionEvent.ACTION_MOVE: {
                        mCardImageView.panBy(x - mLastMotionX, y - mLastMotionY);
                        mCardImageView.center(true, true);
                        mLastMotionX = x;
                        mLastMotionY = y;
                        break;
                    }
                    default:
                        break;
                    }

                    // Returning false lets the view's own handling and click listener still see
                    // each event.
                    return false;
                }
            });
            // Setting a click listener makes the view clickable. A clickable view takes the down
            // event, so the move events keep coming to the touch listener above.
            if (mCardImageView != null) {
                mCardImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.log(TAG, "card image must register onClick()!");
                    }
                });
            }
        }

        /*
         * Audio button listener
         */
        if (mCardAudioBtn != null) {

            // Plays the current card's audio in the edit layer. This path does not stop sound that
            // is already playing.
            mCardAudioBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.log(TAG, "audio btn clicked");

                    // Card audio paths are stored relative to the root path. An empty path means
                    // the card has no audio.
                    String audioPath = "";
                    CurrentCard.CardData cardData = mCard.getCardData();

                    if (cardData != null) {
                        if (!"".equals(mCard.getCardData().getAudioPath())) {
                            audioPath = Utils.ROOT_PATH
                                    + mCard.getCardData().getAudioPath();
                        }
                    }

                    if ("".equals(audioPath)) {
                        Utils.log(TAG, "no audio resource");
                    } else {
                        // Plays through mPlayer, which onResume has created.
                        mPlayer.play(audioPath);
                    }

                }
            });

        }// end audio button

        /*
         * Rotate button listener
         */
        if (mRotateBtn != null) {

            // Rotates the image being edited. The rotation is kept when addImage captures the
            // view.
            mRotateBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only has an effect while the edit buttons are clickable.
                    mCardImageView.rotate();
                }
            });

        }

        /*
         * Zoom in button listener
         */
        if (mZoomInBtn != null) {

            // Zooms in by ZOOM_STEP while the current scale is below the view's maximum, for
            // example 1.0 to 1.5.
            mZoomInBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Current scale of the image view.
                    float zoomTarget = mCardImageView.getScale();
                    if (zoomTarget < mCardImageView.mMaxZoom) {
                        mCardImageView.zoomTo(zoomTarget + ZOOM_STEP);
                    }
                }
            });

        }

        /*
         * Zoom out button listener
         */
        if (mZoomOutBtn != null) {

            // Example: 2.0 goes to 1.5, and 1.5 goes to 1.0 because it is not above 1.5. Any scale
            // of 1.5 or less, including one below 1.0, is set to 1.0.
            mZoomOutBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    float zoomTarget = mCardImageView.getScale();
                    if (zoomTarget > ZOOM_STEP * 3) {
                        mCardImageView.zoomTo(zoomTarget - ZOOM_STEP);
                    } else {
                        mCardImageView.zoomTo(1.0f);
                    }
                }
            });

        }

        /*
         * OK button listener
         */
        if (mZoomOkBtn != null) {

            // Ends the edit and saves the card image, the same as the first back press but without
            // finishing the activity.
            mZoomOkBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editImageDone();
                }
            });

        }

    } // end setupListeners()

    /**
     * 
     * Get data from intent,start create a new card or enter a exist card
     */
    private void enterCard() {

        /*
         * Displays album name
         */
        mAlbumNameView.setText(mAlbum.getAlbumName());
        // FROM_BROWSER opens an existing card at PageIndex, and FROM_NEW_PAGE creates a new card after
        // PageIndex. Any other value only shows the album name. PageIndex defaults to -1, so a new
        // card is inserted at index 0.
        int from = getIntent().getIntExtra(Utils.FROM, 0);
        // Logged only. Below, cardIndex picks the selection or the insert position.
        final int cardIndex = getIntent().getIntExtra("PageIndex", -1);
        Utils.log(TAG, "in init,card index:" + String.valueOf(cardIndex));
        // enter an existing card
        if (from == Utils.FROM_BROWSER) {
            // Opening an existing card: the adapter is attached now, and the gallery selection is
            // set only when the album repeats.
            mGallery.setAdapter(mAdapter);
            // judge the count of card
            if (mAlbum.getCardCount() == 1) {
                // A single card stays at position 0, so no selection is set.
                onlyOneCard = true;
            } else {
                onlyOneCard = false;
                // Sets onlyRefreshData, so the selection made next does not reload the card or
                // play audio.
                mAdapter.refreshData();
                // Example: 5 cards and PageIndex 3 give 50003.
                mGallery.setSelection(mAlbum.getCardCount() * SELECTION
                        + cardIndex);
            }
        } else if (from == Utils.FROM_NEW_PAGE) {

            // A new card counts as a change, so the browser gets RESULT_CODE_DATA_CHANGED and the
            // thumbnail is written on the UI thread.
            isCardChanged = true;
            newCard = true;

            // create card
            mProgressDialog = showProgressDialog(R.string.creating_card);
            // Creates the card off the UI thread. The adapter is only attached when
            // MSG_CARD_CREATED arrives, after the row exists.
            new Thread() {
            	@Override
                public void run() {
                    Message msg = new Message();
                    msg.what = MSG_CARD_CREATED;
                    msg.arg1 = NEW_FROM_BROWSER;

                    // New card folder inside the album. Its last path segment becomes the card
                    // title in insertNewCard.
                    String cardPath = Utils.createCardFolder(mAlbum
                            .getAlbumName());

                    // Inserts after cardIndex and returns cardIndex + 1, so PageIndex -1 gives
                    // index 0.
                    int newCardIndex = insertNewCard(cardIndex, cardPath);

                    // The card's xml file starts with an empty CardData.
                    createCardXml(cardPath);

                    // mCard points at the new card before the handler sets the gallery selection
                    // from its index.
                    mCard.init(newCardIndex);

                    // NEW_FROM_BROWSER makes the handler attach the adapter instead of only
                    // refreshing it.
                    mHandler.sendMessage(msg);

                }
            }.start();// end creating card thread

        }// end new card from card browser

    }

    /**
     * 
     * set the capture flag if the card data is changed
     * 
     * @param flag
     */
    private void setCaptureFlag(boolean flag) {
        // Called with the result of CurrentCard's *Changed checks, so the thumbnail is captured
        // again only when the content differs.
        needsCapture = flag;
    }

    /**
     * Cleared as soon as a capture starts, so the later getView calls of the same refresh do not
     * capture again.
     */
    private void captureDone() {
        needsCapture = false;
    }

    /**
     * Show menu of babycard,such as add image,text,audio or delete pages etc.
     */
    private void showMenu() {
        // Opens the menu dialog, which onCreateDialog builds on the first call.
        showDialog(ID_MENU_DIALOG);
    }

    /**
     * Example: index 2 of 5 cards shows "3 / 5" and returns 2. It returns -1 only when the index
     * view is missing.
     */
    private int showCardIndex() {
        if (mIndexView == null) {
            return -1;
        }
        int index = mCard.getCardIndex() + 1;
        int cardNum = mAlbum.getCardCount();
        String currentCard = String.valueOf(index);
        String totalCard = String.valueOf(cardNum);
        String indexStr = currentCard + " / " + totalCard;
        mIndexView.setText(indexStr);
        return index - 1;
    }

    /**
     * Load a certain card data
     * 
     * @param position
     *            the position of the card in the album
     * @return CardData
     */
    private CurrentCard.CardData loadCardData(int position) {

        // Stays empty when there is no row at this position, and then the method returns null.
        String path = "";
        // Finds the card row by album and position. Its Path column is read relative to
        // Utils.ROOT_PATH.
        Cursor cursor = Utils.getDBAdapter().getPageByIndex(mAlbum.getAlbumId(),
                position);
        if (null != cursor) {
            int index = cursor.getColumnIndex("Path");
            // The stored Path is relative to Utils.ROOT_PATH. A null or empty cursor leaves the
            // path empty, and this returns null: during a delete the later rows are briefly one
            // index too high.
            if (cursor.moveToFirst()) {
                path = Utils.ROOT_PATH + cursor.getString(index);
            }
            cursor.close();
            cursor = null;
        }
        // null tells the adapter to hide the audio button and leave the item unbound.
        CurrentCard.CardData cardData = null;
        if (!"".equals(path)) {
            // Reads the card's image, text and audio paths from the xml file in the card folder.
            cardData = new Loader().load(path);
        }
        return cardData;
    }

    /**
     * Add a new card after the current card and insert it into database.
     */
    private void addCard() {

        // check if there is enough disk space left
        if (!Utils.checkSpace()) {

            // Low disk space stops the add with an OK-only dialog, before any folder or row is
            // created.
            View content = LayoutInflater.from(this).inflate(
                    R.layout.dialog_content, null);
            TextView tv = (TextView) content
                    .findViewById(R.id.dialog_content_msg);
            if (tv != null) {
                tv.setText(R.string.not_enough_space);
            }

            new AlertDialog.Builder(this).setView(content)
                    .setPositiveButton(R.string.ok, null).setCancelable(false)
                    .show();
        }// if not enough space
        else {
            // only allow a maximum of 54
            if (Utils.getDBAdapter().getPageCount(mAlbum.getAlbumId()) >= Utils.MAX_CARDS_IN_ALBUM) {

                // The limit is counted in database rows for this album, so the check uses
                // getPageCount and not mAlbum.
                View content = LayoutInflater.from(this).inflate(
                        R.layout.dialog_content, null);
                TextView tv = (TextView) content
                        .findViewById(R.id.dialog_content_msg);
                if (tv != null) {
                    // The message string is filled with the limit value.
                    String msg = getString(R.string.max_pages,
                            Integer.valueOf(Utils.MAX_CARDS_IN_ALBUM));
                    tv.setText(msg);
                }

                new AlertDialog.Builder(this).setView(content)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(false).show();
            } else {

                Utils.getDBAdapter().getPageCount(mAlbum.getAlbumId());
                // Marks the album changed for the browser, and newCard makes the thumbnail write
                // happen on the UI thread.
                isCardChanged = true;

                // The creating dialog stays up until MSG_CARD_CREATED dismisses it.
                mProgressDialog = showProgressDialog(R.string.creating_card);

                newCard = true;

                // Creates the card after the current one off the UI thread. Example: current index
                // 2 inserts index 3, and mCard moves there.
                new Thread() {
                	@Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = MSG_CARD_CREATED;
                        msg.arg1 = NEW_FROM_CARD;

                        // Read on the worker thread, so the new card goes after whichever card is
                        // selected when the thread runs.
                        int cardIndex = mCard.getCardIndex();

                        String cardPath = Utils
                                .createCardFolder(mAlbum.getAlbumName());

                        int newCardIndex = insertNewCard(cardIndex, cardPath);

                        createCardXml(cardPath);

                        mCard.init(newCardIndex);

                        // NEW_FROM_CARD makes the handler refresh the attached adapter rather than
                        // attach it again.
                        mHandler.sendMessage(msg);

                    }
                }.start();

            }

        }
    }

    /**
     * Delete CurrentCard data,remove card from database,delete the folder
     * associate with the card.
     */
    private void deleteCard() {

        // Marks the album changed and saves the selected index, the count and the folder before
        // anything moves.
        isCardChanged = true;
        int selection = mCard.getCardIndex();
        int cardCount = mAlbum.getCardCount();
        // The folder to remove after the row delete, in the multi-card path.
        mDelCardPath = mCard.getAbsoluteCardPath();
        // if this is the only card, delete it and reset the album cover
        if (cardCount == 1) {
            // Deleting the only card removes it, resets the cover and leaves the activity. The
            // gallery is never moved in this case.
            mProgressDialog = showProgressDialog(R.string.msg_del_card);
            new Thread() {
            	@Override
                public void run() {

                    // update the sqlite
                    int albumId = mAlbum.getAlbumId();
                    // Row and folder are read on the worker thread. Nothing moves mCard in this
                    // path, so they still name the card being deleted.
                    int cardIndex = mCard.getCardIndex();
                    String cardPath = mCard.getAbsoluteCardPath();
                    mAlbum.getAlbumName();
                    // Removes the row by position within the album.
                    boolean ret = Utils.getDBAdapter().deletePageByIndex(albumId,
                            cardIndex);
                    if (ret) {
                        Utils.log(TAG, "delete card item successfully");
                        // delete the file
                        Utils.deleteDirectory(cardPath);
                    }

                    Utils.log(TAG,"update the album with empty cover");
                    // With no cards left, the album cover is set to the empty-album drawable.
                    Utils.updateAlbumCover(BabyCard.this, albumId, R.drawable.empty_album_cover);
                    // finish the activity and return to the CardBrowser
                    mHandler.sendEmptyMessage(MSG_ALBUM_COVER_UPDATED);

                }
            }.start();
        } else {
            // The gallery first moves to a neighbour, and the delete itself runs in
            // onItemSelected. Example with 4 cards: index 3 moves to 2 and sets deleteLastCard;
            // index 1 moves to 2.
            int toSelection = 0;
            if (selection == cardCount - 1) {
                toSelection = selection - 1;
                deleteLastCard = true;

            } else {
                toSelection = selection + 1;
            }

            // if current card is the first one of the album and it will be
            // deleted
            if (selection == 0) {
                // When index 0 is deleted, the delete thread redraws the album cover from the card
                // that becomes first.
                deleteFirstCard = true;

            }
            // Must be set before setSelection, because that call leads to the onItemSelected that
            // consumes it.
            deleteCard = true;
            // Example: 4 cards moving to index 2 selects 40002.
            mGallery.setSelection(mAlbum.getCardCount() * SELECTION + toSelection);
        }
    }

    /**
     * Dismiss progress dialog,such as when creating/deleting card progress
     * dialog will display.
     */
    private void dismissProgressDialog() {
        // The reference is kept after dismiss. updateThumbnail checks isShowing before it reuses
        // the dialog.
        if (mProgressDialog != null) {
            Utils.log(TAG, "dismiss progress dialog");
            mProgressDialog.dismiss();
        }
    }

    /**
     * stop playing audio
     */
    private void stopAudioPlay() {
        // mPlayer is null between clearMemory and the next onResume.
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * play audio
     * 
     * @param audioPath
     */
    private void playAudio(String audioPath) {

        // An empty path means the card has no audio, so nothing is played.
        if ("".equals(audioPath)) {
            Utils.log(TAG, "no audio resource");
        } else {
            Utils.log(TAG, "play audio,audio path:" + audioPath);
            mPlayer.play(audioPath);
        }
    }

    /**
     * Return to the CardBrowser and finish this activity.
     * 
     * @param bDeleteCard
     */
    public void finishActivity(boolean bDeleteCard) {
        // -1 tells the browser that no card should be selected, which is used after the album's
        // last card is deleted.
        int index = -1;
        if (!bDeleteCard) {
            index = mCard.getCardIndex();
        }
        // The code is picked from isCardChanged, which every add, delete and edit path sets.
        int code = Utils.RESULT_CODE_DATA_NO_CHANGE;
        if (isCardChanged) {
            code = Utils.RESULT_CODE_DATA_CHANGED;
        } else {
            code = Utils.RESULT_CODE_DATA_NO_CHANGE;
        }
        Utils.log(TAG, "finish activity:index=" + index + ",result code=" + code);

        // Passes the album id and the last card index back to the browser.
        Intent intent = new Intent();
        intent.putExtra("Album Id ref", mAlbum.getAlbumId());
        intent.putExtra("result_key_last_index", index);
        // Starts the browser explicitly instead of returning a result, then closes this screen.
        intent.setClassName(this.getPackageName(), CardBrowser.class.getName());
        startActivity(intent);
        finish();
    }

    /**
     * Save the bitmap target to the image file and create/update the image in
     * database.CardData update also.
     */
    private void addImage() {

        // Saves the edited image: it records the path, saves the card, captures the view to
        // image.jpg, then refreshes the gallery.
        isCardChanged = true;

        // image.jpg
        String imgPath = mCard.getAbsoluteCardPath() + CARD_IMAGE_NAME;
        // The card data keeps the relative path. The file is written to the absolute one.
        String relativeImgPath = mCard.getRelativeCardPath() + CARD_IMAGE_NAME;
        // The thumbnail is captured again only if the stored image path changed.
        setCaptureFlag(mCard.imageChanged(relativeImgPath));

        // update the sqlite database
        mCard.save();

        // capture the image and save
        mImageBitmap = Utils.CaptureView(mCardImageView);
        // Utils.CaptureView is tried first. If it returns null, the view is drawn into a new
        // bitmap instead.
        if (mImageBitmap == null) {
            mImageBitmap = getImageViewBitmap(mCardImageView);
        }
        // Nothing is written when both captures fail, so the old image file, if any, stays.
        if (mImageBitmap != null) {
            Utils.saveBitmapToFile(mImageBitmap, imgPath);
        }

        // finish activity after the card is saved
        if (isBackKeyPressed) {
            // The next getView message carries FINISH_ACTIVITY, so the activity ends after the
            // thumbnail save.
            mAdapter.finishActivity();
        }

        // The capture is only needed for the file, so it is released at once.
        if (mImageBitmap != null) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }

        // Rebinding the gallery triggers getView, which posts MSG_UI_UPDATED and starts the
        // thumbnail capture.
        mAdapter.update();

    }

    /**
     * Add text.Set up TextView and create/update data into database. CardData
     * update also.
     * 
     * @param text
     *            the card text
     */
    private void addText(String text) {

        // Same pattern as addAudio: mark changed, capture only on a real change, save, rebind.
        isCardChanged = true;

        // Empty text is accepted, and the gallery then shows the default text image.
        setCaptureFlag(mCard.textChanged(text));

        // Writes the card data before the gallery reloads it from disk in getView.
        mCard.save();

        // Triggers getView and then the thumbnail capture.
        mAdapter.update();

    }

    /**
     * Add audio.Adding audio path into database.If the audio already exits,
     * replace the old one.CardData update also.
     * 
     * @param path
     *            the destination path of the audio
     */
    private void addAudio(String path) {

        // path is relative to the root path, both from the copy and from Record.
        isCardChanged = true;

        // The thumbnail is captured again only if the audio path changed.
        setCaptureFlag(mCard.audioChanged(path));

        mCard.save();

        mAdapter.update();

    }

    private void createCardXml(String path) {

        // A new card starts with empty card data and is written to the card folder.
        CurrentCard.CardData cardData = new CurrentCard.CardData();

        // save the cardxml file
        Saver saver = new Saver();
        // insertNewCard records this folder plus babycard.xml as the card's xml path.
        saver.save(path, cardData);

    }

    /**
     * Insert a new card into database.
     * 
     * @param cardIndex
     *            card index.it is also the card position on the UI.
     * @param path
     *            new card path
     * @return the new card index.
     */
    private int insertNewCard(int cardIndex, String path) {
        // create Page in database
        String tempPath = path.substring(0, path.length() - 1);
        // path ends with a separator, which is dropped first, so "a/b/" gives the title "b".
        int index = tempPath.lastIndexOf("/");
        String title = tempPath.substring(index + 1, tempPath.length());
        int albumId = mAlbum.getAlbumId();
        // The new row gets the album id, today's date, the folder path, the title and the xml
        // path.
        PageItem pageItem = new PageItem();
        pageItem.setAlbumID(albumId);
        pageItem.setPageDate(Utils.getDate());
        pageItem.setPagePath(path);
        pageItem.setPageTitle(title);
        pageItem.setPageXmlPath(path + "babycard.xml");
        // The database inserts the row after cardIndex within the album.
        Utils.getDBAdapter().insertPageAfterward(albumId, cardIndex, pageItem);
        // The row is placed right after cardIndex, so its index is one more.
        return cardIndex + 1;
    }

    /**
     * Update image thumbnail of album and card
     */
    private void updateThumbnail(final int finishFlag) {
        // Runs for each MSG_UI_UPDATED, so once per bound gallery view. needsCapture is cleared at
        // once, so only the first call after a change captures. A new card's thumbnails are
        // written here on the UI thread. Other thumbnails are written on a worker thread under a
        // saving dialog, and finishFlag is passed on in MSG_THUMBNAIL_UPDATED.
        if (needsCapture) {
            // Captures the whole gallery at screen size. The same bitmap is then scaled for the
            // card and merged for the album.
            Utils.log(TAG, "capture view and update thumbnail");
            // May return null on low memory, and the thumbnail columns are then stored as null.
            mCardBitmap = getCardViewBitmap(mGallery);
            if (mCardBitmap == null) {
                Utils.log(TAG, "card bitmap is null");
            }
            // Cleared before the writes start, so getView calls that come in meanwhile do not
            // capture again.
            captureDone();

            // New card path: the thumbnails are written on the UI thread, and the finish flag is
            // not passed on.
            if (newCard) {
                updateCardThumbnail(mCardBitmap);
                // The album cover is the first card, so it is only redrawn when that card changed.
                if (mCard.getCardIndex() == 0) {
                    updateAlbumThumbnail(mCardBitmap);
                }
                newCard = false;
            } else {
                // Keeps a saving dialog that is already showing, such as the one from
                // startCopyAudio, instead of opening a second one.
                if (mProgressDialog != null) {
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog = showProgressDialog(R.string.message_saving_card);
                    }
                } else {

                    mProgressDialog = showProgressDialog(R.string.message_saving_card);
                }
                // The thumbnail writes run off the UI thread and then hand finishFlag to the
                // handler.
                new Thread() {
                	@Override
                    public void run() {
                        updateCardThumbnail(mCardBitmap);
                        if (mCard.getCardIndex() == 0) {
                            updateAlbumThumbnail(mCardBitmap);
                        }
                        Message msg = new Message();
                        msg.what = MSG_THUMBNAIL_UPDATED;
                        // FINISH_ACTIVITY here makes the handler post MSG_FINISH_ACTIVITY after
                        // dismissing the dialog.
                        msg.arg1 = finishFlag;
                        mHandler.sendMessage(msg);
                    }
                }.start();
            }
        } else {
            Utils.log(TAG, "do not need capture view");
        }

    }

    /**
     * The result is assigned to mCardBitmap by its callers, so the previous capture is recycled
     * first.
     */
    private Bitmap getCardViewBitmap(View src) {

        // release it first
        if (mCardBitmap != null && !mCardBitmap.isRecycled()) {
            mCardBitmap.recycle();
            mCardBitmap = null;
        }

        Bitmap bitmap = null;
        try {
            // Example: a 480x800 screen needs 480*800*4 = 1,536,000 bytes in ARGB_8888. Out of
            // memory leaves bitmap null.
            bitmap = Bitmap.createBitmap(Utils.DM.widthPixels,
                    Utils.DM.heightPixels, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
            Utils.log(TAG, "can not capture card view,out of memory!");
        }

        Canvas canvas = null;
        if (bitmap != null) {
            canvas = new Canvas(bitmap);
        }
        // Draws the view as it is now, so the gallery must already show the card to capture.
        if (canvas != null) {
            src.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Same as getCardViewBitmap, but sized to the view and releasing mImageBitmap.
     */
    private Bitmap getImageViewBitmap(View src) {

        // release it first
        if (mImageBitmap != null && !mImageBitmap.isRecycled()) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }

        // The view's current size. A bitmap of that size holds the full visible image.
        int w = src.getWidth();
        int h = src.getHeight();

        Bitmap bitmap = null;
        try {
            // Out of memory leaves the result null, and addImage then skips the save.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
            Utils.log(TAG, "can not capture image view,out of memory!");
        }

        Canvas canvas = null;
        if (bitmap != null) {
            canvas = new Canvas(bitmap);
        }
        if (canvas != null) {
            src.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Save bitmap to file
     * 
     * @param bmp
     *            the bitmap need to be saved
     * @param outputPath
     *            the save path
     */
    private void saveBitmapToFile(Bitmap bmp, String outputPath) {
        // Null bitmaps and empty paths are skipped. An empty path is logged.
        if (bmp != null) {
            if (outputPath != null && !"".equals(outputPath)) {
                File file = new File(outputPath);
                // An existing file is removed before writing.
                if (file.exists()) {
                    file.delete();
                }
                try {
                    // Write errors are only printed, and the method returns without reporting
                    // them.
                    FileOutputStream fos = new FileOutputStream(file);

                    // PNG is lossless, so the quality value does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 99, fos);

                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Utils.log(TAG, "saveBitmapToFile,path==null");
            }
        }
    }

    /**
     * Update the thumbnail of the card in sqlite database.
     * 
     * @param cardBmp
     *            the captured view
     */
    public void updateCardThumbnail(Bitmap cardBmp) {
        // find card item
        int cardId = mCard.getCardId();
        Utils.log(TAG, "update card thumbnail,card id is:" + cardId);

        // Only the PageThumb column is updated, on the row with the card's _id.
        ContentValues cv = new ContentValues();

        // With no capture, PageThumb is set to SQL NULL.
        if (cardBmp != null) {
            Utils.log(TAG, "save card thumbnail");
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            Bitmap thumbBitmap = null;
            try {
                // Scales to the fixed thumbnail size without filtering. Out of memory stores NULL
                // instead.
                thumbBitmap = Bitmap.createScaledBitmap(cardBmp,
                        Utils.DECODED_THUMBNAIL_WIDTH, Utils.DECODED_THUMBNAIL_HEIGHT, false);
            } catch (OutOfMemoryError ex) {
                /*
                 * set thumbnail to be null
                 */
                ex.printStackTrace();
                // PageThumb is set to NULL so an old thumbnail is not kept after a failed scale.
                byte[] va = null;
                cv.put("PageThumb", va);
            }

            if (thumbBitmap != null) {
                // Stored as PNG bytes, and the scaled copy is released afterwards.
                thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                cv.put("PageThumb", os.toByteArray());
                thumbBitmap.recycle();
            }

            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // if saving card thumbnail fails,save an empty one
            Utils.log(TAG, "save thumbnail fail");
            byte[] va = null;
            cv.put("PageThumb", va);
        }
        // The row is picked by its primary key taken from mCard.
        Utils.getDBAdapter().getDB().update("PagesTable", cv, "_id=" + cardId,
                null);
    }

    /**
     * Update the thumbnail of the album in sqlite database.
     * 
     * @param cardBmp
     */
    public void updateAlbumThumbnail(Bitmap cardBmp) {

        // the album cover
        ContentValues cv = new ContentValues();

        // cover.png
        String coverPath = Utils.ROOT_PATH + mAlbum.getAlbumName() + "/"
                + "cover.png";
        // CoverPath is stored relative to the root path. The file itself is written under the
        // absolute path.
        String relativeCoverPath = mAlbum.getAlbumName() + "/" + "cover.png";
        // cover_border1.png
        int borderId = mAlbum.getCoverId() - 1;
        // The album's cover id picks the border. Ids 1 to 3 pick the three borders in order, for
        // example id 2 picks cover_border2.
        int[] borderArray = new int[] { R.drawable.cover_border1,
                R.drawable.cover_border2, R.drawable.cover_border3 };
        Bitmap coverBitmap = null;
        Bitmap borderBitmap = null;
        try {
            // Out of memory leaves the border null, and mergeBitmap then receives null.
            borderBitmap = BitmapFactory.decodeResource(getResources(), borderArray[borderId]);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        try {
            // Merges the border and the card capture into the cover image.
            coverBitmap = Utils.mergeBitmap(borderBitmap, cardBmp);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }

        if (coverBitmap != null) {
            Utils.log(TAG, "save cover thumbnail");
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // The same cover goes into the AlbumThumb column as PNG bytes and into cover.png
            // below.
            coverBitmap.compress(Bitmap.CompressFormat.PNG, 40, os);

            cv.put("AlbumThumb", os
                    .toByteArray());
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Writes cover.png in the album folder.
            saveBitmapToFile(coverBitmap, coverPath);
            coverBitmap.recycle();
        } else {
            Utils.log(TAG, "album thumbnail is null");
            byte[] va = null;
            cv.put("AlbumThumb", va);
        }

        // Both temporary bitmaps are released. The card capture is not released here, because it
        // belongs to the caller.
        if (borderBitmap != null) {
            borderBitmap.recycle();
        }
        // CoverPath is written even when the merge failed and AlbumThumb was set to NULL.
        cv.put("CoverPath", relativeCoverPath);
        // Updates only this album's row.
        Utils.getDBAdapter().getDB().update("AlbumsTable", cv,
                "_id=" + mAlbum.getAlbumId(), null);
    }

    /**
     * Edit card image
     * 
     * @param imgPath
     *            image path
     */
    private void editImage(String imgPath) {
        // Edit mode turns on before anything else, so the listeners and the bitmap see the
        // editable state.
        mCardImageView.enableEditable(); // Invoke this method before
                                            // setImageBitmap()!!
        setImageEditButtonClickable(true);
        // The gallery area is hidden while the edit layer is shown.
        hideGallery();
        showImageEditLayer();

        // The edit layer's text and audio button are filled the same way as a gallery item.
        CurrentCard.CardData cardData = mCard.getCardData();
        String text = "";
        String audioPath = "";
        if (cardData != null) {
            text = cardData.getText();
            if (!"".equals(cardData.getAudioPath())) {
                audioPath = Utils.ROOT_PATH + cardData.getAudioPath();
            }
        }
        // Empty text shows the default text image. Otherwise the text is shown on a transparent
        // background.
        if (("").equals(text)) {
            mCardTextView.setText("");
            mCardTextView
                    .setBackgroundResource(R.drawable.default_text_image);
        } else {
            mCardTextView.setBackgroundResource(R.drawable.transparent);
            mCardTextView.setText(cardData.getText());
        }
        // The audio button shows the invalid image when the card has no audio.
        if (("").equals(audioPath)) {
            mCardAudioBtn
                    .setBackgroundResource(R.drawable.audio_play_btn_invalid);
        } else {
            mCardAudioBtn.setBackgroundResource(R.drawable.audio_play_btn);
        }

        // Loads the picked or captured file into the image view.
        showEditImage(imgPath);

    }

    /**
     * Edit image done
     */
    private void editImageDone() {

        // Leaves edit mode and shows the gallery before saving, so addImage captures the image
        // view as the user left it.
        mCardImageView.disableEditable();
        setImageEditButtonClickable(false);
        hideImageEditLayer();
        showGallery();
        // Writes image.jpg and the card data, then starts the gallery refresh.
        addImage();

        // clear the image loader so the edited picture is reloaded
        mAsyncImageLoader.clear();
    }

    /**
     * Edit image after user select or camera capture the image.
     * 
     * @param imgPath
     *            image path
     */
    private void showEditImage(String imgPath) {
        // Clears the image view and releases its previous bitmap before loading a new one, so two
        // full images are not held at once.
        mCardImageView.clear();
        mCardImageView.setBackgroundResource(R.drawable.black);

        // release first
        if (mCardImageView.mBitmap != null) {
            // The view's bitmap field is released by hand and set to null.
            mCardImageView.mBitmap.recycle();
            mCardImageView.mBitmap = null;
        }

        try {
            // Loads the file with the fixed arguments shown. Out of memory leaves the bitmap null.
            mCardImageView.mBitmap = Utils.LoadBitmap(imgPath, 360, 0, false);
        } catch (OutOfMemoryError e) {
            Utils.log(TAG, "out of memory:load card image");
        }

        // A file that cannot be loaded leaves edit mode at once with the default image as
        // background.
        if (mCardImageView.mBitmap == null) {
            Utils.log(TAG, "bitmap of card image is null");
            mCardImageView
                    .setBackgroundResource(R.drawable.default_card_image);
            // Still runs addImage, so the card is saved with whatever the view draws.
            editImageDone();
        } else {
            // Shows the bitmap with a fresh base transform for panning and zooming.
            mCardImageView.setImageBitmapResetBase(mCardImageView.mBitmap,
                    true);
        }
    }

    /**
     * Show edit image layer
     */
    private void showImageEditLayer() {
        // Shows the editor, which editImage pairs with hideGallery.
        mImageEditLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Hide edit image layer
     */
    private void hideImageEditLayer() {
        // Hides the editor, which editImageDone pairs with showGallery.
        mImageEditLayer.setVisibility(View.GONE);
    }

    /**
     * Show gallery
     */
    private void showGallery() {
        // The area around the gallery becomes visible again after editing.
        mGalleryArea.setVisibility(View.VISIBLE);
    }

    /**
     * Hide gallery
     */
    private void hideGallery() {
        // Hides the whole area around the gallery while editing.
        mGalleryArea.setVisibility(View.GONE);
    }

    /**
     * Set whether buttons is clickable
     * 
     * @param clickable
     *            clickable or not
     */
    private void setImageEditButtonClickable(boolean clickable) {
        // The edit buttons can only be clicked in edit mode.
        if (mRotateBtn != null) {
            mRotateBtn.setClickable(clickable);
        }
        if (mZoomInBtn != null) {
            mZoomInBtn.setClickable(clickable);
        }
        if (mZoomOutBtn != null) {
            mZoomOutBtn.setClickable(clickable);
        }
        if (mZoomOkBtn != null) {
            mZoomOkBtn.setClickable(clickable);
        }
    }

    /*
     * Create the dialog when showDialog is called first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Each dialog is built once, the first time its id is shown, then reused. Its listeners
        // read mCard when they fire, so they always act on the current card.
        switch (id) {
        case ID_MENU_DIALOG:

            View menuView = LayoutInflater.from(this).inflate(
                    R.layout.babycard_menu_dialog, null);

            // Menu entries each dismiss the menu first, then start their action.
            mMenuDialog = new Dialog(this, R.style.DialogBgTransparent);

            // Add Card
            View addCard = menuView.findViewById(R.id.menu_add_card);
            addCard.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Utils.log(TAG, "onClick(): add card");

                    // Add card
                    if (mMenuDialog != null) {
                        mMenuDialog.dismiss();
                    }
                    // Space and card-limit checks are inside addCard.
                    addCard();
                }
            });

            // Delete Card
            View deleteCard = menuView.findViewById(R.id.menu_delete_card);
            // Deleting asks for confirmation. OK calls deleteCard, and cancel does nothing.
            deleteCard.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (mMenuDialog != null) {
                        mMenuDialog.dismiss();
                    }

                    View content = LayoutInflater.from(BabyCard.this).inflate(
                            R.layout.dialog_content, null);
                    TextView tv = (TextView) content
                            .findViewById(R.id.dialog_content_msg);
                    if (tv != null) {
                        tv.setText(R.string.confirm_to_delete_card);
                    }

                    // OK starts the delete. Cancel closes the dialog without changing anything.
                    new AlertDialog.Builder(BabyCard.this)
                            .setView(content)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            deleteCard();

                                        }
                                    }).setNegativeButton(R.string.cancel, null)
                            .show();

                }
            });

            // Add image
            View addImage = menuView.findViewById(R.id.menu_add_image);
            addImage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Utils.log(TAG, "onClick(): add image");

                    if (mMenuDialog != null) {
                        mMenuDialog.dismiss();
                    }
                    // Opens the image source choice: gallery or camera.
                    showDialog(ID_MENU_ADD_IMAGE_DIALOG);
                }
            });

            // Add text
            View addText = menuView.findViewById(R.id.menu_add_text);
            addText.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Utils.log(TAG, "onClick(): add text");

                    if (mMenuDialog != null) {
                        mMenuDialog.dismiss();
                    }
                    // The dialog exists once this returns, because onCreateDialog builds it on the
                    // first show.
                    showDialog(ID_TEXT_INPUT_DIALOG);

                    // set load hint
                    if (mTextInputDialog != null) {
                        // The field is empty here because the dismiss listener clears it, so
                        // appending shows exactly the card's current text.
                        EditText edit = (EditText) mTextInputDialog
                                .findViewById(R.id.input_dialog_text);
                        edit.setHint(R.string.enter_card_text_hint);

                        // append edit text
                        String text = "";
                        CurrentCard.CardData cardData = mCard.getCardData();
                        if (cardData != null) {
                            text = cardData.getText();
                        }
                        // Adds the current text so the user edits it instead of typing it again.
                        edit.append(text);

                    }// end set load hint

                }
            });

            // Add audio
            View addAudio = menuView.findViewById(R.id.menu_add_audio);
            addAudio.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Utils.log(TAG, "onClick(): add audio");

                    if (mMenuDialog != null) {
                        mMenuDialog.dismiss();
                    }
                    showDialog(ID_MENU_ADD_AUDIO_DIALOG);
                }
            });

            // Tapping outside closes the menu without any action.
            mMenuDialog.setContentView(menuView);
            mMenuDialog.setCanceledOnTouchOutside(true);
            return mMenuDialog;

        case ID_MENU_ADD_IMAGE_DIALOG:

            View addImageView = LayoutInflater.from(this).inflate(
                    R.layout.add_image_menu_dialog, null);

            mAddImageDialog = new Dialog(this, R.style.DialogBgTransparent);

            // add image from local sdcard
            View addImageLocal = addImageView
                    .findViewById(R.id.menu_add_image_local);
            addImageLocal.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Utils.log(TAG, "onClick(): add image local");

                    if (mAddImageDialog != null) {
                        mAddImageDialog.dismiss();
                    }

                    // Must load data first.
                    if (mCard.getCardData() != null) {
                        // Image actions need loaded card data, because addImage and the card save
                        // work on it.
                        addImageFromLocal();
                    }

                }
            });

            // add image from local camera
            View addImageCamera = addImageView
                    .findViewById(R.id.menu_add_image_camera);
            addImageCamera.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Utils.log(TAG, "onClick(): add image camera");

                    if (mAddImageDialog != null) {
                        mAddImageDialog.dismiss();
                    }

                    // Must load data first.
                    if (mCard.getCardData() != null) {
                        addImageFromCamera();
                    }

                }
            });

            // Tapping outside closes the image source choice.
            mAddImageDialog.setContentView(addImageView);
            mAddImageDialog.setCanceledOnTouchOutside(true);
            return mAddImageDialog;

        case ID_MENU_ADD_AUDIO_DIALOG:

            View addAudioView = LayoutInflater.from(this).inflate(
                    R.layout.add_audio_menu_dialog, null);

            mAddAudioDialog = new Dialog(this, R.style.DialogBgTransparent);

            // add audio from local sdcard
            View addAudioLocal = addAudioView
                    .findViewById(R.id.menu_add_audio_local);
            addAudioLocal.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Utils.log(TAG, "onClick(): add audio local");

                    if (mAddAudioDialog != null) {
                        mAddAudioDialog.dismiss();
                    }

                    // Must have CardData to onClick()
                    if (mCard.getCardData() != null) {
                        // Audio actions need loaded card data, because addAudio works on it.
                        addAudioFromLocal();
                    }

                }
            });

            // add audio from local mic
            View addAudioMic = addAudioView
                    .findViewById(R.id.menu_add_audio_mic);
            addAudioMic.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Utils.log(TAG, "onClick(): add audio mic");

                    if (mAddAudioDialog != null) {
                        mAddAudioDialog.dismiss();
                    }

                    // Must load data first
                    if (mCard.getCardData() != null) {
                        addAudioFromMic();
                    }

                }
            });

            mAddAudioDialog.setContentView(addAudioView);
            mAddAudioDialog.setCanceledOnTouchOutside(true);
            return mAddAudioDialog;

        case ID_TEXT_INPUT_DIALOG:

            View inputView = LayoutInflater.from(this).inflate(
                    R.layout.input_dialog, null);

            mTextInputDialog = new Dialog(this, R.style.DialogBgTransparent);

            // OK hides the keyboard, closes the dialog and saves the trimmed text.
            Button btnOk = (Button) inputView
                    .findViewById(R.id.dialog_confirm_btn);

            if (btnOk != null) {
                btnOk.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // Read from the dialog before the dismiss listener empties it.
                        EditText editText = (EditText) mTextInputDialog
                                .findViewById(R.id.input_dialog_text);
                        if (editText != null) {
                            // The keyboard is hidden before dismiss so it does not stay on screen.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    editText.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);

                            mTextInputDialog.dismiss();
                            // Example: "  hello " becomes "hello". An all-blank entry becomes
                            // empty text.
                            String text = editText.getText().toString().trim();

                            if (text != null) {
                                // Must add data first!!!
                                if (mCard.getCardData() != null) {
                                    // Saved only when the card's data is loaded.
                                    addText(text);
                                }
                            }
                        } // end if EditText

                    }// end if onClick()
                });
            } // end if OkButton

            Button btnCancel = (Button) inputView
                    .findViewById(R.id.dialog_cancel_btn);
            if (btnCancel != null) {

                btnCancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        mTextInputDialog.dismiss();
                    }
                });// end if onClick()
            }// end if CancelButton

            // Cancelling only logs, and dismissing then clears the field.
            mTextInputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    Utils.log(TAG, "text input dialog onCancel()");
                }
            });

            mTextInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    Utils.log(TAG, " text input dialog onDismiss()");
                    // set edit text to be null to free memory
                    EditText editText = (EditText) mTextInputDialog
                            .findViewById(R.id.input_dialog_text);
                    if (editText != null) {
                        // Empties the field every time the dialog closes, which the add-text
                        // action relies on.
                        editText.setText(null);
                    }
                }
            });

            EditText text = (EditText) inputView
                    .findViewById(R.id.input_dialog_text);
            // The text field is kept and gets the input filter from Utils.
            mCurrentEditText = text;
            Utils.setEditTextFilter(text);
            mTextInputDialog.setContentView(inputView);
            return mTextInputDialog;
        } // end switch

        // Unknown ids fall through to the platform default.
        return super.onCreateDialog(id);
    }

    /*
     * Pick an image from local storage by passing an intent.
     */
    private void addImageFromLocal() {

        // Any app that returns an image can answer. onActivityResult turns the returned uri into a
        // file path.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMG_PATH_FROM_LOCAL);
    }

    /*
     * Open camera to capture a image
     */

    private void addImageFromCamera() {
        // Default target in the album folder before MediaStore assigns its own file.
        mTempFile = Utils.ROOT_PATH + mAlbum.getAlbumName()
                + "/" + "tempCamera.jpg";
        String filePath = mTempFile;
        ContentValues values = new ContentValues();
        // The new MediaStore row's URI goes to the camera as EXTRA_OUTPUT, and mTempFile becomes
        // the row's DATA, the file the provider named. On RESULT_OK, onActivityResult opens it.
        values.put(MediaStore.Images.ImageColumns.TITLE, filePath);
        values.put(MediaStore.Images.ImageColumns.PICASA_ID, filePath);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filePath);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, filePath);
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, filePath);
        // Inserting a row gives a content uri that the camera writes into.
        Uri photoUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
        // The provider's DATA value replaces mTempFile when the row has one.
        if (cursor.moveToFirst()) {
            mTempFile = cursor.getString(0);
        }
        cursor.close();
        // The camera writes its picture to photoUri, and the result comes back as
        // REQUEST_IMG_PATH_FROM_CAMERA.
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(i, REQUEST_IMG_PATH_FROM_CAMERA);
    }

    /*
     * Pick an audio file from local storage with the FileExplorer.
     */
    private void addAudioFromLocal() {
        // Playback is stopped before another activity opens.
        stopAudioPlay();

        Intent intent = new Intent();
        intent.setClass(this, FileExplorer.class);
        Bundle bundle = new Bundle();
        // The file browser starts at the storage root and lists record files. It returns the
        // picked path as the "path" extra.
        bundle.putString("path", Utils.SDCARD_PATH);
        bundle.putInt(FileExplorer.FILES_FORMAT, FileExplorer.RECORD_FILES);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_AUDIO_PATH_FROM_LOCAL);
    }

    /*
     * Start a Record activity to record a sound
     */
    private void addAudioFromMic() {
        stopAudioPlay();

        // Record gets the card folder to record into, and returns the file as "audio path ref".
        Intent intent = new Intent();
        // give parameter to Record activity
        intent.putExtra("babycard_path_ref", mCard
                .getAbsoluteCardPath());
        // get audio path from Record
        intent.setClass(this, Record.class);
        startActivityForResult(intent, REQUEST_AUDIO_PATH_FROM_MIC);
    }

    /*
     * get image path or audio path from intent, and do the next steps.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            final Intent data) {

        // Each case acts only on RESULT_OK, so a cancelled picker or camera changes nothing.
        Uri uri = null;
        String imgPath = "";
        String audioPath = "";
        switch (requestCode) {

        /*
         * station 1,Choose image from sdcard
         */
        case REQUEST_IMG_PATH_FROM_LOCAL:
            if (resultCode == Activity.RESULT_OK) {

                // The picker's content uri is resolved to a file path through the DATA column.
                uri = data.getData();

                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor cursor = null;
                try {
                    // A query error is only printed and treated as a null cursor.
                    cursor = managedQuery(uri, proj, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With a cursor, the first row's DATA column is the image file to edit.
                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    imgPath = cursor.getString(column_index);
                    Utils.log(TAG, "request iamge path from local:"
                            + imgPath);
                    // The edit starts right away with the resolved file.
                    editImage(imgPath);
                } else {

                    // With no cursor the user sees the invalid-image message, and nothing changes.
                    View content = LayoutInflater.from(this).inflate(
                            R.layout.dialog_content, null);
                    TextView tv = (TextView) content
                            .findViewById(R.id.dialog_content_msg);
                    if (tv != null) {
                        tv.setText(R.string.invalid_image);
                    }

                    new AlertDialog.Builder(this).setView(content)
                            .setPositiveButton(R.string.ok, null).show();
                    Utils.log(TAG, "cursor is null");
                }
            }

            break;

        /*
         * station 2,Capture a image from camera
         */
        case REQUEST_IMG_PATH_FROM_CAMERA:
            // The camera wrote to mTempFile, which is edited the same way as a picked file.
            if (resultCode == Activity.RESULT_OK) {

                // mTempFile was set in addImageFromCamera() to the camera's MediaStore file.
                editImage(mTempFile);
            }

            break;

        /*
         * station 3,Choose audio from sdcard
         */
        case REQUEST_AUDIO_PATH_FROM_LOCAL:
            if (resultCode == Activity.RESULT_OK) {
                // The file browser returns an absolute path in "path".
                audioPath = data.getStringExtra("path");
                Utils.log(TAG, "request audio path from mic:" + audioPath);

                // check audio file size
                if (checkAudioFileSize(audioPath)) {
                    View content = LayoutInflater.from(this).inflate(
                            R.layout.dialog_content, null);
                    TextView tv = (TextView) content
                            .findViewById(R.id.dialog_content_msg);
                    if (tv != null) {
                        String msg = getString(R.string.audio_too_big,
                                Long.valueOf(Utils.MAX_AUDIO_SIZE_IN_MB));
                        tv.setText(msg);
                    }

                    // A file over the size limit is refused with a message and is not copied.
                    new AlertDialog.Builder(this).setView(content)
                            .setPositiveButton(R.string.ok, null).show();
                } else {

                    // Record is started with the copy flag and the source path. Its result arrives
                    // as REQUEST_COPY_AUDIO_FILE.
                    Intent intent = new Intent();
                    intent.putExtra("babycard_copy_audio", true);
                    intent.putExtra("babycard_path_ref", audioPath);
                    intent.setClass(this, Record.class);
                    startActivityForResult(intent,
                            REQUEST_COPY_AUDIO_FILE);

                }// if check audio size

            }
            break;

        /*
         * station 4,Get recorded audio from sdcard
         */
        case REQUEST_AUDIO_PATH_FROM_MIC:
            if (resultCode == Activity.RESULT_OK) {
                // The recorded file's path is stored as returned, without converting it.
                audioPath = data.getStringExtra("audio path ref");
                Utils.log(TAG, "request audio path from local:"
                        + audioPath);
                addAudio(audioPath);

            }

            break;

        /*
         * station 5,Copy audio file from Select folder,after copy done
         * MSG_COPY_AUDIO_DONE will be handled.
         */
        case REQUEST_COPY_AUDIO_FILE:
            if (resultCode == Activity.RESULT_OK) {
                // The copy step copies the returned file into the card folder under the name
                // "audio".
                audioPath = data.getStringExtra("audio path ref");
                final String dst = mCard.getAbsoluteCardPath()
                        + "audio";
                // The copy runs on a thread, and MSG_COPY_AUDIO_DONE adds the audio when it ends.
                startCopyAudio(dst, audioPath);

            }

            break;
        }

    }

    /*
     * (non-Javadoc) If user press the back key when editing image,just exit the
     * edit mode and update the card.Press once again,back to CardBrowser.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here. All others go to the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:

            if (mCardImageView != null) {
                // In edit mode the first back press only leaves the editor and saves. Returning
                // true keeps the default back action from closing the screen.
                if (mCardImageView.getEditable()) {

                    if (isBackKeyPressed) {
                        Utils.log(TAG, "back key has been pressed");
                        // Presses during a save are consumed and ignored.
                        return true;
                    }

                    // exit editing image
                    isBackKeyPressed = true;
                    // Posts instead of calling editImageDone, so the save runs after this key
                    // event ends.
                    mHandler.sendEmptyMessage(MSG_IMAGE_EDIT_DONE);
                    return true;
                } else {

                    if (isBackKeyPressed) {
                        Utils.log(TAG, "do not finish the activity");
                        return true;
                    } else {
                        // Starts the browser and finishes, then falls through to the default back
                        // handling.
                        finishActivity(false);
                    }
                    break;
                }// end if mCardImageView editable
            } else {
                // Without an image view, back returns to the browser.
                finishActivity(false);
            }
            break;
        default:
            break;
        }

        // Keys that were not consumed above get the default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the share, more apps, about and exit items.
        getMenuInflater().inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every selection is reported as handled, including ids not listed.
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case R.id.menu_share: 
                share(); break; 
            case R.id.menu_more_apps:
                moreApps(); break;
            case R.id.menu_about: 
                about();  break;
            case R.id.menu_exit:
                exit();   break;

        }
        return true;
    }

    /**
     * Show about dialog.
     */
    private void about() {

        // Sound is stopped before the about dialog shows.
        stopAudioPlay();

        View content = LayoutInflater.from(this).inflate(
                R.layout.dialog_content, null);

        String prefix = getString(R.string.free_prefix);
        String msg = getResources().getString(R.string.jaldetec_copyright, prefix, MainApplication.getVersionName(this));

        TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
            tv.setText(msg);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        // The feedback hint ends with the mail address, so only that trailing part becomes a link.
        TextView linkView = (TextView) content.findViewById(R.id.dialog_content_link);
        if (linkView != null) {
            String mail = getString(R.string.feedback_mail);
            linkView.setText(getString(R.string.feedback_hint, mail),
                    TextView.BufferType.SPANNABLE);
            // Example: a 40-character hint with an 18-character address puts the link span on
            // characters 22 to 40.
            int end = linkView.getText().length();
            int start = end - mail.length();
            Spannable spans = (Spannable) linkView.getText();
            // Tapping the link closes the about dialog and opens a mail chooser.
            ClickableSpan c = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (mAboutDialog != null) {
                        mAboutDialog.dismiss();
                    }
                    sendMail(null);// send mail
                }
            };
            spans.setSpan(c, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is needed for the ClickableSpan to get taps.
            linkView.setMovementMethod(LinkMovementMethod.getInstance());
            linkView.setVisibility(View.VISIBLE);
        }

        // The dialog is kept in mAboutDialog so the link can close it.
        mAboutDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                .setTitle(R.string.app_name).setView(content).setPositiveButton(R.string.ok, null)
                .show();

    }

    /**
     * Builds a feedback mail. path is an optional attachment, and the about link passes null, so
     * no file is attached.
     */
    private void sendMail(String path) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // Recipient, subject with app name and version, and a body filled with device maker,
        // product, model and OS release.
        String[] recipients = new String[] { getString(R.string.feedback_mail) };
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " "
                + MainApplication.getVersionName(this));
        String content = getString(R.string.feedback_default_content,
                Build.MANUFACTURER, Build.PRODUCT,
                Build.MODEL, Build.VERSION.RELEASE);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // Used when there is no attachment. With a file, the type follows its extension.
        String mimeType = "message/partial";
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                String fileName = file.getName();
                // .gz and .txt files get their own types, and anything else is sent as
                // octet-stream.
                if (fileName.endsWith(".gz")) {
                    mimeType = "application/x-gzip";
                } else if (fileName.endsWith(".txt")) {
                    mimeType = "text/plain";
                } else {
                    mimeType = "application/octet-stream";
                }
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }
        intent.setType(mimeType);
        // With no mail app installed the error is only printed.
        try {
            startActivity(Intent.createChooser(intent,
                    getString(R.string.email_chooser_hint)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a text message with the store link from the application.
     */
    private void share() {

        stopAudioPlay();

        // Plain text, so any app that sends text can take it.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.share_subject));
        String content = getString(R.string.share_msg,
                ((MainApplication) getApplication()).getRetailUrl());
        i.putExtra(android.content.Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(i,
                getString(R.string.share_client_chooser_hint)));
    }

    /**
     * Open android market client.
     */
    private void moreApps() {

        // Opens the store app for the current retailer, or its web page if no store app can handle
        // the link.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Neither retailer set means nothing happens.
        if (MainApplication.isRetailerGoogle()) {
            try {
                intent.setData(Uri.parse(getString(R.string.android_market_client_url)));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Fallback when no activity handles the client url.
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
     * Show a dialog for exit
     */
    private void exit() {

        // Sound is stopped before the exit dialog shows.
        stopAudioPlay();

        View content = LayoutInflater.from(this).inflate(
                R.layout.dialog_content, null);
        TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
            tv.setText(R.string.exit_message);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        // OK copies the database and then exits. Cancel does nothing.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setView(content)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // The app's database file is copied into the user data folder.
                                // Utils.copyFile takes the destination first.
                                MainApplication app = (MainApplication) getApplication();
                                String dst = MainApplication
                                        .getUserDataFolderPath()
                                        + MainApplication.getDatabaseName();
                                String src = app.getDatabasePath();
                                // Sets the exit result and asks the application to close all its
                                // activities.
                                Utils.copyFile(dst, src);
                                setResult(Utils.RESULT_CODE_EXIT);
                                ((MainApplication) getApplication()).notifyToExit();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * This adapter used in the CardGallery.Bind data into views.
     * 
     * Tip:position ranges from 0 to Integer.MAX_VALUE, we should get the
     * correct card according to the math rule that: index = position % NUM.
     */
    public class CardGalleryAdapter extends BaseAdapter {

        /**
         * One-shot finish flag: FINISH_ACTIVITY is sent in the next MSG_UI_UPDATED, then reset.
         */
        private int mFinishFlag = REMAIN_ACTIVITY;

        /**
         * Counts getView calls that had no recycled view. On the second such call no new view is
         * inflated, and the item from the earlier call is bound and returned again.
         */
        private int mNewViewCount = 0;
        /**
         * Used to inflate gallery item views.
         */
        private Context mContext;
        /**
         * Fields for the item currently being bound. They are overwritten on each getView call.
         */
        private CurrentCard.CardData mCardData;
        private View mGalleryItem;
        private ImageView mImage;
        private AutoSizeTextView mText;
        private Button mAudio;

        /**
         * Takes the context used to inflate the gallery items.
         */
        public CardGalleryAdapter(Context c) {
            mContext = c;
        }

        /**
         * Update only when the cards is changed.Such as add/delete/modify card.
         */
        public void update() {
            // Rebinds visible items, which leads to new MSG_UI_UPDATED messages and a possible
            // capture.
            notifyDataSetChanged();
        }

        /**
         * Refresh the data and skip handling of the next item selection.
         */
        public void refreshData() {
            // The flag makes the next selection, such as enterCard's setSelection, skip card
            // loading, audio and deletes.
            notifyDataSetChanged();
            onlyRefreshData = true;
        }

        /**
         * Called by addImage when back ended the edit. The next getView carries FINISH_ACTIVITY.
         */
        public void finishActivity() {
            mFinishFlag = FINISH_ACTIVITY;
        }

        @Override
        public int getCount() {
            // Read on every call, so count changes after create or delete show up on the next
            // refresh.
            int cardCount = mAlbum.getCardCount();
            Utils.log(TAG, "card num:" + String.valueOf(cardCount));

            // Integer.MAX_VALUE lets the gallery scroll around and around, and getView folds each
            // position back with a modulo.
            return onlyOneCard ? cardCount : Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            // The position is both the item and its id. Card identity comes from position % count
            // in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the image view of the item that was bound last.
         */
        public ImageView getImageView() {
            return mImage;
        }

        /**
         * return the card's UI.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Example: position 30002 with 3 cards binds card 2.
            int index = position % mAlbum.getCardCount();
            // Reads the card from the database and its xml each time an item is bound.
            mCardData = loadCardData(index);
            // A recycled view is bound again instead of inflating a new one.
            if (convertView != null) {
                Utils.log(TAG,"gallery use cached view..");
                mGalleryItem = convertView;
            } else {
                // Counts inflation requests. The check below skips exactly the second one.
                mNewViewCount++;
                // create a new view only when mNewViewCount != 2
                if (mNewViewCount != 2) {
                    mGalleryItem = LayoutInflater.from(mContext).inflate(
                            R.layout.babycard_gallery_item, null);
                }
            }
            // Looks up the image, text and audio views in the item before binding.
            findViews();
            // Fills the views and sets the touch listeners for this card index.
            setupListeners(index);

            // Every bound item posts an update. needsCapture limits the capture to the first one
            // after a change.
            Message msg = new Message();
            msg.what = MSG_UI_UPDATED;
            // mFinishFlag rides on this message as arg1 and is cleared after one use.
            // It passes through updateThumbnail() to MSG_THUMBNAIL_UPDATED, which ends the
            // activity when arg1 is FINISH_ACTIVITY. That last step only happens when a capture is
            // pending and the card is not new; on other paths the flag is dropped.
            msg.arg1 = mFinishFlag;
            if (mFinishFlag == FINISH_ACTIVITY) {
                mFinishFlag = REMAIN_ACTIVITY;
            }
            // Sent for each bound item, so a refresh with several visible items posts several
            // messages.
            mHandler.sendMessage(msg);
            return mGalleryItem;
        }

        /**
         * Find views in the Gallery
         */
        private void findViews() {
            // Looks up the image, text and audio views in the current item.
            mImage = (ImageView) mGalleryItem
                    .findViewById(R.id.babycard_gallery_image);
            mText = (AutoSizeTextView) mGalleryItem
                    .findViewById(R.id.babycard_gallery_text);
            mAudio = (Button) mGalleryItem
                    .findViewById(R.id.babycard_gallery_audio);
        }

        /**
         * Bind data into views
         * 
         * @param position
         *            the card's position
         */
        private void setupListeners(int cardIndex) {
            // Missing card data only hides the audio button. The image and text keep whatever the
            // recycled view showed.
            if (mCardData == null) {
                Utils.log(TAG, "get view error:card data is null");
                mAudio.setVisibility(View.INVISIBLE);
            } else {
                Utils.log(TAG, "get view:set up listeners");

                // Stored paths are relative. Empty means the card has no image or audio.
                String imagePath = "";
                if (!"".equals(mCardData.getImagePath())) {
                    imagePath = Utils.ROOT_PATH
                            + mCardData.getImagePath();
                }
                String text = mCardData.getText();
                String tempAudioPath = "";
                if (!"".equals(mCardData.getAudioPath())) {
                    tempAudioPath = Utils.ROOT_PATH
                            + mCardData.getAudioPath();
                }
                // Final copy so the touch listener plays this item's own audio, not whichever card
                // mCard holds.
                final String audioPath = tempAudioPath;

                // load image, if loaded fail,then set to be default image
                if ("".equals(imagePath)) {
                    mImage.setBackgroundResource(R.drawable.default_card_image);
                } else {
                    // The image is loaded only if its file exists. Otherwise the default card
                    // image is shown.
                    File f = new File(imagePath);
                    if (f.exists()) {
                        // The loader caches by card index, and clearing it forces a reload after
                        // edits.
                        Bitmap bm = mAsyncImageLoader.loadBitmap(cardIndex,
                                imagePath);
                        mImage.setImageBitmap(bm);
                    } else {// default_card_image
                        mImage.setBackgroundResource(R.drawable.default_card_image);
                    }
                }

                // load text
                if ("".equals(text)) {
                    // Empty text shows the default text image, the same rule as in editImage.
                    mText.setText("");
                    mText.setBackgroundResource(R.drawable.default_text_image);
                } else {
                    mText.setBackgroundResource(R.drawable.transparent);
                    mText.setText(text);
                }

                // load audio
                if ("".equals(audioPath)) {
                    // The invalid image tells the user the card has no audio.
                    mAudio.setBackgroundResource(R.drawable.audio_play_btn_invalid);
                } else {
                    mAudio.setBackgroundResource(R.drawable.audio_play_btn_normal);
                }

                // play audio when the audio button is pressed
                mAudio.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Cards without audio ignore the button.
                        if (!"".equals(audioPath)) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                Utils.log(TAG, "audio button touched:down");

                                // Touch-down shows the pressed image and restarts playback.
                                // Touch-up shows the normal image again.
                                mAudio.setBackgroundResource(R.drawable.audio_play_btn_pressed);

                                stopAudioPlay();
                                playAudio(audioPath);

                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                Utils.log(TAG, "audio button touched:up");

                                mAudio
                                        .setBackgroundResource(R.drawable.audio_play_btn_normal);

                            }
                        }
                        // false lets the gallery still get the event for scrolling and clicks.
                        return false;
                    }
                });

                // user may click the image to play audio
                mImage.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The touch-down point is saved for onItemClick, which checks it against
                        // the play circle.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mImageClickX = (int) event.getX();
                            mImageClickY = (int) event.getY();
                        }
                        // false so the gallery's item click still fires and reads the stored
                        // point.
                        return false;
                    }
                });

            }// end if cardDate

        }

    }

    /*
     * Free temp memory of the BabyCard
     */
    public void clearMemory() {

        // Releases playback, cached bitmaps and the image cache. onDestroy calls it.
        stopAudioPlay();

        // onResume creates a new player when this is null.
        mPlayer = null;

        // delete cached bitmap
        if (mCardBitmap != null && !mCardBitmap.isRecycled()) {
            mCardBitmap.recycle();
            mCardBitmap = null;
        }

        if (mImageBitmap != null && !mImageBitmap.isRecycled()) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }

        // Drops every cached gallery bitmap.
        if (mAsyncImageLoader != null) {
            mAsyncImageLoader.clear();
        }

    }

    @Override
    protected void onRestart() {
        // Only logs. Setup that must repeat is in onResume.
        Utils.log(TAG, "---- onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log(TAG, "onResume()");

        // create the audio player, it is set to null when destroyed
        if (mPlayer == null) {
            // A player exists from here until clearMemory.
            mPlayer = new AudioPlay(this);
        }

        // listen for sdcard unmount and share
        mReceiver = new MediaBroadcastReceiver(mHandler);
        // Listens for storage being unmounted or shared. The receiver reports through mHandler,
        // which handles MSG_MEDIA_SHARED.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: uri, so the filter must match that scheme.
        intentFilter.addDataScheme("file");
        // Registered on each resume and unregistered in onPause.
        registerReceiver(mReceiver, intentFilter);

        // SDCard has been shared
        if (Utils.checkShared()) {
            // Storage may have been shared while the activity was paused and missed the broadcast,
            // so it is checked directly.
            View content = LayoutInflater.from(this).inflate(
                    R.layout.dialog_content, null);
            TextView tv = (TextView) content
                    .findViewById(R.id.dialog_content_msg);
            if (tv != null) {
                tv.setText(R.string.media_shared);
            }

            // Unlike the handler's dialog, this one can be cancelled and leave the activity open.
            new AlertDialog.Builder(this).setView(content)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            setResult(Utils.RESULT_CODE_EXIT);
                                            ((MainApplication) getApplication())
                                                    .notifyToExit();
                                        }
                                    }).setCancelable(true).show();
        }
    }

    /**
     * Remove albums and cards from the database whose files no longer exist
     * on the sdcard.
     */
    private boolean cleanDB() {

        // Returns false when anything was removed or the root folder is missing, and true
        // otherwise.
        Utils.log(TAG, "clean db");

        boolean dbMatchesFiles = true;

        // Without the root folder nothing is checked. The first-run preference is set false, and
        // the method returns false.
        File file = new File(Utils.ROOT_PATH);
        if (!file.exists()) {
            Utils.log(TAG, "root path does not exist");
            // Stored in the app's private "shared_prefs" file.
            SharedPreferences sp = getSharedPreferences("shared_prefs", MODE_PRIVATE);
            sp.edit().putBoolean("application_first_run", false).commit();
            dbMatchesFiles = false;
        } else {
            Utils.log(TAG, "root path exists");
            // Album rows whose folder is missing are deleted.
            Cursor c = Utils.getDBAdapter().getAllAlbums();
            if (c != null) {
                // Managed cursors follow the activity lifecycle.
                startManagingCursor(c);
                /*
                 * check items in current db are all exist in the sdcard
                 */
                if (c.moveToFirst()) {
                    // Each album folder is ROOT_PATH plus the album name.
                    do {
                        int albumId = c.getInt(c
                                .getColumnIndex("_id"));
                        String albumName = c.getString(c
                                .getColumnIndex("AlbumName"));
                        // check if the file is exist
                        String albumPath = Utils.ROOT_PATH
                                + albumName;
                        if (!Utils.isFileOrFolderExists(albumPath)) {
                            Utils.log(TAG, "album:" + albumName
                                    + " does not exist");
                            // Removes the album row, and the result is marked as changed.
                            Utils.getDBAdapter().deleteAlbum(albumId);
                            dbMatchesFiles = false;
                        }
                    } while (c.moveToNext());
                }

                /*
                 * check cards
                 */
                Cursor cardCursor = Utils.getDBAdapter().getAllPages();
                // Page rows whose xml file is missing are removed with deleteAndUpdatePage.
                if (cardCursor != null) {
                    startManagingCursor(cardCursor);
                    // delete card and update that
                    if (cardCursor.moveToFirst()) {
                        do {
                            int cardId = cardCursor
                                    .getInt(cardCursor
                                            .getColumnIndex("_id"));

                            String cardName = cardCursor
                                    .getString(cardCursor
                                            .getColumnIndex("PageTitle"));
                            String cardXMLPath = cardCursor
                                    .getString(cardCursor
                                            .getColumnIndex("XmlPath"));
                            // The xml path is checked as stored in the row.
                            if (!Utils.isFileOrFolderExists(cardXMLPath)) {
                                Utils.getDBAdapter().deleteAndUpdatePage(cardId);
                                dbMatchesFiles = false;
                                Utils.log(TAG, "card:" + cardName
                                        + " does not exist");
                            }// end if
                        } while (cardCursor.moveToNext());
                    }// end if cardCursor.moveToFirst()
                } else {
                    // No page cursor keeps the method reporting a match.
                    dbMatchesFiles = true;
                }// end if cardCursor
            } else {
                dbMatchesFiles = true;
            }// end if c

        }// end if albumPath

        // true only when every album folder and card xml was found.
        return dbMatchesFiles;
    }

    @Override
    protected void onPause() {
        // Pairs with onResume: the receiver is unregistered and cleared so it is never
        // unregistered twice.
        super.onPause();
        Utils.log(TAG, "onPause()");

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Sound stops when the screen is left.
        stopAudioPlay();
        // Removes the camera file named by mTempFile, if there is one.
        Utils.deleteFile(mTempFile);
    }

    @Override
    protected void onDestroy() {
        // Releases memory and removes this activity from the application's list, which onCreate
        // added it to.
        super.onDestroy();
        Utils.log(TAG, "onDestroy()");
        // Stops sound, drops the player and releases the cached bitmaps.
        clearMemory();
        // Only a hint to the runtime to collect the released bitmaps.
        System.gc();
        ((MainApplication) getApplication()).removeActivity(BabyCard.this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When a configuration change reaches the activity, the orientation is locked to portrait.
        Utils.log(TAG, "config changed!!!!!!");
        super.onConfigurationChanged(newConfig);
        // lock the screen
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Check whether the audio file is larger than the allowed maximum size.
     * 
     * @param file
     *            the audio file path
     * @return whether the file size is over the allowed maximum value.
     */
    private boolean checkAudioFileSize(String file) {
        // A missing file has length 0 and passes the check.
        File f = new File(file);
        // Size of the picked file in bytes.
        long size = f.length();
        Utils.log(TAG, "Audio size is : " + size);
        // The limit is in megabytes, and the long literals keep the product in long. Example: a
        // limit of 5 means 5 * 1024 * 1024 = 5,242,880 bytes.
        return size > Utils.MAX_AUDIO_SIZE_IN_MB * 1024L * 1024L;
    }

    /**
     * Start copy audio and show a progress dialog. The method is called when
     * user choose some audio file from local and the file will be copied into
     * the card folder.
     * 
     * @param dst
     *            the destination file
     * @param src
     *            the source file
     */
    private void startCopyAudio(final String dst, final String src) {
        // show copying progress
        mProgressDialog = showProgressDialog(R.string.message_saving_card);
        // Copies the audio off the UI thread. The saving dialog shown first is reused by
        // updateThumbnail, which dismisses it once the thumbnail is written.
        new Thread() {
        	@Override
            public void run() {
                Utils.log(TAG, "start copy audio thread------------------");
                // Copies the file before the message is sent, so addAudio records a file that is
                // complete.
                copyFile(dst, src);
                Message msg = new Message();
                msg.what = MSG_COPY_AUDIO_DONE;
                // The handler converts this absolute path to a relative one before adding it to
                // the card.
                msg.obj = dst;
                mHandler.sendMessage(msg);

                Utils.log(TAG, "End of copy audio thread------------------");
            }
        }.start();
    }

    /**
     * Opens both files, then copies with Utils.copyStream. Errors are only printed.
     */
    private void copyFile(String dst, String src) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(src));
            out = new FileOutputStream(new File(dst));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Streams that failed to open above are still passed on, as null.
            Utils.copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show a progress dialog when do some process
     * 
     * @param resId
     *            msg resource ID
     */
    private AlertDialog showProgressDialog(int resId) {
        // A progress dialog here is an alert dialog with only the message, and no buttons or
        // spinner.
        return showAlertDialog(resId);
    }

    /**
     * Show progress dialog
     * 
     * @param msg
     *            msg string
     */
    private AlertDialog showProgressDialog(String msg) {
        // Same, taking the message text directly.
        return showAlertDialog(msg);
    }

    /**
     * Show alert dialog
     * 
     * @param resId
     *            msg resource ID
     */
    private AlertDialog showAlertDialog(int resId) {
        // Looks up the string and shows it.
        return showAlertDialog(getString(resId));
    }

    /**
     * Show alert dialog with the given message and no buttons
     * 
     * @param msg
     */
    private AlertDialog showAlertDialog(String msg) {
        // Uses the shared dialog_content layout, so it looks like the other message dialogs.
        View content = LayoutInflater.from(this).inflate(
                R.layout.dialog_content, null);
        TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
            tv.setText(msg);
        }

        // Built with the builder defaults, so the back key can cancel it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        // Shown right away. Callers keep the returned dialog in mProgressDialog to dismiss it
        // later.
        AlertDialog dialog = builder.create();
        dialog.show();

        // The returned dialog is already showing.
        return dialog;

    }
}
