/*
 * Flattens a parsed TemplateManager into counts and delimited strings describing card and cover
 * layout regions. saveTemplateData copies the five element counters from the card and cover data.
 * It then writes each rectangle as "left,top,right,bottom" and joins several rectangles of one
 * kind with "~", with no trailing separator. The getters return these values unchanged, so they
 * show the last saveTemplateData call, or the empty defaults from the constructor before any call.
 * The TemplateManager passed in is kept by reference in mResultData, not copied.
 */
package com.jaldetec.babycard_free.io;

import com.jaldetec.babycard_free.TemplateManager;

public class TemplateData {
	/**
	 * Last TemplateManager given to saveTemplateData; null until the first call.
	 */
	public TemplateManager mResultData;
	public String mResolution;
	public int mCardImgNum;
	/**
	 * One rectangle only, as "left,top,right,bottom".
	 */
	public String mCardAreaRect;
	/**
	 * Card image rectangles in list order, separated by "~"; empty when mCardImgNum is 0.
	 */
	public String mCardImgRects;
	public int mCardAudNum;
	public String mCardAudRects;
	public int mCardTextNum;
	public String mCardTextRects;
	/**
	 * Counts are copied from the parsed data's counters, not computed from list sizes.
	 */
	public int mCoverImgNum;
	public String mCoverImgRects;
	
	public int mCoverTitleNum;
	public String mCoverTitleRects;

	/**
	 * Strings start empty and counts at 0, so the getters return empty values rather than null
	 * before saveTemplateData runs.
	 */
	public TemplateData(){
		mResultData = null;
		mResolution="";
		mCardImgNum=0;
		mCardAreaRect="";
		mCardImgRects="";
		mCardAudNum=0;
		mCardAudRects="";
		mCardTextNum=0;
		mCardTextRects="";
		mCoverImgNum=0;
		mCoverImgRects="";
		mCoverTitleNum=0;
		mCoverTitleRects="";
	}
	
	public String  getCardAreaRect() {
		return mCardAreaRect;
	}
	public int getCardImageNum(){
		return mCardImgNum;
	}
	public String getCardImageRects(){
		return mCardImgRects;
	}
	public int getCardAudioNum(){
		return mCardAudNum;
	}
	public String getCardAudioRects(){
		return mCardAudRects;
	}
	public int getCardTextNum(){
		return mCardTextNum;
	}
	public String getCardTextRects(){
		return mCardTextRects;
	}
	public int getCoverImageNum(){
		return mCoverImgNum;
	}
	public String getCoverImageRects(){
		return mCoverImgRects;
	}
	public int getCoverTitleNum(){
		return mCoverTitleNum;
	}
	public String getCoverTitleRects(){
		return mCoverTitleRects;
	}
	
	/**
	 * Needs result, its card data and its cover data to be non-null. Each count becomes the loop
	 * bound for get(i) on the matching list, so a count larger than that list's size throws
	 * IndexOutOfBoundsException partway through, leaving earlier strings already rebuilt.
	 */
	public void saveTemplateData(TemplateManager result) {
		int i = 0;		
		mResultData = result;	
		// The counters are read first because every loop below is bounded by these fields.
		mCardImgNum = mResultData.mTemplateManagerCardData.counter_card_img;
		mCardAudNum = mResultData.mTemplateManagerCardData.counter_card_audio;
		mCardTextNum = mResultData.mTemplateManagerCardData.counter_card_text;
		mCoverImgNum = mResultData.mTemplateManagerCoverData.counter_cover_img;
		mCoverTitleNum = mResultData.mTemplateManagerCoverData.counter_cover_titles;
		
		if(mCardAreaRect ==null){
			   mCardAreaRect ="";
			}
		// The rectangle strings are emptied first because the loops append with +=; without this,
		// a second call would put the new rectangles after the old ones.
		if(mCardImgRects!=null || mCardImgRects.length() != 0){
			   mCardImgRects ="";
			}
		if(mCardTextRects!=null || mCardTextRects.length() != 0){
			   mCardTextRects ="";
			}
		if(mCardAudRects!=null || mCardAudRects.length() != 0){
			   mCardAudRects ="";
			}
		if(mCoverImgRects!=null || mCoverImgRects.length() != 0){
			   mCoverImgRects ="";
			}
		if(mCoverTitleRects!=null || mCoverTitleRects.length() != 0){
			   mCoverTitleRects ="";
			}

		// The card area is a single rectangle, so it is assigned rather than appended. For
		// example, an area of 0,0,320,480 gives "0,0,320,480".
		mCardAreaRect = mResultData.mTemplateManagerCardData.mCardArea.rect_left+","
				                    +mResultData.mTemplateManagerCardData.mCardArea.rect_top+","
				                    +mResultData.mTemplateManagerCardData.mCardArea.rect_right+","
				                    +mResultData.mTemplateManagerCardData.mCardArea.rect_bottom;
		  // Every rectangle except the last gets a trailing "~". For example, mCardImgNum 2 with
		  // images 10,10,150,110 and 170,10,310,110 gives "10,10,150,110~170,10,310,110". With a
		  // count of 0 the loop does not run and the string stays empty.
		  for(i=0;i<mCardImgNum;i++){
                   // For i in range, i is either below n-1 or equal to it, so exactly one branch
                   // runs on each pass.
                   if(i<mCardImgNum-1){
                      mCardImgRects+=mResultData.mTemplateManagerCardData.mCardImages.get(i).rect_left+","
  		                    +mResultData.mTemplateManagerCardData.mCardImages.get(i).rect_top+","
  		                    +mResultData.mTemplateManagerCardData.mCardImages.get(i).rect_right+","
  		                    +mResultData.mTemplateManagerCardData.mCardImages.get(i).rect_bottom+"~";
                   }else if(i==mCardImgNum-1){
                	   mCardImgRects+=mResultData.mTemplateManagerCardData.mCardImages.get(i).rect_left+","
       		                    	+mResultData.mTemplateManagerCardData.mCardImages.get(i).rect_top+","
       		                    	+mResultData.mTemplateManagerCardData.mCardImages.get(i).rect_right+","
       		                    	+mResultData.mTemplateManagerCardData.mCardImages.get(i).rect_bottom;                          
                   }
		  }
		  // Audio rectangles use the same format and separator as the images.
		  for(i=0;i<mCardAudNum;i++){
		           if(i<mCardAudNum-1){
		        	     mCardAudRects += mResultData.mTemplateManagerCardData.mCardAudios.get(i).rect_left+","
		        	    		         +mResultData.mTemplateManagerCardData.mCardAudios.get(i).rect_top+","
		        	    		         +mResultData.mTemplateManagerCardData.mCardAudios.get(i).rect_right+","
		        	    		         +mResultData.mTemplateManagerCardData.mCardAudios.get(i).rect_bottom+"~";
		        	   
		           }else if(i==mCardAudNum-1){
		        	     mCardAudRects += mResultData.mTemplateManagerCardData.mCardAudios.get(i).rect_left+","
		     		                   +mResultData.mTemplateManagerCardData.mCardAudios.get(i).rect_top+","
		     		                   +mResultData.mTemplateManagerCardData.mCardAudios.get(i).rect_right+","
		     		                   +mResultData.mTemplateManagerCardData.mCardAudios.get(i).rect_bottom;		        	      
		           }		        
		  }
		  // Text rectangles, joined the same way.
		  for(i=0;i<mCardTextNum;i++){
		           if(i<mCardTextNum-1){
		        	     mCardTextRects += mResultData.mTemplateManagerCardData.mCardTexts.get(i).rect_left+","
     		                              +mResultData.mTemplateManagerCardData.mCardTexts.get(i).rect_top+","
     		                              +mResultData.mTemplateManagerCardData.mCardTexts.get(i).rect_right+","
     		                              +mResultData.mTemplateManagerCardData.mCardTexts.get(i).rect_bottom+"~";       
		        	   
		           }else if(i==mCardTextNum-1){
		        	     mCardTextRects += mResultData.mTemplateManagerCardData.mCardTexts.get(i).rect_left+","
     		                              +mResultData.mTemplateManagerCardData.mCardTexts.get(i).rect_top+","
     		                              +mResultData.mTemplateManagerCardData.mCardTexts.get(i).rect_right+","
     		                              +mResultData.mTemplateManagerCardData.mCardTexts.get(i).rect_bottom;         
		           }		        
		  }
		  // Cover rectangles are read from mTemplateManagerCoverData instead of the card data.
		  for(i=0;i<mCoverImgNum;i++){
               if(i<mCoverImgNum-1){
                 mCoverImgRects +=mResultData.mTemplateManagerCoverData.mCoverImages.get(i).rect_left+","
			                      +mResultData.mTemplateManagerCoverData.mCoverImages.get(i).rect_top+","
			                      +mResultData.mTemplateManagerCoverData.mCoverImages.get(i).rect_right+","
			                      +mResultData.mTemplateManagerCoverData.mCoverImages.get(i).rect_bottom+"~";                          
               }else if(i==mCoverImgNum-1){
            	  mCoverImgRects +=mResultData.mTemplateManagerCoverData.mCoverImages.get(i).rect_left+","
  		                           +mResultData.mTemplateManagerCoverData.mCoverImages.get(i).rect_top+","
  		                           +mResultData.mTemplateManagerCoverData.mCoverImages.get(i).rect_right+","
  		                           +mResultData.mTemplateManagerCoverData.mCoverImages.get(i).rect_bottom;                          
               }
          }
		  // With one title, i is 0, which equals n-1, so only the branch without "~" runs; for
		  // example, the string becomes "5,5,315,60".
		  for(i=0;i<mCoverTitleNum;i++){
	           if(i<mCoverTitleNum-1){
	            mCoverTitleRects +=mResultData.mTemplateManagerCoverData.mCoverTitles.get(i).rect_left+","
	                                 +mResultData.mTemplateManagerCoverData.mCoverTitles.get(i).rect_top+","
	                                 +mResultData.mTemplateManagerCoverData.mCoverTitles.get(i).rect_right+","
	                                 +mResultData.mTemplateManagerCoverData.mCoverTitles.get(i).rect_bottom+"~";	        	   
		        }else if(i==mCoverTitleNum-1){
	               mCoverTitleRects +=mResultData.mTemplateManagerCoverData.mCoverTitles.get(i).rect_left+","
	                                 +mResultData.mTemplateManagerCoverData.mCoverTitles.get(i).rect_top+","
	                                 +mResultData.mTemplateManagerCoverData.mCoverTitles.get(i).rect_right+","
	                                 +mResultData.mTemplateManagerCoverData.mCoverTitles.get(i).rect_bottom;         
		        }	        
		  }		
	}
	
	
}
