/*
 * Shared static helpers and state: message codes, intent and preference keys, and the SQLite
 * schema strings for the album, page and template tables. One lazily opened DBAdapter is held
 * here; getDBAdapter opens it on demand, but the thumbnail readers only use it if it is already
 * open and otherwise return null. Other helpers load bitmaps with subsampling and EXIF rotation,
 * and create or delete album and card folders under ROOT_PATH. updateAlbumCover composes a framed
 * cover that is stored both as a PNG blob and as cover.png. createNew records the current card
 * folder in mFilePath and mNewFileName, which getFilePath and getNewFileName read back.
 */
package com.jaldetec.babycard_free.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.jaldetec.babycard_free.MainApplication;
import com.jaldetec.babycard_free.MyInputFilter;
import com.jaldetec.babycard_free.R;
import com.jaldetec.babycard_free.TemplateManager;
import com.jaldetec.babycard_free.io.DataForDBManager;
import com.jaldetec.babycard_free.io.TemplateLoader;
import com.midetia.library.zglEngine.zglUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
    public static final int MAX_CARDS_IN_ALBUM = 54;
    public static long MAX_AUDIO_SIZE_IN_MB = 50;
    private static final String TAG = "Utils";
    /**
     * The message codes are offsets from this base, so together they form the block 10001 to
     * 10018.
     */
    private static final int MSG_UTILS_BASE = 10000;
    public static final int MSG_AUTOPLAY = MSG_UTILS_BASE + 1; //10001
    public static final int MSG_STOP_AUTOPLAY = MSG_UTILS_BASE + 2; //10002
    public static final int MSG_SAVE_DONE = MSG_UTILS_BASE + 3; //10003
    public static final int MSG_NEXT_CARD = MSG_UTILS_BASE + 4; //10004
    public static final int MSG_PRE_CARD = MSG_UTILS_BASE + 5; //10005
    public static final int MSG_DRAW_BEGIN = MSG_UTILS_BASE + 6; //10006
    public static final int MSG_FIRST_CREATE = MSG_UTILS_BASE + 7; //10007
    public static final int MSG_FIRST_LOAD = MSG_UTILS_BASE + 8; //10008
    public static final int MSG_ALBUM_NAME_EXISTS = MSG_UTILS_BASE + 9; //10009
    public static final int MSG_MEDIA_SHARED = MSG_UTILS_BASE + 10; //10010
    public static final int MSG_MEDIA_UNMOUNTED = MSG_UTILS_BASE + 11; //10011
    public static final int MSG_MEDIA_MOUNTED = MSG_UTILS_BASE + 12; //10012
    public static final int MSG_LOAD_DONE = MSG_UTILS_BASE + 13; //10013
    public static final int MSG_PLAY_ERROR = MSG_UTILS_BASE + 14; //10014
    public static final int MSG_IMPORT_HISTORY = MSG_UTILS_BASE + 15; //10015
    public static final int MSG_IMPORT_COMPLETED = MSG_UTILS_BASE + 16; //10016
    public static final int MSG_PREPARE_TO_LOAD_PREBUILT = MSG_UTILS_BASE + 17; //10017
    public static final int MSG_LOAD_PREBUILT = MSG_UTILS_BASE + 18; //10018

    public static final int DATABASE_VERSION = 1;
    public static final String PREFS_FILE = "shared_prefs";
    public static final String PREFS_NAME_EXIT_APPLICATION = "exit_application";
    public static final String PREFS_NAME_APPLICATION_FIRST_RUN = "application_first_run";
    public static final String PATH_SUFFIX = "~mp";
    public static final String PATH = "path";
    public static final String COVER_PATH = "cover.png";

    public static final String AUDIO_NAME = "audio";
    public static final String AUDIO_NAME_TEMP = "audio_temp";
    public static final String BG_FILE = "background.png";
    public static final String CONTENT_IMAGE = "content.jpg";
    public static final String TEMP_CAMERA_PATH = "tempCamera.jpg";
    public static final String BABYCARD_COPY_AUDIO = "babycard_copy_audio";
    public static final String SUB_VIDEO = "video";
    public static final String SUB_IMAGE = "picture";
    public static final String SUB_RECORD = "audio";

    public static final int THUMBNAIL_WIDTH = 75;
    public static final int THUMBNAIL_HEIGHT = 100;
    public static final int THUMBNAIL_ROTATE = 0;
    public static final int PIC_DISP_W = 320;
    public static final int PIC_DISP_H = 240;
    public static final int DECODED_THUMBNAIL_WIDTH = 180;
    public static final int DECODED_THUMBNAIL_HEIGHT = 300;

    public static final int ImageViewHight = 0;
    public static final int VideoViewHight = 0;
    public static final int RecordViewHight = 0;
    public static final int SketchPadViewHight = 0;
    public static final int EditViewHight = 0;
    public static final String AUDIO_TITLE_REF = "audio title ref";
    public static final String IMG_TITLE_REF = "image title ref";
    public static final String IMG_PATH_REF = "image path ref";
    public static final String IMG_CUR_FOLDER_PATH_REF = "image current folder path ref";
    public static final String BG_PATH_REF = "Background path ref";
    public static final String AUDIO_PATH_REF = "audio path ref";
    public static final String VIEW_POSITION_REF = "view_position_ref";
    public static final String MEDIA_DATA_REF = "media data ref";
    public static final String MEDIA_TYPE_REF = "media type ref ";
    public static final String MEDIA_AUDIO = "audio";
    public static final String MEDIA_TEXT = "text";
    public static final String PAGE_INDEX_REF = "PageIndex";
    public static final String LIB_ID_LIST_REF = "library id list ref";
    public static final String PAGE_ID_REF = "page id";
    public static final String ALBUM_ID_REF = "Album Id ref";
    public static final String ALBUM_INDEX_REF = "Album index ref";
    public static final String TEMPLATE_ID_REF = "template id ref";
    public static final String START_MODE = "start mode";
    public static final String ALBUM_NAME_REF = "AlbumName";
    public static final String KEY_PAGEPATH = "Path";
    public static final String KEY_PAGETITLE = "PageTitle";
    public static final String KEY_PAGEDATE = "PageDate";
    public static final String KEY_PAGETHUMB = "PageThumb";
    public static final String KEY_PAGEXMLPATH = "XmlPath";
    public static final String IMG_BYTES = "image bytes as bg in click pad";
    public static final String KEY_TEMPLATETITLE = "Title";
    public static final String KEY_TEMPLATEPATH = "Path";
    public static final String KEY_TEMPLATETHUMB = "Thumbnail";
    public static final String KEY_TEMPLATE_ID = "TempID";
    public static final String KEY_TEMPLATE_RESOLUTION = "Resolution";
    public static final String KEY_TEMPLATE_CARDAREARECT = "CardAreaRect";
    public static final String KEY_TEMPLATE_CARDIMGNUM = "CardImgNum";
    public static final String KEY_TEMPLATE_CARDIMGRECTS = "CardImgRects";
    public static final String KEY_TEMPLATE_CARDAUDIONUM = "CardAudioNum";
    public static final String KEY_TEMPLATE_CARDAUDIORECTS = "CardAudioRects";
    public static final String KEY_TEMPLATE_CARDTEXTNUM = "CardTextNum";
    public static final String KEY_TEMPLATE_CARDTEXTRECTS = "CardTextRects";
    public static final String KEY_TEMPLATE_COVERIMGNUM = "CoverImgNum";
    public static final String KEY_TEMPLATE_COVERIMGRECTS = "CoverImgRects";
    public static final String KEY_TEMPLATE_COVERTITLENUM = "CoverTitleNum";
    public static final String KEY_TEMPLATE_COVERTITLERECTS = "CoverTitleRects";

    public static final String KEY_ALBUMID = "AlbumID";
    public static final String KEY_ALBUMNAME = "AlbumName";
    public static final String KEY_INDEX = "ItemIndex";
    public static final String KEY_ALBUMDATE = "AlbumDate";
    public static final String KEY_ALBUMTHUMB = "AlbumThumb";
    public static final String KEY_COVERPATH = "CoverPath";
    public static final String KEY_COVERBORDER = "CoverBorder";
    public static final String KEY_ID = "_id";

    public static final String BABYCARD_PATH_REF = "babycard_path_ref";
    public static final String RESULT_KEY_LAST_INDEX = "result_key_last_index";

    public static final String FROM = "from";

    public static final int FROM_PREVIEW_TO_AUTOPLAY = 0;
    public static final int FROM_NEW_PAGE = 1;
    public static final int FROM_PREVIEW = 2;
    public static final int FROM_BROWSER = 3;
    public static final int FROM_EDIT = 4;
    public static final int FROM_AUTOPLAY = 5;
    public static final int FROM_FAKE = 6;

    public static final String ALBUM_TABLE = "AlbumsTable";

    public static final String ALBUM_PATH_REF = "AlbumPath";

    /**
     * TEMPLATE_TABLE is declared further down. Reading it through the class name is still legal,
     * and it gives the real value because it is a compile-time constant, so the whole statement is
     * a constant too. KEY_TEMPLATEPATH and KEY_PAGEPATH are both "Path".
     */
    public static final String TEMPLATE_CREATE =
            "CREATE TABLE " + Utils.TEMPLATE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Utils.KEY_TEMPLATEPATH + " TEXT NOT NULL,"
                    + Utils.KEY_TEMPLATETITLE + " TEXT,"
                    + Utils.KEY_TEMPLATETHUMB + " BLOB" + ");";

    /**
     * Each row describes one template, linked by the KEY_TEMPLATE_ID integer. No foreign key is
     * declared. Counts are INTEGER columns; rectangles are kept as TEXT and parsed elsewhere.
     */
    public static final String TEMPLATE_DETAIL_CREATE =
            "CREATE TABLE " + Utils.TEMPLATE_DETAILS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Utils.KEY_TEMPLATE_ID + " INTEGER," //Template id 
                    + Utils.KEY_TEMPLATE_RESOLUTION + " TEXT," //Template resolution
                    + Utils.KEY_TEMPLATE_CARDAREARECT + " TEXT,"//BabyCardArea rect
                    + Utils.KEY_TEMPLATE_CARDIMGNUM + " INTEGER," //BabyCard Images num
                    + Utils.KEY_TEMPLATE_CARDIMGRECTS + " TEXT," //BabyCard Images rects
                    + Utils.KEY_TEMPLATE_CARDAUDIONUM + " INTEGER," //BabyCard Audios num
                    + Utils.KEY_TEMPLATE_CARDAUDIORECTS + " TEXT," //BabyCard Audios rects
                    + Utils.KEY_TEMPLATE_CARDTEXTNUM + " INTEGER," //BabyCard Texts num
                    + Utils.KEY_TEMPLATE_CARDTEXTRECTS + " TEXT," //BabyCard Texts rects
                    + Utils.KEY_TEMPLATE_COVERIMGNUM + " INTEGER," //BabyCard Cover Images num
                    + Utils.KEY_TEMPLATE_COVERIMGRECTS + " TEXT," //BabyCard Cover Images rects
                    + Utils.KEY_TEMPLATE_COVERTITLENUM + " INTEGER," //BabyCard Cover Titles num
                    + Utils.KEY_TEMPLATE_COVERTITLERECTS + " TEXT" //BabyCard Cover Titles rects
                    + ");";

    /**
     * KEY_COVERBORDER holds one of the border codes 0 to 3 declared below. KEY_ALBUMTHUMB and
     * KEY_COVERPATH are written by updateAlbumCover.
     */
    public static final String ALBUMDB_CREATE =
            "CREATE TABLE " + Utils.ALBUM_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Utils.KEY_INDEX + " INTEGER,"
                    + Utils.KEY_COVERBORDER + " INTEGER,"
                    + Utils.KEY_ALBUMNAME + " TEXT NOT NULL,"
                    + Utils.KEY_ALBUMDATE + " TEXT,"
                    + Utils.KEY_COVERPATH + " TEXT,"
                    + Utils.KEY_ALBUMTHUMB + " BLOB" + ");";

    public static final String PAGE_TABLE = "PagesTable";
    /**
     * KEY_ALBUMID ties each page to the _id of an album row. getPageThumbnail decodes the
     * KEY_PAGETHUMB blob.
     */
    public static final String PAGEDB_CREATE =
            "CREATE TABLE " + Utils.PAGE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Utils.KEY_ALBUMID + " INTEGER, "
                    + Utils.KEY_INDEX + " INTEGER,"
                    + Utils.KEY_PAGETITLE + " TEXT,"
                    + Utils.KEY_PAGEDATE + " TEXT,"
                    + Utils.KEY_PAGEPATH + " TEXT,"
                    + Utils.KEY_PAGEXMLPATH + " TEXT,"
                    + Utils.KEY_PAGETHUMB + " BLOB" + ");";

    public static final String TEMPLATE_TABLE = "TemplateTable";
    public static final String TEMPLATE_DETAILS_TABLE = "TemplateDetailsTable";

    public static final int POS_MASK = 1000;
    public static final String TEXT_SEPERATOR = "~";

    public static final String SKETCHPAD = "sketchpad";
    public static final String EDITVIEW = "editview";
    public static final String IMAGEVIEW = "imageview";
    public static final String RECORDVIEW = "recordview";
    public static final String VIDEOVIEW = "videoview";
    public static final int CREATE_NEW = 1;
    public static final int LOAD_HISTORY = CREATE_NEW + 1;

    public static final int REQUEST_CODE_DONE = 4;
    public static final int RESULT_CODE_BACK = 2;
    public static final int RESULT_CODE_EXIT = 3;
    public static final int RESULT_CODE_DATA_CHANGED = 1001;
    public static final int RESULT_CODE_DATA_NO_CHANGE = 1000;

    public static final int START_IMPORT = CREATE_NEW + 2;

    public static final int PLAY_COMPLETE = CREATE_NEW + 3;
    /**
     * Process-wide singletons. The get_ methods create the last four lazily; openDBAdapter,
     * closeDBAdapter and getDBAdapter manage the first.
     */
    private static DBAdapter mDBAdapter = null;
    private static TemplateLoader mTemplatLoader = null;
    private static DataForDBManager mDataForDBManager = null;
    private static BackGroundMusic mbackgroundmusic = null;
    private static TemplateManager mTemplateManager = null;

    public static final int MEDIA_SHARED = 2;

    /**
     * Codes 1 to 3 name a cover frame, and 0 means none has been chosen yet. updateAlbumCover maps
     * code c to covers[c - 1], so c must stay within 1..NUM_OF_ALBUM_COVER_BORDERS.
     */
    public static final int RED_ALBUM_COVER_BORDER = 2;
    public static final int BLUE_ALBUM_COVER_BORDER = 1;
    public static final int YELLOW_ALBUM_COVER_BORDER = 3;
    public static final int NUM_OF_ALBUM_COVER_BORDERS = 3;
    public static final int INVALID_ALBUM_COVER_BORDER = 0;

    /**
     * These are computed once, when the class initializes. Below, names are concatenated straight
     * onto ROOT_PATH (ROOT_PATH + ".nomedia", ROOT_PATH + albumName + "/"), so the results only
     * fall inside that folder when it ends with a separator.
     */
    public static final String INTERNAL = Environment.getRootDirectory().getName();
    public static final String EXTERNAL = Environment.getExternalStorageDirectory().getName();
    public static final String ROOT_PATH = MainApplication.getUserDataFolderPath();
    public static final String ROOT_PATH_FREE = MainApplication.getUserDataFolderPath(true);
    public static final String SDCARD_PATH = MainApplication.getSDCardPath();
    /**
     * Set by createNew (or setFilePath) and read back through the getters, so they describe
     * whichever card folder was created last.
     */
    protected static String mNewFileName = null;
    protected static String mFilePath = null;
    /**
     * Starts at -1, which is neither SD_UNMOUNT nor SD_MOUNT.
     */
    public static int mSDState = -1;

    public static final int SD_UNMOUNT = 0;
    public static final int SD_MOUNT = 1;

    public static final int MENU_ABOUT = 11;
    public static final int MENU_EXIT = 12;

    public static final int SHOW_DIALOG = 1;
    public static final int KILL_DIALOG = 2;

    public static int SCROLL_BOTTOM = 0;
    public static int SCROLL_UP = 1;
    public static int SCROLL_DOWN = 2;
    public static int SCROLL_STOP = 3;
    public static int SCROLL_TOP = 4;

    public static int DRAG_ACTION_VIEW = 0;
    public static int DRAG_ACTION_TOOLBUTTON = 1;

    public static int bottomMargin = 10;

    public static int minFocusLines = 4;

    public static int minNoFocusLines = 1;

    public static int AddViewFirst = 0;

    public static int AddViewLoad = 1;

    // minimum free external storage space checked by checkSpace()
    public static final int MIN_DISK_SPACE_IN_MB = 10;

    public static final int SHORT_AXIS_CELL_NUM = 12;
    public static final int LONG_AXIS_CELL_NUM = 20;
    /**
     * Shared display metrics. The initial object holds no real values until setDM replaces it.
     */
    public static DisplayMetrics DM = new DisplayMetrics();

    /**
     * Mutable holder for a row's id, its list index and the table it belongs to.
     */
    public static class ChangedItem {
        public int id = 0;
        public int index = 0;
        public String tablename = null;

        public ChangedItem() {
        }

        public ChangedItem(int id, int index) {
            this.id = id;
            this.index = index;
            this.tablename = tablename;
        }

        public int getItemId() {
            return id;
        }

        public void setItemId(int Id) {
            this.id = Id;
        }

        public int getItemIndex() {
            return index;
        }

        public void setItemIndex(int Index) {
            this.index = Index;
        }

        public String getTableName() {
            return tablename;
        }

        public void setTableName(String Name) {
            // The name is trimmed before it is stored, so a null name throws NullPointerException.
            this.tablename = Name.trim();
        }
    }

    /**
     * Calendar.MONTH counts from zero, hence the +1. Month and day are padded to two digits, so
     * month 2, day 5 becomes ".../02/05" after the year.
     */
    public static String getDate() {
        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month = String.valueOf(c.get(Calendar.MONTH) + 1);
        if (month.length() == 1)
            month = "0" + month;
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        if (day.length() == 1)
            day = "0" + day;
        return year + "/" + month + "/" + day;
    }

    /**
     * Prepares an empty card folder with picture, audio and video subfolders and records its path.
     * The name is taken from the path component before the last slash. For "/r/album/card/", temp
     * is "/r/album/card", savePath becomes "/r/album/" and filename "card", and filePath stays as
     * passed. A null path, one without a slash, or "/x" leaves filename null or empty, so a
     * new_file-N~mp folder is generated under ROOT_PATH.
     */
    public static boolean createNew(String pathname) {
        boolean rtn = true;
        String savePath = ROOT_PATH;
        String filePath = null;
        String filename = null;

        log("bef createNew pathname = ", pathname);
        if (pathname != null) {
            filePath = pathname;
            int lastSlash = pathname.lastIndexOf("/");
            if (lastSlash >= 0) {
                String temp = pathname.substring(0, lastSlash);
                int parentSlash = temp.lastIndexOf("/");
                if (parentSlash > 0) {
                    savePath = temp.substring(0, parentSlash + 1);
                }
                filename = temp.substring(parentSlash + 1, temp.length());
            }
        }

        // Makes the parent folder exist, including missing ancestors, before the card folder is
        // created inside it. A failure is only logged.
        File distFile = new File(savePath);
        if (!distFile.exists()) {
            if (!distFile.mkdirs()) {
                Log.d("dwy", "mkdirs() fail! path: " + savePath);
            }
        }

        Log.d("dwy", "sdcard exists = " + new File("/sdcard/").exists());
        Log.d("dwy", "distFile exists = " + distFile.exists());
        // Tries new_file-1~mp, new_file-2~mp and so on, and stops at the first name with no
        // existing file or folder.
        if (filename == null || filename.equals("")) {
            int counter = 0;
            for (; ; ) {
                counter++;
                filename = "new_file" + "-" + counter + PATH_SUFFIX;
                filePath = savePath + filename;
                File fDir = new File(filePath);
                if (!fDir.exists()) {
                    break;
                }
            }
        }
        if (!filePath.endsWith(File.separator))
            filePath = filePath + File.separator;
        // Any existing folder at this path is deleted recursively first, so the card always starts
        // empty and earlier content there is lost.
        File fileDir = new File(filePath);
        if (fileDir.exists())
            deleteDirectory(filePath);
        fileDir.mkdirs();
        String picFolderPath = filePath + SUB_IMAGE;
        File picDir = new File(picFolderPath);
        picDir.mkdirs();
        String audioFolderPath = filePath + SUB_RECORD;
        File audioDir = new File(audioFolderPath);
        audioDir.mkdirs();
        String videoFolderPath = filePath + SUB_VIDEO;
        File videoDir = new File(videoFolderPath);
        videoDir.mkdirs();

        // The result is always true. Callers learn the chosen folder only through getFilePath and
        // getNewFileName.
        mFilePath = filePath;
        mNewFileName = filename;
        log("createNew filePath = ", filePath);
        log("createNew filename = ", filename);
        return rtn;
    }

    public static String getNewFileName() {
        return mNewFileName;
    }

    /**
     * Decodes a classpath resource at full size, with no density scaling. getResourceAsStream
     * returns null when no resource matches the path. The method is synchronized on the class,
     * like the other bitmap loaders, so only one of them decodes at a time.
     */
    public static synchronized Bitmap LoadAssetBitmap(String path, Context context) {
        Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Can preform decode
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 1;
        options.inScaled = false;

        InputStream is = null;
        try {
            is = context.getClass().getResourceAsStream(path);
        } catch (OutOfMemoryError oom) {
            log("Kidcard", "can not create bitmap of background, out of memory!!!!!!!!!!!1");
        }
        try {
            bmp = BitmapFactory.decodeStream(is, null, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * Decodes a file so that its short side is reduced toward maxShortSideSize. The first decode
     * only reads the bounds; the second decodes the pixels. A null or empty path returns null. A
     * transparent image keeps ARGB_8888 for its alpha; otherwise RGB_565 halves the memory.
     */
    public static synchronized Bitmap LoadBitmap(String pathName, int maxShortSideSize, int angle, boolean isTransparent) {
        String pn = "" + pathName;
        log("LoadBitmap path = ", pn);
        Bitmap bmp = null;
        if (pathName != null && !"".equals(pathName)) {
            // Zero or a negative limit falls back to 360 pixels.
            if (maxShortSideSize <= 0) {
                maxShortSideSize = 360;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // query bitmap size
            options.inJustDecodeBounds = true;
            options.inScaled = false;
            if (isTransparent) {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            } else {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            options.inDither = false;
            bmp = BitmapFactory.decodeFile(pathName, options);
            int originWidth = options.outWidth;
            int originHeight = options.outHeight;

            // Can preform decode
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;

            FileInputStream is = null;

            // The sample factor is the short side divided by the limit, using integer division.
            // For a 3000x2000 file and a limit of 360, 2000 / 360 gives 5. An image whose short
            // side is already within the limit is decoded at full size.
            int sample = Math.min(originWidth, originHeight);
            if (sample > maxShortSideSize) {
                sample = sample / maxShortSideSize;
                Utils.log("Utils", "in Loadbitmap in sample = " + sample);
                options.inSampleSize = sample;
                try {
                    is = new FileInputStream(pathName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    // Only this subsampled branch guards against OutOfMemoryError; it returns null
                    // in that case.
                    bmp = BitmapFactory.decodeStream(is, null, options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bmp = null;
                }
            } else {
                try {
                    is = new FileInputStream(pathName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                bmp = BitmapFactory.decodeStream(is, null, options);
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            pn = "nullllllllllllllll";
            log("LoadBitmap path = ", pn);
        }

        return bmp;
    }

    /**
     * Decodes a file sized toward width x height, applies its EXIF rotation, then shrinks it to
     * the given height if it is still taller. A zero width or height skips subsampling. Out of
     * memory while rotating or stretching returns the bitmap from the step before.
     */
    public static synchronized Bitmap LoadBitmap(String pathName, int width, int height, int angle) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // query bitmap size
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;
        BitmapFactory.decodeFile(pathName, options);
        int originWidth = options.outWidth;
        int originHeight = options.outHeight;

        // Can preform decode
        options.inJustDecodeBounds = false;
        options.inDither = true;

        int originalOrientation = 0;
        Bitmap bmp = null;
        // When the source is relatively taller than the target and taller than height, width is
        // first reduced to what height allows. For a 3000x4000 source and an 800x600 target, r1 =
        // 0.75 is below r2 = 1.33, so width = 600 * 3000 / 4000 = 450, and the sample is 3000 /
        // 450 = 6. A 4000x3000 source gives 4000 / 800 = 5. A source narrower than width yields 0,
        // which the decoder treats as 1.
        if (width != 0 && height != 0) {
            float r1 = ((float) originWidth) / originHeight;
            float r2 = ((float) width) / height;
            if (r1 < r2 && originHeight > height) {
                width = height * originWidth / originHeight;
            }
            options.inSampleSize = originWidth / width;
        } else {
            options.inSampleSize = 1;
        }
        try {
            bmp = BitmapFactory.decodeFile(pathName, options);
            if (bmp == null) {
                return null;
            }
            originalOrientation = 0;
        } catch (OutOfMemoryError e) {
            return bmp;
        }
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(pathName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    originalOrientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    originalOrientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    originalOrientation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    originalOrientation = 0;
                    break;
            }
        }
        // An EXIF orientation wins. The caller's angle is used only when EXIF says normal, has no
        // orientation, or cannot be read.
        if (originalOrientation == 0) originalOrientation = angle;
        //rotate the image
        if (originalOrientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(originalOrientation);
            Bitmap rotatedBMap = null;
            try {
                // The rotation makes a new bitmap, and the old one is recycled only after that
                // succeeds, so the returned bitmap is always a live one.
                rotatedBMap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            } catch (OutOfMemoryError e) {
                return bmp;
            }
            bmp.recycle();
            bmp = rotatedBMap;
        }

        //downscale the image if it is too big
        int bh = bmp.getHeight();
        // Scales to exactly height while keeping the aspect ratio. An 800x1200 bitmap with height
        // 600 becomes 400x600. The copy is RGB_565, so any alpha is dropped here.
        if (height > 0 && bh > height) {
            width = bmp.getWidth() * height / bmp.getHeight();
            Bitmap strechBmp = null;
            try {
                strechBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                Log.d("DecodeCache", "createStretchBitmap, OutOfMemoryError!");
                return bmp;
            }
            Canvas canvas = new Canvas(strechBmp);
            RectF destRect = new RectF(0, 0, width, height);
            canvas.drawBitmap(bmp, null, destRect, null);
            bmp.recycle();
            bmp = strechBmp;
        }
        return bmp;
    }

    public static String getMIMEType(File f) {
        String type = "";
        String fName = f.getName();
        /* get the file's extension name */
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        if (end.equals("mp3") || end.equals("aac") || end.equals("aac")
                || end.equals("amr") || end.equals("mpeg")) {
            type = "audio";
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
                || end.equals("jpeg")) {
            type = "image";
        } else if (end.equals("3gp") || end.equals("avi") || end.equals("mp4")) {
            type = "video";
        } else {
            type = "*";
        }
        type += "/*";
        return type;
    }

    /**
     * Deletes a folder depth first: its files, then its subfolders recursively, then itself. It
     * stops at the first failure and returns false, leaving whatever was already deleted gone. A
     * missing path or a plain file also returns false.
     */
    public static boolean deleteDirectory(String sPath) {
        boolean rtn = false;
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        rtn = true;
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                rtn = deleteFile(files[i].getAbsolutePath());
                if (!rtn) break;
            } else {
                rtn = deleteDirectory(files[i].getAbsolutePath());
                if (!rtn) break;
            }
        }
        if (!rtn) {
            System.out.println("delete dir fail");
            return false;
        }
        return dirFile.delete();
    }

    /**
     * Only deletes regular files. A folder or a missing path returns false.
     */
    public static boolean deleteFile(String sPath) {
        boolean rtn = false;
        File file = new File(sPath);
        if (file.isFile() && file.exists()) {
            rtn = file.delete();
        }
        return rtn;
    }

    public static void setFilePath(String path) {
        mFilePath = path;
    }

    public static String getFilePath() {
        return mFilePath;
    }

    /**
     * Does nothing; the message and number are discarded.
     */
    public static void outLog(String info, float number) {

    }

    /**
     * The message is used both as the log tag and in the text.
     */
    public static void outLog(String msg) {
        Log.i(msg, "====>" + msg);

    }

    /**
     * Copies the view's drawing cache into a new mutable RGB_565 bitmap, so the result stays valid
     * after the cache changes. Turning the cache off and on again drops the cached image, so the
     * next capture redraws the view. A null view or an empty cache gives null.
     */
    public static Bitmap CaptureView(View v) {
        Bitmap bmpScreen = null;
        if (v != null) {
            if (!v.isDrawingCacheEnabled())
                v.setDrawingCacheEnabled(true);

            if (!v.isDrawingCacheEnabled())
                Log.e("Capture", "drawing cache not enabled");

            Bitmap bmp = v.getDrawingCache();

            if (bmp == null) {
                Log.e("Capture", "bitmap is null");
            } else {
                bmpScreen = bmp.copy(Bitmap.Config.RGB_565, true);
                v.setDrawingCacheEnabled(false);
                v.setDrawingCacheEnabled(true);
            }
        }

        return bmpScreen;

    }

    /**
     * Any open adapter is closed first, so only one is ever held. A caller still holding the old
     * reference is left with a closed adapter.
     */
    public static void openDBAdapter(Context context) {
        if (mDBAdapter != null) {
            closeDBAdapter();
        }
        mDBAdapter = new DBAdapter(context);
        Utils.outLog("wmtest************open adapter\n");
        mDBAdapter.open();
    }

    public static void closeDBAdapter() {
        if (mDBAdapter != null) {
            mDBAdapter.close();
            Utils.outLog("wmtest*********** close adapter\n");
            mDBAdapter = null;
        }
    }

    /**
     * Opens the adapter on first use with the application instance as its context, so callers need
     * not call openDBAdapter themselves.
     */
    public static DBAdapter getDBAdapter() {
        if (mDBAdapter == null) {
            Context context = MainApplication.getInstance();
            log(TAG, "Context: " + context);
            openDBAdapter(context);
        }
        return mDBAdapter;
    }

    /**
     * albumIndex is a row position in the getAllAlbums cursor, not an _id. The method does not
     * open the adapter; it returns null until one is open. The cursor it queries is closed here.
     */
    public static Bitmap getAlbumThumbnail(int albumIndex) {
        Bitmap albumBmp = null;
        if (mDBAdapter == null) {
            return albumBmp;
        }
        log(TAG, "---- getAlbumThumbnail() albumIndex=" + albumIndex);
        Cursor albumCur = mDBAdapter.getAllAlbums();
        if (albumCur == null) {
            return albumBmp;
        }
        albumCur.moveToPosition(albumIndex);
        int column = albumCur.getColumnIndex(KEY_ALBUMTHUMB);
        byte[] tmp = albumCur.getBlob(column);
        if (tmp != null) {
            try {
                albumBmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        albumCur.close();
        if (albumBmp == null) {
            log(TAG, "---- getAlbumThumbnail() bitmap is null");
            return albumBmp;
        }
        return albumBmp;
    }

    /**
     * Reads from a cursor the caller owns. The cursor is moved to albumIndex and left open for the
     * caller to close.
     */
    public static Bitmap getAlbumThumbnail(Cursor albumCursor, int albumIndex) {
        Bitmap albumBmp = null;
        if (mDBAdapter == null || albumCursor == null) {
            return albumBmp;
        }
        log(TAG, "---- getAlbumThumbnail() albumIndex=" + albumIndex);
        albumCursor.moveToPosition(albumIndex);
        int column = albumCursor.getColumnIndex(KEY_ALBUMTHUMB);
        byte[] tmp = albumCursor.getBlob(column);
        if (tmp != null) {
            try {
                albumBmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            log(TAG, "---- getAlbumThumbnail() buffer is null");
        }

        if (albumBmp == null) {
            log(TAG, "---- getAlbumThumbnail() bitmap is null");
            return albumBmp;
        }
        return albumBmp;
    }

    /**
     * Works in two steps. The album's row position gives its _id, the id gives a page cursor from
     * getPage, and pageIndex is a row position in that cursor. Both cursors are closed here. It
     * returns null when the adapter is not open.
     */
    public static Bitmap getPageThumbnail(int albumIndex, int pageIndex) {
        Bitmap pageBmp = null;
        if (mDBAdapter == null) {
            return pageBmp;
        }
        log(TAG, "---- getPageThumbnail() albumIndex=" + albumIndex + " pageIndex=" + pageIndex);
        Cursor albumCur = mDBAdapter.getAllAlbums();
        if (albumCur == null) {
            return pageBmp;
        }
        albumCur.moveToPosition(albumIndex);
        int column = albumCur.getColumnIndex(KEY_ID);
        int id = albumCur.getInt(column);
        albumCur.close();

        Cursor pageCur = mDBAdapter.getPage(id);
        if (pageCur == null) {
            return pageBmp;
        }
        pageCur.moveToPosition(pageIndex);
        column = pageCur.getColumnIndex(KEY_PAGETHUMB);
        byte[] tmp = pageCur.getBlob(column);
        if (tmp != null) {
            try {
                pageBmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        pageCur.close();
        if (pageBmp == null) {
            log(TAG, "---- getPageThumbnail() bitmap is null");
            return pageBmp;
        }
        return pageBmp;
    }

    /**
     * Uses the caller's page cursor, which is moved to pageIndex and not closed. It still returns
     * null when the shared adapter is not open, even though it does not query it.
     */
    public static Bitmap getPageThumbnail(Cursor pageCursor, int pageIndex) {
        Bitmap pageBmp = null;
        if (mDBAdapter == null || pageCursor == null) {
            return pageBmp;
        }
        pageCursor.moveToPosition(pageIndex);
        int column = pageCursor.getColumnIndex(KEY_PAGETHUMB);
        byte[] tmp = pageCursor.getBlob(column);
        if (tmp != null) {
            try {
                pageBmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            log(TAG, "---- getPageThumbnail() buffer is null");
        }

        if (pageBmp == null) {
            log(TAG, "---- getPageThumbnail() bitmap is null");
            return pageBmp;
        }
        return pageBmp;
    }

    /**
     * Appends "****" and a newline to the message before logging it at debug level.
     */
    public static void WMLog(String tag, String msg)
    {
        String strLog = msg + "****\n";
        Log.d(tag, strLog);
    }

    /**
     * Creates ROOT_PATH with mkdir, which adds one level only, so its parent must already exist. A
     * .nomedia file there tells the Android media scanner to skip the folder. If the album folder
     * cannot be created, the whole process ends with System.exit(1); other exceptions are only
     * printed.
     */
    public static void createNewAlbum(String pathname) {
        try {
            File rootDir = new File(ROOT_PATH);
            if (!rootDir.exists()) {
                rootDir.mkdir();
            }
            File nomedia = new File(ROOT_PATH + ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
            File album = new File(pathname);
            if (album.exists()) {
                log(TAG, pathname + " already exists.");
            } else {
                boolean bFile = album.mkdir();
                if (bFile) {
                    log(TAG, "create new album:" + pathname);
                } else {
                    log(TAG, "create new album:" + pathname + "failure");
                    log(TAG, "please check that ur sdcard is not locked or has enough space");
                    System.exit(1);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Takes the album folder from the card path. For "R/album/cardX/", lastSlash is the final
     * slash, temp is "R/album/cardX", and the album becomes "R/album/". Both folders are made with
     * single-level mkdir. A card folder that already exists is reused, and a failed card mkdir
     * ends the process.
     */
    public static void createNewCard(String pathname) {
        try {
            File rootDir = new File(ROOT_PATH);
            if (!rootDir.exists()) {
                rootDir.mkdir();
            }
            int lastSlash = pathname.lastIndexOf("/");
            String temp = pathname.substring(0, lastSlash);
            int parentSlash = temp.lastIndexOf("/");
            temp = pathname.substring(0, parentSlash + 1);
            File album = new File(temp);
            if (!album.exists()) {
                album.mkdir();
            }
            File card = new File(pathname);
            if (card.exists()) {
                System.out.println(pathname + " already exists.");
            } else {
                boolean bFile = card.mkdir();
                if (bFile) {
                    System.out.println("create new card." + pathname);
                } else {
                    System.out.println("create new card:" + pathname + "failure");
                    System.out.println("please check that ur sdcard is not locked or has enough space");
                    System.exit(1);
                }
            }

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Does nothing, so every log call in this class produces no output, and the strings built for
     * it have no effect.
     */
    public static void log(String tag, String msg) {
    }

    /**
     * Lazy, synchronized singletons. The context from the first call builds the instance, and
     * contexts passed later are ignored. The three getters below follow the same pattern.
     */
    public static synchronized TemplateLoader get_templateloader(Context context) {
        if (mTemplatLoader == null) {
            mTemplatLoader = new TemplateLoader(context);
        }
        return mTemplatLoader;
    }

    public static synchronized DataForDBManager get_dataForDBManager(Context context) {
        if (mDataForDBManager == null) {
            mDataForDBManager = new DataForDBManager(context);
        }
        return mDataForDBManager;
    }

    public static synchronized BackGroundMusic get_music(Context context) {
        if (mbackgroundmusic == null) {
            mbackgroundmusic = new BackGroundMusic(context);
        }
        return mbackgroundmusic;
    }

    public static synchronized TemplateManager get_TemplateManager(Context context) {
        if (mTemplateManager == null) {
            mTemplateManager = new TemplateManager(context);
        }
        return mTemplateManager;
    }

    /**
     * Free space in MB is blockSize * availableBlocks / 1048576, with integer division. For
     * 4096-byte blocks and 2000 free blocks, that is 8192000 / 1048576 = 7, which is below
     * MIN_DISK_SPACE_IN_MB, so the result is false.
     */
    public static boolean checkSpace()
    {
        boolean isEnough = true;
        File file = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(file.getPath());
        //get the preset block size 
        long blockSize = sf.getBlockSize();
        //get the block count
        long blockCount = sf.getBlockCount();
        //get the available block count
        long availCount = sf.getAvailableBlocks();
        log("", "Total size" + (blockSize * blockCount / 1048576) + "MB");
        log("", "avail size" + (blockSize * availCount / 1048576) + "MB");
        if ((int) ((blockSize * availCount / 1048576)) < Utils.MIN_DISK_SPACE_IN_MB) {
            isEnough = false;
        }
        return isEnough;
    }

    /**
     * Creates ROOT_PATH + pathname + "/card<timestamp>/" and returns the part relative to
     * ROOT_PATH, ending in a slash. Two calls within the same second produce the same name, and
     * createNewCard then reuses the existing folder.
     */
    public static String createCardFolder(String pathname) {
        String prefix = "card";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"); // 设置时间格式，跟设置文件名无关
        String date = dateFormat.format(new Date());    // date是系统时间的字符串
        String name = prefix + date;
        pathname = pathname + "/" + name + "/";
        name = ROOT_PATH + pathname;
        createNewCard(name);
        return pathname;
    }

    /**
     * Replaces any file at the path with a PNG of the bitmap. PNG is lossless, so the quality
     * argument has no effect. A null bitmap or an empty path writes nothing, and write errors are
     * only printed.
     */
    public static void saveBitmapToFile(Bitmap croppedImage, String path) {
        if (croppedImage != null) {
            Utils.log("BBCard2", "card w, h= " + croppedImage.getWidth() + "," + croppedImage.getHeight());
            if (path != null && !"".equals(path)) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    croppedImage.compress(Bitmap.CompressFormat.PNG, 99, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Utils.log("saveBitmapToFile path = ", "null");
            }
        }
    }

    /**
     * Rebuilds an album's cover. It picks the first page's thumbnail, or the defaultResId image
     * when the album has no pages, draws it into the album's border frame, and stores the result
     * as a PNG blob, as cover.png, and as the relative cover path. getDBAdapter is called first,
     * so the adapter is open by the time getPageThumbnail runs.
     */
    public static void updateAlbumCover(Context ctx, int albumId, int defaultResId) {
        String coverPath = "";
        int coverBorder = INVALID_ALBUM_COVER_BORDER;
        Bitmap coverBorderBmp = null;
        ContentValues values = new ContentValues();

        String albumName = "";
        String coverPathReal = "";
        int albumIndex = -1;
        int[] covers = new int[NUM_OF_ALBUM_COVER_BORDERS];
        covers[0] = R.drawable.cover_border1;
        covers[1] = R.drawable.cover_border2;
        covers[2] = R.drawable.cover_border3;

        Cursor albumCur = Utils.getDBAdapter().getAlbum(albumId);
        int which = 0;
        if (albumCur != null) {
            albumName = albumCur.getString(albumCur.getColumnIndex(KEY_ALBUMNAME));
            albumIndex = albumCur.getInt(albumCur.getColumnIndex(KEY_INDEX));
            coverPathReal = albumName + "/" + COVER_PATH;
            coverPath = Utils.ROOT_PATH + coverPathReal;
            coverBorder = albumCur.getInt(albumCur.getColumnIndex(KEY_COVERBORDER));
            // A new album gets a random frame. Math.random() * 3 lies in [0, 3), so which is 0, 1
            // or 2 and the stored code is 1, 2 or 3. The code is saved, so later calls keep the
            // same frame. A stored code c maps back to which = c - 1.
            if (coverBorder == INVALID_ALBUM_COVER_BORDER) {
                which = ((int) (Math.random() * NUM_OF_ALBUM_COVER_BORDERS)) % NUM_OF_ALBUM_COVER_BORDERS;
                coverBorder = which + Utils.INVALID_ALBUM_COVER_BORDER + 1;
                which = which - Utils.INVALID_ALBUM_COVER_BORDER;
            } else {
                which = coverBorder - Utils.INVALID_ALBUM_COVER_BORDER - 1;
            }
        }
        // If no album row was returned, albumIndex stays -1, so the default image is used. The
        // cover path stays "", which saveBitmapToFile skips, and border code 0 with covers[0] is
        // used.
        if (albumCur != null && !albumCur.isClosed()) {
            albumCur.close();
            albumCur = null;
        }

        Bitmap albumBmp = null;
        int cardsNum = Utils.getDBAdapter().getPageCount(albumId);
        // The stored KEY_INDEX value is passed as the album's row position in getAllAlbums, and
        // page 0 is the first row of that album's page cursor.
        if (cardsNum > 0 && albumIndex >= 0) {
            int pageIndex = 0;
            albumBmp = Utils.getPageThumbnail(albumIndex, pageIndex);
        } else {
            albumBmp = zglUtils.getTextureFromPngResource(ctx, defaultResId);
        }

        try {
            coverBorderBmp = BitmapFactory.decodeResource(ctx.getResources(), covers[which]);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            coverBorderBmp = null;
        }

        Bitmap mergeBmp = null;
        try {
            mergeBmp = Utils.mergeBitmap(coverBorderBmp, albumBmp);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            mergeBmp = null;
        }

        // If the frame could not be decoded or merged, the thumbnail column is set to NULL rather
        // than left unchanged, and no cover.png is written.
        if (mergeBmp != null) {
            Utils.log("Utils", "save cover thumbnail");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            mergeBmp.compress(Bitmap.CompressFormat.PNG, 40, os);
            values.put(KEY_ALBUMTHUMB, os.toByteArray());
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //save cover.png
            Utils.saveBitmapToFile(mergeBmp, coverPath);
        } else {
            Utils.log("Utils", "album thumbnail is null");
            byte[] tmp = null;
            values.put(KEY_ALBUMTHUMB, tmp);
        }
        values.put(KEY_COVERPATH, coverPathReal);
        values.put(KEY_COVERBORDER, coverBorder);
        // The update is restricted to the row whose _id equals albumId. The path and border are
        // written even when there is no thumbnail.
        Utils.getDBAdapter().getDB().update(ALBUM_TABLE, values, KEY_ID + "=" + albumId, null);
    }

    /**
     * Stores a bitmap the caller already made as the album cover. Unlike the other overload, it
     * writes the absolute path, with ROOT_PATH included, into KEY_COVERPATH, and leaves the border
     * code untouched.
     */
    public static void updateAlbumCover(int albumId, String albumName, Bitmap coverBmp) {
        ContentValues values = new ContentValues();
        String coverPath = ROOT_PATH + albumName + "/" + COVER_PATH;
        if (coverBmp != null) {
            Utils.log("Utils", "save cover thumbnail");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            coverBmp.compress(Bitmap.CompressFormat.PNG, 40, os);
            values.put(KEY_ALBUMTHUMB, os.toByteArray());
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //save cover.png
            Utils.saveBitmapToFile(coverBmp, coverPath);
        } else {
            Utils.log("Utils", "album thumbnail is null");
            byte[] tmp = null;
            values.put(KEY_ALBUMTHUMB, tmp);
        }
        values.put(KEY_COVERPATH, coverPath);
        Utils.getDBAdapter().getDB().update(ALBUM_TABLE, values, KEY_ID + "=" + albumId, null);
    }

    /**
     * The result takes the size of the border. A null border gives null, so a failed border decode
     * produces no merged cover.
     */
    public static Bitmap mergeBitmap(Bitmap border, Bitmap picture) {
        Bitmap newb = null;
        if (border == null) {
            return newb;
        }
        // The output canvas takes the border's size, and the border is drawn first so the picture
        // goes on top of it.
        int w = border.getWidth();
        int h = border.getHeight();
        // create the new blank bitmap
        newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// create a bitmap with the same width and height as border
        Canvas cv = new Canvas(newb);
        //draw border
        cv.drawBitmap(border, 0, 0, null);
        // The picture is stretched into the box 4,4 to 176,296, which is 172x292, whatever
        // its own size. With a 180x300 border image this leaves a 4-pixel frame on every side.
        // A null picture leaves the border alone.
        if (picture != null) {
            cv.drawBitmap(picture, null, new Rect(4, 4, 176, 296), null);
        }
        // save 
        cv.save(Canvas.ALL_SAVE_FLAG);
        // store
        cv.restore();
        return newb;
    }

    /**
     * Returns true if the name contains any of * < > ! ' " | ? : or /. For example, "my/album"
     * gives true. The list is split on commas, so a comma in the name is not checked. A null name
     * throws NullPointerException.
     */
    public static boolean checkInvalidChars(String name) {
        String[] invalidChars = "*,<,>,!,',\",|,?,:,/".split(",");
        for (int i = 0; i < invalidChars.length; i++) {
            if (name.contains(invalidChars[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies srcPath to desPath; note the destination comes first. It returns 0 on success and -1
     * if either file cannot be opened or the copy fails. copyStream closes both streams; when only
     * the output fails to open, the input is closed here.
     */
    public static int copyFile(String desPath, String srcPath) {

        int fRet = 0;

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(desPath);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return (-1);
        }

        try {
            copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            fRet = -1;
        }

        return fRet;
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        // A null input returns at once, without closing the output stream.
        if (is == null) {
            return;
        }
        byte[] buffer = new byte[1024];
        int count = 0;
        // read returns -1 at end of stream; both streams are closed, after the copy or its error.
        try {
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * True only when external storage is shared over USB, meaning the device cannot use it at that
     * moment.
     */
    public static boolean checkShared() {
        String state = Environment.getExternalStorageState();
        boolean rtn = false;
        if (Environment.MEDIA_SHARED.equals(state)) {
            Utils.log("BabyCard", "media shared.....");
            rtn = true;
        } else {
            Utils.log("BabyCard", "media not shared....");
        }
        return rtn;
    }

    /**
     * Replaces every existing input filter on the field with one MyInputFilter, built from a Paint
     * at the field's text size and the field's current width. Before layout, getWidth returns 0.
     */
    public static void setEditTextFilter(EditText edit) {
        int width = edit.getWidth();
        Utils.log("Uitls", "edit width = " + width);
        Paint p = new Paint();
        float textSize = edit.getTextSize();
        p.setTextSize(textSize);
        InputFilter[] newFilters = {new MyInputFilter(p, width)};
        edit.setFilters(newFilters);
    }

    public static boolean isFileOrFolderExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Replaces the shared reference. Later changes to the caller's object show through getDM.
     */
    public static void setDM(DisplayMetrics dm) {
        DM = dm;
    }

    public static DisplayMetrics getDM() {
        return DM;
    }

    /**
     * Cuts the string by ROOT_PATH's length without checking that it starts with ROOT_PATH. A path
     * elsewhere loses its first characters, and one shorter than ROOT_PATH throws
     * StringIndexOutOfBoundsException.
     */
    public static String getRelativeAudioPath(String fullPath) {
        String audioPath = "";
        if (fullPath != null) {
            // This drops ROOT_PATH, however deep the storage folder. Example:
            // ROOT_PATH + "album/card/audio" becomes "album/card/audio". A null path gives "".
            audioPath = fullPath.substring(ROOT_PATH.length());
        }
        return audioPath;
    }
}
