/*
 * Static workspace helpers that create a resource's missing parent folders and upper-case the
 * first letter of a string.
 */
package com.velmetia.obf.codestyle;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class WorkspaceUtils {

	/**
	 * Recurses before creating, so missing ancestors are made from the top down; a resource with
	 * no parent ends the recursion.
	 */
	public static void ensureParentExists(IResource resource)
			throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();

		IContainer parentContainer = resource.getParent();
		if (parentContainer == null) {
			return;
		}

		if (!parentContainer.exists()) {
			ensureParentExists(parentContainer);
			IFolder folder = root.getFolder(parentContainer.getFullPath());
			folder.create(false, true, new NullProgressMonitor());
		}
	}

	/**
	 * Empty input returns empty, and "abc" becomes "Abc".
	 */
	public static String capitalizeFirst(String in) {
		char[] c = in.toCharArray();
		if (in.length() != 0)
			c[0] = Character.toUpperCase(c[0]);
		return new String(c);
	}
}
