package com.velmetia.obf.labeling2;

/**
 * The keys of the label placement.
 */
class Labeler {
	/** Node flags: a flagged node is placed with the columns but does not bound them. */
	static final Object LABEL_MODE_KEY = "Labeler.LABEL_MODE";
}
