/*
 * Lets the user browse folders from a start path given in the PATH extra and pick one file. The
 * chosen file goes back through setResult, together with the FILES_FORMAT value that limited which
 * files were listed. Every change of folder goes through ScanDirectory, which lists the folder on
 * a worker thread, fills the static mDirs and mFiles under a lock and posts MSG_POST_SCAN_DONE.
 * The handler then rebuilds mItems on the main thread and refreshes whichever of the list or grid
 * is showing. mStepsBack counts the levels entered below the start folder and limits how far back
 * can climb, while preDirectory lets the forward button re-enter the child just left.
 */
package com.jaldetec.babycard_free.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetec.babycard_free.R;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorer extends Activity {
	/**
	 * Extra key for the start folder on the way in and for the chosen file on the way out;
	 * FILES_FORMAT likewise travels in both directions.
	 */
	public static final String PATH = "path";
	public static final String FILES_FORMAT = "files format";
	public static final int REQUEST_PATH = 10;

	/**
	 * Values for FILES_FORMAT: the scan filter matches PIC, VIDEO and RECORD by extension, while
	 * ALL_FILES or any other value lets every visible file through.
	 */
	public static final int ALL_FILES = 0;
	public static final int PIC_FILES = 1;
	public static final int VIDEO_FILES = 2;
	public static final int RECORD_FILES = 3;
	private static final int MSG_POST_SCAN_DONE = 1;

	/**
	 * These lists are static, so every instance shares them. mItems backs both adapters and
	 * changes only in the handler, on the main thread.
	 */
	private static List<FileItem> mItems = new ArrayList<FileItem>();
	private static List<FileItem> mDirs = new ArrayList<FileItem>();
	private static List<FileItem> mFiles = new ArrayList<FileItem>();
	/**
	 * Number of folder levels entered below the start folder; static, reset to 0 in onCreate,
	 * raised on each descent or forward step and lowered by upOneLevel.
	 */
	private static int mStepsBack;
	protected static final char STATE_NULL = 255;
    protected static final char STATE_LISTVIEW = 0;
    protected static final char STATE_ICONVIEW = 1;
    protected static final char STATE_FOLDERVIEW = 2;
	/**
	 * Static, so the list or grid choice carries over to the next time the explorer opens;
	 * renderViewState treats every value other than STATE_LISTVIEW as the grid.
	 */
	private static char mViewState = STATE_ICONVIEW;

	private Dialog mScandiskDialog = null;

	/**
	 * Set synchronously by ScanDirectory before the worker starts, so it already names the new
	 * folder while the listing is still pending.
	 */
	private File currentDirectory = new File("");
	/**
	 * Folder just left by the back button and offered to the forward button; upOneLevel clears it
	 * and the back button then restores it.
	 */
	private File preDirectory = new File("");
	TextView curFolderText, emptyFolder;
	private AppViewAdapters.AppListViewAdapter mLVadapter;
	private AppViewAdapters.AppIconViewAdapter mIconVadapter;
	String folderpath;
	String folderName;

	public int mFiles_format = ALL_FILES;
	public FileFilter mFilter = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(getRequestedOrientation());
		
		mStepsBack = 0;
		setContentView(R.layout.file_explorer);

		curFolderText = (TextView) findViewById(R.id.btn_path_text);
		// Caps the path label at the display width minus 150 pixels.
		curFolderText.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth() - 150);
		emptyFolder = (TextView) findViewById(R.id.empty_folder_text);
		emptyFolder.setVisibility(View.GONE);

		int format = ALL_FILES;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			folderpath = bundle.getString(PATH);
			if (folderpath.equals("")) {
				folderpath = Utils.SDCARD_PATH;
			}
			format = bundle.getInt(FILES_FORMAT);
		}

		setFileFilter(format);

		currentDirectory = new File(folderpath);
		setButtonsClickListener();

		// The adapters are bound before any scan; the first listing arrives from onResume.
		SetDataApater();
		
		renderViewState(mViewState);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so it performs the first listing and relists the folder
        // each time the activity returns to the front.
        ScanDirectory(currentDirectory.getPath());
    }
	
	/**
	 * Both adapters wrap the same mItems list, so one update in the handler feeds both views.
	 */
	void SetDataApater() {
		if (mItems != null) {
			mLVadapter = null;
			mIconVadapter = null;
			mLVadapter = new AppViewAdapters.AppListViewAdapter(this, mItems);
			mIconVadapter = new AppViewAdapters.AppIconViewAdapter(this, mItems);
			getListView().setAdapter(mLVadapter);
			getListView().setOnItemClickListener(new ClickViewItemAction());
			getListView().setOnCreateContextMenuListener(this);
			getIconView().setAdapter(mIconVadapter);
			getIconView().setOnItemClickListener(new ClickViewItemAction());
			getIconView().setOnCreateContextMenuListener(this);
		}
	}

	private void setFileFilter(int files_format) {
		mFiles_format = files_format;
	}

	/**
	 * The newly shown view is invalidated here because the handler refreshes only the view that
	 * was visible when the scan finished.
	 */
	private void renderViewState(char viewState) {
		if (viewState == STATE_LISTVIEW) {
			getIconView().setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			getListView().invalidateViews();
		} else {
			getListView().setVisibility(View.GONE);
			getIconView().setVisibility(View.VISIBLE);
			getIconView().invalidateViews();
		}
	}

	private void setButtonsClickListener() {
		getListViewButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button shows the icon of the mode it will switch to: listbtn while the grid
				// is up, iconbtn while the list is up.
				if (mViewState == STATE_LISTVIEW) {
					mViewState = STATE_ICONVIEW;
					getListViewButton().setImageResource(R.drawable.listbtn);
				} else {
					mViewState = STATE_LISTVIEW;
					getListViewButton().setImageResource(R.drawable.iconbtn);
				}
				renderViewState(mViewState);
			}
		});
		getBackwardButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured before upOneLevel moves currentDirectory to the parent and clears
				// preDirectory; it is kept only when upOneLevel returned 1, meaning the climb
				// happened.
				File temp = currentDirectory;
				if (upOneLevel() == 1) {
					preDirectory = temp;
				}
			}
		});
		getForwardButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-enters preDirectory only when it is a folder whose parent is the current
				// path. For example, after going back from /sdcard/a/b to /sdcard/a it enters b,
				// but once the user has moved elsewhere the old target is dropped.
				if (preDirectory != null && !preDirectory.equals(currentDirectory) && preDirectory.isDirectory()) {
					if (!preDirectory.getParent().equals(currentDirectory.getPath())) {
						preDirectory = null;
					} else {
						mStepsBack++;
						ScanDirectory(preDirectory.getPath());
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// At the start folder (mStepsBack 0) the key goes to the default handling, so back
			// leaves the explorer instead of climbing above where it began.
			if (mStepsBack > 0) {
				upOneLevel();
				handled = true;
			}
			break;
		}
		return (handled || super.onKeyDown(keyCode, event));
	}

	/**
	 * Drops the first two split pieces (the empty piece before the leading slash and the first
	 * folder); past four pieces, each further leading folder becomes "../", so at most three names
	 * remain. "/sdcard/a" gives "a", "/mnt/sdcard/a/b" gives "sdcard/a/b", and "/sdcard/a/b/c/d"
	 * gives "../b/c/d".
	 */
	private void setDirectoryName(String dir) {
		String[] folders = dir.split("/");
		int i = 2;
		StringBuffer buf = new StringBuffer();
		
		if(folders.length > 4) {
			for(; i < folders.length - 3; i++)
				buf.append("../");
			for(; i < folders.length - 1; i++){
				buf.append(folders[i]);
				buf.append("/");
			}
			if(i < folders.length)
				buf.append(folders[i]);
			curFolderText.setText(buf);
		} else {
			for(; i < folders.length - 1; i++){
				buf.append(folders[i]);
				buf.append("/");
			}
			if(i < folders.length)
				buf.append(folders[i]);
			curFolderText.setText(buf);
		}
	}

	private void ScanDirectory(String path) {
		// Cancels a progress dialog left by an earlier scan so only one is up; the handler
		// dismisses whichever dialog is current when a scan ends.
		if (mScandiskDialog != null)
			mScandiskDialog.cancel();
		mScandiskDialog = showProgressDialog(R.string.list_wait);
		currentDirectory = new File(path);
		setDirectoryName(currentDirectory.getPath());
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileFilter filter = new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						boolean rtn = false;
						// Hidden files never pass; visible files are then matched by extension,
						// ignoring case, against the current mFiles_format.
						if (pathname.isFile() && !pathname.isHidden()) {
							switch (mFiles_format) {
							case VIDEO_FILES: {
								if (getExtName(pathname.getName()).equalsIgnoreCase("mp4")
										|| getExtName(pathname.getName()).equalsIgnoreCase("3gp")
										|| getExtName(pathname.getName()).equalsIgnoreCase("avi")
										|| getExtName(pathname.getName()).equalsIgnoreCase("wmv"))
									rtn = true;
								else
									rtn = false;
							}
							break;
							case PIC_FILES: {
								if (getExtName(pathname.getName()).equalsIgnoreCase("jpg")
										|| getExtName(pathname.getName()).equalsIgnoreCase("jpeg")
										|| getExtName(pathname.getName()).equalsIgnoreCase("png")
										|| getExtName(pathname.getName()).equalsIgnoreCase("bmp"))
									rtn = true;
								else
									rtn = false;
							}
							break;
							case RECORD_FILES: {
								if (getExtName(pathname.getName()).equalsIgnoreCase("amr")
										|| getExtName(pathname.getName()).equalsIgnoreCase("mp3")
										|| getExtName(pathname.getName()).equalsIgnoreCase("ogg")
										|| getExtName(pathname.getName()).equalsIgnoreCase("wav"))
									rtn = true;
								else
									rtn = false;
							}
							break;
							default:
								rtn = true;
							}
						} else if (pathname.isDirectory() && !pathname.isHidden() &&
							!pathname.getName().equalsIgnoreCase(".thumbnails") &&
							!pathname.getName().equalsIgnoreCase("LOST.DIR") &&
							!pathname.getName().equalsIgnoreCase(".ziiphoto") &&
							!pathname.getPath().equalsIgnoreCase("/sdcard/ZiiAcademy") &&
							!pathname.getPath().equalsIgnoreCase("/sdcard/ZiiStore") &&
							!pathname.getName().equalsIgnoreCase("albumthumbs") &&
							!pathname.getName().equalsIgnoreCase("com.cooliris.media")) {
							// Besides the hidden and named folders excluded above, a folder is
							// also left out when it holds a .nomedia file.
							File nomedia = new File(pathname.getPath() + "/.nomedia");
							if(!nomedia.exists())
								rtn = true;
							else
								rtn = false;
						} else
							rtn = false;
						return rtn;
					}
				};
				// listFiles returns null when the path is not a listable folder; refreshDir then
				// leaves both lists empty and the handler shows the empty-folder text.
				File[] fileList = currentDirectory.listFiles(filter);
				// One scan at a time fills the shared lists, and the handler copies them whole.
				synchronized (mDirs) {
					refreshDir(fileList);
				}
				handler.sendMessage(handler.obtainMessage(MSG_POST_SCAN_DONE, 0, 0));
			}
		}).start();
	}

	/**
	 * Created on the main thread along with the activity, so it runs on the main looper and may
	 * touch views and mItems.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_POST_SCAN_DONE: {
				// mItems is rebuilt as all folders followed by all files, each group in FileItem's
				// sort order, which is the order both views show.
				mItems.clear();
				synchronized (mDirs) {
					addAllElements(mItems, mDirs);
					addAllElements(mItems, mFiles);
				}
				if (mViewState == STATE_ICONVIEW) {
					getIconView().invalidateViews();
				} else {
					getListView().invalidateViews();
				}
				if (mItems.size() == 0) {
					emptyFolder.setVisibility(View.VISIBLE);
					emptyFolder.setText(R.string.empty_folder);
				}
				else
					emptyFolder.setVisibility(View.GONE);

				if (mScandiskDialog != null)
					mScandiskDialog.dismiss();
			}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Returns the text after the last dot, or an empty string when there is none: "photo.JPG"
	 * gives "JPG", "a.tar.gz" gives "gz", "README" gives "".
	 */
	private String getExtName(String filename) {
		String extName;
		extName = "";

		int index = filename.lastIndexOf(".");
		if (index >= 0) {
			extName = filename.substring(index + 1, filename.length());
		}
		return extName;
	}

	/**
	 * Runs on the worker thread under the mDirs lock and refills both static lists; folders get
	 * the folder icon and an empty size text, files a type icon and a formatted size.
	 */
	private void refreshDir(File[] fileList) {
		mDirs.clear();
		mFiles.clear();
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					Utils.log("FileExplorer", "" + fileList[i].getPath());
					mDirs.add(new FileItem(fileList[i].getName(), fileList[i].getParent(), getResources().getDrawable(R.drawable.folder), "", true));
				} else {
					Drawable fileIcon = null;
					String extName = getExtName(fileList[i].getName());
					if (extName != null) {
						// Icons use the same extension groups as the filter, except that bmp,
						// which PIC_FILES accepts, gets the generic icon.
						if (extName.equalsIgnoreCase("jpg") || extName.equalsIgnoreCase("jpeg")|| extName.equalsIgnoreCase("png")) {
							fileIcon = getResources().getDrawable(R.drawable.photo_icon);
						} else if (extName.equalsIgnoreCase("mp4") || extName.equalsIgnoreCase("3gp")
								|| extName.equalsIgnoreCase("avi") || extName.equalsIgnoreCase("wmv")) {
							fileIcon = getResources().getDrawable(R.drawable.video_file);
						} else if (extName.equalsIgnoreCase("amr") || extName.equalsIgnoreCase("mp3")
								|| extName.equalsIgnoreCase("ogg") || extName.equalsIgnoreCase("wav")) {
							fileIcon = getResources().getDrawable(R.drawable.audio_file);
						} else
							fileIcon = getResources().getDrawable(R.drawable.other_file);
					}
					if (fileIcon == null) {
						fileIcon = getResources().getDrawable(R.drawable.other_file);
					}
					mFiles.add(new FileItem(fileList[i].getName(), fileList[i].getParent(), fileIcon,
							Formatter.formatFileSize(this, fileList[i].length()), false));
				}
			}
			// Sorting uses FileItem's Comparable order; folders and files are sorted separately,
			// so the two groups stay apart.
			Collections.sort(mDirs);
			Collections.sort(mFiles);
			currentDirectory.getPath().equals("/sdcard");
		}
	}

	/**
	 * Climbs only while mStepsBack is positive and returns 1 when a parent scan was started, 0
	 * otherwise; the counter drops even when the folder has no parent.
	 */
	private int upOneLevel() {
		int back = 0;
		if (mStepsBack > 0) {
			mStepsBack--;
			if (currentDirectory.getParent() != null) {
				ScanDirectory(currentDirectory.getParentFile().getPath());
				preDirectory = null;
				back = 1;
			}
		}
		return back;
	}

	/**
	 * The views are looked up again on every call rather than cached.
	 */
	private ListView getListView() {
		return (ListView) findViewById(R.id.ListViewBody);
	}

	private GridView getIconView() {
		return (GridView) findViewById(R.id.IconViewBody);
	}

	private ImageView getListViewButton() {
		return (ImageView) findViewById(R.id.btn_listview);
	}

	private ImageButton getBackwardButton() {
		return (ImageButton) findViewById(R.id.btn_prev);
	}

	private ImageButton getForwardButton() {
		return (ImageButton) findViewById(R.id.btn_next);
	}

	/**
	 * Appends source to target in order and keeps any items already in target.
	 */
	private void addAllElements(List<FileItem> target, List<FileItem> source) {
		final int size = source.size();
		for (int i = 0; i < size; i++) {
			target.add(source.get(i));
		}
	}

	private AlertDialog showProgressDialog(int msg) {
		return showAlertDialog(msg);
	}

	private AlertDialog showProgressDialog(String msg) {
		return showAlertDialog(msg);
	}

	private AlertDialog showAlertDialog(int msg) {
		return showAlertDialog(getString(msg));
	}

	/**
	 * Builds and shows a dialog holding only the inflated message view, with no buttons; callers
	 * keep the returned dialog so they can dismiss it later.
	 */
	private AlertDialog showAlertDialog(String msg) {
		View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_content, null);
		TextView contentView = (TextView) dialogContent.findViewById(R.id.dialog_content_msg);
		if (contentView != null) {
			contentView.setText(msg);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogContent);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	};

	/**
	 * Shared by the list and the grid: a folder is entered, adding one step back, and a file ends
	 * the activity with RESULT_OK, its path under PATH and the active format under FILES_FORMAT.
	 */
	private final class ClickViewItemAction implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
			// The position indexes mItems, the list both views are bound to.
			FileItem item = mItems.get(position);
			// The choice between entering and returning is made by checking the path on disk.
			File selFile = new File(item.getFilePath());
			String out_str = item.getFilePath();
			if (selFile.isDirectory()) {
				mStepsBack++;
				ScanDirectory(item.getFilePath());
			} else {
				Intent intent = new Intent();
				intent.putExtra(PATH, out_str);
				intent.putExtra(FILES_FORMAT, mFiles_format);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
}
