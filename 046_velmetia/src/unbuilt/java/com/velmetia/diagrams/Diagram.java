/*
 * A namespace with a root property and a list of diagram elements.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

public interface Diagram extends Namespace2
{
	Property2 getRoot();
	EList<DiagramElement> getElements();
}
