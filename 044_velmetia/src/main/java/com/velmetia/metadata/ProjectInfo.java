/*
 * Read-only view of a workspace project's location, name, working sets and project handle.
 */
package com.velmetia.metadata;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IWorkingSet;

public interface ProjectInfo extends Reference<ProjectInfo> {

    IPath getProjectLocation();

    String getProjectName();

    IWorkingSet[] getWorkingSets();

    IProject getProjectHandle();

}
