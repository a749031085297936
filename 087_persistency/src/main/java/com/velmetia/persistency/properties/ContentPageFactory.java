/*
 * Supplies the properties view with a new OverridesPropertySheet each time a section is requested.
 */
package com.velmetia.persistency.properties;

import com.velmetia.properties.TabbedContentViewer;
import com.velmetia.properties.ProfileSectionProvider;

public class ContentPageFactory implements ProfileSectionProvider {

	public ContentPageFactory () {}
	
	public TabbedContentViewer getSectionDescriptor () {
		return new OverridesPropertySheet();
	}

}
