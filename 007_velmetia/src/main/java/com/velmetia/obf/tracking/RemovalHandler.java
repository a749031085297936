package com.velmetia.obf.tracking;

import com.velmetia.obf.reporting.ErrorReporter;

import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * A layout handler that is told when elements are removed from a model collection.
 */
public interface RemovalHandler {

	/**
	 * The elements removedSymbolic were removed from the collection of semantic that the tracked
	 * list path stands for.
	 */
	void trackObject(EObject semantic, Set<Object> removedSymbolic, List<Object> path, ErrorReporter reporter);
}
