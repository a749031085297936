/*
 * A Compartments subtype that also holds lists of boxes, routes and containers and carries a name
 * set through setName5.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

import com.velmetia.diagrams.util.Route;

public interface Graph extends Compartments
{
	EList<Box> getBoxes();
	EList<Route> getRoutes();
	String getName();
	void setName5(String value);
	EList<Container> getContainers();
}
