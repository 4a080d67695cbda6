/*
 * Activity that lists the albums held in the database in a circular gallery, shows the highlighted
 * album's name, and lets the user create, rename and delete albums or open one in CardBrowser.
 * Gallery callbacks are wrapped in Runnables and handed to a CallbackThread; those Runnables post
 * messages to mHandler, so the view work runs on the main thread in the on... handlers. Covers are
 * filled in two stages: onRequestResource queues a ThumbnailRequest that onRenderIdle serves, and
 * a DecodeAsyncTask loop then decodes cover files around the highlighted index, tracking each
 * position in mGalleryItemStatus. Deletion is a chain of steps: remove tap, confirm dialog,
 * gallery removeItem, onItemRemoved, a background DeleteAlbumRunnable and finally
 * MSG_ON_ALBUM_DELETED. The highlighted index is saved to SharedPreferences in onStop and restored
 * in onCreate, and onResume rebuilds the gallery when the album count has changed.
 */
package com.jaldetec.babycard_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.jaldetec.babycard_free.applegrid.p.launcher.MyDraglayer;
import com.jaldetec.babycard_free.io.Loader;
import com.jaldetec.babycard_free.io.Saver;
import com.jaldetec.babycard_free.utils.AlbumItem;
import com.jaldetec.babycard_free.utils.DBAdapter;
import com.jaldetec.babycard_free.utils.MediaBroadcastReceiver;
import com.jaldetec.babycard_free.utils.PageItem;
import com.jaldetec.babycard_free.utils.Utils;
import com.jaldetec.babycard_free.view.MyGallery;
import com.midetia.library.zglEngine.CircularGalleryView;
import com.midetia.library.zglEngine.CircularGalleryView.RenderInterface;
import com.midetia.library.zglEngine.PluginListener;
import com.midetia.library.zglEngine.zglUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumBrowser extends Activity implements OnClickListener, PluginListener, RenderInterface {
	private static final String TAG = "AlbumBrowser";
	private static final String PREFS_FILE = "prefs_for_album_browser";
	/**
	 * Result codes carried in arg2 of MSG_ON_ALBUM_DELETED by DeleteAlbumRunnable; the handler
	 * updates the highlight and empty state only on SUCCESS.
	 */
	private static final int FAILED = -1;
	private static final int SUCCESS = 0;
	
	/**
	 * View modes for the album area and the page area. renderAlbumView and renderPageView switch
	 * visibility on the GALLERY and GRID values only.
	 */
	protected static final int GALLERY_VIEW_MODE = 0;
	protected static final int GRID_VIEW_MODE = 1;
	protected static final int LIST_VIEW_MODE = 2;

	/**
	 * Slide animation type. FrameworkAnimationThread keeps looping only while the type is between
	 * ANIM_EXPANDING and ANIM_COLLAPSING, and isFrameworkAnimationNeeded refuses a new slide
	 * unless the type is ANIM_NONE.
	 */
	private static final int ANIM_NONE = 0;
	private static final int ANIM_EXPANDING = 1;
	private static final int ANIM_COLLAPSING = 2;
	
	/**
	 * Reference item size handed to CircularGalleryView.setItemReferencedDimension in initGallery.
	 */
	private static final int ALBUM_GALLERY_ITEM_REFERENCED_WIDTH = 120;
	private static final int ALBUM_GALLERY_ITEM_REFERENCED_HEIGHT = 200;
	private static final int DECODED_ALBUM_WIDTH = 120;
	private static final int DECODED_ALBUM_HEIGHT = 160;
	/**
	 * Target size for page thumbnails in loadPageGrid: any bitmap that is not exactly 75x100
	 * ARGB_8888 is scaled to it, and the unscaled one is recycled.
	 */
	private static final int DECODED_THUMBNAIL_WIDTH = 75;
	private static final int DECODED_THUMBNAIL_HEIGHT = 100;
	
	/**
	 * Passed to MyDraglayer.init as rows then columns, after the page count, when the page grid is
	 * loaded.
	 */
	private static final int PAGE_GRID_COLUMNS = 5;
	private static final int PAGE_GRID_ROWS = 3;
	
	private static final int NONE_FOCUSED_STATE = -1;
	private static final int ALBUM_VIEW_FOCUSED_STATE = 0;
	private static final int PAGE_VIEW_FOCUSED_STATE = 1;
	
	/**
	 * Bundle keys that FrameworkAnimationThread uses to send each frame's margins to the handler,
	 * which applies them to the base layout on the main thread.
	 */
	private static final String KEY_FRAMEWORK_LAYOUT_LEFT_MARGIN = "framework_layout_left_margin";
	private static final String KEY_FRAMEWORK_LAYOUT_TOP_MARGIN = "framework_layout_top_margin"; 
	private static final String KEY_FRAMEWORK_LAYOUT_RIGHT_MARGIN = "framework_layout_right_margin"; 
	private static final String KEY_FRAMEWORK_LAYOUT_BOTTOM_MARGIN = "framework_layout_bottom_margin";
	
	/**
	 * What codes for mHandler. For most of them arg1 is an album position in getAllAlbums order,
	 * and arg2 carries either a gallery key or a SUCCESS/FAILED result.
	 */
	private static final int MSG_START_DECODE = 1;
	private static final int MSG_PRE_START_DECODE = 2;
	private static final int MSG_ON_GALLERY_HIGHLIGHT_CHANGED = 3;
	private static final int MSG_ON_GALLERY_ITEM_CLICKED = 4;
	private static final int MSG_ON_POST_DELETE = 5;
	private static final int MSG_START_FRAMEWORK_ANIMATION = 6;
	private static final int MSG_FRAMEWORK_ANIMATION_REQUEST_LAYOUT = 7;
	private static final int MSG_ON_FRAMEWORK_ANIMATION_STARTED = 8;
	private static final int MSG_ON_FRAMEWORK_ANIMATION_ENDED = 9;
	private static final int MSG_REQUEST_DELETE_ALBUM = 10;
	private static final int MSG_ON_GALLERY_ITEM_REMOVED = 11;
	private static final int MSG_SHOW_DIALOG = 12;
	private static final int MSG_ON_GALLERY_ITEM_REMOVE_CLICKED = 13;
	private static final int MSG_ALBUM_NAME_EXISTS = 14;
    private static final int MSG_ON_ALBUM_CREATED = 15;
    private static final int MSG_ON_ALBUM_DELETED = 16;
	
	/**
	 * Ids 1, 2, 4 and 5 are built once in onCreateDialog through showDialog; 3 and 6 are shown by
	 * displayDialog as button-less alert dialogs and kept in fields so the handler can dismiss
	 * them when the work ends.
	 */
	private static final int DIALOG_ID_EDIT_ALBUM_NAME  = 1;
	private static final int DIALOG_ID_CONFIRM_TO_DELETE_ALBUM = 2;
	private static final int DIALOG_ID_DELETING_ALBUM = 3;
	private static final int DIALOG_ID_MENU = 4;
	private static final int DIALOG_ID_INPUT = 5;
    private static final int DIALOG_ID_CREATING_ALBUM = 6;
	
	/**
	 * The slide moves the top margin by at most 400 px every 100 ms; only the vertical step is
	 * used by the animation thread.
	 */
	private static final int FRAMEWORK_ANIMATION_FRAME_INTERVAL = 100; // 100ms
    private static final int FRAMEWORK_ANIMATION_HORIZONTAL_PIXELS_PER_FRAME = 0;
	private static final int FRAMEWORK_ANIMATION_VERTICAL_PIXELS_PER_FRAME = 400;
	
	/**
	 * decodeGalleryItem gives up on a cover after this many failed file decodes, counted in
	 * ImageItemStatus.times.
	 */
	private static final int MAX_DECODE_TRYING_TIMES = 3;
	
	/**
	 * Results returned by startEditingAlbumName and finishEditingAlbumName to report whether focus
	 * changed.
	 */
	private static final int RESULT_CODE_NOTHING_DONE = 0;
    private static final int RESULT_CODE_GET_FOCUS = 1; 
    private static final int RESULT_CODE_LOSE_FOCUS = 2; 

    /**
     * Key under PREFS_FILE for the highlighted album position, written by save() in onStop and
     * read by restore() in onCreate; -1 means no album was highlighted.
     */
    private static final String PREFS_NAME_LAST_HIGHLIGHTED_ALBUM = "last_highlighted_album";
    
    /**
     * Created and registered in each onResume and unregistered and cleared in onPause, so one
     * receiver is live only while the activity is resumed. It is given mHandler to report storage
     * events.
     */
    private MediaBroadcastReceiver mReceiver;

	
	private boolean mDestroyed = false;

	/**
	 * Runs the Runnables queued from gallery callbacks. startGalleryCallbackThread creates one
	 * only when this is null, and stopGalleryCallbackThread asks it to exit and clears the field,
	 * so at most one is held at a time.
	 */
	private CallbackThread mGalleryCallbackThread = null;

	private FrameworkAnimationThread mFrameworkAnimationThread = null;
	
	private int mAlbumViewMode = GALLERY_VIEW_MODE;
	private int mPageViewMode = GALLERY_VIEW_MODE;
	
	private int mFocused = NONE_FOCUSED_STATE;
	
	private LinearLayout mAlbumGalleryContainer = null;
	
	private CircularGalleryView mAlbumGalleryView = null;
	
	private GridView mAlbumGridView = null;
	private TextView mAlbumNameView = null;
	
	private ImageButton mBackBtn = null;
	private ImageButton mMenuBtn = null;
	private ImageButton mAlbumViewModeBtn = null;
	private ImageButton mAlbumStateBtn = null;
	private ImageButton mAddAlbumBtn = null;
	private ImageButton mAddPageBtn = null;
	private ImageButton mScreenRoller = null;
	
	private MyGallery mPageGalleryView = null;
	private MyDraglayer mPageGridView = null;

	private AlbumGridViewAdapter mAlbumAdapter = null;
	private PageGridViewAdapter mPageAdapter = null;
	
	private DBAdapter mDatabase = null;
	
	/**
	 * Chooses the slide direction in prepareFrameworkAnimation: false means expand, true means
	 * collapse.
	 */
	private boolean mExpanded = false;
	
	private int mFrameworkAnimationType = ANIM_NONE;
	/**
	 * Filled once by obtainFrameworkAnimationDistance; width and height stay 0 when the last child
	 * fits the screen, and then isFrameworkAnimationNeeded returns false.
	 */
	private boolean mFrameworkAnimationDistanceObtained = false;
	private int mFrameworkAnimationDistanceWidth = 0;
	private int mFrameworkAnimationDistanceHeight = 0;
	private boolean mScreenSizeObtained = false;
	private DisplayMetrics mDisplayMetrics = null;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;

	private View mMiddleBar = null;
	
	/* Status for syncing database */
	private int mAlbumNum = 0;
	/**
	 * loadDBInfo copies mAlbumNum into mLastAlbumNum before reading a new count, so onResume can
	 * tell whether albums were added or removed while the activity was away.
	 */
	private int mLastAlbumNum = 0;
	private int mPageNum = 0;
	private int mLastPageNum = 0;
	
	/* Status for syncing gallery view items */
	private ArrayList<ImageItemStatus> mGalleryItemStatus = new ArrayList<ImageItemStatus>();
	/**
	 * mDecodeStarted stops a second DecodeAsyncTask from running its loop while one is active;
	 * mDecodeEnabled is the loop's condition, and clearing it ends the loop within one 200 ms
	 * pass.
	 */
	private boolean mDecodeStarted = false;
	private boolean mDecodeEnabled = false;
	/**
	 * Pending cover requests from onRequestResource; onRenderIdle serves the last one first and
	 * removes it only when a bitmap was set.
	 */
	private ArrayList<ThumbnailRequest> mGalleryTasks = new ArrayList<ThumbnailRequest>();
    
    /* Status for persisting data */
	private int mHighlightedAlbumIndex = -1;
	/**
	 * mLastHighlightedAlbumIndex is the saved position that loadGallery applies;
	 * mAlbumIndexToBeDeleted is set by a remove tap and reset to -1 when the confirm dialog
	 * closes; mAlbumIndexToBeHighlighted holds the position the gallery chose after a removal
	 * until onAlbumGalleryViewItemRemoved uses it.
	 */
	private int mLastHighlightedAlbumIndex = -1;
	private int mAlbumIndexToBeDeleted = -1;
	private int mAlbumIndexToBeHighlighted = -1;
	private int mPageGalleryFirstVisiblePosition = 0; 

	private List<Bitmap> mAlbumThumbnails = new ArrayList<Bitmap>();
	
	private boolean mAlbumNameViewBusy = false;
	
	private Dialog mEditAlbumNameDialog = null;
	private Dialog mMenuDialog = null;
	private Dialog mInputDialog = null;
    private AlertDialog mCreatingAlbumDialog = null;
	private AlertDialog mDeletingAlbumDialog = null;
	private AlertDialog mAboutDialog = null;
	
	/**
	 * mAlbumName is set by addAlbum before its worker thread starts, because that thread reads the
	 * name from here; the rename dialog also stores the current name here for its clash check.
	 */
	private int mAlbumId = 0;
	private String mAlbumName = null;
	
	/**
	 * Created while the activity is constructed on the main thread, so it runs on the main looper;
	 * worker threads and gallery callbacks post here so that view changes happen on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int index = -1;
			
			switch (msg.what) {
			case MSG_START_DECODE:
				Utils.log(TAG, "---- handleMessage() MSG_START_DECODE");
				// Each MSG_START_DECODE starts a new task; if a loop is already running,
				// doInBackground sees mDecodeStarted and returns at once.
				new DecodeAsyncTask().execute();
				
				break;
			case MSG_PRE_START_DECODE:
				Utils.log(TAG, "---- handleMessage() MSG_PRE_START_DECODE");
				// Views are rendered first, which may create the gallery, and only then is
				// MSG_START_DECODE queued, so the decode loop starts after the gallery and its
				// workspace exist.
				renderViews();
				
				mHandler.sendEmptyMessage(MSG_START_DECODE);
				break;
			case MSG_ON_GALLERY_HIGHLIGHT_CHANGED:
				Utils.log(TAG, "---- handleMessage() MSG_ON_GALLERY_HIGHLIGHT_CHANGED");
				index = msg.arg1;
				onAlbumGalleryViewHlChanged(index);
				break;
			case MSG_ON_GALLERY_ITEM_CLICKED:
				Utils.log(TAG, "---- handleMessage() MSG_ON_GALLERY_ITEM_CLICKED");
				index = msg.arg1;
				onAlbumGalleryViewItemClick(index);
				break;
			case MSG_ON_POST_DELETE:
				Utils.log(TAG, "---- handleMessage() MSG_ON_POST_DELETE");
				break;
			case MSG_START_FRAMEWORK_ANIMATION:
				Utils.log(TAG, "---- handleMessage() MSG_START_FRAMEWORK_ANIMATION");
				startFrameworkAnimationThread();
				
				break;
			case MSG_FRAMEWORK_ANIMATION_REQUEST_LAYOUT:
				Utils.log(TAG, "---- handleMessage() MSG_FRAMEWORK_ANIMATION_REQUEST_LAYOUT");
				// The animation thread computes the margins and sends them in the Bundle; this
				// case writes them into the base view's params, lays it out at once and sets the
				// params again so the next layout pass keeps them.
				ViewGroup base = (ViewGroup) findViewById(R.id.album_browser_base); 
				MarginLayoutParams params = (MarginLayoutParams) base.getLayoutParams();
				Utils.log(TAG, "---- handleMessage() before layout: " 
								+ params.leftMargin + "," 
								+ params.topMargin + "," 
								+ params.rightMargin + "," 
								+ params.bottomMargin);
				Bundle bundle = msg.getData();
				params.leftMargin = bundle.getInt(KEY_FRAMEWORK_LAYOUT_LEFT_MARGIN);
				params.topMargin = bundle.getInt(KEY_FRAMEWORK_LAYOUT_TOP_MARGIN);
				params.rightMargin = bundle.getInt(KEY_FRAMEWORK_LAYOUT_RIGHT_MARGIN);
				params.bottomMargin = bundle.getInt(KEY_FRAMEWORK_LAYOUT_BOTTOM_MARGIN);
				base.layout(params.leftMargin,
							params.topMargin,
							params.rightMargin,
							params.bottomMargin);
				base.setLayoutParams(params);
				break;
			case MSG_ON_FRAMEWORK_ANIMATION_STARTED:
				Utils.log(TAG, "---- handleMessage() MSG_ON_FRAMEWORK_ANIMATION_STARTED");
				onFrameworkAnimationStarted();
				
				break;
			case MSG_ON_FRAMEWORK_ANIMATION_ENDED:
				Utils.log(TAG, "---- handleMessage() MSG_ON_FRAMEWORK_ANIMATION_ENDED");
				onFrameworkAnimationEnded();
				
				break;
			case MSG_REQUEST_DELETE_ALBUM:
				Utils.log(TAG, "---- handleMessage() MSG_REQUEST_DELETE_ALBUM");
				// The progress dialog appears before the gallery starts removing the item, and it
				// is dismissed only when MSG_ON_ALBUM_DELETED arrives after the background delete.
				displayDialog(DIALOG_ID_DELETING_ALBUM);
				requestDeleteAlbum(msg.arg1);
				
				break;
			case MSG_ON_GALLERY_ITEM_REMOVED:
				Utils.log(TAG, "---- handleMessage() MSG_ON_GALLERY_ITEM_REMOVED");
				// Reached 100 ms after the gallery reports the removed item through onItemRemoved;
				// the database and file delete then runs on its own thread.
				prepareDeleteAlbum(msg.arg1);
				
				break;
			case MSG_SHOW_DIALOG:
				Utils.log(TAG, "---- handleMessage() MSG_SHOW_DIALOG");
				displayDialog(msg.arg1);
				
				break;
			case MSG_ON_GALLERY_ITEM_REMOVE_CLICKED:
				Utils.log(TAG, "---- handleMessage() MSG_ON_GALLERY_ITEM_REMOVE_CLICKED");
				onAlbumGalleryViewItemRemoveClick(msg.arg1);
				break;
            case MSG_ON_ALBUM_CREATED:
                Utils.log(TAG, "---- handleMessage() MSG_ON_ALBUM_CREATED");
                onAlbumCreated(msg.arg1);
                break;
            case MSG_ON_ALBUM_DELETED:
                Utils.log(TAG, "---- handleMessage() MSG_ON_ALBUM_DELETED");
				// The progress dialog is closed whatever the result; the highlight and empty-album
				// state are updated only when the delete succeeded.
				if (mDeletingAlbumDialog != null) {
					mDeletingAlbumDialog.dismiss();
				}
                if (msg.arg2 == SUCCESS) {
                    onAlbumGalleryViewItemRemoved(msg.arg1);
                }
                break;
            case Utils.MSG_MEDIA_SHARED: {
            	// Storage media has been shared
				LayoutInflater factory = LayoutInflater.from(AlbumBrowser.this);
				View content = factory.inflate(R.layout.dialog_content, null);
                TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
                if (tv != null) {
                	tv.setText(R.string.media_shared);
                }
				new AlertDialog.Builder(AlbumBrowser.this)
				.setView(content)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// RESULT_CODE_EXIT asks the screens below to exit as well; see onActivityResult.
						setResult(Utils.RESULT_CODE_EXIT); 
						((MainApplication) getApplication()).notifyToExit();
					}
				})
				.setCancelable(false)
				.show();
                break;
            }
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the dialog afterwards, so each dialog is
		// also kept in a field where its listeners and later callers can find its views.
		Dialog dialog = null;
		LayoutInflater factory = null;
		View content = null;
		
		switch(id) {
		case DIALOG_ID_EDIT_ALBUM_NAME:
			factory = LayoutInflater.from(this);
            content = factory.inflate(R.layout.edit_album_name_dialog, null);
            mEditAlbumNameDialog = new Dialog(this, R.style.DialogBgTransparent);
            mEditAlbumNameDialog.setContentView(content);
            Button btnOk = (Button) content.findViewById(R.id.edit_album_name_ok_btn);
            if (btnOk != null) {
            	btnOk.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The checks run in order: illegal characters, then a name already used by
						// another album, else the rename. trim never returns null, so the else-if
						// is taken whenever checkInvalidChars is false; an empty name that gets
						// past the clash check reaches saveAlbumName, which returns false for
						// length 0, so the label stays as it was.
						EditText edit = (EditText) mEditAlbumNameDialog.findViewById(R.id.edit_album_name_text);
						if (edit != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	    					imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							String name = edit.getText().toString().trim();

                            if (Utils.checkInvalidChars(name)) {
                                LayoutInflater factory = LayoutInflater.from(AlbumBrowser.this);
                                View content = factory.inflate(R.layout.dialog_content, null);
                                String msg = getString(R.string.illegal_chars_warning, "*,<,>,!,',\",|,?,:,/");
                                TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
                                if (tv != null) {
                                    tv.setText(msg);
                                }
                                new AlertDialog.Builder(AlbumBrowser.this)
                                .setView(content)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                            } else if (name != null) {
								// The highlighted album's current name is read again so that
								// saving an unchanged name is not reported as a clash; a null
								// result becomes "" so the equals call always has a value.
								mAlbumName = getAlbumNameByIndex(mHighlightedAlbumIndex);
								if (mAlbumName == null) {
									mAlbumName = "";
								}
									    								
								if (Utils.getDBAdapter().checkAlbumExist(name) && !mAlbumName.equals(name)) {
									LayoutInflater factory = LayoutInflater.from(AlbumBrowser.this);
									View content = factory.inflate(R.layout.dialog_content, null);
									TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
					                if (tv != null) {
					                	tv.setText(R.string.album_exists);
					                }
									new AlertDialog.Builder(AlbumBrowser.this)
						    		.setView(content)
						    		.setPositiveButton(R.string.ok, null)
						    		.setCancelable(false)
						    		.show();
								} else {
									// Write the modified album name 
									if (saveAlbumName(mHighlightedAlbumIndex, name)) {
										setAlbumName(name);
									}

									// The dialog closes even when the rename failed; only the
									// label update depends on saveAlbumName's result.
									mEditAlbumNameDialog.dismiss();
								}
							}
						}
					}
            	});
            }
            

            Button btnCancel = (Button) content.findViewById(R.id.edit_album_name_cancel_btn);
            if (btnCancel != null) {
            	btnCancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mEditAlbumNameDialog.dismiss();
					}
            	});
            }
            
            mEditAlbumNameDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Utils.log("DIALOG", "onCancel()");
				}
            });
            
            mEditAlbumNameDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Utils.log("DIALOG", "onDismiss()");
					// The dialog object is reused by later showDialog calls and the long-click
					// handler appends the current name, so the text is emptied here to keep names
					// from piling up.
					EditText tv = (EditText) mEditAlbumNameDialog.findViewById(R.id.edit_album_name_text);
					if (tv != null) {
						tv.setText(null);
					}
				}
            });
            dialog = mEditAlbumNameDialog;
			break;
			
		case DIALOG_ID_CONFIRM_TO_DELETE_ALBUM:
			factory = LayoutInflater.from(this);
            content = factory.inflate(R.layout.dialog_content, null);
            TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
            if (tv != null) {
            	tv.setText(R.string.confirm_to_delete_album_dialog_msg);
            }
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(content);
			builder.setPositiveButton(R.string.ok, 
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.log("DIALOG", "onClick() Positive:" + which);
						// AlertDialog runs this click handler before the dismiss listener, so the
						// index is read here before onDismiss resets it to -1.
						if (mHandler != null 
								&& mAlbumIndexToBeDeleted >= 0) {
							mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST_DELETE_ALBUM, mAlbumIndexToBeDeleted, 0));
						}
					}
				});

			builder.setNegativeButton(R.string.cancel, 
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.log("DIALOG", "onClick() Negative:" + which);
					}
				});
		
			AlertDialog alertDialog = builder.create();
			alertDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Utils.log("DIALOG", "onCancel()");
				}
			});

			alertDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Utils.log("DIALOG", "onDismiss()");
					// Cancel the operation of requested to delete an album
					mAlbumIndexToBeDeleted = -1;
				}
			});
			
			dialog = alertDialog;
			break;
            
		case DIALOG_ID_MENU:
			factory = LayoutInflater.from(this);
            content = factory.inflate(R.layout.album_browser_menu_dialog, null);
            mMenuDialog = new Dialog(this, R.style.DialogBgTransparent);
            mMenuDialog.setContentView(content);
            
			// Add album
			View item = content.findViewById(R.id.add_album_item);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.log(TAG, "onClick(): MENU Add album");
					mMenuDialog.dismiss();
					showDialog(DIALOG_ID_INPUT);
					if (mInputDialog != null) {
						EditText edt = (EditText) mInputDialog.findViewById(R.id.input_dialog_text);
						edt.setHint(R.string.enter_album_name_hint);
					}
				}
			});
			
			// Delete album
			item = content.findViewById(R.id.delete_album_item);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.log(TAG, "onClick(): MENU Delete album");
					mMenuDialog.dismiss();
					
					// Check if database is empty, if so, it is not necessary to switch gallery mode to grid mode
					boolean allowEditing = false;
					// Editing mode is entered only from REVIEW_WORKING_MODE with at least one album.
					// With no albums there is nothing to remove.
					if (mAlbumGalleryView.getWorkingMode() == CircularGalleryView.REVIEW_WORKING_MODE) {
						if (mDatabase != null) {
						    Cursor cursor = mDatabase.getAllAlbums();
                            if (cursor != null) {
                            	if (cursor.getCount() > 0) {
						        	allowEditing = true;
						        }
                            	cursor.close();
                            }
						}
					}
					if (allowEditing) {
						// Switching to edit mode is what makes remove taps ask for confirmation,
						// and it locks the other controls through isUILocked.
						mAlbumGalleryView.setWorkingMode(CircularGalleryView.EDIT_WORKING_MODE);
					}
				}
			});
			
			// The menu closes on an outside tap; each menu item closes it itself before acting.
			mMenuDialog.setCanceledOnTouchOutside(true);
			
			dialog = mMenuDialog;
			break;
		case DIALOG_ID_INPUT:
			factory = LayoutInflater.from(this);
            content = factory.inflate(R.layout.input_dialog, null);
            mInputDialog = new Dialog(this, R.style.DialogBgTransparent);
            mInputDialog.setContentView(content);
            // "OK" clicked
            Button confirmBtn = (Button) content.findViewById(R.id.dialog_confirm_btn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.log(TAG, "onClick(): MENU Add album");

                    EditText edit = (EditText) mInputDialog.findViewById(R.id.input_dialog_text);
					if (edit != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    					imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // Checks run in order: empty, illegal characters, name already used. Each
                        // failure shows a message and leaves the input dialog open with its text;
                        // only a valid name closes it and starts addAlbum.
                        String name = edit.getText().toString().trim();
                        Utils.log(TAG, "INPUT: " + name);
						
                        if (name.equals("")) {
                            LayoutInflater factory = LayoutInflater.from(AlbumBrowser.this);
                            View content = factory.inflate(R.layout.dialog_content, null);
                            TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
			                if (tv != null) {
			                	tv.setText(R.string.warning_to_enter_album_name);
			                }
                            new AlertDialog.Builder(AlbumBrowser.this)
                            .setView(content)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                        } else if (Utils.checkInvalidChars(name)) {
                        	LayoutInflater factory = LayoutInflater.from(AlbumBrowser.this);
                            View content = factory.inflate(R.layout.dialog_content, null);
                        	TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
			                String msg = getString(R.string.illegal_chars_warning, "*,<,>,!,',\",|,?,:,/");
                            if (tv != null) {
			                	tv.setText(msg);
			                }
                            new AlertDialog.Builder(AlbumBrowser.this)
                            .setView(content)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                        } else if (mDatabase.checkAlbumExist(name)) {
                            LayoutInflater factory = LayoutInflater.from(AlbumBrowser.this);
                            View content = factory.inflate(R.layout.dialog_content, null);
                            TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
			                if (tv != null) {
			                	tv.setText(R.string.album_exists);
			                }
                            new AlertDialog.Builder(AlbumBrowser.this)
                            .setView(content)
                            .setPositiveButton(R.string.ok, null)
                            .setCancelable(false)
                            .show();
                        } else {
                            // Dismissing runs the listener that empties the field, which is
                            // harmless here because the name was already read.
                            mInputDialog.dismiss();
                            addAlbum(name);
                        }
                    }
                }
            });
            // "Cancel" clicked
            Button cancelBtn = (Button) content.findViewById(R.id.dialog_cancel_btn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.log(TAG, "onClick(): MENU Delete album");
                    mInputDialog.dismiss();
                }
            });
            mInputDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText tv = (EditText) mInputDialog.findViewById(R.id.input_dialog_text);
					if (tv != null) {
						tv.setText(null);
					}
				}
            });
			// The hint is set when the dialog is first built; the menu handler sets it again after
			// later showDialog calls because this method runs only once per id.
			EditText edt = (EditText) mInputDialog.findViewById(R.id.input_dialog_text);
			edt.setHint(R.string.enter_album_name_hint);
			
            dialog = mInputDialog;
            break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log(TAG, "onCreate()"); 
        
        // Utils.DM is filled with the display metrics before the layout is inflated.
        getWindowManager().getDefaultDisplay().getMetrics(Utils.DM); 
        
        setContentView(R.layout.album_browser);
        
        // restore must run before the gallery is built, because loadGallery applies
        // mLastHighlightedAlbumIndex as the starting highlight.
        restore();
        initialise();
        
        MainApplication app = (MainApplication) getApplication();
        // The application keeps this activity until onDestroy calls removeActivity.
        app.pushActivity(this);
    }

    private void restore() {
    	SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Activity.MODE_PRIVATE);
    	mLastHighlightedAlbumIndex = prefs.getInt(PREFS_NAME_LAST_HIGHLIGHTED_ALBUM, -1);
    }
    
	private void save() {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(PREFS_NAME_LAST_HIGHLIGHTED_ALBUM, mHighlightedAlbumIndex);
	    editor.commit();
	}
    
    private void initialise() {
    	// Views and listeners are set up only when the album count can be read; if the database or
    	// its cursor is missing, the screen keeps no listeners.
    	openDatabase();

        if (loadDBInfo()) {
	    	initViews();
        }
    }
	
	private void openDatabase() {
		if (mDatabase == null) {
			mDatabase = Utils.getDBAdapter();
		}
	}
	
	/**
	 * Only drops the reference; openDatabase fetches the shared adapter again from Utils.
	 */
	private void closeDatabase() {
		if (mDatabase != null) {
			mDatabase = null;
		}
	}
	
	private boolean findViews() {
		// Any one of the four views missing makes this return false, and initViews then skips all
		// listeners, not just the missing view's.
		boolean ret = true;
		
		// Custom Title View
        mBackBtn = (ImageButton) findViewById(R.id.back_btn);
        if (mBackBtn == null) {
            Utils.log(TAG, "---- onCreate() mBackBtn is null");
            ret = false;
        }
        mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
        if (mMenuBtn == null) {
            Utils.log(TAG, "---- onCreate() mMenuBtn is null");
            ret = false;
        }

        // Album Views
        mAlbumGalleryContainer = (LinearLayout) findViewById(R.id.album_gallery_container);
        if (mAlbumGalleryContainer == null) {
        	Utils.log(TAG, "---- onCreate() mAlbumGalleryContainer is null");
        	ret = false;
        }
        
        mAlbumNameView = (TextView) findViewById(R.id.album_name_view);
        if (mAlbumNameView == null) {
            ret = false;
            Utils.log(TAG, "---- onCreate() mAlbumNameView is null");
        }
        
        return ret;
	}
	
	private void initViews() {
        if (findViews()) {
            setViewListeners();
        }
		
		return;
	}
	
	private void initPageGridView() {
		if (mPageGridView != null) {
			mPageGridView.setOnItemClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The drag layer handles the tap first; the page opens only if the layer is in
					// the UNEDITING state afterwards, so taps while items are being moved do not
					// open pages.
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
	}
	
	private boolean loadPageGrid(final int index) {
		// Looks up the album id at cursor position index, loads that album's page rows and binds
		// one scaled thumbnail per page into the grid. Each failed step empties the grid and
		// returns false; an OutOfMemoryError while reading a thumbnail stops the loop but still
		// returns true with the later slots left unbound.
		boolean done = false; 
		
		if (mPageGridView == null) {
			Utils.log(TAG, "mPageGridView is null");
			done = false;
		} else if (mAlbumNum <= 0) {
			mPageGridView.removeItems();
			done = false;
		} else {
			Cursor albumCursor = Utils.getDBAdapter().getAllAlbums();
			if (albumCursor == null) {
				mPageGridView.removeItems();
				done = false;
			} else if (!albumCursor.moveToPosition(index)) {
				mPageGridView.removeItems();
				albumCursor.close();
				done = false;
			} else {
				int albumId = albumCursor.getInt(albumCursor.getColumnIndex("_id"));
				albumCursor.close();
				
				Cursor pageCursor = mDatabase.getPage(albumId);
				if (pageCursor == null) {
					mPageGridView.removeItems();
					done = false;
				} else {
		    		int count = pageCursor.getCount();
		    		if (count <= 0 || !pageCursor.moveToFirst()) {
		    			mPageGridView.removeItems();
		    			pageCursor.close();
		    			done = false;
		    		} else {
		    			Bitmap bitmap = null;
		    			BitmapDrawable drawable = null;

		    			// Screens are reset before init so the grid starts again from the first
		    			// screen for the new page count.
		    			mPageGridView.setScreenByItemNum(0); //reset the screens
		    			
		    			mPageGridView.init(count, PAGE_GRID_ROWS, PAGE_GRID_COLUMNS);
		    			
		    			for (int i=0; i<count; i++) {
		    				try {
		    					bitmap = Utils.getPageThumbnail(pageCursor, i);
		    				} catch (OutOfMemoryError e) {
		    					e.printStackTrace();
		    					break;
		    				}
		    				
		    				int width = DECODED_THUMBNAIL_WIDTH;
							int height = DECODED_THUMBNAIL_HEIGHT;
							Bitmap.Config config = Bitmap.Config.ARGB_8888;
							
							Bitmap decoded = bitmap;
							Bitmap scaled = decoded;
							
							// Example: a 150x200 page bitmap is scaled to 75x100 and the original
							// recycled; a bitmap already 75x100 in ARGB_8888 is used as it is, and
							// a null one falls through to the blank image below.
							if (decoded != null) {
								int decodedWidth = decoded.getWidth();
								int decodedHeight = decoded.getHeight();
								Bitmap.Config decodedConfig = decoded.getConfig();
						
								if (decodedWidth != width
										|| decodedHeight != height
										|| decodedConfig != config) {
									Utils.log(TAG, "---- binView() Need to be scaled"); 
									
									// Scale the decoded bitmap
									scaled = zglUtils.getScaledBitmap(decoded, width, height, config);
									
									// Recycle the decoded bitmap
									decoded.recycle();
									decoded = null;
								}
							}
							
							if (scaled == null) {
								Utils.log(TAG, "---- binView() Filled with default image");
								// The blank page image is decoded as purgeable and
								// input-shareable, then scaled to the thumbnail size with the
								// unscaled copy recycled; if this too fails, the slot is bound
								// with a null drawable.
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inPurgeable = true;
								options.inInputShareable = true;
								try {
									scaled = BitmapFactory.decodeResource(getResources(),
														R.drawable.blank_page, options);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									scaled = null;
								}
								
								if (scaled != null) {
									int decodedWidth = scaled.getWidth();
									int decodedHeight = scaled.getHeight();
									Bitmap.Config decodedConfig = scaled.getConfig();
							
									if (decodedWidth != width
											|| decodedHeight != height
											|| decodedConfig != config) {
										Utils.log(TAG, "---- binView() Need to be scaled"); 
										
										// Scale the default bitmap and recycle the unscaled one
										Bitmap blank = scaled;
										scaled = zglUtils.getScaledBitmap(blank, width, height, config);
										blank.recycle();
									}
								}
							}
							
							bitmap = scaled;
							
		    				drawable = null;
		    				if (bitmap != null) {
		    					drawable = new BitmapDrawable(bitmap);
		    				}
							// A null drawable is still bound so the grid keeps one slot per page
							// row at the same position.
							mPageGridView.bindItems(drawable, i);
		    			}
		    			
		    			pageCursor.close();
		    			done = true;
		    		}
				}
			}
		}
		
		return done;
	}
	
    private void setViewListeners() {
        // Custom Title View
        if (mBackBtn != null) {
            mBackBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // While the gallery is in edit mode every control other than the gallery is
                    // locked, so back only leaves edit mode; otherwise it opens Starter and
                    // finishes this screen.
                    if (isUILocked(v.getId())) {
                        if (isEditingAlbumGallery()) {
                            finishEditingAlbumGallery();
                        } 
                    } else {
    					Intent intent = new Intent();
    					intent.setClassName(getPackageName(), Starter.class.getName());
    					startActivity(intent);
    		            AlbumBrowser.this.finish();
                    }
                }
            });
        }
        if (mMenuBtn != null) {
            mMenuBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	if (!isUILocked(v.getId())) {
						showMenu();
					}
                }
            });
        }
    	if (mAlbumNameView != null) {
    		mAlbumNameView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Utils.log(TAG, "---- OnClick() mAlbumNameView is long clicked");
					if (!isUILocked(v.getId())) {
						showDialog(DIALOG_ID_EDIT_ALBUM_NAME);
						
						if (mEditAlbumNameDialog != null) {
							EditText edit = (EditText) mEditAlbumNameDialog.findViewById(R.id.edit_album_name_text);
							edit.setHint(R.string.enter_album_name_hint);
							if (mAlbumNameView != null) {
								edit.append(mAlbumNameView.getText().toString());
							}
						}
					}
        			return true;
				}
	    	});
    	}
    }
    
    private void showMenu() {
		showDialog(DIALOG_ID_MENU);
	}
    
    
    private void addAlbum(String name) {
        // Shows a warning instead when Utils.checkSpace reports too little space; otherwise a
        // progress dialog is shown and the album is created on a worker thread that ends by
        // posting MSG_ON_ALBUM_CREATED with the new row id.
        if (!Utils.checkSpace()) {
            LayoutInflater factory = LayoutInflater.from(AlbumBrowser.this);
            View content = factory.inflate(R.layout.dialog_content, null);
            TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
            if (tv != null) {
                tv.setText(R.string.not_enough_space);
            }
            new AlertDialog.Builder(AlbumBrowser.this)
            .setView(content)
            .setPositiveButton(R.string.ok, null)
            .setCancelable(false)
            .show();
        } else if (mDatabase != null) {
            displayDialog(DIALOG_ID_CREATING_ALBUM);
            mAlbumName = name;
            new Thread() {
                @Override
                public void run() {
                    if (mDatabase != null) {
	                	Utils.createNewAlbum(Utils.ROOT_PATH + mAlbumName + "/");     
	                	// The new album is inserted after the last existing one: with 3 albums the
	                	// index is 2; with none it is -1.
	                	int index = mDatabase.getAlbumCount();
                        if (index <= 0){
                        	index = -1;
                        } else {
                        	index = index - 1;
                        }
                        AlbumItem item = new AlbumItem();
                        item.setAlbumDate(Utils.getDate());
                        item.setAlbumName(mAlbumName);
	                    item.setAlbumPath(Utils.ROOT_PATH + mAlbumName + "/");
	                    Utils.log(TAG, "insertAlbumAfterward() index=" + index);
	                    int id = mDatabase.insertAlbumAfterward(index, item);
	                    // The cover is set from the empty cover drawable so the new album has an
	                    // image at once.
	                    Utils.updateAlbumCover(AlbumBrowser.this,id,R.drawable.empty_album_cover);
	                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_ALBUM_CREATED, id, 0));
                    }
                }
            }.start();
        }
    }
    
	private boolean isDatabaseEmpty() {
		// True when there is no database, no cursor, or the albums table has no rows.
		boolean bRet = true;
        if (mDatabase == null) {
			bRet = true;
		} else {
            Cursor cursor = mDatabase.getAllAlbums();
            if (cursor == null) {
            	bRet = true;
          	} else {
	        	if (cursor.getCount() > 0) {
		            bRet = false;
		        }
	        	
	        	// Close the cursor
	        	cursor.close();
			}
		}
		
		return bRet;
	}

    private boolean isAlbumEmpty(int index) {

        boolean bRet = true;
        if (mDatabase == null) {
            bRet = true;
        } else {
            // A position with no album gives id -1, and the page query then runs with -1.
            int id = getAlbumIdByIndex(index);				
			Cursor cursor = mDatabase.getPage(id);
			if (cursor == null) {
				bRet = true;
			} else {
				if (cursor.getCount() > 0) {
					bRet = false;
				}
				
				cursor.close();
			}
		}
		
		return bRet;
	}
	
	private int getAlbumIdByIndex(int index){
		// Returns the _id of the album at this cursor position in getAllAlbums order, or -1 when
		// there is no database, no cursor or no such row.
		int id = -1;
		if (mDatabase != null) {
			Cursor albumCursor = mDatabase.getAllAlbums();
			if (albumCursor != null) {
				if (albumCursor.moveToPosition(index)) {
					id = albumCursor.getInt(albumCursor.getColumnIndex("_id"));
				}
				
				albumCursor.close();
			} 
		}
		
		return id;
	}
	
	private String getAlbumNameByIndex(int index){
		// Returns the AlbumName at this cursor position, or null when the row cannot be reached;
		// the cursor is closed on every path that opened it.
		String name = null;
		if (mDatabase != null) {
			Cursor albumCursor = mDatabase.getAllAlbums();
			if (albumCursor != null) {
				if (!albumCursor.moveToPosition(index)) {
					albumCursor.close();
				} else {
					name = albumCursor.getString(albumCursor.getColumnIndex("AlbumName"));
					albumCursor.close();
				}
			} 
		}
		
		return name;
	}
	
	/**
	 * Only reads the display metrics into mDisplayMetrics and logs them.
	 */
	private void obtainScreenProperties() {
		mDisplayMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
    	
		Utils.log(TAG, "SCREEN widthPixels=" + mDisplayMetrics.widthPixels);
		Utils.log(TAG, "SCREEN heightPixels=" + mDisplayMetrics.heightPixels);
		Utils.log(TAG, "SCREEN density=" + mDisplayMetrics.density);

		Utils.log(TAG, "SCREEN scaledDensity=" + mDisplayMetrics.scaledDensity);
		Utils.log(TAG, "SCREEN densityDpi=" + mDisplayMetrics.densityDpi);

		Utils.log(TAG, "SCREEN xdpi=" + mDisplayMetrics.xdpi);
		Utils.log(TAG, "SCREEN ydpi=" + mDisplayMetrics.ydpi);
	}
	
	private void obtainScreenSize() {
		// Runs once; later calls keep the first width and height even if the display changes.
		if (!mScreenSizeObtained) {
			mScreenSizeObtained = true;
			
			if (mDisplayMetrics == null) {
				mDisplayMetrics = new DisplayMetrics();
		    	getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
			}
			mScreenWidth = mDisplayMetrics.widthPixels;
			mScreenHeight = mDisplayMetrics.heightPixels;
			Utils.log(TAG, "---- mScreenWidth= " + mScreenWidth + " mScreenHeight= " + mScreenHeight);
		}
	}
	
	private void obtainFrameworkAnimationDistance() {
		// Runs once. The overflow is measured from the last child of the base layout: for example
		// a last child ending at y=1000 on an 800 px high screen gives a height distance of 200.
		// The values are set only when the screen size was read first and the child reaches at
		// least the screen edge.
		if (!mFrameworkAnimationDistanceObtained) {
			mFrameworkAnimationDistanceObtained = true;
			
			ViewGroup group = (ViewGroup) findViewById(R.id.album_browser_base);
			int count = group.getChildCount();
			Utils.log(TAG, "---- R.id.album_browser_base: childCount=" + count);
	        // Use the bottom of last child view
	        int y = group.getChildAt(count-1).getBottom();
	        if (mScreenSizeObtained 
	        		&& y >= mScreenHeight) {
	        	mFrameworkAnimationDistanceHeight = y-mScreenHeight;
				Utils.log(TAG, "---- mFrameworkAnimationDistanceHeight=" + mFrameworkAnimationDistanceHeight);
	        }
	        
	        // Use the right of last child view
	        int x = group.getChildAt(count-1).getRight();
	        if (mScreenSizeObtained 
	        		&& x >= mScreenWidth) {
	        	mFrameworkAnimationDistanceWidth = x-mScreenWidth;
				Utils.log(TAG, "---- mFrameworkAnimationDistanceWidth=" + mFrameworkAnimationDistanceWidth);
	        }
		}
	}
	
	/**
	 * True only when no slide is running, the distances were measured and at least one of them is
	 * positive.
	 */
	private boolean isFrameworkAnimationNeeded() {
		boolean ret = true;
		
		if (mFrameworkAnimationType != ANIM_NONE) {
			ret = false;
		} else if (!mFrameworkAnimationDistanceObtained) {
			ret = false;
		} else if (!(mFrameworkAnimationDistanceWidth > 0 || mFrameworkAnimationDistanceHeight > 0)) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Screen size must be read before the distance, because the distance is only set when
	 * mScreenSizeObtained is already true.
	 */
	private void performFrameworkAnimation() {
		obtainScreenSize();
		obtainFrameworkAnimationDistance();
		if (isFrameworkAnimationNeeded()) {
			prepareFrameworkAnimation();
			mHandler.sendEmptyMessage(MSG_START_FRAMEWORK_ANIMATION);
		}
	}
	
	private void prepareFrameworkAnimation() {
		// Prepare views
		if (!mExpanded) {
			mFrameworkAnimationType = ANIM_EXPANDING;
			
			// Render page grid view in advance
			mPageViewMode = GRID_VIEW_MODE;
			loadPageView();
			renderPageView();
		} else {
			mFrameworkAnimationType = ANIM_COLLAPSING;
			
			// Change CircularGalleryView to gallery display mode
			mAlbumGalleryView.setDisplayMode(CircularGalleryView.FULL_DISPLAY_MODE);
		}
	}
	
	private void startFrameworkAnimationThread() {
		mFrameworkAnimationThread = new FrameworkAnimationThread(mHandler); 
		mFrameworkAnimationThread.start();
	}
	
	private void stopFrameworkAnimationThread() {
		if (mFrameworkAnimationThread != null) {
			mFrameworkAnimationThread.requestExit();
			mFrameworkAnimationThread = null;
		}
	}
	
	private void onFrameworkAnimationStarted() {
		// Do nothing 
	}
	
	private void onFrameworkAnimationEnded() {
	}
	
	private void enableGalleryDecodeTask() {
		// Only sets the flag the decode loop checks; the loop itself is started by
		// MSG_START_DECODE.
		mDecodeEnabled = true;
		
	}
	
	private void disableGalleryDecodeTask() {
		mDecodeEnabled = false;
	}
	
	private void startGalleryCallbackThread() {
		if (mGalleryCallbackThread == null) { 
			mGalleryCallbackThread = new CallbackThread();
			mGalleryCallbackThread.start();
		}
	}

	private void stopGalleryCallbackThread() {
		if (mGalleryCallbackThread != null) {
			mGalleryCallbackThread.requestExit();
			mGalleryCallbackThread = null;
		}
	}
	
	private boolean loadDBInfo() {
		// Returns false when there is no database or no cursor, leaving both counts as they were.
		// Each successful call shifts the counts, so a second call without an album change makes
		// them equal.
		boolean done = true;
		
		if (mDatabase == null) {
			done = false;
		} else { 
			// Get all albums
			Cursor cursor = mDatabase.getAllAlbums();
			if (cursor != null) {
				mLastAlbumNum = mAlbumNum;
				mAlbumNum = cursor.getCount();
                Utils.log(TAG, "---- loadDBInfo() mAlbumNum=" + mAlbumNum);
				cursor.close();
			} else {
				done = false;
			}
		}
		
		return done;
	}
	
	private void buildGalleryWorkspace() {
		// Creates one status per album position, with id equal to its position; any earlier
		// entries are dropped.
		if (mGalleryItemStatus == null) {
			mGalleryItemStatus = new ArrayList<ImageItemStatus>();
		}
		mGalleryItemStatus.clear();
		
		for (int i=0; i<mAlbumNum; i++) {
			ImageItemStatus status = new ImageItemStatus();
			status.id = i;
			mGalleryItemStatus.add(status);
		}
	}
	
	private void insertItemInGalleryWorkspace(int index) {
		// Keeps the status list aligned with the gallery after an insert at position index+1.
		// Example: with 3 entries and index 1, entry 2's id becomes 3 and a new status with id 2
		// is added at position 2; with index 5 it is clamped to 2, so the new entry goes last as
		// id 3. A negative index appends a status with id 0.
		if (mGalleryItemStatus == null) {
			mGalleryItemStatus = new ArrayList<ImageItemStatus>();
			ImageItemStatus status = new ImageItemStatus();
			status.id = index;
			mGalleryItemStatus.add(status);
		} else {
			ImageItemStatus status = new ImageItemStatus();
			
			if (index < 0) {
				status.id = 0;
				mGalleryItemStatus.add(status);
			} else {
				for (int i=index+1; i<mGalleryItemStatus.size(); i++) {
					mGalleryItemStatus.get(i).id++;
				}
				
				int size = mGalleryItemStatus.size();
				if (index+1 > size) {
					index = size - 1;
				}
				status.id = index + 1;
				mGalleryItemStatus.add(index+1, status);
			}
		}
	}
	
	private void removeItemInGalleryWorkspace(int index) {
		// Out-of-range positions are ignored; entries after the removed one keep their old ids
		// until initGalleryWorkspace renumbers them.
		if (mGalleryItemStatus != null 
				&& index >= 0 
				&& index < mGalleryItemStatus.size()) {
			mGalleryItemStatus.remove(index);
		}
	}
	
	private void initGalleryWorkspace() {
		// Resets every entry for a fresh load: ids renumbered to positions, decoded and filled
		// cleared and the retry count zeroed; decodeReq and fillReq are left as they were.
		if (mGalleryItemStatus != null) {
			for (int i=0; i<mGalleryItemStatus.size(); i++) {
				mGalleryItemStatus.get(i).id = i;
				mGalleryItemStatus.get(i).decoded = false;
				mGalleryItemStatus.get(i).filled = false;
				mGalleryItemStatus.get(i).times = 0;
			}
		}
		
		return;
	}
	
	private void initGalleryWorkspace(int id) {
		// Same reset for a single position; out-of-range positions are ignored.
		if (mGalleryItemStatus != null 
				&& id >= 0
				&& id < mGalleryItemStatus.size()) {
			mGalleryItemStatus.get(id).id = id;
			mGalleryItemStatus.get(id).decoded = false;
			mGalleryItemStatus.get(id).filled = false;
			mGalleryItemStatus.get(id).times = 0;
		}
		
		return;
	}
	
	private boolean getGalleryItemDecodedStatus(int index) {
		// Getters and setters below bound-check the position: out of range, getters return false
		// or 0 and setters do nothing, which makes decodeGalleryItem skip that position.
		boolean decoded = false;
		
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			decoded = mGalleryItemStatus.get(index).decoded;
		}
		
		return decoded;
	}
	
	private void setGalleryItemDecodedStatus(int index, boolean decoded) {
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			mGalleryItemStatus.get(index).decoded = decoded;
		}
		
		return;
	}
	
	private boolean getGalleryItemFilledStatus(int index) {
		boolean filled = false;
		
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			filled = mGalleryItemStatus.get(index).filled;
		}
		
		return filled;
	}
	
	private void setGalleryItemFilledStatus(int index, boolean filled) {
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			mGalleryItemStatus.get(index).filled = filled;
		}
		
		return;
	}
	
	private int getGalleryItemDecodeTryingTimes(int index) {
		int times = 0;
		
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			times = mGalleryItemStatus.get(index).times;
		}
		
		return times;
	}
	
	private void setGalleryItemDecodeTryingTimes(int index, int times) {
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			mGalleryItemStatus.get(index).times = times;
		}
		
		return;
	}
	
    private void increaseGalleryItemDecodeTryingTimes(int index, int delta) {
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			mGalleryItemStatus.get(index).times += delta;
		}
		
		return;
	}
	
	private void decreaseGalleryItemDecodeTryingTimes(int index, int delta) {
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			mGalleryItemStatus.get(index).times -= delta;
		}
		
		return;
	}
	
	private boolean getGalleryItemFillRequest(int id) {
		boolean request = false;
		
		if (mGalleryItemStatus != null 
				&& id >= 0
				&& id < mGalleryItemStatus.size()) {
			request = mGalleryItemStatus.get(id).fillReq;
		}
		
		return request;
	}
	
	private void setGalleryItemFillRequest(int id, boolean request) {
		if (mGalleryItemStatus != null 
				&& id >= 0
				&& id < mGalleryItemStatus.size()) {
			mGalleryItemStatus.get(id).fillReq = request;
		}
		
		return;
	}
	
	private void releaseGalleryWorkspace() {
		if (mGalleryItemStatus != null) {
			mGalleryItemStatus = null;
		}
		
		return;
	}
	
	private void requestDecodeGalleryItem(int index) {
		// Marks a position for a fresh decode: it clears decoded and the retry count, and fillReq
		// makes the next decodeGalleryItem pass try Utils.getAlbumThumbnail before the cover file.
		if (mGalleryItemStatus != null 
				&& index >= 0
				&& index < mGalleryItemStatus.size()) {
			Utils.log(TAG, "requestDecodeGalleryItem() index=" + index);
			mGalleryItemStatus.get(index).decoded = false;
			mGalleryItemStatus.get(index).times = 0;
			mGalleryItemStatus.get(index).decodeReq = true;
			mGalleryItemStatus.get(index).fillReq = true;
		}
		
		return;
	}
	
	private void createGallery() {
		// Runs only while no gallery exists. The workspace is built before loadGallery, whose
		// initGalleryWorkspace then resets those same entries, and the decode loop is enabled
		// before its start message is sent.
		if (mAlbumGalleryView == null) {
			Utils.log(TAG, "---- createGallery()");
			if (loadDBInfo()) {
				initGallery();
				
				// Build up the workspace for decoding
				buildGalleryWorkspace(); 
				
				loadGallery();
				
				enableGalleryDecodeTask();
				mHandler.sendEmptyMessage(MSG_START_DECODE);
			}
		}
	}
	
	private void initGallery() {
		if (mAlbumGalleryView == null) {
			Utils.log(TAG, "---- initGallery()");
			// The callback thread starts before the view exists, so gallery callbacks always have
			// a queue to post to.
			startGalleryCallbackThread();

			mAlbumGalleryView = new CircularGalleryView(this);
			mAlbumGalleryContainer.addView(mAlbumGalleryView);
			mAlbumGalleryView.setPluginListener(this);
			mAlbumGalleryView.setRenderInterface(this);
			mAlbumGalleryView.setItemReferencedDimension(ALBUM_GALLERY_ITEM_REFERENCED_WIDTH,
					ALBUM_GALLERY_ITEM_REFERENCED_HEIGHT);
			
			mAlbumGalleryView.setDefaultImage(R.drawable.album_default_image);
			mAlbumGalleryView.setLoadingImage(R.drawable.blank_page);
			mAlbumGalleryView.setRemoveImage(R.drawable.delete_album);
			
			mAlbumGalleryView.setRenderMode(0);

			// Touches on the gallery go through filterTouchEvent, which never blocks the gallery's
			// own id, so this listener lets them through.
			mAlbumGalleryView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return filterTouchEvent(v, event);
				}
			});
		}
		
		return;
	}
	
	private void loadGallery() {
		// Adds one gallery item per album row, numbered 0 to n-1 in cursor order, then restores
		// the saved highlight with -1 mapped to 0. A saved position past the end is passed on
		// unchanged.
		if (mAlbumGalleryView != null 
				&& mAlbumNum > 0) {
			mAlbumGalleryView.reset();
			
			Cursor cursor = mDatabase.getAllAlbums();
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
				} else {
			        int i = 0;
					do {
						mAlbumGalleryView.addItem(i++);
					} while (cursor.moveToNext());
					cursor.close();
					
					// Init the workspace for decoding 
					initGalleryWorkspace();

					// Apply new highlight status
					mHighlightedAlbumIndex = mLastHighlightedAlbumIndex;
					if (mHighlightedAlbumIndex < 0) {
						mHighlightedAlbumIndex = 0;
					}
					Utils.log(TAG, "---- loadGallery() mHighlightedAlbumIndex=" + mHighlightedAlbumIndex);
					mAlbumGalleryView.setHighlight(mHighlightedAlbumIndex);
				}
			}
		}
	}
	
	private void destroyGallery() {
		// Stops decoding and the callback thread before removing the view, then drops the status
		// list, so the next createGallery starts from empty state.
		if (mAlbumGalleryView != null) {
			Utils.log(TAG, "---- destroyGallery()");
			
			disableGalleryDecodeTask();
			stopGalleryCallbackThread();
			mAlbumGalleryContainer.removeView(mAlbumGalleryView);
			mAlbumGalleryView = null;
			
			releaseGalleryWorkspace();
			
			System.gc();
		}
		
		return;
	}
	
	private void activateGallery() {
		// Brings a paused gallery back: the callback thread, the view's own resume and the decode
		// flag; the decode loop itself is started later by the caller's message.
		if (mAlbumGalleryView != null) {
			Utils.log(TAG, "---- activateGallery()");
			
			if (loadDBInfo()) {
				startGalleryCallbackThread();
				mAlbumGalleryView.onResume();
				enableGalleryDecodeTask();
			}
		}
		
		return;
	}
	
	private void deactivateGallery() {
		// Decoding is disabled before the view pauses so the loop stops touching the gallery, and
		// the callback thread is stopped last.
		if (mAlbumGalleryView != null) {
			Utils.log(TAG, "---- deactivateGallery()");
			
			disableGalleryDecodeTask();
			mAlbumGalleryView.onPause();
			stopGalleryCallbackThread();
		}
		
		return;
	}
	
	private void setViewAdapters() {
		setAlbumViewAdapters();
		
		setPageViewAdapters();
		
		return;
	}
	
	private void loadViews() {
		return;
	}
	
	private void loadAlbumView() {
		setAlbumViewAdapters();
	}
	
	private void loadPageView() {
		setPageViewAdapters();
		loadPageGrid(mHighlightedAlbumIndex);
	}
	
	private void setAlbumViewAdapters() {
	}
	
	private void setPageViewAdapters() {
	}
	
	private void renderViews() {
        // The album view is rendered first because it may create the gallery and apply the saved
        // highlight, which the name lookup then uses.
        renderAlbumView();
        
        // put setAlbumName after renderAlbumView and after mHighlightedAlbumIndex has been retrieved from sharedPreferences
        setAlbumName(mHighlightedAlbumIndex);
        
		loadViews();
		
        renderPageView();
	}
	
	private void renderAlbumView() {
        // In gallery mode the gallery is created on first render; in grid mode an existing gallery
        // is hidden and destroyed to free its bitmaps.
        if (mAlbumViewMode == GALLERY_VIEW_MODE) {
			Utils.log(TAG, "---- renderViews() Album is GALLERY_VIEW_MODE");
        	// Hide grid view
        	if (mAlbumGridView != null) {
        		mAlbumGridView.setVisibility(View.GONE);
        	}
        	
        	// Show gallery view
        	if (mAlbumGalleryContainer != null) {
        		mAlbumGalleryContainer.setVisibility(View.VISIBLE);
        	}
        	
        	if (mAlbumGalleryView == null) {
        		createGallery();
        	}
        	
        	if (mAlbumGalleryView != null) {
        		mAlbumGalleryView.setVisibility(View.VISIBLE);
        	}

        } else if (mAlbumViewMode == GRID_VIEW_MODE) {
			Utils.log(TAG, "---- renderViews() Album is GRID_VIEW_MODE");
        	// Gallery view
        	if (mAlbumGalleryView != null) {
        		mAlbumGalleryView.setVisibility(View.GONE);
        		
        		destroyGallery();
        	}
        	if (mAlbumGalleryContainer != null) {
        		mAlbumGalleryContainer.setVisibility(View.GONE);
        	}

        	// Grid view
        	if (mAlbumGridView != null) {
        		mAlbumGridView.setVisibility(View.VISIBLE);
        	}
        }
	}
	
	private void renderPageView() {
		// Shows whichever page view matches mPageViewMode and hides the other; a null view is
		// simply skipped.
		if (mPageViewMode == GALLERY_VIEW_MODE) {
			Utils.log(TAG, "---- renderViews() Page is GALLERY_VIEW_MODE");
			// Hide grid view
			if (mPageGridView != null) {
				mPageGridView.setVisibility(View.GONE);
			}
			
			// Show gallery view
			if (mPageGalleryView != null) { 
        		mPageGalleryView.setVisibility(View.VISIBLE);
        	}
		} else if (mPageViewMode == GRID_VIEW_MODE) {
			Utils.log(TAG, "---- renderViews() Page is GRID_VIEW_MODE");
			// Hide gallery view
			if (mPageGalleryView != null) {
				mPageGalleryView.setVisibility(View.GONE);
			}
			
			// Show grid view
			if (mPageGridView != null) {
				mPageGridView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setAlbumName(int index) {
		// Positions past the end are clamped to the last album: with 3 albums, index 5 shows
		// position 2. A negative index fails moveToPosition and leaves the label as it was.
		if (mAlbumNameView != null) {
			Cursor albumCursor = mDatabase.getAllAlbums();
			if (albumCursor != null) {
				int count = albumCursor.getCount();
				if (count <= 0) {
					albumCursor.close();
				} else {
					if (albumCursor.moveToPosition(index>=count?(count-1):index)) {
						String albumName = albumCursor.getString(albumCursor.getColumnIndex("AlbumName"));
				    	
						albumCursor.close();
						
						Utils.log(TAG, "---- setAlbumName() albumName=" + albumName);
						mAlbumNameView.setText(albumName);
					} else {
						albumCursor.close();
					}
				}
			}
		}
	}
	
	private void setAlbumName(String name) {
		if (mAlbumNameView != null) {
    		Utils.log(TAG, "---- setAlbumName() albumName=" + name);
			mAlbumNameView.setText(name);
		}
	}

    private void clearAlbumName() {
        if (mAlbumNameView != null) {
            mAlbumNameView.setText(null);
        }
    }
	
	private void onAlbumGridViewItemClick(int index) {
    	// If GridView or PluginView were busy, return
    	if (!isUILocked(mAlbumGridView.getId())) {
    		if (mHighlightedAlbumIndex != index) {
        		mHighlightedAlbumIndex = index;
        		setAlbumName(index);
        	} else {
        		// Review the selected album
        		reviewPage(mHighlightedAlbumIndex, 0);
        	}
    	}
	}
	
	private void onPageGridViewItemClick(int index) {
    	// If GridView or PluginView were busy, return
    	if (!isUILocked(mPageGridView.getId())) {
    		reviewPage(mHighlightedAlbumIndex, index);
    	}
	}
	
	private void onPageGalleryViewItemClick(int index) {
    	// If GridView or PluginView were busy, return
    	if (!isUILocked(mPageGalleryView.getId())) {
    		reviewPage(mHighlightedAlbumIndex, index);
    	}
	}
	
	private void updatePageView(int index) {
		// Get database
        Cursor cursor = mDatabase.getAllAlbums();
        Cursor pageCursor = null;
        if (cursor != null
				&& cursor.moveToPosition(index)) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();
            pageCursor = mDatabase.getPage(id);
            if (pageCursor != null) {
          		if (pageCursor.getCount() <= 0 || !pageCursor.moveToFirst()) { 
          			pageCursor.close();
          			pageCursor = null;
          		}
      		}
        }
        
		if (mPageAdapter != null) {
        	Cursor myPageCursor = mPageAdapter.getCursor();
			mPageAdapter.changeCursor(pageCursor);
			
			if (mPageGalleryView != null) {
				mPageGalleryView.setSelection(0);
			}
			
			if (myPageCursor != null) {
				myPageCursor.close();
				myPageCursor = null;
			}
		}

		loadPageGrid(index);
	}
	
	private void clearPageView() {
		// Empties both page views; the adapter is given a null cursor.
		if (mPageAdapter != null) {
			mPageAdapter.changeCursor(null);
		}
		
		if (mPageGridView != null) {
			mPageGridView.removeItems();
		}
	}
	
	private void reviewPage(int index, int item) {
		// Get database
        Cursor cursor = mDatabase.getAllAlbums();
		if (cursor != null) { 
			if (!cursor.moveToPosition(index)) { 
				cursor.close();
			} else {
                // Pause the decoding task first
                disableGalleryDecodeTask();
				// Get id
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();
				Intent intent = new Intent();
				intent.putExtra("Album Id ref", id);
			    intent.setClassName(this.getPackageName(), CardBrowser.class.getName());
			    startActivity(intent);
			}
		}
	}
	
	/**
	 * RESULT_CODE_EXIT from a child means exit. It is passed up with setResult, so every screen in
	 * the chain closes.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.log(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode);
		if (resultCode == Utils.RESULT_CODE_EXIT) {
            setResult(Utils.RESULT_CODE_EXIT);
            MainApplication app = (MainApplication) getApplication();
            app.notifyToExit();
        }
    }
    
	@Override
	protected void onStart() {
		Utils.log(TAG, "---- onStart()");
		super.onStart(); 
	}

	@Override
	protected void onResume() {
		Utils.log(TAG, "---- onResume()");
			// First resume after onCreate: both counts equal the album count, so activateGallery
			// does nothing without a gallery, and MSG_PRE_START_DECODE renders the views, which
			// creates the gallery. Later resumes with a changed count, outside edit mode, destroy
			// and rebuild the gallery; unchanged counts reactivate it and re-decode the
			// highlighted cover.
			super.onResume();
			
			openDatabase();
			
			loadDBInfo();
			if (mAlbumViewMode == GALLERY_VIEW_MODE) {
				if (!isEditingAlbumGallery()
						&& mAlbumNum != mLastAlbumNum) {
					destroyGallery();
					
					renderViews();
				} else {
					activateGallery();
					
					requestDecodeGalleryItem(mHighlightedAlbumIndex);
					mHandler.sendEmptyMessage(MSG_PRE_START_DECODE);
				}
			} else {
                renderViews();
            }
            mReceiver = new MediaBroadcastReceiver(mHandler);
            IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			intentFilter.addDataScheme("file");
			registerReceiver(mReceiver, intentFilter);
			
			// Storage already shared when the screen resumes gives the same exit prompt as the
			// handler's media-shared case, but this one can be cancelled.
			if(Utils.checkShared()) {
				LayoutInflater factory = LayoutInflater.from(this);
				View content = factory.inflate(R.layout.dialog_content, null);
                TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
                if (tv != null) {
                	tv.setText(R.string.media_shared);
                }
				new AlertDialog.Builder(this)
				.setView(content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(Utils.RESULT_CODE_EXIT); 
                        MainApplication app = (MainApplication) getApplication();
            		    app.notifyToExit();
                    }
                })
                .setCancelable(true)
				.show();
			}
	}

	private boolean cleanDB() {
		// Deletes album rows whose folder under ROOT_PATH is gone and page rows whose XmlPath no
		// longer exists. Returns false when the root folder is missing or any row was removed.
		// Cursors are handed to startManagingCursor instead of being closed here.
		Utils.log (TAG, "clean db");
		boolean valid = true;

		// compare with current folder
		File fileROOT = new File(Utils.ROOT_PATH);

		if( !fileROOT.exists() ){
			Utils.log(TAG, "root path does not exist");
			// With no root folder, the first-run flag in the shared preferences is set to false.
			SharedPreferences prefs = getSharedPreferences("shared_prefs", Activity.MODE_PRIVATE);
		    Editor ed = prefs.edit();
			ed.putBoolean("application_first_run", false);
			ed.commit();
							
			valid = false;
		}else{
			Utils.log(TAG, "root path exists");

			Cursor albumCur = Utils.getDBAdapter().getAllAlbums();
			if (albumCur != null){
		    	startManagingCursor(albumCur);
		        if (albumCur.moveToFirst()) 
		        {
		            do
		            {
		                int nAlbumId = albumCur.getInt(albumCur.getColumnIndex("_id"));
		                String name = albumCur.getString(albumCur.getColumnIndex("AlbumName"));
		                String path = Utils.ROOT_PATH + name;
						if( !Utils.isFileOrFolderExists(path) )
						{
							Utils.log(TAG, "album:" + name + " does not exist");
							Utils.getDBAdapter().deleteAlbum( nAlbumId );
							valid = false;
						}
		            } while (albumCur.moveToNext());
		        } 

                Cursor cardCur = Utils.getDBAdapter().getAllPages();
                if (cardCur != null){
                    startManagingCursor(cardCur);
                    if (cardCur.moveToFirst()) 
                    {
                        do
                        {
                            int cardID = cardCur.getInt(cardCur.getColumnIndex("_id"));
                            String cardName = cardCur.getString(cardCur.getColumnIndex("PageTitle"));
                            String cardPath = cardCur.getString(cardCur.getColumnIndex("XmlPath"));
                            if( !Utils.isFileOrFolderExists(cardPath) )
                            {
                                Utils.getDBAdapter().deleteAndUpdatePage( cardID );
                                valid = false;
                                Utils.log(TAG, "card:" + cardName + " does not exist");
                            }
                        } while (cardCur.moveToNext());
                    } 
                } else {
                	valid = true;
                }
			} else {
				valid = true;
			}
		}
		
		return valid;
	}
	
    @Override
    protected void onPause() {
		Utils.log(TAG, "---- onPause()");
        super.onPause();
        
        // The receiver is unregistered first so no storage message reaches the handler while
        // pausing.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        stopFrameworkAnimationThread();
		
		// The highlight is copied here so that loadGallery restores it if the gallery is rebuilt
		// on resume.
		mLastHighlightedAlbumIndex = mHighlightedAlbumIndex;
		Utils.log(TAG, "---- onPause() mHighlightedAlbumIndex=" + mHighlightedAlbumIndex);
		
		// Deactivate the gallery to save memory
		if (mAlbumViewMode == GALLERY_VIEW_MODE) {
			// Gallery mode only: the gallery is paused rather than destroyed, so resume can reuse
			// it if the album count is unchanged.
			deactivateGallery();
			System.gc();
		}
    }
    
    @Override
	protected void onStop() {
		Utils.log(TAG, "---- onStop()");
		super.onStop();
		// The highlighted position is written to preferences each time the activity stops.
		save();
	}

    @Override
	protected void onRestart() {
		Utils.log(TAG, "---- onRestart()");
		super.onRestart();
	}
	
    @Override
    protected void onDestroy() {
		Utils.log(TAG, "---- onDestroy()");
        super.onDestroy();
        // Leaving edit mode puts the gallery back into review mode before the activity is removed
        // from the application's list.
        if (isEditingAlbumGallery()) {
        	finishEditingAlbumGallery();
        }
        
        mDestroyed = true;
        
        MainApplication app = (MainApplication) getApplication();
        app.removeActivity(this);
    }
    
    private boolean decodeGalleryItem(int index) {
    	// Returns false when the item is skipped: decoding disabled, already decoded, not yet
    	// filled by onRenderIdle, or three failures reached. Otherwise returns true even when the
    	// file could not be decoded, and that failure adds one to the retry count.
    	boolean handled = true;
    	
    	boolean decodedStatus = getGalleryItemDecodedStatus(index);
    	boolean filledStatus = getGalleryItemFilledStatus(index);
		int decodeTryingTimes = getGalleryItemDecodeTryingTimes(index);
    	if (!mDecodeEnabled
    			|| decodedStatus
    			|| !filledStatus
    			|| decodeTryingTimes >= MAX_DECODE_TRYING_TIMES) {
    		handled = false;
    	} else {
    		Utils.log(TAG, "---- decodeGalleryItem() index=" + index);
    		boolean fillReq = getGalleryItemFillRequest(index); 
    		// With a fill request pending, the stored thumbnail is tried first; if it is set, the
    		// method returns without marking the item decoded, so a later pass still decodes the
    		// cover file.
    		if (fillReq) {
    			setGalleryItemFillRequest(index, false);
    			Bitmap bmp = Utils.getAlbumThumbnail(index);
	        	if (bmp != null
	        			&& mAlbumGalleryView != null) {
					mAlbumGalleryView.setItemImage(bmp, index);
					return handled; 
	        	}
    		}
			Cursor cursor = mDatabase.getAllAlbums();
			if (cursor == null) {
				handled = false;
			} else {
				if (!cursor.moveToPosition(index)) {
					cursor.close();
					handled = false;
				} else {
					
					// The cover file is found through the CoverPath column, relative to ROOT_PATH.
					String coverPath = Utils.ROOT_PATH + cursor.getString(cursor.getColumnIndex("CoverPath"));
					cursor.close();
					Bitmap bitmap = zglUtils.getBitmapFromFile(coverPath, Bitmap.Config.ARGB_8888);
					
					// Only a failed decode counts towards MAX_DECODE_TRYING_TIMES; a success marks
					// the item decoded so it is never decoded again until its status is reset.
					if (bitmap == null) {
						increaseGalleryItemDecodeTryingTimes(index, 1);
					} else {
						if (mAlbumGalleryView != null) {
							mAlbumGalleryView.setItemImage(bitmap, index);
							setGalleryItemDecodedStatus(index, true);
						}
					}
				}
			}
        			
		}
		
		return handled;
	}
	
	private void decodeGallery() {
		// Decodes at most one item per call, nearest to the highlight first. Example: 10 albums,
		// highlight 5 gives start 3 and end 7, so the order is 5, 4, 6, 3, 7; distance 3 gives 2
		// and 8, which fall outside the window. A negative highlight reaches only positions the
		// status getters reject.
		if (mHighlightedAlbumIndex < mAlbumNum) {
			int start, end;
			int center = mHighlightedAlbumIndex;
			int bound = 2;
			
			int id = center;
			int distance = 0;
			
			if (center <= bound) {
				start = 0;
			} else {
				start = center - bound;
			}
			
			if (mAlbumNum - center <= bound) {
				end = mAlbumNum - 1;
			} else {
				end = center + bound;
			}
			
			if (!decodeGalleryItem(id)) {
				// Try the neighbours on both sides, nearest first
				while (distance++ < 3) {
					id = center - distance;
					if (id >= start && decodeGalleryItem(id)) {
						break;
					}
					id = center + distance;
					if (id <= end && decodeGalleryItem(id)) {
						break;
					}
				}
			}
		}
	}
	
	class DecodeAsyncTask extends AsyncTask<Object, Integer, Object> {
		
		@Override
		protected Object doInBackground(Object... array) {
            // A loop is already running, so this task ends without decoding.
            if (mDecodeStarted) {
            	Utils.log(TAG, "---- doInBackground() Decode task has already been started");
            } else {
	            try {
	            	mDecodeStarted = true;
	                while (true && mDecodeEnabled) {
	                	decodeGallery();
	                	Thread.sleep(200);
	                }
					Utils.log(TAG, "---- doInBackground() Decode task is stopped");
					// The flag is cleared on every exit from the loop, so a later
					// MSG_START_DECODE can start a new loop.
					mDecodeStarted = false;
	            } catch (Exception e) {
	                // Any exception also clears the started flag so the next MSG_START_DECODE can
	                // start a new loop.
	                e.printStackTrace();
	                mDecodeStarted = false;
	            }
            }
			   
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
            Utils.log(TAG, "---- onProgressUpdate()");
            
            switch (mAlbumViewMode) {
            case GALLERY_VIEW_MODE:
            	break;
            case GRID_VIEW_MODE:
            	break;
            case LIST_VIEW_MODE:
            	break;
            default:
            	break;
            }
		}
	}
	
	private AlertDialog showProgressDialog(int resId) {
		return showAlertDialog(resId);
	}
	
	private AlertDialog showProgressDialog(String info) {
		return showAlertDialog(info);
	}
	
	private AlertDialog showAlertDialog(int resId) {
		return showAlertDialog(getString(resId));
	}
	
	/**
	 * Shows a dialog with only the message view and no buttons; the caller keeps the returned
	 * dialog and must dismiss it.
	 */
	private AlertDialog showAlertDialog(String info) {
		LayoutInflater factory = LayoutInflater.from(this);
        View content = factory.inflate(R.layout.dialog_content, null);
        TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
        	tv.setText(info);
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(content);
	
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
		return alertDialog;
	}
	
	private void displayDialog(int id) {
		// Only the deleting and creating ids are handled; other ids are ignored.
		switch (id) {
		case DIALOG_ID_DELETING_ALBUM:
			mDeletingAlbumDialog = showProgressDialog(R.string.deleting_album);
			break;
        case DIALOG_ID_CREATING_ALBUM:
            mCreatingAlbumDialog = showProgressDialog(R.string.creating_album);
            break;
		default:
			break;
		}
	}
	
	private void onAlbumGalleryViewHlChanged(int index) {
		// Runs on the main thread after the callback thread has already stored the same position.
		mHighlightedAlbumIndex = index;
		setAlbumName(index);
	} 
	
	private void onAlbumGalleryViewItemClick(int index) {
    	// If GridView or PluginView were busy, return
    	if (!isUILocked(mAlbumGalleryView.getId())) {
        	int workingMode = mAlbumGalleryView.getWorkingMode();
    		switch (workingMode) {
	    		case CircularGalleryView.REVIEW_WORKING_MODE:
	    			if (index == mHighlightedAlbumIndex) {
	    		    	// Review the selected album
	    	    		reviewPage(mHighlightedAlbumIndex, 0);
	    			}
	    			break;
	    		case CircularGalleryView.EDIT_WORKING_MODE:
	    			break;
    		}
    		
    	}
	}
	
	/**
	 * A remove tap only asks for confirmation in EDIT_WORKING_MODE. In REVIEW_WORKING_MODE it does nothing.
	 */
	private void onAlbumGalleryViewItemRemoveClick(int index) {
	    if (!isUILocked(mAlbumGalleryView.getId())) {
	    	int workingMode = mAlbumGalleryView.getWorkingMode();
	    	switch (workingMode) {
	    		case CircularGalleryView.REVIEW_WORKING_MODE:
	    			break;
	    		case CircularGalleryView.EDIT_WORKING_MODE:
	    			mAlbumIndexToBeDeleted = index;
			    	showDialog(DIALOG_ID_CONFIRM_TO_DELETE_ALBUM);
	    			break;
	    	}
        }
	}
	
	private void onAlbumGalleryViewItemRemoved(int id) {
        // After a removal, either the position the gallery highlighted after the remove is applied
        // and cleared, or, when it was not set and no albums remain, the highlight is cleared,
        // edit mode is left and the label emptied.
        if (mAlbumIndexToBeHighlighted >= 0) {
        	onAlbumGalleryViewHlChanged(mAlbumIndexToBeHighlighted);
            mAlbumIndexToBeHighlighted = -1;
        } else {
            int count = 0;
            if (mDatabase != null) {
       			Cursor cursor = mDatabase.getAllAlbums();
			    if (cursor != null){
                    count = cursor.getCount();
                
                cursor.close();
                }
			
            }
        
            if (count <= 0) { 
                // Clear the highlight index
                mHighlightedAlbumIndex = -1;
                mLastHighlightedAlbumIndex = -1;
                
                // Leave the editing mode and clear the album name
                if (mAlbumGalleryView.getWorkingMode() == CircularGalleryView.EDIT_WORKING_MODE) {
                    mAlbumGalleryView.setWorkingMode(CircularGalleryView.REVIEW_WORKING_MODE);
                }
                clearAlbumName();
            }
        }
	}

    private void onAlbumCreated(int id) {
        // The new row was appended after the last album, so with 4 albums now the index is 3. The
        // workspace gets a status at position 3 before the gallery inserts item 3. loadDBInfo also
        // shifts the counts, so the next onResume sees no change and keeps the gallery.
        if (mCreatingAlbumDialog != null) {
            mCreatingAlbumDialog.dismiss();
        }
        if (mAlbumGalleryView != null) {
            loadDBInfo();
            int index = mAlbumNum-1;
            insertItemInGalleryWorkspace(index);
            if (index < 0) {
            	index = 0;
            }
            Utils.log(TAG, "insertItem() index=" + index);
          	mAlbumGalleryView.insertItem(index);
        }
    }
    
	private void requestDeleteAlbum(int index) {
		// Only asks the gallery to remove its item; the database and file delete start later, when
		// the gallery calls onItemRemoved.
		if (mAlbumGalleryView != null) {
			mAlbumGalleryView.removeItem(index);
		}
	}
	
	private void prepareDeleteAlbum(int index) {
		new Thread(new DeleteAlbumRunnable(index)).start();
	}
	
	private boolean deleteAlbum(int index) {
        // Runs on the delete thread. It deletes the row by album name, drops the status entry at
        // that position and then deletes the folder, found by cutting the cover file name off the
        // cover path: ROOT_PATH + "a/cover.png" gives ROOT_PATH + "a/".
        boolean bRet = false;
        if (mAlbumGalleryView != null
                || mDatabase != null) {
            Cursor cursor = mDatabase.getAllAlbums();
	        if (cursor == null) {
                bRet = false;
            } else if (!cursor.moveToPosition(index)) {
            	cursor.close();
            	bRet = false;
	        } else {
	            // Get requested album
				String albumName = cursor.getString(cursor.getColumnIndex("AlbumName"));
				String coverPath = Utils.ROOT_PATH + cursor.getString(cursor.getColumnIndex("CoverPath"));
				cursor.close();
				
				// Delete requested album from database
				bRet = mDatabase.deleteAlbum(albumName);
				if (bRet) {
					// Remove gallery item from memory storage
					removeItemInGalleryWorkspace(index);
					
					// Remove residual files recursively
					String suffix = "cover.png";
					if (coverPath.contains(suffix)) {
						String folderPath = coverPath.substring(0, coverPath.length()-suffix.length());
						if (folderPath != null) {
							Utils.log(TAG, "deleteAlbum() PATH=" + folderPath);
							Utils.deleteDirectory(folderPath);
						}
					}
				}
				
                Utils.log(TAG, "deleteAlbum() index=" + index);
	        }
        }
        return bRet;
	}
	
	private boolean isUILocked(int id) {
		// Example: in edit mode the back button's id differs from the gallery's, so it is locked,
		// while the gallery itself is never locked by this check.
		return isAlbumGalleryViewBusy(id);
	}
	
	private boolean isAlbumGalleryViewBusy(int id) {
		// A missing gallery locks every control; otherwise the gallery is always free and other
		// controls are locked only while the gallery is in EDIT_WORKING_MODE.
		boolean busy = true;
		
		if (mAlbumGalleryView == null) {
			busy = true;
		} else if (mAlbumGalleryView.getId() == id) { 
			busy = false;
		} else {
			if (mAlbumGalleryView.getWorkingMode() != CircularGalleryView.EDIT_WORKING_MODE) {
				busy = false;
			}
		}
		
		return busy;
	}
	
	private boolean isAlbumNameViewBusy(int id) {
		// The name label itself is never busy; any other id follows the mAlbumNameViewBusy flag
		// set by the name-editing methods.
		boolean busy = true;
		if (mAlbumNameView.getId() == id) {
			busy = false;
		} else {
			busy = mAlbumNameViewBusy;
		}
		
		return busy;
	}
	
	private boolean isPageGridViewBusy(int id) {
		// The page grid itself is never busy; any other id is busy while the grid is in EDITING
		// state.
		boolean busy = true;
		
		if (mPageGridView.getId() == id) {
			busy = false;
		} else {
			busy = (mPageGridView.getAnimState() == MyDraglayer.EDITING);
		}
		
		return busy;
	}
	
	private boolean filterTouchEvent(View view, MotionEvent event) {
	    // Returning true consumes the touch. onTouchEvent passes null, so id 0 is checked, which
	    // is locked only when there is no gallery or the gallery is in edit mode.
	    boolean bFilter = true;
		int id = 0;
		if (view != null) {
			id = view.getId();
		}
		if (!isUILocked(id)) {
			bFilter = false;
		}
   
   		if (bFilter) {
			Utils.log(TAG, "---- filterTouchEvent() filtered");
		}
		
		return bFilter;
	}
	
	@Override  
	public boolean onTouchEvent(MotionEvent event) {
		Utils.log(TAG, "---- onTouchEvent()");
		
		if (filterTouchEvent(null, event)) {
			return true;
		}
		
		return super.onTouchEvent(event);
	}

	/* ##################################
	 *     View.OnClickListener
	 */
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override  
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		Utils.log(TAG, "---- onBackPressed()");

		// Back first leaves edit mode; only in review mode does it open Starter and then let the
		// system finish this screen.
		if (isEditingAlbumGallery()) {
    		finishEditingAlbumGallery();
    	} else {
    		Intent intent = new Intent();
    		intent.setClassName(getPackageName(), Starter.class.getName());
    		startActivity(intent);
    		super.onBackPressed();
		}
    }
    
    private boolean isEditingAlbumGallery() {
    	// False when there is no gallery; otherwise true only in EDIT_WORKING_MODE.
    	boolean editing = false;

    	if (mAlbumGalleryView == null) {
    		editing = false;
    	} else {
    		if (mAlbumGalleryView.getWorkingMode() == CircularGalleryView.EDIT_WORKING_MODE) { 
    			editing = true;
    		}
    	}
    	
    	return editing; 
    }
    
    private void finishEditingAlbumGallery() {
		if (mAlbumGalleryView != null) {
			mAlbumGalleryView.setWorkingMode(CircularGalleryView.REVIEW_WORKING_MODE);
		}
    }
    
    private boolean isEditingPageGrid() {
    	// True only when a page grid exists and is in EDITING state.
    	boolean editing = false;
    	
    	if (mPageGridView == null) {
    		editing = false;
    	} else {
	    	if (mPageGridView.getAnimState() == MyDraglayer.EDITING) {
	    		editing = true;
	    	} 
    	}
    	
    	return editing;
    }
    
    private void finishEditingPageGrid() {
    	// Leaves grid edit mode and writes the new page order. Example: grid order [2, 0, -1]
    	// gives newOrder [2, 0], keptRows [0, -1, 2] and abandoned [1]; the page at row 2 gets
    	// index 0, the row 0 page gets index 1, and the row 1 page gets index -1. Rows already in
    	// place are skipped.
    	if (mDatabase == null
    			|| mPageGridView == null) {
    		return;
    	}
    	
    	switch (mPageGridView.getAnimState()) {
    	case MyDraglayer.EDITING:
    		mPageGridView.setAnimState(MyDraglayer.UNEDITING);
    		
    		Cursor cursor = mDatabase.getAllAlbums();
    		if (cursor == null) {
    			return;
    		}
    		
    		if (!cursor.moveToPosition(mHighlightedAlbumIndex)) {
    			cursor.close();
    			return;
    		}
    		
    		int id = cursor.getInt(cursor.getColumnIndex("_id"));
    		cursor.close();
    		
    		Cursor pageCursor = mDatabase.getPage(id);
    		if (pageCursor == null) {
    			return;
    		}
    		
    		if (!pageCursor.moveToFirst()) {
    			pageCursor.close();
    			return;
    		}
    		
    		// Each entry is the original cursor row shown at that grid place, or negative when the
    		// place no longer holds a page.
    		ArrayList<Integer> current = mPageGridView.getOrdernumberforAllItems();
    		
    		ArrayList<Integer> newOrder = new ArrayList<Integer>();
    		
    		ArrayList<Integer> keptRows = new ArrayList<Integer>();
    		
    		int count = current.size();
    		for (int i=0; i<count; i++) {
    			keptRows.add(new Integer(-1));
    		}
    		// newOrder lists the original positions in their new order. keptRows marks which
    		// original positions still exist. Every position must be below count, or the set call
    		// throws.
    		for (int i=0; i<count; i++) { 
    			int number = current.get(i);
    			if (number >= 0) {
    				newOrder.add(new Integer(number));
    				keptRows.set(number, new Integer(number));
    			}
    		}
    		
    		ArrayList<Integer> abandoned = new ArrayList<Integer>();
    		
    		for (int i=0; i<keptRows.size(); i++) {
    			if (keptRows.get(i) < 0) {
    				abandoned.add(new Integer(i));
    			}
    		}
    		
    		//update the database new index
    		ArrayList<Utils.ChangedItem> changedItems = new ArrayList<Utils.ChangedItem>();
    		for (int i=0; i<newOrder.size(); i++) {
    			int index = newOrder.get(i);
    			if (index == i) {
    				continue;
    			}
    			
    			// Rows the cursor cannot reach are skipped rather than written.
    			if (!pageCursor.moveToPosition(index)) {
    				continue;
    			}
    			
    			Utils.ChangedItem item = new Utils.ChangedItem();
    			item.id = pageCursor.getInt(pageCursor.getColumnIndex("_id"));
    			item.index = i;
    			item.tablename = "PagesTable";
    			changedItems.add(item);
    		}
    		for (int i=0; i<abandoned.size(); i++) {
    			int index = abandoned.get(i);
    			
    			if (!pageCursor.moveToPosition(index)) {
    				continue;
    			}
    			
    			Utils.ChangedItem item = new Utils.ChangedItem();
    			item.id = pageCursor.getInt(pageCursor.getColumnIndex("_id"));
    			item.index = -1;
    			item.tablename = "PagesTable";
    			changedItems.add(item);
    		}
    		
    		pageCursor.close();
    		
    		// The database is written only when at least one row moved or was dropped.
    		if (changedItems.size() > 0) {
    			mDatabase.ChangeIndex(changedItems);
    		}
    		break;
    	default:
    		;
    	}
		
		return;
	}

	/**
	 * Returns RESULT_CODE_GET_FOCUS when focus was taken.
	 */
	private int startEditingAlbumName() {
		int action = RESULT_CODE_NOTHING_DONE;
		if (!mAlbumNameView.isFocused()) {
			// The busy flag is set before the label takes focus, so isAlbumNameViewBusy reports
			// other views as busy while the name is edited.
			mAlbumNameViewBusy = true;
            
			action = RESULT_CODE_GET_FOCUS;
			mAlbumNameView.setFocusable(true);  
			mAlbumNameView.setFocusableInTouchMode(true);  
			mAlbumNameView.setCursorVisible(true);  
			mAlbumNameView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			imm.showSoftInput(mAlbumNameView,0);
			
		}
		
		return action;
	}
	
	/**
	 * Returns RESULT_CODE_LOSE_FOCUS when focus was released.
	 */
	private int finishEditingAlbumName() {
		int action = RESULT_CODE_NOTHING_DONE;
		if (mAlbumNameView.isFocused()) {
			// Clearing the busy flag releases other views; focusability is turned off again so the
			// label stops taking touches as text input.
			mAlbumNameViewBusy = false;
            
			action = RESULT_CODE_LOSE_FOCUS;
			mAlbumNameView.setCursorVisible(false);  
			mAlbumNameView.setFocusableInTouchMode(false);  
			mAlbumNameView.setFocusable(false);  
			mAlbumNameView.clearFocus();
		}
		
		return action;
	}
	
	private boolean saveAlbumName() {
		// Writes the label's text as the name of the highlighted album row only; unlike the
		// two-argument form it renames no folder or card paths. False when the position cannot be
		// reached.
		boolean done = true;
        Cursor cursor = mDatabase.getAllAlbums(); 
		if (cursor == null) {
			done = false;
		} else if (!cursor.moveToPosition(mHighlightedAlbumIndex)) {
			cursor.close();
			done = false;
		} else {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String albumName = mAlbumNameView.getText().toString();
			AlbumItem item = new AlbumItem();
			item.setAlbumName(albumName);
			mDatabase.updateAlbum(id, item);
			cursor.close();
		}
		
		return done;
	}
	
	/**
	 * index is a cursor position. A negative position or an empty name is rejected without touching
	 * the database.
	 */
	private boolean saveAlbumName(int index, String name) {
		boolean done = true;
		
		if (index < 0 
				|| name.length() <= 0) {
			done = false;
		} else {
			Utils.log(TAG, "saveAlbumName() index=" + index + "name=" + name);
            Cursor cursor = mDatabase.getAllAlbums();
			if (cursor == null) {
				done = false;
			} else if (!cursor.moveToPosition(index)) {
				cursor.close();
				done = false;
			} else {
				int albumId = cursor.getInt(cursor.getColumnIndex("_id"));
				// The folder, the cover and the card files are named after the album, so they
				// move with the name; a folder that cannot be renamed keeps the old name.
				String oldPath = cursor.getString(cursor.getColumnIndex("AlbumName")) + "/";
				// Example: renaming "a" to "b" renames ROOT_PATH + "a/" to ROOT_PATH + "b". The
				// database and the card paths change only if this rename succeeds.
				done = new File(Utils.ROOT_PATH + oldPath).renameTo(new File(Utils.ROOT_PATH + name));
				AlbumItem item = new AlbumItem();
				item.setAlbumName(name);
				// The album path column is stored as the new folder plus Utils.COVER_PATH.
				item.setAlbumPath(name + "/" + Utils.COVER_PATH);
				if (done) {
					mDatabase.updateAlbum(albumId, item);
					moveCardPaths(albumId, oldPath, name + "/");
				}
				cursor.close();
			}
		}
		
		return done;
	}

	/**
	 * Points the album's card rows, and the image and sound paths in each card's babycard.xml,
	 * from oldPath to newPath. All of them are relative to ROOT_PATH and start with the folder.
	 */
	private void moveCardPaths(int albumId, String oldPath, String newPath) {
		Cursor pages = mDatabase.getPage(albumId);
		// Walks the page rows by position until moveToPosition fails; a null cursor skips the loop
		// and the close.
		for (int i = 0; pages != null && pages.moveToPosition(i); i++) {
			String path = movedPath(pages.getString(pages.getColumnIndex("Path")), oldPath, newPath);
			PageItem page = new PageItem();
			page.setPagePath(path);
			page.setPageXmlPath(path + "babycard.xml");
			mDatabase.updatePage(pages.getInt(pages.getColumnIndex("_id")), page);
			// Each card's data file is loaded from its new folder, which already exists after the
			// rename, and saved back with its image and audio paths moved.
			CurrentCard.CardData data = new Loader().load(Utils.ROOT_PATH + path);
			if (data != null) {
				data.setImagePath(movedPath(data.getImagePath(), oldPath, newPath));
				data.setAudioPath(movedPath(data.getAudioPath(), oldPath, newPath));
				new Saver().save(path, data);
			}
		}
		if (pages != null) {
			pages.close();
		}
	}

	private static String movedPath(String path, String oldPath, String newPath) {
		// Example: "a/card1/" with oldPath "a/" and newPath "b/" gives "b/card1/". The trailing
		// slash in oldPath keeps a folder such as "ab/" from matching; paths without the prefix
		// come back unchanged.
		return path.startsWith(oldPath) ? newPath + path.substring(oldPath.length()) : path;
	}

	public void onRequestResource(int index, int key) {
		// Drops any queued request for the same position before adding the new one, keeping one
		// request per position, then asks the gallery to render so onRenderIdle can serve it.
		Utils.log(TAG, "---- onRequestResource() index=" + index + " key=" + key);
		// Replace any pending task for the same item with the new request
    	for (int i=0; i<mGalleryTasks.size(); i++) {
    		ThumbnailRequest task = mGalleryTasks.get(i);
    		if (task.index == index) {
    			mGalleryTasks.remove(i);
    		}
    	}
    	mGalleryTasks.add(new ThumbnailRequest(index, key));
    	mAlbumGalleryView.requestRender();
	}

	public void onHighlightChanged(int index, int key) {
		// Negative positions and the position already highlighted are ignored; the rest is queued
		// on the callback thread, which stores it and tells the handler.
		Utils.log(TAG, "---- onHighlightChanged() index=" + index + " key=" + key);
        if (index < 0 
        		|| index == mHighlightedAlbumIndex) {
        	return;
        }
		mGalleryCallbackThread.queueEvent(new ItemHighlightedRunnable(index, key));
	}

	public void onItemClick(int index, int key) {
		// Only a tap on the highlighted album is passed on; other taps are dropped before reaching
		// the handler.
		Utils.log(TAG, "onItemClick() index=" + index + " key=" + key);
		if (index != mHighlightedAlbumIndex) {
			return;
		}
		mGalleryCallbackThread.queueEvent(new ItemClickedRunnable(index, key));
	}

	public void onItemRemoveClick(int index, int key) {
		Utils.log(TAG, "onItemClick() index=" + index + " key=" + key);
		mGalleryCallbackThread.queueEvent(new ItemRemoveClickedRunnable(index, key));
	}
	
	public void onItemRemoved(int index, int key) {
		// The 100 ms delay gives the gallery time to finish its removal before the background
		// delete starts.
		Utils.log(TAG, "onItemRemoved() index=" + index + " key=" + key);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ON_GALLERY_ITEM_REMOVED, index, key), 100);
	}
	
	public void onHighlightChangedAfterRemove(int index, int key) {
		Utils.log(TAG, "onHighlightChangedAfterRemove() index=" + index + " key=" + key);
		// Only stores the position; onAlbumGalleryViewItemRemoved applies it once the delete has
		// finished.
		mGalleryCallbackThread.queueEvent(new ItemHighlightedAfterRemoveRunnable(index, key));
	}
	
	public void onWorkingModeChanged(int previous, int current) {
		// Do nothing
	}
	
	/**
	 * A queued cover request: the album position and the gallery's key for it.
	 */
	private static final class ThumbnailRequest {
    	public int index = 0;
    	public int key = 0;
    	
    	public ThumbnailRequest(int index, int key) {
    		this.index = index;
    		this.key = key;
    	}
    }
    
	public boolean onRenderIdle() {
		// Serves the newest queued request. With an empty queue it sets render mode 0 and returns
		// false. On success the cover is set, the item marked filled, which makes it eligible for
		// the decode loop, and the request removed; on failure the request stays and is tried
		// again on the next idle call.
		boolean done = true;
		
		Utils.log(TAG, "---- onRenderIdle()");
		int size = mGalleryTasks.size();
		if (size == 0) {
			mAlbumGalleryView.setRenderMode(0);
			done = false;
		} else { 
			int i = size - 1;
    		ThumbnailRequest task = mGalleryTasks.get(i);
    		int index = task.index;
			Cursor cursor = mDatabase.getAllAlbums();
			if (cursor == null) {
				done = false;
			} else if (!cursor.moveToPosition(index)) {
				cursor.close();
				done = false;
			} else {
				Bitmap original = null;
				try {
					// An OutOfMemoryError leaves original null, so the request stays queued.
					original = Utils.getAlbumThumbnail(cursor, index);
				} catch (OutOfMemoryError e) {
					e.printStackTrace(); 
				} 
				cursor.close();
                
				if (original != null
	        			&& mAlbumGalleryView != null) {
	        		Utils.log(TAG, "---- onRenderIdle() index=" + index);
	        		mAlbumGalleryView.setItemImage(original, index);
	        		setGalleryItemFilledStatus(index, true);
	        		mGalleryTasks.remove(i);
	        		done = true;
	        	} else {
	        		Utils.log(TAG, "cover thumbnail is null!");
	        		done = false;
	        	}
			}
		}
		
		return done;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true whether or not it matched a known id.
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
		// Builds the about dialog with a version line and a feedback link. The clickable span
		// covers the last recipient.length() characters of the hint: a 30-character hint with a
		// 12-character address gives a span from 18 to 30, so the formatted hint must end with the
		// address.
		LayoutInflater factory = LayoutInflater.from(this);
		View content = factory.inflate(R.layout.dialog_content, null);
		
		String freePrefix = getString(R.string.free_prefix);
		String msg = getResources().getString(R.string.jaldetec_copyright, 
				freePrefix, 
				MainApplication.getVersionName(this));
		
		TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
        	tv.setText(msg);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        
        TextView linkView = (TextView) content.findViewById(R.id.dialog_content_link);
        if (linkView != null) {
        	String recipient = getString(R.string.feedback_mail);
	        linkView.setText(getString(R.string.feedback_hint, recipient), TextView.BufferType.SPANNABLE);
	        
	        final int end = linkView.getText().length();
	        final int bound = end - recipient.length();
	        Spannable spans = (Spannable) linkView.getText();
	        spans.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (mAboutDialog != null) {
						mAboutDialog.dismiss();
					}
					
					// The about dialog is closed before the mail chooser opens.
					sendMail(null);
				}
	        }, bound, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        linkView.setMovementMethod(LinkMovementMethod.getInstance()); 
	        linkView.setVisibility(View.VISIBLE);
        }
		
		mAboutDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setView(content)
				.setPositiveButton(R.string.ok, null)
				.show();
	}
	
	private void sendMail(String attachment) {
		// Builds a send intent to the feedback address with the app name and version as subject
		// and device details as body. An attachment that exists sets the type from its extension:
		// .gz, .txt, or binary for anything else.
		Intent i = new Intent(Intent.ACTION_SEND);  
        String recipient = getString(R.string.feedback_mail);
        String recipients[]={recipient};
        i.putExtra(Intent.EXTRA_EMAIL, recipients); 
        String subject = getString(R.string.app_name) + " " + MainApplication.getVersionName(this);  
        i.putExtra(Intent.EXTRA_SUBJECT, subject);  
        String content = getString(R.string.feedback_default_content, 
        		Build.MANUFACTURER, Build.PRODUCT, Build.MODEL, Build.VERSION.RELEASE);  
        i.putExtra(Intent.EXTRA_TEXT, content); 
        String type = "message/partial";
	    if (attachment != null) { 
	    	File file = new File(attachment); 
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
	    try {
	    	// A device with no mail handler only logs the exception.
	    	startActivity(Intent.createChooser(i,  getString(R.string.email_chooser_hint)));
	    } catch (ActivityNotFoundException e) {
	    	e.printStackTrace();
	    }
	}
	
	private void share() {
		// Shares a text message that includes the application's retail URL through a chooser.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

		// Add URL for retailer
		String msg = getString(R.string.share_msg, 
				((MainApplication) getApplication()).getRetailUrl());

		i.putExtra(Intent.EXTRA_TEXT, msg);
		startActivity(Intent.createChooser(i, getString(R.string.share_client_chooser_hint))); 
		
	}
	
	private void moreApps() {
		// Opens the retailer's store listing through its client URI, and falls back to the web URL
		// when no activity handles the first. With neither retailer set, nothing opens.
		Intent intent = new Intent (Intent.ACTION_VIEW);  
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
	 * On confirm, editing mode is left and the database file is copied to the user data folder.
	 * Then RESULT_CODE_EXIT closes the whole screen chain.
	 */
	private void exit() {
		LayoutInflater factory = LayoutInflater.from(this);
		View content = factory.inflate(R.layout.dialog_content, null);
		TextView tv = (TextView) content.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
        	tv.setText(R.string.exit_message);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setView(content)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (isEditingAlbumGallery()) {
                    finishEditingAlbumGallery();
                }
				// Copy database file to the path where user can see
				MainApplication app = (MainApplication) getApplication();
				String dst = MainApplication.getUserDataFolderPath() + MainApplication.getDatabaseName();
        		String src = app.getDatabasePath();
        		// Utils.copyFile takes the destination first and the source second.
        		Utils.copyFile(dst, src);
        		
                // The exit result and notifyToExit together close this screen and those above it
                // that pass RESULT_CODE_EXIT on.
                setResult(Utils.RESULT_CODE_EXIT); 
                app.notifyToExit();
            }
        }) 
		.setNegativeButton(R.string.cancel, null).show();
	}

	
    private static final class AlbumGridViewAdapter extends SimpleCursorAdapter {
            private static final String TAG = "AlbumGridViewAdapter";
            
            /**
             * Adapter whose bindView binds nothing; rows keep whatever the layout inflated.
             */
            public AlbumGridViewAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
                    super(context, layout, c, from, to);
            }
           
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
            }  
    }
    private static final class PageGridViewAdapter extends SimpleCursorAdapter {
        private static final String TAG = "PageGridViewAdapter";
        
        /**
         * Adapter holding the page cursor swapped in by updatePageView and clearPageView; its
         * bindView binds nothing.
         */
        public PageGridViewAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
                super(context, layout, c, from, to);
        }
       
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        } 
    }
    
    private class ImageItemStatus {
    	/**
    	 * Per-position decode state: decoded after a cover file was set, filled after onRenderIdle
    	 * set a thumbnail, times counting failed decodes, and fillReq asking the next decode pass
    	 * to try the stored thumbnail first.
    	 */
    	public int id = 0;
    	public boolean decoded = false;
    	public boolean filled = false;
    	public int times = 0;
    	public boolean decodeReq = false;
    	public boolean fillReq = false;
    }
    
	private class FrameworkAnimationThread extends Thread {
		/**
		 * Moves the base layout's top margin one step per frame and sends each frame's margins to
		 * the handler. Expanding from 0 with a distance of 500: frame 1 goes to -400, frame 2
		 * clamps the step to 100 and ends at -500. Collapsing from -500: -100, then 0.
		 */
		private static final String TAG = "FramworkAnimationThread";
		private Handler handler = null;
		private boolean mShouldExit = false;
		
		public FrameworkAnimationThread(Handler _handler) {
			handler = _handler;
		}
		
		@Override
		public void run() {
			boolean started = false;
			int times = 0;
			boolean completed = false;
			
			// The loop ends on requestExit, on a completed frame, or when the animation type
			// leaves the expanding/collapsing range.
			while (!mShouldExit 
					&& mFrameworkAnimationType >= ANIM_EXPANDING
					&& mFrameworkAnimationType <= ANIM_COLLAPSING) {
				times++;
				Utils.log(TAG, "---- run() times=" + times);
				
				if (!started) {
					started = true;
					onAnimationStarted();
				}
				
				ViewGroup base = (ViewGroup) findViewById(R.id.album_browser_base); 
				MarginLayoutParams params = (MarginLayoutParams) base.getLayoutParams();
				int step = FRAMEWORK_ANIMATION_VERTICAL_PIXELS_PER_FRAME;
				if (mFrameworkAnimationType == ANIM_EXPANDING) {
					int dstMarginTop = 0 - mFrameworkAnimationDistanceHeight;  
					if (params.topMargin > dstMarginTop) {
						if (params.topMargin-step <= dstMarginTop) {
							step = Math.abs(dstMarginTop - params.topMargin);
							completed = true;
							Utils.log(TAG, "---- run() completed!");
						}
						
						params.topMargin -= step;
					} else {
						completed = true;
					}
				} else if (mFrameworkAnimationType == ANIM_COLLAPSING) {
					if (params.topMargin < 0) {
						if (params.topMargin+step >= 0) {
							step = Math.abs(0 - params.topMargin);
							completed = true;
							Utils.log(TAG, "---- run() completed!");
						}
						
						params.topMargin += step;
					} else {
						completed = true;
					}
				}
				Utils.log(TAG, "---- run() step=" + step);

				Message msg = handler.obtainMessage(MSG_FRAMEWORK_ANIMATION_REQUEST_LAYOUT);
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_FRAMEWORK_LAYOUT_LEFT_MARGIN, params.leftMargin);
				bundle.putInt(KEY_FRAMEWORK_LAYOUT_TOP_MARGIN, params.topMargin);
				bundle.putInt(KEY_FRAMEWORK_LAYOUT_RIGHT_MARGIN, params.rightMargin);
				bundle.putInt(KEY_FRAMEWORK_LAYOUT_BOTTOM_MARGIN, params.bottomMargin);
				msg.setData(bundle);
				handler.sendMessage(msg);
				// The final frame's margins are sent before the loop breaks, so the last position
				// is always applied.
				if (completed) {
					break;
				} else { 
					try {
						sleep(FRAMEWORK_ANIMATION_FRAME_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// MSG_ON_FRAMEWORK_ANIMATION_ENDED is sent however the loop ended, including after
			// requestExit.
			onAnimationEnded();
		}
		
		public void onAnimationStarted() {
			
		}
		
		public void onAnimationEnded() {
			handler.sendEmptyMessage(MSG_ON_FRAMEWORK_ANIMATION_ENDED);
		}
		
		public void requestExit() {
			// The flag is checked only at the top of each loop, so a frame already being computed
			// is still sent.
			mShouldExit = true;
		}
	}

    private class DeleteThread extends Thread {
		private Handler handler = null;
		
		public DeleteThread(Handler _handler) {
			handler = _handler;
		}
		
		@Override
		public void run() {
			
			// Only posts MSG_ON_POST_DELETE, which the handler logs.
			handler.sendEmptyMessage(MSG_ON_POST_DELETE);
		}
	}
	
	private class ItemHighlightedRunnable implements Runnable {
		private int index = 0;
		private int key = 0;
		
		public ItemHighlightedRunnable(int _index, int _key) {
			index = _index;
			key = _key;
		}
		
		@Override
		public void run() {
			// The position is stored on the callback thread and set again on the main thread by
			// the handler, which also updates the label.
			mHighlightedAlbumIndex = index;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_GALLERY_HIGHLIGHT_CHANGED, index, 0));
		}
	}
	
	private class ItemHighlightedAfterRemoveRunnable implements Runnable {
		private int index = 0;
		private int key = 0;
		
		public ItemHighlightedAfterRemoveRunnable(int _index, int _key) {
			index = _index;
			key = _key;
		}
		
		@Override
		public void run() {
			// Consumed and reset to -1 by onAlbumGalleryViewItemRemoved after the delete result
			// arrives.
			mAlbumIndexToBeHighlighted = index;
		}
	}
	
	private class ItemClickedRunnable implements Runnable {
		private int index = 0;
		private int key = 0;
		
		public ItemClickedRunnable(int _index, int _key) {
			index = _index;
			key = _key;
		}
		
		@Override
		public void run() {
			// Posts the tap to the main thread, where onAlbumGalleryViewItemClick checks the lock
			// and working mode.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_GALLERY_ITEM_CLICKED, index, 0));
		}
	}
	
	private class ItemRemoveClickedRunnable implements Runnable {
		private int index = 0;
		private int key = 0;
		
		public ItemRemoveClickedRunnable(int _index, int _key) {
			index = _index;
			key = _key;
		}
		
		@Override
		public void run() {
			// Posts the remove tap to the main thread, where it asks for confirmation only in edit
			// mode.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_GALLERY_ITEM_REMOVE_CLICKED, index, 0));
		}
	}
	
	private class ItemRemovedRunnable implements Runnable {
		private int index = 0;
		private int key = 0;
		
		public ItemRemovedRunnable(int _index, int _key) {
			index = _index;
			key = _key;
		}
		
		@Override
		public void run() {
			// Posts the same message as onItemRemoved, but without its 100 ms delay.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_GALLERY_ITEM_REMOVED, index, key));
		}
	}
	
	private class DeleteAlbumRunnable implements Runnable {
		private int index = 0;

        public DeleteAlbumRunnable(int index) {
            this.index = index;
        }

        /**
         * Runs deleteAlbum off the main thread and reports FAILED or SUCCESS in arg2 after 100 ms;
         * the position in arg1 is the one that was removed.
         */
        public void run() {
			int result = FAILED;
			if (deleteAlbum(index)) {
				result = SUCCESS;
			}
			
			if (mHandler != null) {
			    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ON_ALBUM_DELETED, index, result), 100);
            }
        }
    }
}
