/*
 * An element with a read-only reference to a Diagram.
 */
package com.velmetia.diagrams;

public abstract interface DiagramElement extends Element2
{
	Diagram getDiagram();
}
