/*
 * Launch screen activity that makes sure the card database file and the card root folder exist
 * before the user moves on to the album browser. When either is missing it shows a progress dialog
 * and, on a worker thread, deletes old data, unzips the bundled cards from assets into the card
 * root and then opens the database adapter; another path copies a database and card folder from
 * the ROOT_PATH_FREE location instead. Worker threads report back only through the main-thread
 * handler, which dismisses the shared dialog held in mProgress and picks the next step. The
 * activity also offers about, share, feedback-mail, more-apps and exit dialogs, and listens for
 * media being unmounted or shared while it is resumed.
 */
package com.jaldetec.babycard_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaldetec.babycard_free.io.DataForDBManager;
import com.jaldetec.babycard_free.io.Decompress;
import com.jaldetec.babycard_free.utils.AlbumItem;
import com.jaldetec.babycard_free.utils.MediaBroadcastReceiver;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Starter extends Activity{
    private String TAG = "Starter";
    /**
     * Filled by getFile with asset paths ending in file.xml; nothing in this class clears it, so
     * repeated walks keep adding to it.
     */
    ArrayList<String> mXmlFileList = new ArrayList<String>();
    /**
     * Filled by getFile with asset paths ending in bg0.png; entries added here are not descended
     * into.
     */
    ArrayList<String> mPngFileList = new ArrayList<String>();
    /**
     * SUCCESS and FAILED travel in arg1 of MSG_IMPORT_COMPLETED and are also the return codes of
     * the private copyFile.
     */
    private static final int SUCCESS = 0;
    private static final int FAILED = -1;
    /**
     * Reference date that CompareDate parses with the pattern yyyy-MM-dd.
     */
    private static final String VAILD_DATA = "2011-7-20";
    /**
     * Written and dismissed only on the main thread, from onCreate, dialog buttons and handler
     * cases, so worker threads never touch it.
     */
    private AlertDialog mProgress = null;
    /**
     * Holds the last about dialog so the mail link's click can dismiss it before the mail chooser
     * opens.
     */
    private AlertDialog mAboutDialog = null; 
    private HandlerThread handlerThread;
    private BroadcastReceiver mReceiver;
    /**
     * Made by a field initializer while the activity is built on the main thread, so it binds to
     * the main looper; worker threads post here, and it is handed to MediaBroadcastReceiver, so
     * dialogs and the database adapter are handled on the UI thread.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The dialog cannot be cancelled, so OK is the only way out, and it has the
            // application destroy this activity.
            case Utils.MSG_MEDIA_SHARED:
                LayoutInflater inflater = LayoutInflater.from(Starter.this);
                View view = inflater.inflate(R.layout.dialog_content, null);
                TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
                if (tv != null) {
                    tv.setText(R.string.media_shared);
                }
                new AlertDialog.Builder(Starter.this)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((MainApplication) getApplication()).destroyActivity(Starter.this);
                    }               
                })
                .setCancelable(false)
                .show();           
                break;
            // Only logged; unlike a shared medium, an unmounted one leaves the screen open.
            case Utils.MSG_MEDIA_UNMOUNTED:
                Utils.log(TAG, "Media unmounted...");
                break;
            // Last step of the prebuilt path, sent by LoadTemplateAndCards; the adapter is opened
            // only after the worker has finished deleting and unzipping.
            case Utils.MSG_LOAD_DONE:
                if (mProgress != null) {
                    mProgress.dismiss();
                }               
                Utils.openDBAdapter(getApplicationContext());
                break;
            // Sent 100 ms after the user confirms the import; starts the import worker while the
            // importing dialog is shown.
            case Utils.MSG_IMPORT_HISTORY:
            	prepareToImportHistroyData();
            	break;
            case Utils.MSG_IMPORT_COMPLETED:
            	if (mProgress != null) {
            		mProgress.dismiss();
            	}
            	// arg1 carries SUCCESS or FAILED from prepareToImportHistroyData. On failure the
            	// import_failed message stays up for 1000 ms, then MSG_PREPARE_TO_LOAD_PREBUILT falls back to loading the
            	// prebuilt cards.
            	if (msg.arg1 == SUCCESS) {
            		Utils.openDBAdapter(getApplicationContext());
            	} else {
            		mProgress = showProgressDialog(R.string.import_failed);
            		handler.sendEmptyMessageDelayed(Utils.MSG_PREPARE_TO_LOAD_PREBUILT, 1000);
            	}
            	break;
            // Dismisses the import_failed notice, then shows the loading notice and reloads the
            // prebuilt cards.
            case Utils.MSG_PREPARE_TO_LOAD_PREBUILT:
            	if (mProgress != null) {
            		mProgress.dismiss();
            	}
            	prepareToLoadPrebuiltData();
            	break;
            // Reached from the import dialog's No button, which already showed the loading dialog,
            // so only the worker is started here.
            case Utils.MSG_LOAD_PREBUILT:
            	loadPrebuiltData();
            	break;
            default:
                break;
            }
        }
    };
    
    /**
     * Replaced on each getResolution call, so it holds the latest listing only.
     */
    private ArrayList<String> mResolution = new ArrayList<String>();
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.log(TAG,"onCreate()");

                
        super.onCreate(savedInstanceState); 
        
        ((MainApplication) getApplication()).clearExitNotification();
        
        // Stores the display metrics into the shared Utils.DM object before the layout is set.
        getWindowManager().getDefaultDisplay().getMetrics(Utils.DM);
        setContentView(R.layout.starter);
               
        final Button start = (Button)findViewById(R.id.main_start_btn);
        // Opening the album browser finishes this activity, so Back from the browser does not
        // return to this screen.
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Starter.this, AlbumBrowser.class);                
                Starter.this.startActivity(intent);              
                finish();
            }
        });
        
        final Button about = (Button)findViewById(R.id.main_about_btn);
        about.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                about();
            }
        });
        
        // The flag is set to true whenever the data check fails and committed synchronously before
        // loading starts.
        SharedPreferences prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        boolean firstTime = prefs.getBoolean("application_first_run", false);
        
        // Any missing piece means all card data is rebuilt from the bundled cards.
        if (!isDataValid()) {
            firstTime = true;
            prefs.edit().putBoolean("application_first_run", firstTime).commit();
            boolean needToImportHistoryData = false;
            if (needToImportHistoryData) {
                confirmToImportHistoryData();
            } else {
                // Shows the loading dialog and starts the worker that deletes and unzips;
                // MSG_LOAD_DONE later closes the dialog.
                prepareToLoadPrebuiltData();
            }
        } else {
            // Existing data is reused as is and the adapter opens at once on the main thread.
            Utils.openDBAdapter(getApplicationContext());
        }
        ((MainApplication) getApplication()).pushActivity(this);
    }
    
    /**
     * Must run on the main thread because it creates a dialog; the file work runs in the thread
     * loadPrebuiltData starts.
     */
    private void prepareToLoadPrebuiltData() {
        String info = getString(R.string.loading_card);
        mProgress = showProgressDialog(info);
        loadPrebuiltData();
    }
    
    private void loadPrebuiltData() {
        // Plain worker thread whose only way back to the UI is the MSG_LOAD_DONE message that
        // LoadTemplateAndCards sends.
        new Thread() {
            @Override
            public void run() {
                // Deleting first means the unzip starts with no database file and no card root;
                // the boolean result is ignored.
                cleanOldData();
                LoadTemplateAndCards();               
            }
        }.start();
    }
    
    /**
     * Returns true without looking at any argument or state.
     */
    public static boolean IsDateSupported() {
		return true;
    }
    
    /**
     * Returns 1 when VAILD_DATA is later than the given date, -1 when it is earlier and 0 when
     * both parse to the same time. A ParseException is printed and 0 is returned, so an
     * unparseable input reads the same as an equal date.
     */
    public static int CompareDate(String date)
    {
	   
	    String vDate = VAILD_DATA;
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    int mResult = 0;
	    
	    try {
		    Date vDateTime = df.parse(vDate);
		    Date dateTime = df.parse(date);
		    // Example: a date one day after VAILD_DATA has the larger getTime, so the first test
		    // fails, the second holds and the result is -1.
		    mResult = ( vDateTime.getTime() > dateTime.getTime())? 1 :  ( vDateTime.getTime() <  dateTime.getTime() )? -1 : 0;
		    
	    } catch (ParseException e) {
		   e.printStackTrace();
	    }
	    
	    return mResult;
       
    }
    
    /**
     * Checks the database file first and the card root only if that exists; true only when both
     * paths exist.
     */
    private boolean isDataValid() {
        MainApplication app = (MainApplication) getApplication();
        boolean ret = Utils.isFileOrFolderExists(app.getDatabasePath());
        if (ret) {
            ret = Utils.isFileOrFolderExists(Utils.ROOT_PATH);
        }
        return ret;
    }
    
    /**
     * True only when the path from getApplicationPath(true) exists and a file with this app's
     * database name sits under ROOT_PATH_FREE.
     */
    private boolean isImportHistoryDataNeeded() {
        String path = ((MainApplication) getApplication()).getApplicationPath(true);
        boolean ret = Utils.isFileOrFolderExists(path);
        if (ret) {
            ret = Utils.isFileOrFolderExists(Utils.ROOT_PATH_FREE + MainApplication.getDatabaseName());
        }
        return ret;
    }
    
    /**
     * Yes shows the importing dialog and queues MSG_IMPORT_HISTORY; No shows the loading dialog
     * and queues MSG_LOAD_PREBUILT, each after 100 ms. The dialog keeps the default cancelable
     * setting, so Back closes it and starts neither path.
     */
    private void confirmToImportHistoryData() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_content, null);
        TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);       
        if (tv != null) {
            tv.setText(R.string.import_free_version_warning);
        }
        new AlertDialog.Builder(this)
        .setView(view)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                mProgress = showProgressDialog(R.string.importing_free_version);
                if (handler != null) {
                	handler.sendEmptyMessageDelayed(Utils.MSG_IMPORT_HISTORY, 100);
                }
            }                
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                String info = getString(R.string.loading_card);
                mProgress = showProgressDialog(info);
                if (handler != null) {
                	handler.sendEmptyMessageDelayed(Utils.MSG_LOAD_PREBUILT, 100);
                }
            }
        })
        .show();
    }

    /**
     * Blocking file work runs off the main thread. The outcome returns as MSG_IMPORT_COMPLETED with arg1
     * set to SUCCESS or FAILED.
     */
    private void prepareToImportHistroyData() {
    	 new Thread() {
             @Override
             public void run() {	            	
                 // Starts at FAILED so only a true return from importHistoryData reports SUCCESS.
                 int ret = FAILED;
                 if (importHistoryData()) {
                 	ret = SUCCESS;
                 }
                 if (handler != null) {
                 	// obtainMessage puts ret in arg1 and 0 in arg2; the handler reads only arg1.
                 	handler.sendMessage(handler.obtainMessage(Utils.MSG_IMPORT_COMPLETED, ret, 0));
                 }
             }
         }.start();
    }
    
    /**
     * Copies the database file from ROOT_PATH_FREE into this app's database folder, then moves the
     * ROOT_PATH_FREE folder onto the card root by renaming it. Returns false when the copy fails
     * or renameTo returns false.
     */
    private boolean importHistoryData() {
        MainApplication app = (MainApplication) getApplication();      
        String dirPath = app.getDatabaseFolderPath();       
        File file = new File(dirPath);       
        // mkdir creates only the last folder level and its result is ignored, so an existing
        // folder is fine.
        file.mkdir();     
        String dst = app.getDatabasePath();
        String src = Utils.ROOT_PATH_FREE + MainApplication.getDatabaseName();
        int flag = copyFile(dst, src);
        boolean ret = true;
        if (flag != SUCCESS) {
            ret = false;
        }      
        // move the free version's card folder to the card folder
        File srcDir = new File(Utils.ROOT_PATH_FREE);
        File dstDir = new File(Utils.ROOT_PATH);
        // The current card root is deleted before the rename, whether or not the database copy
        // succeeded.
        if (dstDir.exists()) {
            Utils.deleteDirectory(Utils.ROOT_PATH);
        }
        // The rename is attempted only after a successful database copy.
        if (ret && (srcDir != null) && (dstDir != null)) {
	        try {
	            ret = (srcDir.renameTo(dstDir));
	        } catch (SecurityException e) {
	            e.printStackTrace();
	        }
        }
        return ret;
    }
    
    /**
     * Maps 0 from Utils.copyFile to SUCCESS and any other value to FAILED; arguments go
     * destination first.
     */
    private static int copyFile(String dst, String src) {
        // Utils.copyFile does the same copy and closes both streams on every path.
        return Utils.copyFile(dst, src) == 0 ? SUCCESS : FAILED;
    }
    
    /**
     * Each delete overwrites ret, so the result is the card-root deletion when that folder
     * existed, otherwise the database deletion, and true when neither existed.
     */
    private boolean cleanOldData() {
        boolean ret = true;
        MainApplication app = (MainApplication) getApplication();
        String path = app.getDatabasePath();
        File db = new File(path);
        if (db.exists()) {
            ret = db.delete();
        }
        if (Utils.isFileOrFolderExists(Utils.ROOT_PATH)) {
            ret = (Utils.deleteDirectory(Utils.ROOT_PATH));
        }
        return ret;        
    }
    
    /**
     * Runs on the loadPrebuiltData worker thread; MSG_LOAD_DONE is sent once unZipBuildInCards
     * returns.
     */
    private void LoadTemplateAndCards() {
        unZipBuildInCards();
        if (handler != null) {
            handler.sendEmptyMessage(Utils.MSG_LOAD_DONE);
        }
    }
    
    /**
     * Walks the templates asset folder: getFile fills the member path lists, then each direct
     * child of templates is saved through DataForDBManager with the names one level below it. For
     * templates/A holding x and y, saveData2DB receives templates, A and [x, y].
     */
    private void loadTemplate() {

        AssetManager mgr = getResources().getAssets();
        getFile(mgr,"templates");
        ArrayList<String> templatePathList = new ArrayList<String>();        
        ArrayList<String> templateTitleList = getTemplateTitle(mgr,"templates");        
        
        DataForDBManager dataForDBManager = Utils.get_dataForDBManager(this);
        
        String path = "templates";
        for (int i=0;i<templateTitleList.size();i++) {
            String templateTitle = templateTitleList.get(i);           
            String resolutionPath = path+ File.separator + templateTitle;            
            ArrayList<String> resolutionList = getResolution(mgr,resolutionPath);
                          
            dataForDBManager.saveData2DB(path, templateTitle, resolutionList);
           
        }       
    }
    
    /**
     * Opens build_in_cards.zip from the APK assets and expands it into ROOT_PATH with Decompress
     * on the calling worker thread.
     */
    private void unZipBuildInCards() {
        String zipFile = "build_in_cards.zip";
         
        InputStream zipStream=null;
        try {
            zipStream = getAssets().open(zipFile);
        } catch (IOException e) {
            e.printStackTrace();
        } 
        
        String unzipLocation = Utils.ROOT_PATH;
         
        Decompress d = new Decompress(zipStream, unzipLocation);
        d.unzip();       
    }
   
    /**
     * Depth-first walk of an asset folder. A name ending in file.xml is recorded and still
     * descended into, one ending in bg0.png is recorded and not descended into, and every other
     * name is descended into; an entry with no children adds nothing further.
     */
    private void getFile(AssetManager mgr, String path) {
         
        String[] list;
        try {
            list = mgr.list(path);
            if (list != null) {
            	String curPath;
                for (int i=0; i<list.length; ++i) {
                	// An empty path lists the assets root, so a child is used without a separator:
                	// path "templates" with child "A" gives "templates/A", while path "" with
                	// child "templates" gives "templates".
                	if (path.equals("")) {
                		curPath = list[i];
                	} else {
                		curPath = path + File.separator + list[i];
                	}
                     if (curPath.endsWith("file.xml")) {
                         mXmlFileList.add(curPath);
                     }
                     if (curPath.endsWith("bg0.png")) {
                         mPngFileList.add(curPath);
                     } else {
                         getFile(mgr, curPath);
                     }
                }    
            }

        } catch (IOException e) {
            // A listing error ends only this branch of the walk; paths already added stay in the
            // lists.
            Utils.log("List error:", "can't list" + path);
        }
    }
    
    /**
     * Returns the names directly under path in listing order, logging each one first; an
     * IOException yields an empty list.
     */
    ArrayList<String> getTemplateTitle(AssetManager mgr, String path){
        ArrayList<String> titleList = new ArrayList<String>();
        try {
            String[] list = mgr.list(path);
            for (int i=0; i<list.length; ++i) {
                Utils.log("list###################", list[i]);
            }
            for (int i=0; i<list.length; ++i) {

                titleList.add(list[i]);
            }
        } catch (IOException e) {   
            e.printStackTrace();
        }
        return titleList;
    }
     
    /**
     * Returns the child names of path, or an empty list when the listing is null or throws; the
     * same list is left in mResolution.
     */
    ArrayList<String> getResolution (AssetManager mgr, String path){
        // a new list for each template, as getTemplateTitle makes
        mResolution = new ArrayList<String>();
        
        try {
            String[] list = mgr.list(path);
            if (list != null) {
            
                for (int i=0; i<list.length; ++i) {
                    mResolution.add(list[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mResolution;
    }

    @Override
    public void onBackPressed() {
        exit();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result code 3 is the code exit() sets; receiving it from a started activity finishes
        // this one as well.
        if (resultCode == 3) {
        	finish();
        }
    }
    	
    /**
     * Creates the folder ROOT_PATH plus dd/, fills an AlbumItem with today's date, the name and
     * that path, and inserts it through the database adapter after albumIndex, which stays -1,
     * returning the adapter's result.
     */
    private int newAlbum() {
    	String albumName = "dd";
                	
        Utils.createNewAlbum(Utils.ROOT_PATH + albumName + "/");
        int albumIndex = -1;
        int albumCount = Utils.getDBAdapter().getAlbumCount();
        if (albumCount <= 0) {
            albumIndex = -1;
        }
        
        AlbumItem album = new AlbumItem();
        album.setAlbumDate(Utils.getDate());
        album.setAlbumName(albumName);
        album.setAlbumPath(Utils.ROOT_PATH + albumName + "/");
        Utils.log("NewAlbum", "album Index = " + albumIndex);
        return Utils.getDBAdapter()
                .insertAlbumAfterward(albumIndex, album);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, including ids outside the switch.
        super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) {
            case R.id.menu_share :
                share();
                break;

            case R.id.menu_more_apps :
                moreApps();
                break;
                
            case R.id.menu_about :
                about();
                break;
                
            case R.id.menu_exit :
                exit();
                break;

            default :
                break;
        }
        
        return (true);
    }
    
    private void about() {
    	LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_content, null);
        String prefix = getString(R.string.free_prefix);
        String msg = getResources().getString(R.string.jaldetec_copyright, prefix, MainApplication.getVersionName(this));
        TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
            tv.setText(msg);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        TextView tv1 = (TextView) view.findViewById(R.id.dialog_content_link);
        if (tv1 != null) {
        	String mail = getString(R.string.feedback_mail);
        	String feedback = getString(R.string.feedback_hint, mail); 
        	tv1.setText(feedback, TextView.BufferType.SPANNABLE);
        	// BufferType.SPANNABLE makes getText return a Spannable, so a span can be added to the
        	// text already set.
        	Spannable spans = (Spannable) tv1.getText();
        	int end = tv1.getText().length();
        	// The span covers the last mail.length characters, so feedback_hint has to end with
        	// the address; a 40-character hint with a 15-character address gets a span from 25 to
        	// 40.
        	int start = end - mail.length();
        	// the mail address at the end of the hint opens the feedback mail
        	spans.setSpan(new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					if (mAboutDialog != null) {
						mAboutDialog.dismiss();
					}
					// A null path sends no attachment, so the mail goes out as message/partial.
					sendMail(null);
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	// LinkMovementMethod is what passes taps on the text to the ClickableSpan.
        	tv1.setMovementMethod(LinkMovementMethod.getInstance());
        	tv1.setVisibility(View.VISIBLE);
        }
        mAboutDialog = new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.app_name)
        .setView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    }
    
    /**
     * Addresses feedback_mail with the app name and version as subject and the device maker,
     * product, model and OS release in the body. An existing file at path is attached and typed by
     * extension: a.gz gives application/x-gzip, a.txt gives text/plain, anything else
     * application/octet-stream.
     */
    private void sendMail(String path) {
    	final Intent intent = new Intent(Intent.ACTION_SEND);
    	String reciever[] = {getString(R.string.feedback_mail)};
    	intent.putExtra(Intent.EXTRA_EMAIL, reciever);
    	intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + MainApplication.getVersionName(this));
    	String content = getString(R.string.feedback_default_content, Build.MANUFACTURER, Build.PRODUCT, Build.MODEL, Build.VERSION.RELEASE);
    	intent.putExtra(Intent.EXTRA_TEXT, content);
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
    			intent.putExtra(Intent.EXTRA_STREAM,
                        Uri.fromFile(file));
    		}
    	}
    	intent.setType(type);
        // ActivityNotFoundException from the chooser is printed and not thrown on.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.email_chooser_hint)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a plain-text message that contains the retail URL through a chooser.
     */
    private void share() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        String content = getString(R.string.share_msg, ((MainApplication) getApplication()).getRetailUrl());
        intent.putExtra(Intent.EXTRA_TEXT, content);
        
        startActivity(Intent.createChooser(intent, getString(R.string.share_client_chooser_hint)));
    }
    
    /**
     * Tries the store's app URL first and, if no activity handles it, the matching web URL; with
     * neither retailer flag set nothing is started.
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
        } else if (MainApplication.isRetailerAmazon()){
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
     * OK copies the working database to getUserDataFolderPath plus the database name, ignoring the
     * copy's result, then finishes with result 3; Cancel only closes the dialog.
     */
    private void exit() {
    	LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_content, null);
        TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
            tv.setText(R.string.exit_message);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    	new AlertDialog.Builder(this)
    	.setIcon(R.drawable.icon)
    	.setTitle(R.string.app_name)
    	.setView(view)
    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			MainApplication app = (MainApplication) getApplication();
                String dst = MainApplication.getUserDataFolderPath() + MainApplication.getDatabaseName();
                String src = app.getDatabasePath();
                Utils.copyFile(dst, src);
    			setResult(3);
    			finish();
    		}
    	})
    	.setNegativeButton(R.string.cancel, null)
    	.show();
    }
    
    @Override
    protected void onRestart() {
        Utils.log(TAG, "---- onRestart()");
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Utils.log("Starter", "onResume()");
    	// A new receiver is made and registered on each resume and unregistered in onPause, so
    	// registrations stay paired.
    	mReceiver = new MediaBroadcastReceiver(handler);
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
    	// Media broadcasts carry file URIs, so the filter needs the file scheme to match them.
    	intentFilter.addDataScheme("file");
    	registerReceiver(mReceiver, intentFilter);
        // Unlike case MSG_MEDIA_SHARED, this dialog can be cancelled. OK closes the database adapter before
        // destroying the activity.
        if (Utils.checkShared()) {
        	LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_content, null);
            TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
            if (tv != null) {
                tv.setText(R.string.media_shared);
            }
        	new AlertDialog.Builder(this)
        	.setView(view)
        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	Utils.closeDBAdapter();
                	((MainApplication) getApplication()).destroyActivity(Starter.this);
                }               
            })
            .setCancelable(true)
            .show();
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Unregisters the receiver that the matching onResume registered.
    	unregisterReceiver(mReceiver);
    }
    
    @Override
    protected void onDestroy() {
        Utils.log(TAG, "---- onDestroy()");
        super.onDestroy();
        ((MainApplication) getApplication()).removeActivity(this);
    }
    
    /**
     * Both overloads only forward to showAlertDialog; the int form resolves the string resource
     * first.
     */
    private AlertDialog showProgressDialog(int res) {
    	return showAlertDialog(res);
    }
    
    private AlertDialog showProgressDialog(String msg) {
    	return showAlertDialog(msg);
    }
    
    private AlertDialog showAlertDialog(int res) {
		return showAlertDialog(getString(res));
    }
    
    /**
     * This dialog has no buttons, so the caller has to dismiss it. Callers keep it in mProgress,
     * which the handler cases MSG_LOAD_DONE, MSG_IMPORT_COMPLETED and MSG_PREPARE_TO_LOAD_PREBUILT dismiss. Assigning a new dialog to mProgress
     * drops the reference to the previous one.
     */
    private AlertDialog showAlertDialog(String msg) {
    	LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_content, null);
        TextView tv = (TextView) view.findViewById(R.id.dialog_content_msg);
        if (tv != null) {
            tv.setText(msg);
        }
        // No buttons are set; cancelable stays at its default, so Back closes the dialog as well
        // as dismiss().
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
