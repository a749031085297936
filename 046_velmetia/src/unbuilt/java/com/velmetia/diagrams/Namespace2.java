/*
 * A classifier and container with one settable Nesting plus a list of nestings.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

public interface Namespace2 extends ClassifierBase, Container
{
	Nesting getNesting();
	void setNesting(Nesting value);
	EList<Nesting> getNestings();
}
