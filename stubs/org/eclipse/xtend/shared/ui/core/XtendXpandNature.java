/*
 * Stand-in for the Xtend/Xpand project nature of org.eclipse.xtend.shared.ui (not served): marks a
 * project as one of Xtend and Xpand files, as the template workbench's projects ask for; it
 * configures no builder, as the stand-in plug-in has none.
 */
package org.eclipse.xtend.shared.ui.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class XtendXpandNature implements IProjectNature {

	private IProject project;

	public void configure() {
	}

	public void deconfigure() {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
