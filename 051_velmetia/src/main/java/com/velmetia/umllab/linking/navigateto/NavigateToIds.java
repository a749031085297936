package com.velmetia.umllab.linking.navigateto;

public interface NavigateToIds {

	/** The ID for the navigate to command. */
	public static final String NAVIGATE_TO_ID ="com.velmetia.linking.navigateto";

	/**
	 * Derived by appending a suffix to the command ID, e.g.
	 * "com.velmetia.linking.navigateto.path".
	 */
	public static final String PATH_PARAMETER_ID = NAVIGATE_TO_ID + ".path";

	public static final String INTERNAL_LOCATION_PARAMETER_ID = NAVIGATE_TO_ID + ".internallocation";
	
}
