package com.velmetia.obf.compartment;

import java.util.Iterator;

/**
 * The compartment of a parse result that a result node filled, as the result viewer reads it: its
 * validity, the compartment it is nested in and the elements built into it.
 */
public interface Compartment {

	/** Whether the compartment's content is valid. */
	boolean isValid();

	/** The compartment this one is nested in, <code>null</code> at the top. */
	Compartment getParent();

	/** The elements (code generation elements) built into the compartment. */
	Iterator<?> elementIterator();

	/** The number of compartments nested in this one. */
	int getChildCount();

	/** The compartments nested in this one. */
	Iterator<Compartment> children();

	/** The offset where the compartment's text ends. */
	int getEndPosition();
}
