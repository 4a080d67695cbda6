/*
 * Reads a bundled template's layout files for each resolution and stores them as one template
 * record in the database. saveData2DB builds a DataForDB per resolution: it loads a thumbnail,
 * parses that resolution's file.xml through a TemplateLoader into the shared mTemplateData, and
 * copies the resulting counts and rectangle strings. insertData then turns the list into one
 * TemplateItem plus one TemplateDetailsItem per resolution and hands both to the database adapter
 * in a single call.
 */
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

public class DataForDBManager
{
	/**
	 * Reused for every resolution: each loop pass calls saveTemplateData on it and reads the
	 * getters straight after, so the values are taken before the next resolution's file is stored.
	 */
	private TemplateData mTemplateData = new TemplateData();
	private TemplateManager mTemplateManagerData = null;
	private Context mContext = null;
	

	public DataForDBManager(Context context)
	{
		mContext = context;
	}

	public void saveData2DB(String templatesFolder,String templateTitle,ArrayList<String> resolution_list)
	{
		// A null or empty list returns before anything is inserted, so no template record is
		// written.
		if ( resolution_list == null || resolution_list.size() == 0 ) return;
		
		ArrayList<DataForDB> res_item_list = new ArrayList<DataForDB>();
		for ( int i=0;i<resolution_list.size();i++ ) 
		{
			DataForDB dataForDB = new DataForDB();
			dataForDB.mTemplateDataResult = dataForDB.new TemplateDataResult();
			dataForDB.Path =  "/assets/templates";
			dataForDB.Title = templateTitle;
			/* thumbnail */
			String thumbpath = dataForDB.Path + File.separator + dataForDB.Title + File.separator + 
					resolution_list.get(0) + File.separator + "overview.png";
			Utils.log(getClass().getName(), "thumb path = " + thumbpath);
			// The path starts with a slash, so Class.getResourceAsStream resolves it from the
			// classpath root rather than relative to this class's package.
			InputStream is = this.getClass().getResourceAsStream(thumbpath);
			
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap thumbnail = BitmapFactory.decodeStream(is, null, op);                    			
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality value 80 here; the decoded bitmap is
			// only re-encoded into bytes for storage.
			thumbnail.compress(Bitmap.CompressFormat.PNG, 80, outstr);
			dataForDB.Thumbnail = outstr.toByteArray();
			
			dataForDB.Path = "/assets/templates";
			dataForDB.Title = templateTitle;
			dataForDB.Resolution = resolution_list.get(i);
			// Per-resolution layout file; for example, resolution "R" gives
			// "/assets/templates/<title>/R/file.xml".
			String path = dataForDB.Path + File.separator + dataForDB.Title + File.separator + dataForDB.Resolution + File.separator + "file.xml";
			TemplateLoader templateLoader = Utils.get_templateloader(mContext);
			mTemplateManagerData = templateLoader.getTemplateManagerData(path);
			mTemplateData.saveTemplateData(mTemplateManagerData);

			// audio
			dataForDB.mTemplateDataResult.mCardAudNum = mTemplateData.getCardAudioNum();
			dataForDB.mTemplateDataResult.mCardAudRects = mTemplateData.getCardAudioRects();

			// card images
			dataForDB.mTemplateDataResult.mCardImgNum = mTemplateData.getCardImageNum();
			dataForDB.mTemplateDataResult.mCardImgRects = mTemplateData.getCardImageRects();
			// card text
			dataForDB.mTemplateDataResult.mCardTextNum = mTemplateData.getCardTextNum();
			dataForDB.mTemplateDataResult.mCardTextRects = mTemplateData.getCardTextRects();
			// card area
			dataForDB.mTemplateDataResult.mCardAreaRect = mTemplateData.getCardAreaRect();
			// Cover images
			dataForDB.mTemplateDataResult.mCoverImgNum = mTemplateData.getCoverImageNum();
			dataForDB.mTemplateDataResult.mCoverImgRects = mTemplateData.getCoverImageRects();
			// Cover Title
			dataForDB.mTemplateDataResult.mCoverTitleNum = mTemplateData.getCoverTitleNum();
			dataForDB.mTemplateDataResult.mCoverTitleRects = mTemplateData.getCoverTitleRects();
				
			res_item_list.add(dataForDB);
			
			Utils.log(getClass().getName(), "res  = " + dataForDB.Resolution + "  list size = " + res_item_list.size());
		}
		// All resolutions reach the database together, in one insert made after the loop.
		insertData(res_item_list);
	}

	public void insertData(ArrayList<DataForDB> resolution_data)
	{
		
		// One template record is shared by all resolutions; path, title and thumbnail are set
		// again on each pass, so the last entry's values are the ones inserted.
		TemplateItem     titem = new TemplateItem();
		ArrayList<TemplateDetailsItem> itemlist = new ArrayList<TemplateDetailsItem>();
		
		for ( int i=0;i<resolution_data.size();i++ ) {
			TemplateDetailsItem detailsItem  = new TemplateDetailsItem();
			
			
			DataForDB dataForDB = resolution_data.get(i);
			
			DataForDB.TemplateDataResult templateResult = dataForDB.mTemplateDataResult;

			detailsItem.setResolution(dataForDB.Resolution);
			Utils.log("inset to db","res = " + dataForDB.Resolution );
			detailsItem.setCardAudNum(templateResult.mCardAudNum);
			detailsItem.setCardAudRects(templateResult.mCardAudRects);	
			detailsItem.setCardImgNum(templateResult.mCardImgNum);
			detailsItem.setCardImgRects(templateResult.mCardImgRects);
			detailsItem.setCardTextNum(templateResult.mCardTextNum);
			detailsItem.setCardTextRects(templateResult.mCardTextRects);
			detailsItem.setCardAreaRect(templateResult.mCardAreaRect);
			detailsItem.setCoverImgNum(templateResult.mCoverImgNum);
			detailsItem.setCoverImgRects(templateResult.mCoverImgRects);
			detailsItem.setCoverTitleNum(templateResult.mCoverTitleNum);
			detailsItem.setCoverTitleRects(templateResult.mCoverTitleRects);
			
			itemlist.add(detailsItem);
						
			titem.setTemplatePath(dataForDB.Path);
			titem.setTemplateTitle(dataForDB.Title);
			titem.setTemplateThumbnail(dataForDB.Thumbnail);
		}
		Utils.getDBAdapter().insertTemplate(titem, itemlist);
		itemlist.clear();
	}
}
