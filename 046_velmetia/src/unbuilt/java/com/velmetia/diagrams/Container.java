/*
 * An element with a Graph reference that can be read and set.
 */
package com.velmetia.diagrams;

public interface Container extends Element2
{
	Graph getGraph();
	void setGraph(Graph value);
}
