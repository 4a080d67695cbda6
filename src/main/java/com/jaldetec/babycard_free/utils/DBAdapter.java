/*
 * Stores albums, the pages inside them, and card templates with their per-resolution layout
 * details in an SQLite database, and offers insert, query, update and delete calls for all of
 * them. The constructor builds a shared helper, and open() must then fill the db field that every
 * data method uses; close() goes back through the helper. Albums keep one list order in ItemIndex,
 * and pages keep an ItemIndex order within their AlbumID. The shifting inserts, the gap-closing
 * deletes and the drag move rewrite neighbouring indexes with UPDATE statements so that these
 * orders stay consistent. Cursor-returning queries leave closing to the caller, while the count
 * and id lookups close their own cursors.
 */
package com.jaldetec.babycard_free.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jaldetec.babycard_free.MainApplication;

import java.util.ArrayList;

public class DBAdapter {
    /**
     * Chooses between the two helpers in the constructor, open(), getDB() and close(). It starts
     * out false, so as written those calls go to myDBHelper and the database under
     * app.getDatabaseFolderPath().
     */
    private boolean PRE_BUILD = false;
    
    /*Template table (name)*/
    private static final String TEMPLATE_TABLE_NAME = "TemplateTable";
    /*Album Table (name&column)*/
    private static final String ALBUM_TABLE_NAME = "AlbumsTable";
    /**
     * Row id column of the album table. The same "_id" name is also used to match page rows in
     * updateItem and template rows in deleteTemplate, so those tables are expected to have an _id
     * column as well.
     */
    private static final String KEY_PARENT_ID = "_id"; 
    private static final String KEY_ALBUM_COVER_BORDER = "CoverBorder";
    /**
     * Album position in the list. The index-shifting SQL in this class writes the literal
     * ItemIndex, so renaming this constant alone would leave the two out of step.
     */
    private static final String KEY_ALBUM_ITEM_INDEX = "ItemIndex";
    private static final String KEY_ALBUM_THUMBNAIL = "AlbumThumb"; 
    private static final String KEY_ALBUM_PATH = "CoverPath"; 
    private static final String KEY_ALBUM_NAME = "AlbumName";  
    private static final String KEY_ALBUM_DATE = "AlbumDate";

    /*Page Table (name&column)*/
    private static final String PAGE_TABLE_NAME = "PagesTable";
    private static final String KEY_PAGE_ID = "_id"; 
    /**
     * Position of a page within its album. Page indexes are counted per AlbumID, which is why
     * every page shift below adds an AlbumID condition.
     */
    private static final String KEY_PAGE_ITEM_INDEX = "ItemIndex";
    private static final String KEY_PAGE_PARENT_ID = "AlbumID";    //refers to the Album Table
    private static final String KEY_PAGE_THUMBNAIL = "PageThumb";
    private static final String KEY_PAGE_TITLE = "PageTitle";
    private static final String KEY_PAGE_XML_PATH = "XmlPath";
    /**
     * The template table also stores its path under this same Path name, through insertTemplate
     * and updateTemplate.
     */
    private static final String KEY_PAGE_PATH = "Path";
    
    private static final String KEY_PAGE_DATE = "PageDate";
    
    /*Template Details Table (name&column)*/
    private static final String TEMPLATE_DETAILS_TABLE_NAME = "TemplateDetailsTable";
    private static final String KEY_RESOLUTION = "Resolution";
    private static final String KEY_COVER_TITLE_NUM = "CoverTitleNum";
    private static final String KEY_COVER_TITLE_RECTS = "CoverTitleRects";
    private static final String KEY_COVER_IMG_NUM = "CoverImgNum";
    private static final String KEY_COVER_IMG_RECTS = "CoverImgRects";
    private static final String KEY_CARD_IMG_NUM = "CardImgNum";
    private static final String KEY_CARD_IMG_RECTS = "CardImgRects";
    private static final String KEY_CARD_TEXT_NUM = "CardTextNum";
    private static final String KEY_CARD_TEXT_RECTS = "CardTextRects";
    private static final String KEY_CARD_AUDIO_NUM = "CardAudioNum";
    private static final String KEY_CARD_AUDIO_RECTS = "CardAudioRects";
    private static final String KEY_CARD_AREA_RECT = "CardAreaRect";
    /**
     * Links a detail row to a template row id. Several detail rows can share a TempID and are told
     * apart by Resolution in getTemplateDetails(int, String) and updateTemplateDetail.
     */
    private static final String KEY_TEMPLATE_ID = "TempID";
    
    /**
     * Column name that updateItem writes for either table; it equals KEY_ALBUM_ITEM_INDEX and
     * KEY_PAGE_ITEM_INDEX, so one update serves albums and pages alike.
     */
    private static final String KEY_INDEX = "ItemIndex";
    private static final String KEY_THUMBNAIL = "Thumbnail";
    private static final String KEY_TITLE = "Title";
    /**
     * Static, so every adapter shares one helper. Constructing another adapter replaces the helper
     * that earlier adapters reach through close() and getDB().
     */
    public static DatabaseHelper DBHelper; 
    public static myDatabaseHelper myDBHelper;
    /**
     * Handle set by open(). Every query and write below goes through it, so open() has to run
     * before them.
     */
    private SQLiteDatabase db;
    private final Context context;       
    
    /**
     * Constructor
     * @param ctx
     */
    public DBAdapter(Context ctx) 
    {
    	this.context = ctx;
		// The application context must be a MainApplication, which supplies the database folder
		// and name; any other type makes this cast throw ClassCastException.
		MainApplication app = (MainApplication) context.getApplicationContext();
    	if(PRE_BUILD)
    		DBHelper = new DatabaseHelper(context, MainApplication.getDatabaseName());
    	else
    		myDBHelper = new myDatabaseHelper(context, app.getDatabaseFolderPath(), MainApplication.getDatabaseName());
    }
    
    /**
     * Open Database
     * @return
     * @throws SQLException
     */
    public DBAdapter open() throws SQLException 
    {
    	// Fills the db field that the data methods use. It returns this so that setup can be
    	// chained, e.g. new DBAdapter(ctx).open().
    	if(PRE_BUILD)
    		db = DBHelper.getWritableDatabase();
    	else
    		db = myDBHelper.openDataBase();
        return this;
    }
    
    /**
     * Returns the helper's database, not the db field opened by open().
     */
    public SQLiteDatabase getDB()
    {
    	SQLiteDatabase helperDb = null;
    	if(PRE_BUILD)
    		helperDb = DBHelper.getWritableDatabase();
    	else
    		helperDb = myDBHelper.getDB();
    	
    	return helperDb;
    }
    
    /**
     * close Database
     */
    public void close() 
    {
    	// Closes through the static helper, which the most recently built adapter set, rather than
    	// through the db field.
    	if(PRE_BUILD)
    		DBHelper.close();
    	else
    		myDBHelper.close();
    }
    
    /**
     * Counts rows with a compiled COUNT(*) statement and returns one more than that count, e.g. 3
     * rows give 4.
     */
    private long getTableCount(String tablename)
    {
    	String sql = "SELECT COUNT(*) FROM " + tablename;
    	SQLiteStatement s = db.compileStatement(sql);
    	long count = s.simpleQueryForLong();
    	Utils.WMLog("wmtest***gettablecount******", "***"+ count);
    	return count+1;
    }
    
    public Cursor getMaxIndex(String tablename)
    {
    	// The result has one row whose single column is the largest ItemIndex, or NULL when the
    	// table is empty. The cursor is not moved to that row, and the caller closes it.
    	String sql = "SELECT MAX(ItemIndex) FROM " + tablename;
    	return db.rawQuery(sql, null);
    }
    
    /**
     * Applies a batch of edits. An item index of -1 marks a row to delete, and any other index is
     * written as that row's new ItemIndex.
     */
    public void ChangeIndex(ArrayList<Utils.ChangedItem> items)
    {
    	for(int i = 0; i < items.size(); i++)
    	{
    		if(items.get(i).getItemIndex() == -1)
    		{
    			// Any table name other than the album table is treated as the page table.
    			// deleteAlbum(int) also removes the album's pages and closes the album index gap,
    			// while deletePage leaves page indexes as they are.
    			if(items.get(i).getTableName().equals(ALBUM_TABLE_NAME))
    				deleteAlbum(items.get(i).getItemId());
    			else
    				deletePage(items.get(i).getItemId());
    		}
    		else
    		{
    			Utils.ChangedItem temp = items.get(i);
    			updateItem(temp.getItemId(), temp.getItemIndex(), temp.getTableName());
    		}
    	}
    }
    
    //move and drag change
    public void ChangeIndex(Utils.ChangedItem srcitem, Utils.ChangedItem destitem)
    {
    	// Items from different tables change nothing, and neither does a move where both indexes
    	// are equal, because none of the branches below matches that case.
    	if(srcitem.getTableName().equals(destitem.getTableName()))
    	{
    		int srcindex = srcitem.getItemIndex();
    		int destindex = destitem.getItemIndex();
    		int srcid = srcitem.getItemId();
    		int destid = destitem.getItemId();
    		String tablename = srcitem.getTableName();
    		// Neighbours simply trade indexes, e.g. 3 and 4 become 4 and 3, and no other row is
    		// touched.
    		if(Math.abs(destindex - srcindex) == 1)
    		{
    			updateItem(srcid, destindex, tablename);
        		updateItem(destid, srcindex, tablename);
    		}
    		else{
	    		String sql;
	    		// Pages shift only within the album of the dragged page.
	    		String album = "";
	    		Object[] args = {};
	    		if(tablename.equals(PAGE_TABLE_NAME))
	    		{
	    			// The subquery finds the dragged page's AlbumID, bound through args, so pages
	    			// of other albums whose indexes fall in the range stay put. For albums, args
	    			// stays empty and no condition is added.
	    			album = " AND AlbumID = (SELECT AlbumID FROM " + PAGE_TABLE_NAME + " WHERE _id = ?)";
	    			args = new Object[] { srcid };
	    		}
	    		// Moving up, e.g. src 5 to dest 2: rows at 2, 3 and 4 become 3, 4 and 5, which
	    		// frees index 2 for the dragged item.
	    		if(srcindex - destindex > 1)
	    		{
	    			sql = "UPDATE " + tablename + " SET ItemIndex = ItemIndex+1 WHERE ItemIndex>=" + destindex + " AND ItemIndex<" + srcindex + album;
	    			db.execSQL(sql, args);
	    			// The range above stops below srcindex, so the dragged row is not shifted with
	    			// the others; it is set to destindex by id afterwards.
	    			updateItem(srcid, destindex, tablename);
	    		}
	    		else if(destindex - srcindex > 1)
	    		{
	    			// Moving down, e.g. src 2 to dest 5: rows at 3, 4 and 5 become 2, 3 and 4,
	    			// then src takes 5.
	    			sql = "UPDATE " + tablename + " SET ItemIndex = ItemIndex-1 WHERE ItemIndex<=" + destindex + " AND ItemIndex>" + srcindex + album;
	    			db.execSQL(sql, args);
	    			// ItemIndex>srcindex likewise keeps the dragged row out of the shift, so this
	    			// id update is the only change made to it.
	    			updateItem(srcid, destindex, tablename);
	    		}
    		}
    	}
    }
    
    /**
     * Sets ItemIndex on the row whose _id is rowId in the named table. Returns true when a row
     * changed and false when no row has that id.
     */
    public boolean updateItem(int rowId, int index, String tablename)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_INDEX, index);
        return db.update(tablename, args, KEY_PARENT_ID + "=" + rowId, null) > 0;	
    }
    
    /**
     * Insert an Album/Page into db at the given index, shifting the following items
     * @param curindex
     * @param item
     * @return
     */
    public int insertAlbumForward(int curindex, AlbumItem item)
    {
    	// Makes room at curindex: inserting at 2 among 1..4 moves 2, 3 and 4 to 3, 4 and 5. The
    	// new album then takes 2, and its row id is returned.
    	String sql = "UPDATE " + ALBUM_TABLE_NAME + " SET ItemIndex = ItemIndex+1 WHERE ItemIndex>=" + curindex;
    	db.execSQL(sql);
    	item.setIndex(curindex);
    	return insertAlbum(item);
    }
    
    public int insertAlbumAfterward(int curindex, AlbumItem item)
    {
    	// Makes room just after curindex: with curindex 2 among 1..4, rows 3 and 4 become 4 and 5,
    	// and the new album takes 3.
    	String sql = "UPDATE " + ALBUM_TABLE_NAME + " SET ItemIndex = ItemIndex+1 WHERE ItemIndex>" + curindex;
    	db.execSQL(sql);
    	item.setIndex(curindex + 1);
    	return insertAlbum(item);
    }
    
    public int insertPageForward(int curindex, PageItem item) 
    {	
    	// Same shift as insertAlbumForward but on pages, so only the pages of the item's album at
    	// or above curindex move up by one.
    	String sql = "UPDATE " + PAGE_TABLE_NAME + " SET ItemIndex = ItemIndex+1 WHERE AlbumID = ? AND ItemIndex>=" + curindex;
    	db.execSQL(sql, new Object[] { item.getAlbumID() });
    	item.setIndex(curindex);
    	return insertPage(item);
    }
    
    
    /**
     * Here the album to shift is passed separately, and the new page takes curindex + 1. The
     * item's own AlbumID decides which album insertPage stores it under, so the two must match for
     * the shift to open the right slot.
     */
    public int insertPageAfterward(int albumId, int curindex, PageItem item) 
    {	
    	String sql = "UPDATE " + PAGE_TABLE_NAME + " SET ItemIndex = ItemIndex+1 WHERE AlbumID = " + albumId + " AND ItemIndex>" + curindex;
    	db.execSQL(sql);
    	item.setIndex(curindex + 1);
    	return insertPage(item);
    }
    
    
    
    /**
     * Insert an Album into db
     * @param album
     * @return
     */
    public int insertAlbum(AlbumItem album) {
        // Writes the index the item already carries, so a caller that uses this directly must pick
        // a free index itself. The row id comes back cast to int, and SQLiteDatabase.insert
        // reports failure as -1.
        ContentValues initialValues = new ContentValues();
        int index = album.getIndex();
        Utils.log("DBAdapter","insertAlbum index = " + index);
        initialValues.put(KEY_ALBUM_ITEM_INDEX, index);
        initialValues.put(KEY_ALBUM_COVER_BORDER, album.getCoverBorder());
        initialValues.put(KEY_ALBUM_DATE, album.getAlbumDate()); 
        initialValues.put(KEY_ALBUM_NAME, album.getAlbumName());
        initialValues.put(KEY_ALBUM_THUMBNAIL, album.getAlbumThumbnail());
        initialValues.put(KEY_ALBUM_PATH, album.getAlbumPath());//cover path
        return (int) db.insert(ALBUM_TABLE_NAME, null, initialValues);
    }
    
    /**
     * get an album by rowId
     * @param rowId
     * @return
     * @throws SQLException
     */
    public Cursor getAlbum(int rowId) throws SQLException 
    {
        // Distinct query on _id with the cursor moved to its first row. When rowId is unknown the
        // cursor has no rows to read. The caller closes it.
        Cursor mCursor = db.query(true, ALBUM_TABLE_NAME, null, KEY_PARENT_ID + "=" + rowId, null,null, null, "ItemIndex ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public int getAlbumCoverBorder(int rowId)
    {
    	int border = 0;
    	// The album must exist: an empty cursor cannot be read from, so the 0 default only applies
    	// when no cursor comes back at all.
    	Cursor cursor = getAlbum(rowId);
    	if(cursor != null)
    	{
    		border = cursor.getInt(cursor.getColumnIndex(KEY_ALBUM_COVER_BORDER));
    		cursor.close();
    		
    	}
    	return border;
    }
    
    public String getAlbumPath(int rowId)
    {
    	// Builds the folder from the album name, not from the stored CoverPath; e.g. the name Trip
    	// gives Utils.ROOT_PATH + "Trip/". The album row has to exist for the name to be read.
    	Cursor cursor = getAlbum(rowId);
		int pos = cursor.getColumnIndex(KEY_ALBUM_NAME);
		String albumName = cursor.getString(pos);
		cursor.close();
		
		return Utils.ROOT_PATH + albumName + "/";
    }
    
    
    public Cursor getAlbum(String name) throws SQLException 
    {
    	// The name is bound as a parameter and compared exactly, unlike checkAlbumExist, which
    	// ignores case. When several albums share a name, the one with the lowest ItemIndex comes
    	// first.
    	String sql = "SELECT * FROM " + ALBUM_TABLE_NAME + " WHERE " + KEY_ALBUM_NAME + "=?" + " ORDER BY ItemIndex ASC";
        Cursor mCursor = db.rawQuery(sql, new String[]{String.valueOf(name)});
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * get all Albums
     * @return
     */
    public Cursor getAllAlbums() 
    {
    	// The only method here that reopens by itself, calling open() when the handle has been
    	// closed. Albums come back in list order with the cursor on the first row.
    	if(!db.isOpen())
    		open();
        Cursor cursor = db.query(ALBUM_TABLE_NAME, null, null,null, null, null, "ItemIndex ASC");
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		return cursor;
    }
    
    public boolean checkAlbumExist(String album_name)
    {
    	boolean exists = false;
    	// COLLATE NOCASE makes the comparison ignore ASCII letter case, so Baby finds an album
    	// stored as baby. SQLite's NOCASE folds only ASCII letters.
    	String sql = "SELECT _id FROM "+ ALBUM_TABLE_NAME + " WHERE " + KEY_ALBUM_NAME
    						+ " = ? COLLATE NOCASE ";
    	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(album_name)});
        if(cursor != null){ 
            if(cursor.getCount()>0){ 
               exists = true;
            }
            cursor.close();
        }
        return exists;
    }
    
    /**
     * Update an Album via its item index
     * @param index
     * @param album
     * @return
     */
    public boolean updateAlbumByIndex(int index, AlbumItem album) 
	{
        // Only non-zero numbers and non-null strings are copied, so unset fields keep their stored
        // values and no field can be set to 0 or null here. The other two updateAlbum methods
        // follow the same rule.
        ContentValues args = new ContentValues();
        
        if(album.getIndex() != 0)
        	args.put(KEY_ALBUM_ITEM_INDEX, album.getIndex());
        if(album.getCoverBorder() != 0)
        	args.put(KEY_ALBUM_COVER_BORDER, album.getCoverBorder());
        if(album.getAlbumDate() != null)
        	args.put(KEY_ALBUM_DATE, album.getAlbumDate());
        if(album.getAlbumName() != null)
        	args.put(KEY_ALBUM_NAME, album.getAlbumName());
        if(album.getAlbumThumbnail() != null)
        	args.put(KEY_ALBUM_THUMBNAIL, album.getAlbumThumbnail());
        if(album.getAlbumPath() != null)
        	args.put(KEY_ALBUM_PATH, album.getAlbumPath());
        
        
        // Targets every album row whose ItemIndex equals index, and returns true when at least one
        // row changed.
        return db.update(ALBUM_TABLE_NAME, args, KEY_ALBUM_ITEM_INDEX + "=" + index, null) > 0;	
    }
    
    public boolean updateAlbum(int id, AlbumItem album) 
	{
        ContentValues args = new ContentValues();
        
        if(album.getIndex() != 0)
        	args.put(KEY_ALBUM_ITEM_INDEX, album.getIndex());
        if(album.getCoverBorder() != 0)
        	args.put(KEY_ALBUM_COVER_BORDER, album.getCoverBorder());
        if(album.getAlbumDate() != null)
        	args.put(KEY_ALBUM_DATE, album.getAlbumDate());
        if(album.getAlbumName() != null)
        	args.put(KEY_ALBUM_NAME, album.getAlbumName());
        if(album.getAlbumThumbnail() != null)
        	args.put(KEY_ALBUM_THUMBNAIL, album.getAlbumThumbnail());
        if(album.getAlbumPath() != null)
        	args.put(KEY_ALBUM_PATH, album.getAlbumPath());
        
        // Same partial update as updateAlbumByIndex, but the row is chosen by its id.
        return db.update(ALBUM_TABLE_NAME, args, KEY_PARENT_ID + "=" + id, null) > 0;	
    }
    
    public boolean updateAlbum(String name, AlbumItem album)
    {
    	// A null album changes nothing and returns false.
    	boolean result = false;
    	if(album == null)
    		return result;
    	
    	ContentValues args = new ContentValues();
        
        if(album.getIndex() != 0)
        	args.put(KEY_ALBUM_ITEM_INDEX, album.getIndex());
        if(album.getCoverBorder() != 0)
        	args.put(KEY_ALBUM_COVER_BORDER, album.getCoverBorder());
        if(album.getAlbumDate() != null)
        	args.put(KEY_ALBUM_DATE, album.getAlbumDate());
        if(album.getAlbumName() != null)
        	args.put(KEY_ALBUM_NAME, album.getAlbumName());
        if(album.getAlbumThumbnail() != null)
        	args.put(KEY_ALBUM_THUMBNAIL, album.getAlbumThumbnail());
        if(album.getAlbumPath() != null)
        	args.put(KEY_ALBUM_PATH, album.getAlbumPath());
      
    	String where = KEY_ALBUM_NAME +"='"+name+"'";
    	// Matches by exact name through a bound parameter, so every album with that name receives
    	// the same values.
    	result = db.update(ALBUM_TABLE_NAME, args, "AlbumName =?", new String[]{name}) > 0;
    	return result;
    }
    
    /**
     * Delete an Album and its pages via the album name
     * @param name
     * @return
     */
    public boolean deleteAlbum(String name) 
    {
    	// Reads the id and ItemIndex from the first row found by name, removes that album's pages,
    	// then deletes the album rows and closes the index gap. If no album has the name, nothing
    	// is deleted and false comes back.
    	boolean succeed = false;
    	int id;
    	int deleteindex = -1;
    	Cursor cu = getAlbum(name);
    	if(cu != null && cu.getCount() > 0)
    	{
    		id = cu.getInt(cu.getColumnIndex(KEY_PARENT_ID));
    		succeed = deletePages(id);  //delete all the pages under this album
    		deleteindex = cu.getInt(cu.getColumnIndex(KEY_ALBUM_ITEM_INDEX));
    		cu.close();
    	}
    	else if(cu != null)
    		cu.close();
    	// db.delete returns a row count, which is never negative, so once deletePages succeeds
    	// this step keeps succeed true.
    	if(succeed)
    	{
    		int cnt = db.delete(ALBUM_TABLE_NAME, KEY_ALBUM_NAME + "=?", new String[]{name});
    		if(cnt >= 0)
				succeed = true;
			else
				succeed = false;
    	}
    	
    	//delete the item should adjust other items
    	if(succeed)
    	{
    		// Shifts the albums after the removed one down; deleting index 3 among 1..5 turns 4
    		// and 5 into 3 and 4.
    		String sql = "UPDATE " + ALBUM_TABLE_NAME + " SET ItemIndex = ItemIndex-1 WHERE ItemIndex>" + deleteindex;
        	db.execSQL(sql);
    	}
        
    	return succeed;
    	
        //don't delete the cover image..
    }
    
    public boolean deleteAlbum(int rowId)
    {
    	int deleteIndex = -1;
    	int cnt = 0;
    	// The index is read before the row is deleted, because afterwards there is nothing to
    	// read. It stays -1 when no album has this id.
    	Cursor cur = getAlbum(rowId);
    	if(cur != null && cur.getCount() > 0)
    		deleteIndex = cur.getInt(cur.getColumnIndex(KEY_ALBUM_ITEM_INDEX));
    	if(cur != null)
    		cur.close();
    	
    	// Pages with this AlbumID are removed even when no album row has the id.
    	boolean succeed = deletePages(rowId);
    	if(succeed)
    	{
    		cnt = db.delete(ALBUM_TABLE_NAME, KEY_PARENT_ID + "=" + rowId, null);
    		if(cnt >= 0)
				succeed = true;
			else
				succeed = false;
    	}
    	
    	//delete the item should adjust other items; with no such album there is no gap to close
    	if(succeed && deleteIndex >= 0)
    	{
    		String sql = "UPDATE " + ALBUM_TABLE_NAME + " SET ItemIndex = ItemIndex-1 WHERE ItemIndex>" + deleteIndex;
        	db.execSQL(sql);
    	}
    	return succeed;
    }
    
    /**
     * Removes every album row, and every page with them. The tables stay for later inserts.
     */
    public void deleteAllAlbums() 
    {
        // Album rows go first and their pages after; templates and template details are not
        // touched.
        db.execSQL("DELETE FROM " + ALBUM_TABLE_NAME);
        deleteAllPages();
        
    }
        
    /**
     * insert an Page item into database
     * @param page
     * @return
     */
	public synchronized int insertPage(PageItem page)
    {
        // The only method here marked synchronized on the adapter. The page keeps the index and
        // AlbumID it already carries, and the new row id is returned as an int, or -1 on failure.
        ContentValues initialValues = new ContentValues();
        int value = page.getIndex();
        initialValues.put(KEY_PAGE_PARENT_ID, page.getAlbumID()); 
        initialValues.put(KEY_PAGE_ITEM_INDEX, value); 
        initialValues.put(KEY_PAGE_TITLE, page.getPageTitle()); 
        initialValues.put(KEY_PAGE_DATE, page.getPageDate()); 
        initialValues.put(KEY_PAGE_PATH, page.getPagePath());//page common path
        initialValues.put(KEY_PAGE_XML_PATH, page.getPageXmlPath());//page XML path
        initialValues.put(KEY_PAGE_THUMBNAIL, page.getPageThumbnail());//thumbnail
        value = (int)db.insert(PAGE_TABLE_NAME, null, initialValues);
        return value;
    }

    /**
     * Delete an album's all pages 
     * @param albumId
     * @return
     */
    public boolean deletePages(int albumId) {
        // Removes every page whose AlbumID is albumId. The result is true even when zero rows
        // match, and no album index moves.
        return db.delete(PAGE_TABLE_NAME, KEY_PAGE_PARENT_ID + "=" + albumId, null) >= 0;
    }
    
    /**
     * Delete a page via rowId
     * @param rowId
     * @return
     */
    public boolean deletePage(int rowId) {
        // Deletes one page by row id but does not move later pages of its album down, so a gap
        // remains in ItemIndex; deleteAndUpdatePage closes that gap.
        return db.delete(PAGE_TABLE_NAME, KEY_PAGE_ID + "=" + rowId, null) >= 0;
    }
    
    public boolean deleteAndUpdatePage(int rowId)
    {
    	boolean succeed = false;
    	// The album and index are read from the row first, so that once it is gone the later pages
    	// of the same album can move down by one; e.g. removing index 2 of 1..4 leaves 1, 2, 3.
    	Cursor c = getPageByPageId(rowId);
    	if(c!=null && c.getCount() > 0)
    	{
    		int albumId = c.getInt(c.getColumnIndex(KEY_PAGE_PARENT_ID));
    		int curIndex = c.getInt(c.getColumnIndex(KEY_PAGE_ITEM_INDEX));
    		int cnt = db.delete(PAGE_TABLE_NAME, KEY_PAGE_ID + "=" + rowId, null);

    		if(cnt >= 0)
				succeed = true;
			else
				succeed = false;
    		
    		//delete the item should adjust other items
    		if(succeed)
    		{
    			String sql = "UPDATE " + PAGE_TABLE_NAME + " SET ItemIndex = ItemIndex - 1 WHERE ItemIndex>" 
    							+ curIndex + " AND AlbumID=" + albumId;
            	db.execSQL(sql);
    		}
    		c.close();
    	}
    	else if(c != null)
    		c.close();
    	return succeed;
    	
    }
    
    public boolean deletePageByIndex(int albumid, int curIndex)
    {
    	 // Deletes by album and index instead of by id. If no page sits there the count is 0, the
    	 // result is still true, and the shift below still moves the later pages down.
    	 boolean succeed = db.delete(PAGE_TABLE_NAME, KEY_PAGE_PARENT_ID + " = " 
				+ albumid + " AND " + KEY_PAGE_ITEM_INDEX + "=" + curIndex, null) >= 0;
    	 
    	 if(succeed)
  		{	//delete the item should adjust other items
    		String sql = "UPDATE " + PAGE_TABLE_NAME + " SET ItemIndex = ItemIndex - 1 WHERE ItemIndex>" 
    						+ curIndex + " AND AlbumID=" + albumid;
        	db.execSQL(sql);
  		}
          
    	 return succeed;
    	 
    }
    
    public void deleteAllPages() 
    {
        // Empties the page table for every album at once.
        db.execSQL("DELETE FROM " + PAGE_TABLE_NAME);
    }
    
    /**
     * Return a Cursor over the list of all pages of an album
     * @return
     */
    public Cursor getPage(int albumid) {
    	// Pages of one album in list order, with the cursor on the first. The caller closes it.
    	Cursor mCursor = db.query(true, PAGE_TABLE_NAME, null, KEY_PAGE_PARENT_ID + " = " + albumid, null,
			                null, null, "ItemIndex ASC", null);
		if (mCursor != null) {
		    mCursor.moveToFirst();
		}
		return mCursor;
    }
    
    public Cursor getPageByPageId(int pageId) {
    	// Looks up a single page by row id, whatever its album; deleteAndUpdatePage reads AlbumID
    	// and ItemIndex from this cursor.
    	Cursor mCursor = db.query(true, PAGE_TABLE_NAME, null, KEY_PAGE_ID + " = " + pageId, null,
			                null, null, "ItemIndex ASC", null);
		if (mCursor != null) {
		    mCursor.moveToFirst();
		}
		return mCursor;
    }
    
    public Cursor getPage(PageItem input){
    	// Each set field of input adds an OR clause, so a page matching any one field is returned.
    	// Numbers are inlined and strings are bound, and whereArgs is filled in clause order so
    	// each value lines up with its ? placeholder.
    	String where = null;
    	ArrayList<String> whereArgs = new ArrayList<String>();
    	// 0 counts as unset for AlbumID and index, so this search can never look for album 0 or
    	// index 0.
    	if(input.getAlbumID() != 0)
    		where = KEY_PAGE_PARENT_ID + " = " + input.getAlbumID();
    	if(input.getIndex() != 0)
    	{
    		if(where == null)
    			where = KEY_PAGE_ITEM_INDEX + " = " + input.getIndex();
    		else
    			where += " OR " + KEY_PAGE_ITEM_INDEX + " = " +  input.getIndex();
    	}
    	if(input.getPageDate() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_DATE + " = ?";
    		else
    			where += " OR " + KEY_PAGE_DATE + " = ?";
    		whereArgs.add(String.valueOf(input.getPageDate()));
    	}
    	if(input.getPagePath() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_PATH + " = ?";
    		else
    			where += " OR " + KEY_PAGE_PATH + " = ?";
    		whereArgs.add(String.valueOf(input.getPagePath()));
    	}
    	if(input.getPageThumbnail() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_THUMBNAIL + " = ?";
    		else
    			where += " OR " + KEY_PAGE_THUMBNAIL + " = ?";
    		whereArgs.add(String.valueOf(input.getPageThumbnail()));
    	}
    	if(input.getPageTitle() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_TITLE + " = ?";
    		else
    			where += " OR " + KEY_PAGE_TITLE + " = ?";
    		whereArgs.add(String.valueOf(input.getPageTitle()));
    	}
    	
    	if(input.getPageXmlPath() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_XML_PATH + " = ?";
    		else
    			where += " OR " + KEY_PAGE_XML_PATH + " = ?";
    		whereArgs.add(String.valueOf(input.getPageXmlPath()));
    	}
    	
    	// With no field set, where stays null and every page is returned. For example, AlbumID 4
    	// plus title A gives "AlbumID = 4 OR PageTitle = ?" with [A], which means all of album 4
    	// plus any page titled A.
    	Cursor mCursor = db.query(true, PAGE_TABLE_NAME, null, where,
    	                whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]),
		                null, null, "ItemIndex ASC", null);
		if (mCursor != null) {
		    mCursor.moveToFirst();
		}
		return mCursor;
    }
    
    /**
     * get all pages
     * @return
     */
    public Cursor getAllPages(){
		// Pages of all albums, sorted by ItemIndex alone, so pages from different albums are mixed
		// together. The cursor is not moved to the first row.
		return db.query(PAGE_TABLE_NAME, null, null,null, null, null, "ItemIndex ASC");  
    }
    
    public int getPageIdByIndex(int albumId, int index)
    {
    	int id = 0;
    	// Returns 0 when no page of that album sits at that index.
    	Cursor cur = db.query(PAGE_TABLE_NAME, new String[]{KEY_PAGE_ID}, KEY_PAGE_PARENT_ID + " = "
    			+ albumId + " AND " + KEY_PAGE_ITEM_INDEX + "=" + index, null, null, null, null);
    	if(cur != null && cur.getCount() > 0)
    	{
    		cur.moveToFirst();
    		id = cur.getInt(cur.getColumnIndex(KEY_PAGE_ID));
    	}
    	if(cur != null)
    		cur.close();
    	
    	return id;
    }
    
    public Cursor getPageByIndex(int albumId, int index)
    {
    	
    	// Unlike most lookups here, this cursor is not moved to its first row, so the caller must
    	// call moveToFirst before reading.
    	return db.query(PAGE_TABLE_NAME, null, KEY_PAGE_PARENT_ID + " = "
    			+ albumId + " AND " + KEY_PAGE_ITEM_INDEX + "=" + index, null, null, null, null);
    }
    
    
    public int getPageIndexById(int albumId, int id){
    	// Index of the page with this id, checked against the album as well; returns 0 when that
    	// page is not in that album.
    	int index = 0;
    	Cursor cur = db.query(PAGE_TABLE_NAME, new String[]{KEY_PAGE_ITEM_INDEX}, KEY_PAGE_PARENT_ID + " = "
    			+ albumId + " AND " + KEY_PAGE_ID + "=" + id, null, null, null, null);
    	if(cur != null && cur.getCount() > 0)
    	{
    		cur.moveToFirst();
    		index = cur.getInt(cur.getColumnIndex(KEY_PAGE_ITEM_INDEX));
    		cur.close();
    	}
    	else if(cur != null)
    		cur.close();
    	return index;
    }
    
    /**
     * update the page at the given index of an album
     * @param albumId
     * @param index
     * @param page
     * @return
     */
    public boolean updatePageByIndex(int albumId, int index, PageItem page) {
        // Partial update that skips zero and null fields, like updatePage. Setting AlbumID or
        // index in page moves the row to another album or position without shifting its
        // neighbours.
        ContentValues args = new ContentValues();
        if(page.getAlbumID() != 0)
        	args.put(KEY_PAGE_PARENT_ID, page.getAlbumID());
        if(page.getIndex() != 0)
        	args.put(KEY_PAGE_ITEM_INDEX, page.getIndex());
        if(page.getPageTitle() != null)
        	args.put(KEY_PAGE_TITLE, page.getPageTitle());
        if(page.getPageDate() != null)
        	args.put(KEY_PAGE_DATE, page.getPageDate());
        if(page.getPagePath() != null)
        	args.put(KEY_PAGE_PATH, page.getPagePath());
        if(page.getPageXmlPath() != null)
        	args.put(KEY_PAGE_XML_PATH, page.getPageXmlPath());
        if(page.getPageThumbnail() != null)
        	args.put(KEY_PAGE_THUMBNAIL, page.getPageThumbnail());

        // Matches the page at index within albumId, and returns true when a row changed.
        return db.update(PAGE_TABLE_NAME, args, KEY_PAGE_PARENT_ID + "=" + albumId 
        					+ " AND " + KEY_PAGE_ITEM_INDEX + "=" + index, null) > 0;
     }
    
    public boolean updatePage(long rowId, PageItem page) {
        ContentValues args = new ContentValues();
        if(page.getAlbumID() != 0)
        	args.put(KEY_PAGE_PARENT_ID, page.getAlbumID());
        if(page.getIndex() != 0)
        	args.put(KEY_PAGE_ITEM_INDEX, page.getIndex());
        if(page.getPageTitle() != null)
        	args.put(KEY_PAGE_TITLE, page.getPageTitle());
        if(page.getPageDate() != null)
        	args.put(KEY_PAGE_DATE, page.getPageDate());
        if(page.getPagePath() != null)
        	args.put(KEY_PAGE_PATH, page.getPagePath());
        if(page.getPageXmlPath() != null)
        	args.put(KEY_PAGE_XML_PATH, page.getPageXmlPath());
        if(page.getPageThumbnail() != null)
        	args.put(KEY_PAGE_THUMBNAIL, page.getPageThumbnail());

        // Chooses the page by row id; rowId is a long here, while the other page methods take int
        // ids.
        return db.update(PAGE_TABLE_NAME, args, KEY_PAGE_ID + "=" + rowId, null) > 0;
    }
    
    public boolean updatePage(PageItem input, PageItem page){
    	ContentValues args = new ContentValues();
        if(page.getAlbumID() != 0)
        	args.put(KEY_PAGE_PARENT_ID, page.getAlbumID());
        if(page.getIndex() != 0)
        	args.put(KEY_PAGE_ITEM_INDEX, page.getIndex());
        if(page.getPageTitle() != null)
        	args.put(KEY_PAGE_TITLE, page.getPageTitle());
        if(page.getPageDate() != null)
        	args.put(KEY_PAGE_DATE, page.getPageDate());
        if(page.getPagePath() != null)
        	args.put(KEY_PAGE_PATH, page.getPagePath());
        if(page.getPageXmlPath() != null)
        	args.put(KEY_PAGE_XML_PATH, page.getPageXmlPath());
        if(page.getPageThumbnail() != null)
        	args.put(KEY_PAGE_THUMBNAIL, page.getPageThumbnail());
        
        // The match is built with the same OR scheme as getPage(PageItem), so any row that shares
        // one set field with input gets the new values. With no field set, where is null and every
        // page is updated.
        String where = null;
        ArrayList<String> whereArgs = new ArrayList<String>();
    	if(input.getAlbumID() != 0)
    		where = KEY_PAGE_PARENT_ID + " = " + input.getAlbumID();
    	if(input.getIndex() != 0)
    	{
    		if(where == null)
    			where = KEY_PAGE_ITEM_INDEX + " = " + input.getIndex();
    		else
    			where += " OR " + KEY_PAGE_ITEM_INDEX + " = " +  input.getIndex();
    	}
    	if(input.getPageDate() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_DATE + " =?";
    		else
    			where += " OR " + KEY_PAGE_DATE + " =?";
    		whereArgs.add(String.valueOf(input.getPageDate()));
    	}
    	if(input.getPagePath() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_PATH + " = ?";
    		else
    			where += " OR " + KEY_PAGE_PATH + " =?";
    		whereArgs.add(String.valueOf(input.getPagePath()));
    	}
    	if(input.getPageThumbnail() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_THUMBNAIL + " = ?";
    		else
    			where += " OR " + KEY_PAGE_THUMBNAIL + " =?";
    		whereArgs.add(String.valueOf(input.getPageThumbnail()));
    	}
    	if(input.getPageTitle() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_TITLE + " = ?";
    		else
    			where += " OR " + KEY_PAGE_TITLE + " = ?";
    		whereArgs.add(String.valueOf(input.getPageTitle()));
    	}
    	if(input.getPageXmlPath() != null)
    	{
    		if(where == null)
    			where = KEY_PAGE_XML_PATH + " = ?";
    		else
    			where += " OR " + KEY_PAGE_XML_PATH + " = ?";
    		whereArgs.add(String.valueOf(input.getPageXmlPath()));
    	}

        return db.update(PAGE_TABLE_NAME, args, where,
        		whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0])) > 0;
    	
    }
    
    public int insertTemplate(TemplateItem item, ArrayList<TemplateDetailsItem> detail) 
    {
    	ContentValues initialValues = new ContentValues();
        // The template path is stored under the Path column name, the same name the page table
        // uses.
        initialValues.put(KEY_PAGE_PATH, item.getTemplatePath());
        initialValues.put(KEY_TITLE, item.getTemplateTitle());
        initialValues.put(KEY_THUMBNAIL, item.getTemplateThumbnail());//thumbnail
        // Each detail row is stored with the id returned by the template insert, so the details
        // are written only after the template row exists.
        int templateId = (int) db.insert(TEMPLATE_TABLE_NAME, null, initialValues);
        for(int i=0; i<detail.size(); i++)
        	insertTemplateDetails(templateId,detail.get(i));        
        return templateId;
    }
    
    public Cursor getTemplate(String title) throws SQLException 
    {
    	// All templates with this exact title, with the cursor on the first; deleteTemplate's
    	// do-while loop depends on that position.
    	Cursor mCursor = db.query(true, TEMPLATE_TABLE_NAME, null, 
    			KEY_TITLE + "=?", new String[] {title},null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    
    public Cursor getTemplateThumbnail(String title) throws SQLException 
    {
    	Cursor mCursor = db.query(true, TEMPLATE_TABLE_NAME, new String[] {KEY_THUMBNAIL}, 
    			KEY_TITLE + "=?", new String[] {title},null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    //retrieve all the thumbnails
    public Cursor getAllTemplateThumbnail() 
    {
        // Only the Thumbnail column of every template, in table order since no sort is given. The
        // cursor is not moved.
        return db.query(TEMPLATE_TABLE_NAME, new String[] {KEY_THUMBNAIL}, null, null,null, null, null);
    }
    
    public boolean updateTemplate(String title, TemplateItem item) 
    {
        ContentValues args = new ContentValues();
        if(item.getTemplatePath() != null)
        	args.put(KEY_PAGE_PATH, item.getTemplatePath());
        if(item.getTemplateTitle() != null)
        	args.put(KEY_TITLE, item.getTemplateTitle());
        if(item.getTemplateThumbnail() != null)
        	args.put(KEY_THUMBNAIL, item.getTemplateThumbnail());//thumbnail
        
        // Finds rows by their current title, so a new title in item renames them and later calls
        // must use the new title.
        return db.update(TEMPLATE_TABLE_NAME, args, KEY_TITLE + "=?", new String[]{title}) > 0;	
    }
    
    public boolean deleteTemplate(String title) 
    {
    	boolean succeed;
    	Cursor cu = getTemplate(title);
    	// Several rows can come back for one title, and each one's details are deleted before the
    	// template rows themselves.
    	if(cu != null && cu.getCount() > 0)
    	{
    		// The do-while reads the current row first. getTemplate already moved to the first
    		// row, and the count check rules out an empty cursor.
    		do{
    			int id = cu.getInt(cu.getColumnIndex(KEY_PARENT_ID));
    			deleteTemplateDetails(id);  //delete all the details of this template

    		}while(cu.moveToNext());
    		cu.close();
    	}
        // Runs even when no template matched. The delete count is never negative, so this returns
        // true whenever it returns.
        if(db.delete(TEMPLATE_TABLE_NAME, KEY_TITLE + "=?", new String[]{title}) >= 0)
        	succeed = true;
        else
        	succeed = false;
        
        return succeed;  
    }
    
    public void deleteAllTemplates() 
    {
         // Template rows go first and all detail rows after.
         db.execSQL("DELETE FROM " + TEMPLATE_TABLE_NAME);
         deleteAllTemplateDetails();
    }
    
    
    public int insertTemplateDetails(int tempID, TemplateDetailsItem item) 
    {
    	// Writes every layout field as given, including zero counts and null rect strings, unlike
    	// updateTemplateDetail, which skips them. The new row id comes back as an int.
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_TEMPLATE_ID, tempID);
    	initialValues.put(KEY_RESOLUTION, item.getResolution());
    	initialValues.put(KEY_CARD_AREA_RECT, item.getCardAreaRect());
    	initialValues.put(KEY_CARD_AUDIO_NUM, item.getCardAudNum());
    	initialValues.put(KEY_CARD_AUDIO_RECTS, item.getCardAudRects());
    	initialValues.put(KEY_CARD_IMG_NUM, item.getCardImgNum());
    	initialValues.put(KEY_CARD_IMG_RECTS, item.getCardImgRects());
    	initialValues.put(KEY_CARD_TEXT_NUM, item.getCardTextNum());
    	initialValues.put(KEY_CARD_TEXT_RECTS, item.getCardTextRects());
    	initialValues.put(KEY_COVER_IMG_NUM, item.getCoverImgNum());
    	initialValues.put(KEY_COVER_IMG_RECTS, item.getCoverImgRects());
    	initialValues.put(KEY_COVER_TITLE_NUM, item.getCoverTitleNum());
    	initialValues.put(KEY_COVER_TITLE_RECTS, item.getCoverTitleRects());

        return (int)db.insert(TEMPLATE_DETAILS_TABLE_NAME, null, initialValues);
    }
    
    public Cursor getTemplateDetails(int rowId) throws SQLException 
    {
        // Filters detail rows by TempID only, so the rows for every resolution of that template
        // come back.
        Cursor mCursor = db.query(true, TEMPLATE_DETAILS_TABLE_NAME,  new String[] {KEY_THUMBNAIL}, KEY_TEMPLATE_ID + "=" + rowId, 
	        		null,null, null, null, null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
    }
    
    public Cursor getTemplateDetails(int rowId, String resolution) throws SQLException 
    {
        // One template at one resolution: TempID is inlined and Resolution is bound. The cursor
        // sits on the first match.
        Cursor mCursor = db.query(true, TEMPLATE_DETAILS_TABLE_NAME,  null, KEY_TEMPLATE_ID + "=" + rowId 
        							+ " AND " + KEY_RESOLUTION + "=?", new String[]{resolution},null, null, null, null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
    }
    
    public Cursor getAllTemplateDetails() 
    {
        // All detail rows in table order, with the cursor on the first; getAllTemplate below does
        // the same for the template table.
        Cursor cursor = db.query(TEMPLATE_DETAILS_TABLE_NAME, null, null,null, null, null, null);
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		return cursor;
    }
    
    public Cursor getAllTemplate() 
    {
        Cursor cursor = db.query(TEMPLATE_TABLE_NAME, null, null,null, null, null, null);
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		return cursor;
    }
    
    public boolean updateTemplateDetail(int rowId, String resolution, TemplateDetailsItem item) 
    {	
        // Zero counts and null strings are skipped, so they never overwrite stored values. Rows
        // are found by the rowId and resolution passed in, and a non-zero TempID or a Resolution
        // in item re-keys the row.
        ContentValues args = new ContentValues();
        if(item.getTempID() != 0)
        	args.put(KEY_TEMPLATE_ID, item.getTempID());
        if(item.getResolution() != null)
        	args.put(KEY_RESOLUTION, item.getResolution());
        if(item.getCardAudNum() != 0)
        	args.put(KEY_CARD_AUDIO_NUM, item.getCardAudNum());
        if(item.getCardAudRects() != null)
        	args.put(KEY_CARD_AUDIO_RECTS, item.getCardAudRects());
        if(item.getCardImgNum() != 0)
        	args.put(KEY_CARD_IMG_NUM, item.getCardImgNum());
        if(item.getCardImgRects() != null)
        	args.put(KEY_CARD_IMG_RECTS, item.getCardImgRects());
        if(item.getCardTextNum() != 0)
        	args.put(KEY_CARD_TEXT_NUM, item.getCardTextNum());
        if(item.getCardTextRects() != null)
        	args.put(KEY_CARD_TEXT_RECTS, item.getCardTextRects());
        if(item.getCoverImgNum() != 0)
        	args.put(KEY_COVER_IMG_NUM, item.getCoverImgNum());
        if(item.getCoverImgRects() != null)
        	args.put(KEY_COVER_IMG_RECTS, item.getCoverImgRects());
        if(item.getCoverTitleNum() != 0)
        	args.put(KEY_COVER_TITLE_NUM, item.getCoverTitleNum());
        if(item.getCoverTitleRects() != null)
        	args.put(KEY_COVER_TITLE_RECTS, item.getCoverTitleRects());

        return db.update(TEMPLATE_DETAILS_TABLE_NAME, args, KEY_TEMPLATE_ID + "=" + rowId + 
        					" AND " + KEY_RESOLUTION + "=?", new String[] {resolution}) > 0;
        
    }

    public boolean deleteTemplateDetails(int rowId) 
    {
    	boolean succeed;
        // Removes the detail rows of one template for every resolution; returns true even when
        // there were none.
        if(db.delete(TEMPLATE_DETAILS_TABLE_NAME, KEY_TEMPLATE_ID + "=" + rowId, null) >= 0)
        	succeed = true;
        else
        	succeed = false;
        
        return succeed;  
    }
    
    public void deleteAllTemplateDetails() 
    {
         // Empties the detail table for all templates.
         db.execSQL("DELETE FROM " + TEMPLATE_DETAILS_TABLE_NAME);
    }
    
    public int getAlbumCount()
    {
    	// Counts by loading every album row through getAllAlbums, which also reopens a closed
    	// handle. -1 means no cursor came back.
    	Cursor cursor = getAllAlbums();
    	if(null == cursor)
    		return -1;
    	
    	int count = cursor.getCount();
    	cursor.close();
    	return count;
    }
    
    public int getPageCount(int albumId)
    {
    	// Same counting for the pages of one album through getPage(int); -1 again means no cursor.
    	Cursor cursor = getPage(albumId);
    	if(null == cursor)
    		return -1;
    	
    	int count = cursor.getCount();
    	cursor.close();
    	return count;
    }
}
