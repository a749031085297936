/*
 * EMF object that holds a settable resource set and answers whether a given URI is contained.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

public interface ResourceSetHolder extends EObject
{
	public ResourceSet getResourceSet();
	public void setResourceSet(ResourceSet value);

	public boolean containsUri(URI domainModelURI);
}
