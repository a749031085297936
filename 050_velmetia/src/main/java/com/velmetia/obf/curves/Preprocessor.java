package com.velmetia.obf.curves;

/**
 * Readies what a router reads before it routes.
 */
interface Preprocessor {
	void prepare();
}
