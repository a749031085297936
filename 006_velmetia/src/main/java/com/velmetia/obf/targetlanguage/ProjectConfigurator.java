/*
 * Abstract hook through which a target language learns a project's layout: subclasses collect
 * items from a container and supply the source paths and the output folder name, and
 * getPrimaryPath builds on getSourcePaths.
 */
package com.velmetia.obf.targetlanguage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public abstract class ProjectConfigurator<T> {

	public abstract List<T> collectItems(IProject project, Object container) throws Exception;

	public abstract List<IPath> getSourcePaths(IProject project) throws Exception;

	public final IPath getPrimaryPath(IProject project) throws Exception {
		List<IPath> sourcePaths = getSourcePaths(project);
		// The first source path is the primary one; an empty list gives null.
		return sourcePaths.size() > 0 ? sourcePaths.get(0) : null;
	}

	public abstract String getOutputFolderName(IProject project) throws Exception;
}
