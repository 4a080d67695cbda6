/*
 * Carries one template resolution's record for the database: path, title, thumbnail bytes,
 * resolution name and, in TemplateDataResult, the counts and rectangle strings of card and cover
 * elements.
 */
package com.jaldetec.babycard_free.io;

public class DataForDB 
{
	public String Path = null;
	public String Title = null;
	public TemplateDataResult mTemplateDataResult;
	public byte Thumbnail[] = null;
	public String Resolution = null;
	
	/**
	 * Non-static inner class, so an instance is made through an enclosing DataForDB, as in
	 * dataForDB.new TemplateDataResult().
	 */
	public class TemplateDataResult
	{
		public int mCardImgNum = 0;
		public String mCardImgRects = null;
		public int mCardAudNum = 0;
		public String mCardAudRects = null;
		public int mCardTextNum = 0;
		public String mCardTextRects = null;
		public int mCoverImgNum = 0;
		public String mCoverImgRects = null;
		public int mCoverTitleNum = 0;
		public String mCoverTitleRects = null;
		public String mCardAreaRect = null;
		
		public void clear(){
			mCardAreaRect = null;
			mCardImgNum = 0;
			mCardImgRects = null;
			mCardAudNum = 0;
			mCardAudRects = null;
			mCardTextNum = 0;
			mCardTextRects = null;
			mCoverImgNum = 0;
			mCoverImgRects = null;
			mCoverTitleNum = 0;
			mCoverTitleRects = null;		
		}
	}
	
	/**
	 * mTemplateDataResult must be assigned before this runs, because it is dereferenced before any
	 * other field is reset.
	 */
	public void clear(){
		mTemplateDataResult.clear();
		Path = null;
		Title = null;
		Thumbnail = null;
		Resolution = null;
	}
	
}
