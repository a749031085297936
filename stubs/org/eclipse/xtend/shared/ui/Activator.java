/*
 * Stand-in for org.eclipse.xtend.shared.ui.Activator (org.eclipse.xtend.shared.ui, not served):
 * only the lookup of a resource's file in the source folders of a Java project.
 */
package org.eclipse.xtend.shared.ui;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.xtend.shared.ui.core.internal.ResourceID;

public class Activator {

	/**
	 * The file of the resource in the first source folder of the project that holds it, or null.
	 * Archives on the class path are searched only when searchJars is set, and are not supported
	 * here, so they yield nothing.
	 */
	public static IStorage findStorage(IJavaProject project, ResourceID id, boolean searchJars) {
		if (project == null) {
			return null;
		}
		try {
			for (IPackageFragmentRoot root : project.getPackageFragmentRoots()) {
				if (root.getKind() != IPackageFragmentRoot.K_SOURCE) {
					continue;
				}
				IResource folder = root.getResource();
				if (folder instanceof IContainer) {
					IFile file = ((IContainer) folder).getFile(new Path(id.toFileName()));
					if (file.exists()) {
						return file;
					}
				}
			}
		} catch (JavaModelException e) {
			return null;
		}
		return null;
	}
}
