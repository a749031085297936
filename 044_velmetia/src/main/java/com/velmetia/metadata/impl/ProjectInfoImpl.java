/*
 * Immutable holder of a project's location, name, working sets and handle, each stored exactly as
 * passed to the constructor.
 */
package com.velmetia.metadata.impl;

import com.velmetia.metadata.ProjectInfo;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IWorkingSet;

public class ProjectInfoImpl implements ProjectInfo {

    private final IPath projectLocation;
    private final String projectName;
    private final IWorkingSet[] workingSets;
    private final IProject project;

    public ProjectInfoImpl(IPath projectLocation, String projectName, IWorkingSet[] workingSets, IProject project) {
        super();
        this.projectLocation = projectLocation;
        this.projectName = projectName;
        // The array reference is kept as given, so getWorkingSets returns the caller's own array
        // and later changes to it show through.
        this.workingSets = workingSets;
        this.project = project;
    }

    public ProjectInfo asProjectInfo() {
        return this;
    }

    @Override
    public IPath getProjectLocation() {
        return projectLocation;
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public IWorkingSet[] getWorkingSets() {
        return workingSets;
    }

    @Override
    public IProject getProjectHandle() {
        return project;
    }

    @Override
    public ProjectInfo getValue() {
        return asProjectInfo();
    }

}
