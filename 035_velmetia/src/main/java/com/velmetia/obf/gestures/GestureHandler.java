package com.velmetia.obf.gestures;

/**
 * The gesture handling a diagram editor uses; class diagram editors use the default one.
 */
public enum GestureHandler {

	/** The default gesture handling. */
	DEFAULT
}
