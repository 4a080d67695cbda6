/*
 * Holds the rectangle layout of a card template: one card area plus lists of image, text and audio
 * rectangles, each with its own counter. The fields are package-private, so only classes in this
 * package can fill or read them.
 */
package com.jaldetec.babycard_free.io;

import java.util.ArrayList;

public class CardTemplateData
{
	/**
	 * Non-static inner class, so an instance is created through an enclosing CardTemplateData, as
	 * in outer.new CardArea().
	 */
	public class CardArea
	{
		int rect_left = 0;
		int rect_top = 0;
		int rect_right = 0;
		int rect_bottom = 0;
	}
	
    public class Images_card
	{
		int rect_left = 0;
		int rect_top = 0;
		int rect_right = 0;
		int rect_bottom = 0;
	}

	public class Texts
	{
		int rect_left = 0;
		int rect_top = 0;
		int rect_right = 0;
		int rect_bottom = 0;
	}
	
	public class Audios
	{
		int rect_left = 0;
		int rect_top = 0;
		int rect_right = 0;
		int rect_bottom = 0;
	}

	// card
	int counter_card_img = 0;
	ArrayList<Images_card> mCardImages = new ArrayList<Images_card>();
	int counter_card_text = 0;
	int counter_card_audio = 0;
	CardArea mCardArea = new CardArea();
	ArrayList<Texts> mCardTexts = new ArrayList<Texts>();
	ArrayList<Audios> mCardAudios = new ArrayList<Audios>();
}
