package com.velmetia.umllab.validation;

// problem marker type and marker attribute keys
public interface ProblemMarkerKeys {
	/**
	 * These strings identify stored markers; changing one orphans markers created earlier.
	 */
	public static final String problemMarkerType = "umllab.problem";
	
	public static final String markerCodeAttribute = "umllab.marker.code";
	public static final String markerUriFragmentAttribute = "umllab.marker.urifragment";
}
