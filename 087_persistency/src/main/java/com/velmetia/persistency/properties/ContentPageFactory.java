package com.velmetia.persistency.properties;

import com.velmetia.obf.pages.ContentPage;
import com.velmetia.obf.pages.ContentPageFactoryInterface;

/**
 * Each call returns a new overrides page.
 */
public class ContentPageFactory implements ContentPageFactoryInterface {

	public ContentPageFactory () {}
	
	public ContentPage createPage () {
		return new OverridesPropertySheet();
	}

}
