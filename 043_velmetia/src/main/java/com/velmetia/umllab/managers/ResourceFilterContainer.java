/*
 * Declares an EMF object holding a list of ResourceFilter instances.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ResourceFilterContainer extends EObject {
	EList<ResourceFilter> getFilters();
}
