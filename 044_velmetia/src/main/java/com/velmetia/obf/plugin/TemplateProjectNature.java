package com.velmetia.obf.plugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Marks language and code style projects, so the template registry finds them through
 * IProject.isNatureEnabled. Their builders are set by the operations that create the projects, so
 * configuring and deconfiguring change nothing.
 */
public class TemplateProjectNature implements IProjectNature {

    private IProject project;

    public void configure() throws CoreException {
    }

    public void deconfigure() throws CoreException {
    }

    public IProject getProject() {
        return project;
    }

    public void setProject(IProject project) {
        this.project = project;
    }
}
