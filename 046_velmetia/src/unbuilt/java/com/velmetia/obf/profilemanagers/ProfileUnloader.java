/*
 * Unloads the UML profile found in a resource and asks the plugin's managers interface to create
 * the model again from the same URI; any other package is left alone, and the status is OK either
 * way.
 */
package com.velmetia.obf.profilemanagers;

import com.velmetia.obf.actions.ResourceAction;
import com.velmetia.plugin.UmlLabPlugin;
import com.velmetia.obf.problem.ResourceUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Profile;

/**
 * Unloads the profile contained in a resource and reloads it through the managers.
 */
public class ProfileUnloader
	extends ResourceAction
{
	@Override
	public IStatus execute(Resource resource, IProgressMonitor monitor, IAdaptable info) throws CoreException {
		org.eclipse.uml2.uml.Package umlPackage = ResourceUtils.getUmlPackage(resource);

		if (umlPackage instanceof Profile) {
			// The profile's own resource is the one unloaded, which need not be the resource
			// passed in.
			Resource profileResource = ((Profile) umlPackage).eResource();
			// The URI is read before unload so the reload targets the same location.
			URI uri = profileResource.getURI();
			profileResource.unload();
			UmlLabPlugin.getInstance().getManagersInterface().createModel(uri.toString(), monitor);
		}
		return Status.OK_STATUS;
	}
}
