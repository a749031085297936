package com.velmetia.properties;

/**
 * Provides a profile-specific properties section, created from an extension.
 */
public interface ProfileSectionProvider {

	/**
	 * Gets the {@link TabbedContentViewer} of this profile-specific section.
	 *  
	 * @return the {@link TabbedContentViewer} for this profile
	 */
	public TabbedContentViewer getSectionDescriptor();
}
