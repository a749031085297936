/*
 * Declares an EMF filter bound to a ResourceSet that decides per URI whether to accept.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

public interface ResourceFilter extends EObject {
	ResourceSet getResourceSet();
	void setResourceSet(ResourceSet value);
	boolean accept(URI uri);
}
