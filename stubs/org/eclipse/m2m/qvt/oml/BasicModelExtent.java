/*
 * Stand-in for the QVT Operational engine (org.eclipse.m2m.qvt.oml), which no registry serves: a
 * model extent, the objects that a transformation reads or writes.
 */
package org.eclipse.m2m.qvt.oml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class BasicModelExtent {

	private final List<EObject> contents = new ArrayList<EObject>();

	public void add(EObject object) {
		contents.add(object);
	}
}
