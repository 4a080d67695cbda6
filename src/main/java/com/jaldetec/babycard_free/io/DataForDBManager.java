package com.jaldetec.babycard_free.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaldetec.babycard_free.TemplateManager;
import com.jaldetec.babycard_free.utils.TemplateDetailsItem;
import com.jaldetec.babycard_free.utils.TemplateItem;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DataForDBManager
{
	private TemplateData mTemplateData = new TemplateData();
	private TemplateManager mTemplateManagerData = null;
	private Context mContext = null;
	

	public DataForDBManager(Context context)
	{
		mContext = context;
	}

	/**
	 * Builds one DataForDB per resolution and stores all of them under a single template. A null
	 * or empty list stores nothing.
	 */
	public void saveData2DB(String coverList,String column4db,ArrayList<String> resolution_list)
	{
		if ( resolution_list == null || resolution_list.size() == 0 ) return;
		
		ArrayList<DataForDB> res_item_list = new ArrayList<DataForDB>();
		for ( int i=0;i<resolution_list.size();i++ ) 
		{
			DataForDB mDataForDB = new DataForDB();
			mDataForDB.mTemplateDataResult = mDataForDB.new TemplateDataResult();
			mDataForDB.Path =  "/assets/templates";
			mDataForDB.Title = column4db;
			/* thumbnail */
			String thumbpath = mDataForDB.Path + File.separator + mDataForDB.Title + File.separator + 
					resolution_list.get(0) + File.separator + "overview.png";
			Utils.log(getClass().getName(), "thumb path = " + thumbpath);
			// Always reads the first resolution's overview.png, so every entry gets the same
			// thumbnail. The leading slash resolves from the classpath root, and the file must
			// exist or there is no bitmap to compress.
			InputStream is = this.getClass().getResourceAsStream(thumbpath);
			
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap mBmTemplate = BitmapFactory.decodeStream(is, null, op);                    			
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 80 has no effect.
			mBmTemplate.compress(Bitmap.CompressFormat.PNG, 80, outstr);
			mDataForDB.Thumbnail = outstr.toByteArray();
			
			mDataForDB.Path = "/assets/templates";
			mDataForDB.Title = column4db;
			mDataForDB.Resolution = resolution_list.get(i);
			// For example, title "t1" and resolution "r1" give /assets/templates/t1/r1/file.xml.
			String path = mDataForDB.Path + File.separator + mDataForDB.Title + File.separator + mDataForDB.Resolution + File.separator + "file.xml";
			TemplateLoader mTemplateLoader = Utils.get_templateloader(mContext);
			mTemplateManagerData = mTemplateLoader.getTemplateManagerData(path);
			// The one mTemplateData is refilled on every pass, so every getter below must be read
			// before the next resolution is loaded.
			mTemplateData.saveTemplateData(mTemplateManagerData);

			// audio
			mDataForDB.mTemplateDataResult.mCardAudNum = mTemplateData.getCardAudioNum();
			mDataForDB.mTemplateDataResult.mCardAudRects = mTemplateData.getCardAudioRects();

			// card images
			mDataForDB.mTemplateDataResult.mCardImgNum = mTemplateData.getCardImageNum();
			mDataForDB.mTemplateDataResult.mCardImgRects = mTemplateData.getCardImageRects();
			// card text
			mDataForDB.mTemplateDataResult.mCardTextNum = mTemplateData.getCardTextNum();
			mDataForDB.mTemplateDataResult.mCardTextRects = mTemplateData.getCardTextRects();
			// card area
			mDataForDB.mTemplateDataResult.mCardAreaRect = mTemplateData.getCardAreaRect();
			// Cover images
			mDataForDB.mTemplateDataResult.mCoverImgNum = mTemplateData.getCoverImageNum();
			mDataForDB.mTemplateDataResult.mCoverImgRects = mTemplateData.getCoverImageRects();
			// Cover Title
			mDataForDB.mTemplateDataResult.mCoverTitleNum = mTemplateData.getCoverTitleNum();
			mDataForDB.mTemplateDataResult.mCoverTitleRects = mTemplateData.getCoverTitleRects();
				
			res_item_list.add(mDataForDB);
			
			Utils.log(getClass().getName(), "res  = " + mDataForDB.Resolution + "  list size = " + res_item_list.size());
		}
		// Every resolution goes in one insert together with its template.
		insertData(res_item_list);
	}

	public void insertData(ArrayList<DataForDB> resolution_data)
	{
		
		// One template item for all resolutions. Path, title and thumbnail are rewritten on each
		// pass and the last pass wins, which is consistent because saveData2DB gives every entry
		// the same values.
		TemplateItem     titem = new TemplateItem();
		ArrayList<TemplateDetailsItem> itemlist = new ArrayList<TemplateDetailsItem>();
		
		// An empty list leaves titem with no fields set and inserts no details. saveData2DB never
		// passes one.
		for ( int i=0;i<resolution_data.size();i++ ) {
			new HashMap<String,String>();
			TemplateDetailsItem mTemplateItem  = new TemplateDetailsItem();
			
			
			DataForDB mDataForDB_all = resolution_data.get(i);
			
			DataForDB.TemplateDataResult mDataForDB = mDataForDB_all.mTemplateDataResult;

			mTemplateItem.setResolution(mDataForDB_all.Resolution);
			Utils.log("inset to db","res = " + mDataForDB_all.Resolution );
			mTemplateItem.setCardAudNum(mDataForDB.mCardAudNum);
			mTemplateItem.setCardAudRects(mDataForDB.mCardAudRects);	
			mTemplateItem.setCardImgNum(mDataForDB.mCardImgNum);
			mTemplateItem.setCardImgRects(mDataForDB.mCardImgRects);
			mTemplateItem.setCardTextNum(mDataForDB.mCardTextNum);
			mTemplateItem.setCardTextRects(mDataForDB.mCardTextRects);
			mTemplateItem.setCardAreaRect(mDataForDB.mCardAreaRect);
			mTemplateItem.setCoverImgNum(mDataForDB.mCoverImgNum);
			mTemplateItem.setCoverImgRects(mDataForDB.mCoverImgRects);
			mTemplateItem.setCoverTitleNum(mDataForDB.mCoverTitleNum);
			mTemplateItem.setCoverTitleRects(mDataForDB.mCoverTitleRects);
			
			itemlist.add(mTemplateItem);
						
			titem.setTemplatePath(mDataForDB_all.Path);
			titem.setTemplateTitle(mDataForDB_all.Title);
			titem.setTemplateThumbnail(mDataForDB_all.Thumbnail);
		}
		Utils.getDBAdapter().insertTemplate(titem, itemlist);
		itemlist.clear();
	}
}
