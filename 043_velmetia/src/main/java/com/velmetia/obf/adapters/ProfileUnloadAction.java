/*
 * Runs after a resource is saved: when the resource's UML package is a profile, it unloads that
 * profile's resource and asks the plugin to load the profile again from the same URI string.
 */
package com.velmetia.obf.adapters;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.save.SaveParticipant;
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
 * When a saved resource holds a profile, unloads that profile's resource and
 * triggers a reload of the profile.
 */

public class ProfileUnloadAction extends SaveParticipant {
	
	
	@Override
	public IStatus postSave(Resource resource, IProgressMonitor progressMonitor, IAdaptable contextualInfo)
			throws CoreException {	
			
		org.eclipse.uml2.uml.Package basePackage = ResourceUtils.getUmlPackage(resource);
		if (basePackage instanceof Profile) {
			// The resource and its URI are taken before unloading, because unload detaches the
			// package from its resource.
			Resource packageResource = basePackage.eResource();
			URI packageUri = packageResource.getURI();
			packageResource.unload();
			UmlLabPlugin.getInstance().loadProfile(packageUri.toString(), progressMonitor);
		}
		
		// The status is OK in every case, including when nothing was reloaded.
		return Status.OK_STATUS; 
	}

}
