package com.velmetia.umllab.validation;

/**
 * Marker type and marker attribute keys used for validation problems.
 */
public interface ValidationKeys {

	/**
	 * The type of marker generated for all problems.
	 */
	String PROBLEM_MARKER_TYPE = "umllab.problem";

	/**
	 * The attribute key for the code of the constraint or built-in UML
	 * constraint this marker represents.
	 */
	String MARKER_CODE_KEY = "umllab.marker.code";

	/**
	 * The attribute key for the URI fragment corresponding to the location of
	 * this marker.
	 */
	String MARKER_URI_FRAGMENT_KEY = "umllab.marker.urifragment";

}
