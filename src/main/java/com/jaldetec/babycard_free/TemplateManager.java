/*
 * Plain holder for a template's parsed card and cover data; both fields start null and are set
 * from outside, and the Context constructor ignores its argument.
 */
package com.jaldetec.babycard_free;

import android.content.Context;

import com.jaldetec.babycard_free.io.CardTemplateData;
import com.jaldetec.babycard_free.io.CoverTemplateData;

/**
 * Holds one template's card and cover layouts, as TemplateLoader parses them.
 */
public class TemplateManager {
	public CardTemplateData mTemplateManagerCardData = null;
	public CoverTemplateData mTemplateManagerCoverData = null;

	public TemplateManager() {
	}

	public TemplateManager(Context context) {
	}
}
