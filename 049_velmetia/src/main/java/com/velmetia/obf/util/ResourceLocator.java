package com.velmetia.obf.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Locates the workspace places that belong to a model.
 */
public final class ResourceLocator {

	private ResourceLocator() {
	}

	/**
	 * The working location that the plug-in keeps for the project of the model's file, or null if
	 * the model is not stored in a workspace project.
	 */
	public static IPath getStateLocation(EObject model, String pluginId) {
		Resource resource = model.eResource();
		URI uri = resource == null ? null : resource.getURI();
		if (uri == null || !uri.isPlatformResource()) {
			return null;
		}
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
		IProject project = file.getProject();
		if (project == null || !project.isAccessible()) {
			return null;
		}
		return project.getWorkingLocation(pluginId);
	}
}
