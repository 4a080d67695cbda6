/*
 * Holds the cover layout of a template as lists of image and title rectangles, with a counter for
 * each, kept package-private for use within this package.
 */
package com.jaldetec.babycard_free.io;

import java.util.ArrayList;

public class CoverTemplateData 
{	
	public class Images
	{
		int rect_left = 0;
		int rect_top = 0;
		int rect_right = 0;
		int rect_bottom = 0; 
	}
	
	public class Titles
	{
		int rect_left = 0;
		int rect_top = 0;
		int rect_right = 0;
		int rect_bottom = 0; 
	}
		
	
	int counter_cover_img = 0;
	ArrayList<Images> mCoverImages = new ArrayList<Images>();
	int counter_cover_titles = 0;
	ArrayList<Titles> mCoverTitles = new ArrayList<Titles>();
}
