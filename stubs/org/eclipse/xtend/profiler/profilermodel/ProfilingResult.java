// Stand-in for org.eclipse.xtend.profiler.profilermodel.ProfilingResult (unserved library): the
// result of a profiled template run, an EMF object holding one item per evaluated element kind.
package org.eclipse.xtend.profiler.profilermodel;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

public interface ProfilingResult extends EObject {

	/**
	 * The items, each with "name", "count" (evaluations) and "time" (nanoseconds spent).
	 */
	List<EObject> getItems();
}
