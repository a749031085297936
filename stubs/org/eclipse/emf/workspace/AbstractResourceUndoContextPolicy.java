/*
 * Stand-in for a type of EMF Workspace 1.2+ (org.eclipse.emf.workspace), which the served 1.1 jar
 * lacks: the base of undo-context policies, which collects the resource of each changed object.
 */
package org.eclipse.emf.workspace;

import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public abstract class AbstractResourceUndoContextPolicy implements IResourceUndoContextPolicy {

	/** Whether a change to a cross-reference affects the referenced object's resource too. */
	protected boolean pessimisticCrossReferences() {
		return false;
	}

	protected void objectChange(Set<Resource> affectedResources, EObject affectedObject, Notification notification) {
		Resource resource = affectedObject.eResource();
		if (resource != null) {
			affectedResources.add(resource);
		}
	}
}
