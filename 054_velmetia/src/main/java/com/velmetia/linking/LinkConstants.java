package com.velmetia.linking;

/**
 * Constants that are used by the Linking Framework.
 */
public interface LinkConstants {
	/**
	 * Is the delimiter used in all kinds of linking API structures.
	 */
	public static final String SEPARATOR = "#"; //$NON-NLS-1$

	/**
	 * Is the section sign delimiter between source part and target part of a link specification.
	 */
	public static final String SECTION_SIGN = "\u00a7"; //$NON-NLS-1$

	/**
	 * ID for Navigation Provider extension point.
	 */
	public static final String NAVIGATION_PROVIDER_ID = "com.velmetia.linking.navigationProvider"; //$NON-NLS-1$

	/**
	 * ID for Link Provider extension point.
	 */
	public static final String LINK_PROVIDER_ID = "com.velmetia.linking.linkProvider"; //$NON-NLS-1$

	/**
	 * ID for Range Collection Handler extension point.
	 */
	public static final String RANGE_COLLECTION_HANDLER_ID = "com.velmetia.linking.rangeCollectionHandler"; //$NON-NLS-1$

}
