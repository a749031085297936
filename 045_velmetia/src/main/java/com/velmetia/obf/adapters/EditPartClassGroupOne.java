/*
 * Holds a fixed set of EditPart classes given at construction and returns them in the order
 * supplied, as a new list on each call.
 */
package com.velmetia.obf.adapters;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;

public class EditPartClassGroupOne {

	private final Class<? extends EditPart>[] classes;

	public EditPartClassGroupOne(Class<? extends EditPart>... classes) {
		this.classes = classes;
	}

	public List<Class<? extends EditPart>> getClasses() {
		List<Class<? extends EditPart>> list = new ArrayList<Class<? extends EditPart>>();
		for (Class<? extends EditPart> clazz : classes) {
			list.add(clazz);
		}
		return list;
	}

}
